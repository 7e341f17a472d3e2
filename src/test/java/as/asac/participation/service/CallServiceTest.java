/*
 * Boots one host for the class, then registers roles, scope grants and four users in company 3
 * once. Calls are added through _addCall, which acts as user 3001 and may grant VIEW to one named
 * role. Local assertions check VIEW through CallPermission with each user's checker. Remote
 * assertions switch the acting user with actAs or log in over the tunnel. Each test uses its own
 * group IDs, so the counts and lists of a group see only that test's calls.
 */
package as.asac.participation.service;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Call;
import as.asac.participation.model.Proposal;
import as.asac.participation.service.http.CallServiceHttp;
import as.asac.participation.service.permission.CallPermission;

import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.HttpPrincipal;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.permission.ModelPermissions;
import com.liferay.portal.kernel.service.permission.ModelPermissionsFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls: the local service with its permission resources, the permission-filtered remote
 * service and its HTTP tunnel client, on the booted host.
 */
public class CallServiceTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		_host = ParticipationHost.start();

		_host.getPermissions().addRole(3101, "Reviewer");
		_host.getPermissions().addRole(3102, "Editor");
		// Role 3103 gets VIEW on every call of groups 3040 and 3050 only. So admin, who holds it,
		// counts both calls of 3040 but none of the call added to 3041.
		_host.getPermissions().grantScope(
			3, 3040, Call.class.getName(), 3103, ActionKeys.VIEW);
		_host.getPermissions().grantScope(
			3, 3050, Call.class.getName(), 3103, ActionKeys.VIEW);

		// User 3001 is the user _addCall acts as, so owner owns every call added here without
		// needing a role.
		_owner = _host.getUsers().addUser(3001, 3, "owner");
		_reviewer = _host.getUsers().addUser(3002, 3, "reviewer", 3101);
		_editor = _host.getUsers().addUser(3003, 3, "editor", 3102);
		_admin = _host.getUsers().addUser(3004, 3, "admin", 3103);
	}

	@After
	public void tearDown() {
		// Resets the acting user to 0 after a test may have switched it with actAs. Acting as 0
		// counts nothing and is refused the list, as the end of testCallsTheCurrentUserMayView
		// shows.
		_host.actAs(0);
	}

	@Test
	public void testAddCall() throws Exception {
		Call call = _addCall(3000, "Parks", "Reviewer");

		Call stored = CallLocalServiceUtil.getCall(call.getCallId());

		// The call is created with ID 0, so a positive ID shows addCall assigns a new key.
		// Company, group and user come from the service context, and on add the modified date
		// equals the create date.
		Assert.assertTrue(stored.getCallId() > 0);
		Assert.assertEquals(3, stored.getCompanyId());
		Assert.assertEquals(3000, stored.getGroupId());
		Assert.assertEquals(3001, stored.getUserId());
		Assert.assertEquals("owner", stored.getUserName());
		Assert.assertNotNull(stored.getCreateDate());
		Assert.assertEquals(stored.getCreateDate(), stored.getModifiedDate());
		// owner may view as the call's owner and reviewer through the VIEW grant to Reviewer made
		// on add. editor, with neither, may not.
		Assert.assertTrue(_mayView(_owner, stored));
		Assert.assertTrue(_mayView(_reviewer, stored));
		Assert.assertFalse(_mayView(_editor, stored));
	}

	@Test
	public void testUpdateCall() throws Exception {
		Call call = _addCall(3010, "Streets", "Reviewer");

		Call copy = (Call)call.clone();

		copy.setName("Squares");
		copy.setCreateDate(new Date(0));
		copy.setUserId(3999);
		copy.setUserName("intruder");

		// This context moves the call to group 3011, names an unregistered user 9999 and grants
		// VIEW to Editor instead of Reviewer.
		ServiceContext serviceContext = _serviceContext(3011, 9999, "Editor");

		CallLocalServiceUtil.updateCall(copy, serviceContext);

		Call stored = CallLocalServiceUtil.getCall(call.getCallId());

		// Only the name is taken from the entity. Create date and user fields stay as stored, the
		// group follows the service context, and the new role grant replaces the old one rather
		// than adding to it.
		Assert.assertEquals("Squares", stored.getName());
		Assert.assertEquals(call.getCreateDate(), stored.getCreateDate());
		Assert.assertEquals(3011, stored.getGroupId());
		Assert.assertEquals(3001, stored.getUserId());
		Assert.assertEquals("owner", stored.getUserName());
		Assert.assertTrue(_mayView(_editor, stored));
		Assert.assertFalse(_mayView(_reviewer, stored));
	}

	@Test
	public void testDeleteCallWithItsProposals() throws Exception {
		Call call = _addCall(3020, "Lights", "Reviewer");
		Call other = _addCall(3020, "Benches", null);

		List<Long> proposalIds = new ArrayList<>();

		// Two proposals go to the deleted call and one to the other call. Their IDs are 3021, 3022
		// and 3023: 3020, plus the list size before each add, plus one.
		for (Call parent : new Call[] {call, call, other}) {
			Proposal proposal = ProposalLocalServiceUtil.createProposal(
				3020 + proposalIds.size() + 1);

			proposal.setCallId(parent.getCallId());

			proposalIds.add(
				ProposalLocalServiceUtil.addProposal(
					proposal
				).getProposalId());
		}

		// Deleting the call removes its own two proposals and its permission entries, so even
		// owner loses VIEW. The proposal of the other call in the same group stays.
		CallLocalServiceUtil.deleteCall(call);

		Assert.assertNull(CallLocalServiceUtil.fetchCall(call.getCallId()));
		Assert.assertNull(
			ProposalLocalServiceUtil.fetchProposal(proposalIds.get(0)));
		Assert.assertNull(
			ProposalLocalServiceUtil.fetchProposal(proposalIds.get(1)));
		Assert.assertNotNull(
			ProposalLocalServiceUtil.fetchProposal(proposalIds.get(2)));
		Assert.assertFalse(_mayView(_owner, call));
		Assert.assertFalse(_mayView(_reviewer, call));
	}

	@Test
	public void testCallsOfGroup() throws Exception {
		Assert.assertNull(CallLocalServiceUtil.getFirstByGroupId(3030));

		Call first = _addCall(3030, "Water", null);

		_addCall(3030, "Trees", null);

		Assert.assertEquals(2, CallLocalServiceUtil.countByGroupId(3030));
		// Start and end of -1 return every call of the group in the order added. Start 1 and end 2
		// return the second call only, so end is exclusive.
		Assert.assertEquals(
			List.of("Water", "Trees"),
			_names(CallLocalServiceUtil.getByGroupId(3030, -1, -1, null)));
		Assert.assertEquals(
			List.of("Trees"),
			_names(CallLocalServiceUtil.getByGroupId(3030, 1, 2, null)));
		Assert.assertEquals(
			first.getCallId(),
			CallLocalServiceUtil.getFirstByGroupId(
				3030
			).getCallId());
	}

	@Test
	public void testCallsTheCurrentUserMayView() throws Exception {
		_addCall(3040, "Owned", null);
		_addCall(3040, "Reviewed", "Reviewer");

		// Each user is switched in before its own check, so the unspecified iteration order of
		// Map.of does not matter. The count must equal the list size for every user.
		Map<User, List<String>> expected = Map.of(
			_admin, List.of("Owned", "Reviewed"), _owner,
			List.of("Owned", "Reviewed"), _reviewer, List.of("Reviewed"),
			_editor, List.of());

		for (Map.Entry<User, List<String>> entry : expected.entrySet()) {
			_host.actAs(entry.getKey().getUserId());

			Assert.assertEquals(
				entry.getValue(),
				_names(CallServiceUtil.getByGroupId(3040, -1, -1, null)));
			Assert.assertEquals(
				entry.getValue().size(), CallServiceUtil.countByGroupId(3040));
		}

		_addCall(3041, "Other site", null);

		_host.actAs(_admin.getUserId());

		Assert.assertEquals(0, CallServiceUtil.countByGroupId(3041));

		_host.actAs(0);

		// With no acting user the count answers 0, while the list call throws PrincipalException
		// rather than returning an empty list.
		Assert.assertEquals(0, CallServiceUtil.countByGroupId(3040));

		try {
			CallServiceUtil.getByGroupId(3040, -1, -1, null);

			Assert.fail();
		}
		catch (PrincipalException principalException) {
		}
	}

	@Test
	public void testRemoteOverTunnel() throws Exception {
		_addCall(3050, "Remote", "Reviewer");
		_addCall(3050, "Hidden", null);

		HttpPrincipal reviewer = new HttpPrincipal(
			_host.getTunnelURL(), "reviewer", "any", true);

		Assert.assertEquals(
			List.of("Remote"),
			_names(CallServiceHttp.getByGroupId(reviewer, 3050, -1, -1, null)));
		Assert.assertEquals(1, CallServiceHttp.countByGroupId(reviewer, 3050));
		// This login is admin's user ID, not a screen name, and is expected to resolve to admin,
		// whose scope grant on 3050 counts both calls.
		Assert.assertEquals(
			2,
			CallServiceHttp.countByGroupId(
				new HttpPrincipal(_host.getTunnelURL(), "3004", "any", true), 3050));

		HttpPrincipal stranger = new HttpPrincipal(
			_host.getTunnelURL(), "stranger", "any", true);

		// An unknown login fails the remote call, and the client sees the failure as
		// SystemException rather than PrincipalException.
		try {
			CallServiceHttp.getByGroupId(stranger, 3050, -1, -1, null);

			Assert.fail();
		}
		catch (SystemException systemException) {
		}
	}

	private Call _addCall(long groupId, String name, String viewerRoleName)
		throws Exception {

		Call call = CallLocalServiceUtil.createCall(0);

		call.setName(name);

		return CallLocalServiceUtil.addCall(
			call, _serviceContext(groupId, 3001, viewerRoleName));
	}

	private boolean _mayView(User user, Call call) {
		return CallPermission.contains(
			_host.getPermissions().getPermissionChecker(user), call,
			ActionKeys.VIEW);
	}

	private List<String> _names(List<Call> calls) {
		List<String> names = new ArrayList<>();

		for (Call call : calls) {
			names.add(call.getName());
		}

		return names;
	}

	/**
	 * Company 3 is fixed. With a null role name no model permissions are set, so only the owner
	 * and scope grants give VIEW on the added call.
	 */
	private ServiceContext _serviceContext(
		long groupId, long userId, String viewerRoleName) {

		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(3);
		serviceContext.setScopeGroupId(groupId);
		serviceContext.setUserId(userId);

		if (viewerRoleName != null) {
			ModelPermissions modelPermissions = ModelPermissionsFactory.create(
				Call.class.getName());

			modelPermissions.addRolePermissions(
				viewerRoleName, ActionKeys.VIEW);

			serviceContext.setModelPermissions(modelPermissions);
		}

		return serviceContext;
	}

	private static User _admin;
	private static User _editor;
	private static ParticipationHost _host;
	private static User _owner;
	private static User _reviewer;

}
