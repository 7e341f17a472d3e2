/*
 * Stand-in for the portal's UserLocalService: the users the host knows, each with a user id,
 * company, screen name and role ids. The host and tests add users with addUser.
 */
package as.asac.participation.host;

import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds users in a map keyed by user id; adding a user with an id already present replaces the
 * earlier one.
 */
public class UserStandIn {

	public User addUser(
		long userId, long companyId, String screenName, long... roleIds) {

		User user = StandIn.of(
			User.class, new HostUser(userId, companyId, screenName, roleIds));

		_users.put(userId, user);

		return user;
	}

	public User fetchUser(long userId) {
		return _users.get(userId);
	}

	/**
	 * Unlike Liferay, this takes no company id and matches across all companies.
	 */
	public User fetchUserByScreenName(String screenName) {
		for (User user : _users.values()) {
			if (user.getScreenName().equals(screenName)) {

				return user;
			}
		}

		return null;
	}

	public User getUser(long userId) throws NoSuchUserException {
		User user = fetchUser(userId);

		if (user == null) {
			throw new NoSuchUserException(
				"No User exists with the primary key " + userId);
		}

		return user;
	}

	public static class HostUser {

		public HostUser(
			long userId, long companyId, String screenName, long[] roleIds) {

			_userId = userId;
			_companyId = companyId;
			_screenName = screenName;
			_roleIds = roleIds;
		}

		public long getCompanyId() {
			return _companyId;
		}

		public long[] getRoleIds() {
			return _roleIds.clone();
		}

		public String getScreenName() {
			return _screenName;
		}

		public long getUserId() {
			return _userId;
		}

		@Override
		public String toString() {
			return "User " + _userId + " (" + _screenName + ")";
		}

		private final long _companyId;
		private final long[] _roleIds;
		private final String _screenName;
		private final long _userId;

	}

	private final Map<Long, User> _users = new ConcurrentHashMap<>();

}
