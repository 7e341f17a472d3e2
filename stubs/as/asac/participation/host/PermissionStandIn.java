/*
 * Stand-in for the portal's ResourceLocalService, ResourcePermissionLocalService and
 * PermissionChecker. It keeps, per resource (company, class name, primary key), its owner and
 * which role may do which action, as the service context's model permissions say, and the
 * group-scope grants of each role in each group. The owner of a resource may do every action.
 * The host and tests name roles with addRole and grant group-scope actions with grantScope.
 */
package as.asac.participation.host;

import com.liferay.portal.kernel.model.AuditedModel;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.permission.ModelPermissions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionStandIn {

	public void addModelResources(
		AuditedModel auditedModel, ServiceContext serviceContext) {

		String resource = _resource(
			auditedModel.getCompanyId(), auditedModel.getModelClassName(),
			auditedModel.getPrimaryKeyObj());

		_owners.put(resource, auditedModel.getUserId());

		_grant(resource, serviceContext.getModelPermissions());
	}

	public void addRole(long roleId, String name) {
		_roleIds.put(name, roleId);
	}

	public void deleteResource(AuditedModel auditedModel, int scope) {
		String resource = _resource(
			auditedModel.getCompanyId(), auditedModel.getModelClassName(),
			auditedModel.getPrimaryKeyObj());

		_owners.remove(resource);
		_grants.removeIf(grant -> grant.startsWith(resource + "#"));
	}

	public PermissionChecker getPermissionChecker(User user) {
		return StandIn.of(PermissionChecker.class, new Checker(user));
	}

	public void grantScope(
		long companyId, long groupId, String name, long roleId,
		String actionId) {

		_grants.add(
			_scopeGrant(
				companyId, name, String.valueOf(groupId), roleId, actionId));
	}

	public boolean hasResourcePermission(
		long companyId, String name, int scope, String primKey, long roleId,
		String actionId) {

		// Any scope but group answers false here, unlike the portal's service, which looks up
		// grants at whatever scope it is given; group grants exist only through grantScope.
		return (scope == ResourceConstants.SCOPE_GROUP) &&
			_grants.contains(
				_scopeGrant(companyId, name, primKey, roleId, actionId));
	}

	public void updateResources(
		long companyId, long groupId, String name, long primKey,
		ModelPermissions modelPermissions) {

		String resource = _resource(companyId, name, primKey);

		_grants.removeIf(grant -> grant.startsWith(resource + "#"));

		_grant(resource, modelPermissions);
	}

	public class Checker {

		public Checker(User user) {
			_user = user;
		}

		public long getCompanyId() {
			return _user.getCompanyId();
		}

		public long getUserId() {
			return _user.getUserId();
		}

		public boolean hasPermission(
			long groupId, String name, long primKey, String actionId) {

			String resource = _resource(getCompanyId(), name, primKey);

			// groupId is not used and group-scope grants from grantScope are never consulted, only
			// ownership and individual grants; the portal's checker also weighs the user's company
			// and group-scope permissions.
			if (Long.valueOf(getUserId()).equals(_owners.get(resource))) {
				return true;
			}

			for (long roleId : _user.getRoleIds()) {
				if (_grants.contains(resource + "#" + roleId + "#" + actionId)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public String toString() {
			return "Permission checker of " + _user;
		}

		private final User _user;

	}

	private void _grant(String resource, ModelPermissions modelPermissions) {
		if (modelPermissions == null) {
			return;
		}

		for (String roleName : modelPermissions.getRoleNames()) {
			for (String actionId : modelPermissions.getActionIds(roleName)) {
				_grants.add(
					resource + "#" + _roleIds.get(roleName) + "#" + actionId);
			}
		}
	}

	private String _resource(long companyId, String name, Object primKey) {
		return companyId + "/" + name + "/" + primKey;
	}

	private String _scopeGrant(
		long companyId, String name, String groupId, long roleId,
		String actionId) {

		return _resource(companyId, name, "group" + groupId) + "#" + roleId +
			"#" + actionId;
	}

	private final Set<String> _grants = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> _owners = new ConcurrentHashMap<>();
	private final Map<String, Long> _roleIds = new ConcurrentHashMap<>();

}
