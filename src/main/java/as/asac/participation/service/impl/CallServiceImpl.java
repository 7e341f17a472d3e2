package as.asac.participation.service.impl;

import as.asac.participation.model.Call;
import as.asac.participation.service.base.CallServiceBaseImpl;
import as.asac.participation.service.permission.CallPermission;

import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the call remote service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions into the {@link as.asac.participation.service.CallService} interface.
 *
 * <p>
 * This is a remote service. Methods of this service are expected to have security checks based on the propagated JAAS credentials because this service can be accessed remotely.
 * </p>
 *
 * @see CallServiceBaseImpl
 * @see as.asac.participation.service.CallServiceUtil
 */
@Component(property = {
    "json.web.service.context.name=participation",
    "json.web.service.context.path=Call"
}, service = AopService.class)
public class CallServiceImpl extends CallServiceBaseImpl {
	
	private static final Log _log = LogFactoryUtil.getLog(CallServiceImpl.class);
	
	// Filtering runs after paging, so a page can hold fewer than end - start calls. A failed query
	// yields an empty list.
	public List<Call> getByGroupId(long groupId, int start, int end, OrderByComparator orderByComparator) throws PrincipalException {
		
		List<Call> results = Collections.emptyList();
		try {
			results = callPersistence.findByGroupId(groupId, start, end,
					orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return filterCalls(results, ActionKeys.VIEW);
	}
	
	// Loads every call of the group and filters it, so the count matches the total across the
	// filtered pages. Returns 0 on any failure.
	public int countByGroupId(long groupId) {
		List<Call> results = Collections.emptyList();
		int count = 0;
		try {
			results = callPersistence.findByGroupId(groupId, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
			count = filterCalls(results, ActionKeys.VIEW).size();
		} catch (SystemException e) {
			_log.error(e);
		} catch (PrincipalException e) {
			_log.error(e);
		}
		return count;
	}
	
	/**
	 * Filtramos las Call según el PermissionChecker del usuario actual, y comprobamos que tenga permisos sobre los mismos
	 */
	protected List<Call> filterCalls(List<Call> calls, String actionId) throws PrincipalException {

		// Works on a copy so removals never touch the caller's list, which may be unmodifiable,
		// such as Collections.emptyList.
		calls = ListUtil.copy(calls);

		Iterator<Call> itr = calls.iterator();
		while (itr.hasNext()) {
			Call call = itr.next();
			_log.debug("Permisos para" + call.getName());

			// A group-scope permission on the call's group held by any of the user's roles lets
			// the call through without a per-call check.
			if (hasUserPermission(call.getGroupId(), actionId)) {
				_log.debug("hasUserPermission");
				continue;
			}

			if (!CallPermission.contains(getPermissionChecker(),call,actionId)) {
				_log.debug("no tiene permisos de grupo");
				itr.remove();
			}
		}

		return calls;
	}

	// True only if some role of the current user holds actionId at group scope in the given group
	// for the Call class. Any error counts as no permission.
	private boolean hasUserPermission(long groupId, String actionId) {

		try {
			long userId = getPermissionChecker().getUserId();

			User user = userLocalService.getUser(userId);
			for (long roleId : user.getRoleIds()) {
				try {
					if (ResourcePermissionLocalServiceUtil
							.hasResourcePermission(getPermissionChecker()
									.getCompanyId(), Call.class.getName(),
									ResourceConstants.SCOPE_GROUP,
									String.valueOf(groupId), roleId, actionId)) {
						return true;
					}

				} catch (Exception e) {
					_log.debug("no permission");
				}
			}

			return false;
		} catch (Exception e) {
			_log.debug("Error Permiso1");
		}

		return false;
	}
}
