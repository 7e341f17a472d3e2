package as.asac.participation.service.permission;

import as.asac.participation.model.Call;

import com.liferay.portal.kernel.security.permission.PermissionChecker;

/**
 * Permission checks on a single call, keyed on its group, the Call class name and its primary key.
 */
public class CallPermission {

	public static boolean contains(
		PermissionChecker permissionChecker, Call call, String actionId) {

		return permissionChecker.hasPermission(
			call.getGroupId(), Call.class.getName(), call.getCallId(),
			actionId);
	}

}
