/*
 * Registers ana (1501) in company 1001 and adds likes and votes through _addLike and _addVote.
 * Their letter argument marks every text column, so a keyword can target one column. The read
 * tests check audit fields, the lookups by proposal, call and NIF pairs, and the quantity sum of
 * votes. The search tests run one filter sequence over likes and votes through _assertSearch,
 * which takes the search method as a Search and the count method as a ToIntFunction.
 */
package as.asac.participation.service;

import static as.asac.participation.service.ParticipationTestUtil.ids;
import static as.asac.participation.service.ParticipationTestUtil.serviceContext;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Like;
import as.asac.participation.model.Vote;

import com.liferay.portal.kernel.util.HashMapBuilder;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The like and vote jobs of the local services, through their Util classes on the booted host.
 */
public class LikeVoteLocalServiceTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		ParticipationHost.start().getUsers().addUser(1501, 1001, "ana");
	}

	@Test
	public void testAddAndReadLikes() throws Exception {
		Like like = _addLike(1301, 1311, 1321, "A", 1501, 0);
		// User 1599 is not registered, so this like keeps the user name set on the entity.
		// Registered user 1501 replaces it with ana.
		Like other = _addLike(1301, 1311, 1321, "B", 1599, 0);
		Like third = _addLike(1301, 1311, 1322, "A", 1501, 0);

		// This like in call 1312 stays out of every call 1311 query below.
		_addLike(1301, 1312, 1323, "A", 1501, 0);

		like = LikeLocalServiceUtil.getLike(like.getLikeId());

		Assert.assertEquals(1001, like.getCompanyId());
		Assert.assertEquals(1301, like.getGroupId());
		Assert.assertEquals(1501, like.getUserId());
		Assert.assertEquals("ana", like.getUserName());
		Assert.assertNotNull(like.getCreateDate());
		Assert.assertEquals("given", other.getUserName());

		Assert.assertEquals(
			ids(List.of(like, other)),
			ids(LikeLocalServiceUtil.getByProposalId(1321)));
		Assert.assertEquals(
			1, LikeLocalServiceUtil.getByProposalId(1321, 0, 1, null).size());
		Assert.assertEquals(2, LikeLocalServiceUtil.countByProposalId(1321));
		// NIF NAx belongs to like and third, both in call 1311. The NIF-and-proposal lookup
		// returns one entity or null, and equals compares it with the entity addLike returned.
		Assert.assertEquals(
			ids(List.of(like, third)),
			ids(LikeLocalServiceUtil.getByNifAndCallId("NAx", 1311)));
		Assert.assertEquals(
			2, LikeLocalServiceUtil.countByNifAndCallId("NAx", 1311));
		Assert.assertEquals(
			other, LikeLocalServiceUtil.getByNifAndProposalId("NBx", 1321));
		Assert.assertNull(
			LikeLocalServiceUtil.getByNifAndProposalId("NBx", 1322));
		Assert.assertEquals(
			ids(List.of(like, other, third)),
			ids(LikeLocalServiceUtil.getByCallId(1311, -1, -1, null)));
		Assert.assertEquals(3, LikeLocalServiceUtil.countByCallId(1311));
	}

	@Test
	public void testAddAndReadVotes() throws Exception {
		Vote vote = _addVote(1302, 1313, 1324, "A", 1501, 0, 2);
		Vote other = _addVote(1302, 1313, 1324, "B", 1599, 0, 5);
		Vote third = _addVote(1302, 1313, 1325, "A", 1501, 0, 1);

		_addVote(1302, 1314, 1326, "A", 1501, 0, 1);

		vote = VoteLocalServiceUtil.getVote(vote.getVoteId());

		Assert.assertEquals(1001, vote.getCompanyId());
		Assert.assertEquals(1302, vote.getGroupId());
		Assert.assertEquals(1501, vote.getUserId());
		Assert.assertEquals("ana", vote.getUserName());
		Assert.assertNotNull(vote.getCreateDate());
		Assert.assertEquals("given", other.getUserName());

		Assert.assertEquals(
			ids(List.of(vote, other)),
			ids(VoteLocalServiceUtil.getByProposalId(1324)));
		Assert.assertEquals(
			1, VoteLocalServiceUtil.getByProposalId(1324, 0, 1, null).size());
		Assert.assertEquals(2, VoteLocalServiceUtil.countByProposalId(1324));
		// The quantities 2 and 5 of proposal 1324 sum to 7.
		Assert.assertEquals(
			7, VoteLocalServiceUtil.countQuantityByProposalId(1324));
		Assert.assertEquals(
			ids(List.of(vote, third)),
			ids(VoteLocalServiceUtil.getByNifAndCallId("NAx", 1313)));
		Assert.assertEquals(
			2, VoteLocalServiceUtil.countByNifAndCallId("NAx", 1313));
		Assert.assertEquals(
			other, VoteLocalServiceUtil.getByNifAndProposalId("NBx", 1324));
		Assert.assertNull(
			VoteLocalServiceUtil.getByNifAndProposalId("NBx", 1325));
		Assert.assertEquals(
			ids(List.of(vote, other, third)),
			ids(VoteLocalServiceUtil.getByCallId(1313, -1, -1, null)));
		Assert.assertEquals(3, VoteLocalServiceUtil.countByCallId(1313));
	}

	@Test
	public void testSearchLikes() {
		Like a = _addLike(1303, 1315, 1331, "A", 1501, 1);
		Like b = _addLike(1303, 1315, 1332, "B", 1501, 0);
		Like c = _addLike(1303, 1316, 1333, "C", 1501, 0);

		// Row D copies a's call, proposal and gender in group 1304, so only the group filter keeps
		// it out.
		_addLike(1304, 1315, 1331, "D", 1501, 1);

		_assertSearch(
			LikeLocalServiceUtil::searchLikes,
			LikeLocalServiceUtil::searchLikesCount, 1303, List.of(a, b, c));
	}

	@Test
	public void testSearchVotes() {
		Vote a = _addVote(1305, 1315, 1331, "A", 1501, 1, 1);
		Vote b = _addVote(1305, 1315, 1332, "B", 1501, 0, 1);
		Vote c = _addVote(1305, 1316, 1333, "C", 1501, 0, 1);

		_addVote(1306, 1315, 1331, "D", 1501, 1, 1);

		_assertSearch(
			VoteLocalServiceUtil::searchVotes,
			VoteLocalServiceUtil::searchVotesCount, 1305, List.of(a, b, c));
	}

	/**
	 * Adds a like whose text columns hold their own initial and the letter: nif "N" + letter +
	 * "x", name "M...", surname "S...", address "D..." and type settings "T...".
	 */
	private Like _addLike(
		long groupId, long callId, long proposalId, String letter, long userId,
		int gender) {

		Like like = LikeLocalServiceUtil.createLike(0);

		// This preset name survives only when the acting user is unregistered, as with 1599.
		like.setUserName("given");
		like.setProposalId(proposalId);
		like.setCallId(callId);
		like.setNif("N" + letter + "x");
		like.setName("M" + letter + "x");
		like.setSurname("S" + letter + "x");
		like.setAddress("D" + letter + "x");
		like.setGender(gender);
		like.setTypeSettings("T" + letter + "x");

		return LikeLocalServiceUtil.addLike(
			like, serviceContext(1001, groupId, userId));
	}

	/**
	 * Adds a vote whose text columns are made as in _addLike.
	 */
	private Vote _addVote(
		long groupId, long callId, long proposalId, String letter, long userId,
		int gender, int quantity) {

		Vote vote = VoteLocalServiceUtil.createVote(0);

		vote.setUserName("given");
		vote.setProposalId(proposalId);
		vote.setCallId(callId);
		vote.setNif("N" + letter + "x");
		vote.setName("M" + letter + "x");
		vote.setSurname("S" + letter + "x");
		vote.setAddress("D" + letter + "x");
		vote.setGender(gender);
		vote.setQuantity(quantity);
		vote.setTypeSettings("T" + letter + "x");

		return VoteLocalServiceUtil.addVote(
			vote, serviceContext(1001, groupId, userId));
	}

	/**
	 * Searches the rows a (gender 1, call 1315, proposal 1331), b (gender 0, call 1315, proposal
	 * 1332) and c (gender 0, call 1316) of the group, which has a neighbour group holding a row
	 * like a.
	 */
	private <T> void _assertSearch(
		Search<T> search, ToIntFunction<Map<String, Object>> count,
		long groupId, List<T> rows) {

		// Gender -1 disables the gender filter, while groupId stays set for every case.
		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"gender", -1
		).put(
			"groupId", groupId
		).build();

		// Each case also checks the count against the list size, and that start 0 and end 1 give
		// one row. So every case must match at least one row.
		Function<Map<String, Object>, List<Long>> function = map -> {
			List<Long> ids = ids(search.search(map, -1, -1, null));

			Assert.assertEquals(ids.size(), count.applyAsInt(map));
			Assert.assertEquals(1, search.search(map, 0, 1, null).size());

			return ids;
		};

		Assert.assertEquals(ids(rows), function.apply(params));

		// Each keyword is the start of b's value in one column, so each returns only b. Together
		// they show that keywords search nif, name, surname, address and type settings.
		for (String keywords : new String[] {"NB", "MB", "SB", "DB", "TB"}) {
			params.put("keywords", keywords);

			Assert.assertEquals(ids(rows.subList(1, 2)), function.apply(params));
		}

		params.remove("keywords");
		// Call 1315 keeps a and b. Adding proposal 1332 next narrows the result to b.
		params.put("callId", 1315L);

		Assert.assertEquals(ids(rows.subList(0, 2)), function.apply(params));

		params.put("proposalId", 1332L);

		Assert.assertEquals(ids(rows.subList(1, 2)), function.apply(params));

		// A missing gender reads as 0

		params.remove("callId");
		params.remove("proposalId");
		params.remove("gender");

		// Gender 0 matches b and c. Gender 1 then matches a alone, since the group filter excludes
		// row D.
		Assert.assertEquals(ids(rows.subList(1, 3)), function.apply(params));

		params.put("gender", 1);

		Assert.assertEquals(ids(rows.subList(0, 1)), function.apply(params));
	}

	/**
	 * Has the shape of searchLikes and searchVotes, so their method references fit one generic
	 * check.
	 */
	private interface Search<T> {

		public List<T> search(
			Map<String, Object> params, int start, int end,
			OrderByComparator<T> orderByComparator);

	}

}
