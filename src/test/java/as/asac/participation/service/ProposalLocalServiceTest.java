/*
 * Exercises the proposal reads of the local service on rows written through
 * ParticipationTestUtil.addProposal: the list and count finders, the public text search, the
 * back-office search driven by a parameter map, the random-order pages and the like and vote
 * recounts. The host is started once and keeps every row for the whole class. Each test therefore
 * writes under its own proposal, group and call ids, and _addBackOfficeProposals returns early
 * when its rows already exist, because two tests need them. Results are sorted by ids and compared
 * with expected ids written in ascending order, so row order only counts in the random-order
 * check.
 */
package as.asac.participation.service;

import static as.asac.participation.service.ParticipationTestUtil.addProposal;
import static as.asac.participation.service.ParticipationTestUtil.ids;
import static as.asac.participation.service.ParticipationTestUtil.serviceContext;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Like;
import as.asac.participation.model.Proposal;
import as.asac.participation.model.Vote;

import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.HashMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proposal lists, searches and recounts of the local service, through its Util class on the
 * booted host.
 */
public class ProposalLocalServiceTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		// No users or categories are registered; category ids such as 1231 and 1291 exist here
		// only as column values and link rows.
		ParticipationHost.start();
	}

	@Test
	public void testListsAndCounts() {
		// Arguments are id, group, call, citizen, status, category and published. 1203 differs
		// from 1201 in citizen, status 12 and being unpublished, and 1204 differs only in call
		// 1212, so the finders below can be told apart by these rows.
		addProposal(1201, 1201, 1211, 1221, 10, 1231, true);
		addProposal(1202, 1201, 1211, 1221, 10, 0, true);
		addProposal(1203, 1201, 1211, 1222, 12, 1231, false);
		addProposal(1204, 1201, 1212, 1221, 10, 1231, true);

		// Each check reads the page 0..1, all rows with -1, -1, and the count; group 1201 holds
		// all four rows.
		_assertPage(
			ProposalLocalServiceUtil.getByGroupId(1201, 0, 1, null),
			ProposalLocalServiceUtil.getByGroupId(1201, -1, -1, null),
			ProposalLocalServiceUtil.countByGroupId(1201), 1201, 1202, 1203,
			1204);
		_assertPage(
			ProposalLocalServiceUtil.getByCallId(1211, 0, 1, null),
			ProposalLocalServiceUtil.getByCallId(1211, -1, -1, null),
			ProposalLocalServiceUtil.countByCallId(1211), 1201, 1202, 1203);
		_assertPage(
			ProposalLocalServiceUtil.getByCitizenId(1221, 0, 1, null),
			ProposalLocalServiceUtil.getByCitizenId(1221, -1, -1, null),
			ProposalLocalServiceUtil.countByCitizenId(1221), 1201, 1202, 1204);
		_assertPage(
			ProposalLocalServiceUtil.getByCitizenIdAndCallId(
				1221, 1211, 0, 1, null),
			ProposalLocalServiceUtil.getByCitizenIdAndCallId(
				1221, 1211, -1, -1, null),
			ProposalLocalServiceUtil.countByCitizenIdAndCallId(1221, 1211),
			1201, 1202);
		// 1203 is in call 1211 but unpublished, so both published reads leave it out.
		_assertPage(
			ProposalLocalServiceUtil.getPublishedByCallId(1211, 0, 1, null),
			ProposalLocalServiceUtil.getPublishedByCallId(1211, -1, -1, null),
			ProposalLocalServiceUtil.countPublishedByCallId(1211), 1201, 1202);
		_assertPage(
			ProposalLocalServiceUtil.getPublishedByCategoryIdAndCallId(
				1231, 1211, 0, 1, null),
			ProposalLocalServiceUtil.getPublishedByCategoryIdAndCallId(
				1231, 1211, -1, -1, null),
			ProposalLocalServiceUtil.countPublishedByCategoryIdAndCallId(
				1231, 1211),
			1201);
		// 1203 matches category and call but has status 12, so only 1201 remains.
		_assertPage(
			ProposalLocalServiceUtil.getByStatusAndCategoryIdAndCallId(
				10, 1231, 1211, 0, 1, null),
			ProposalLocalServiceUtil.getByStatusAndCategoryIdAndCallId(
				10, 1231, 1211, -1, -1, null),
			ProposalLocalServiceUtil.countByStatusAndCategoryIdAndCallId(
				10, 1231, 1211),
			1201);
		// Category 0 drops the category filter, so 1202, which has no category, is found beside
		// 1201.
		_assertPage(
			ProposalLocalServiceUtil.getByStatusAndCategoryIdAndCallId(
				10, 0, 1211, 0, 1, null),
			ProposalLocalServiceUtil.getByStatusAndCategoryIdAndCallId(
				10, 0, 1211, -1, -1, null),
			ProposalLocalServiceUtil.countByStatusAndCategoryIdAndCallId(
				10, 0, 1211),
			1201, 1202);
	}

	@Test
	public void testPublicSearch() {
		_addPublicSearchProposals(1241);

		// The array holds the page in slot 0 and the total count in slot 1, so the total is 2
		// while the page 0..1 has one row. At status 10 park matches the title of 1241 and the
		// description of 1242, but not 1243, whose only match is its technician title.
		Object[] result =
			ProposalLocalServiceUtil.getByTextAndStatusAndCategoryIdAndCallId(
				"park", 10, 0, 1241, 0, 1, null);

		Assert.assertEquals(1, ((List<?>)result[0]).size());
		Assert.assertTrue(
			List.of(
				1241L, 1242L
			).containsAll(
				ids((List<?>)result[0])
			));
		Assert.assertEquals(2, result[1]);

		// At status 12 the technician columns are searched instead of the title: 1244 and 1245
		// match, while 1246, with park in its title, does not.
		_assertPublicSearch("park", 12, 0, 1244, 1245);
		// At status 0 both kinds of column are searched: 1247 matches by its technician
		// description and 1248 by its title.
		_assertPublicSearch("park", 0, 0, 1247, 1248);
		// With empty text and status -1 only the category filters: 1241 matches by its column and
		// 1245 by its link row.
		_assertPublicSearch("", -1, 1251, 1241, 1245);
		_assertPublicSearch("park", 12, 1251, 1245);
		// With status -1 the text does not narrow the result: none occurs in no row, yet all eight
		// come back.
		_assertPublicSearch(
			"none", -1, 0, 1241, 1242, 1243, 1244, 1245, 1246, 1247, 1248);
	}

	@Test
	public void testRandomOrderPages() {
		// Call 1261 gets a second set of eight rows, also in group 1202, so the back-office
		// parameters need callId to leave out the rows of call 1241.
		_addPublicSearchProposals(1261);

		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"callId", 1261L
		).put(
			"groupId", 1202L
		).build();

		// Both random-order searches take the key s1 first; the public one has empty text, status
		// -1 and category 0, so every row of the call matches.
		_assertRandomPages(
			(start, end) ->
				ProposalLocalServiceUtil.
					searchByTextAndStatusAndCategoryIdAndCallIdRandomOrder(
						"s1", "", -1, 0, 1261, start, end));
		_assertRandomPages(
			(start, end) -> ProposalLocalServiceUtil.searchProposalsRandomOrder(
				"s1", params, start, end));
	}

	@Test
	public void testBackOfficeSearch() {
		_addBackOfficeProposals();

		// Status is a comma-separated list: 10 and 12 admit 1271 and 1272, 1273 with status 0 is
		// left out, and 1275 lies in group 1204.
		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"callId", 1271L
		).put(
			"groupId", 1203L
		).put(
			"status", "10,12"
		).build();

		// searchProposal returns the page and the total the same way the public get form does: one
		// row of two.
		Object[] result = ProposalLocalServiceUtil.searchProposal(
			params, 0, 1, null);

		Assert.assertEquals(1, ((List<?>)result[0]).size());
		Assert.assertEquals(2, result[1]);
		Assert.assertEquals(
			List.of(1271L, 1272L),
			ids(ProposalLocalServiceUtil.searchProposals(params, -1, -1, null)));
		Assert.assertEquals(
			2, ProposalLocalServiceUtil.searchProposalsCount(params));
		// With -1, -1 the random-order search must return the same two ids.
		Assert.assertEquals(
			List.of(1271L, 1272L),
			ids(
				ProposalLocalServiceUtil.searchProposalsRandomOrder(
					"s1", params, -1, -1)));
	}

	@Test
	public void testBackOfficeSearchFilters() {
		_addBackOfficeProposals();

		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"callId", 1271L
		).put(
			"status", "-1"
		).build();

		// With no groupId nothing is counted, although status -1 sets no status filter, as the
		// next check shows once the group is added.
		Assert.assertEquals(
			0, ProposalLocalServiceUtil.searchProposalsCount(params));

		params.put("groupId", 1203L);

		_assertBackOfficeSearch(params, 1271, 1272, 1273);

		// -1 lifts the status filter only when it stands alone; in the list -1,12 status 12 still
		// applies, so only 1272 remains.
		params.put("status", "-1,12");

		_assertBackOfficeSearch(params, 1272);

		params.remove("status");
		// 1272 belongs to citizen 1282, and 1274 is in call 1272, so 1271 and 1273 remain.
		params.put("citizenId", 1281L);

		_assertBackOfficeSearch(params, 1271, 1273);

		params.remove("callId");
		params.remove("citizenId");
		// Without callId the whole group is searched: 1291 matches 1271 and 1274 by column and
		// 1272 by its link, but not 1275 in group 1204.
		params.put("categoryId", 1291L);

		_assertBackOfficeSearch(params, 1271, 1272, 1274);

		params.remove("categoryId");
		// Only 1271 was given likes, a count of 3, so it is the only row at or above 2.
		params.put("minLikes", 2);

		_assertBackOfficeSearch(params, 1271);

		params.remove("minLikes");
		// Only 1272 was given votes, a count of 5.
		params.put("minVotes", 2);

		_assertBackOfficeSearch(params, 1272);

		params.remove("minVotes");

		// The keywords match the title (Green), the description (road), the technician title
		// (lamp) and the technician description, where ights, part of lights, is enough. 1274 has
		// status 10, yet its technician title matches, unlike in the public search.
		for (String[] keywords :
				new String[][] {
					{"Green", "1271"}, {"road", "1273"}, {"lamp", "1274"},
					{"ights", "1272"}
				}) {

			params.put("keywords", keywords[0]);

			_assertBackOfficeSearch(params, Long.valueOf(keywords[1]));
		}
	}

	@Test
	public void testUpdateLikeAndVoteCounts() throws Exception {
		// Proposal 1281 in group 1205 takes the likes and votes; its citizen and category are 0.
		addProposal(1281, 1205, 1282, 0, 10, 0, true);

		ServiceContext serviceContext = serviceContext(1001, 1205, 0);
		List<Like> likes = new ArrayList<>();

		// Each nif adds one like and one vote of quantity 5.
		for (String nif : new String[] {"81A", "81B"}) {
			Like like = LikeLocalServiceUtil.createLike(0);

			like.setProposalId(1281);
			like.setNif(nif);

			likes.add(LikeLocalServiceUtil.addLike(like, serviceContext));

			Vote vote = VoteLocalServiceUtil.createVote(0);

			vote.setProposalId(1281);
			vote.setNif(nif);
			vote.setQuantity(5);

			VoteLocalServiceUtil.addVote(vote, serviceContext);
		}

		// Both recounts return the number of rows, 2, not the summed quantity of 10.
		Assert.assertEquals(2, ProposalLocalServiceUtil.updateLikeCount(1281));
		Assert.assertEquals(2, ProposalLocalServiceUtil.updateVoteCount(1281));

		// After one like is deleted, the like recount drops to 1 while the stored vote count stays
		// 2, so each recount writes only its own field.
		LikeLocalServiceUtil.deleteLike(likes.get(0));

		Assert.assertEquals(1, ProposalLocalServiceUtil.updateLikeCount(1281));

		Proposal proposal = ProposalLocalServiceUtil.getProposal(1281);

		Assert.assertEquals(1, proposal.getLikeCount());
		Assert.assertEquals(2, proposal.getVoteCount());

		// For an id with no proposal both recounts return 0, and neither one creates the proposal.
		Assert.assertEquals(0, ProposalLocalServiceUtil.updateLikeCount(1289));
		Assert.assertEquals(0, ProposalLocalServiceUtil.updateVoteCount(1289));
		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(1289));
	}

	private void _addBackOfficeProposals() {
		// Two tests call this and JUnit may run them in either order, so the rows are added only
		// once; the check rests on 1271.
		if (ProposalLocalServiceUtil.fetchProposal(1271) != null) {
			return;
		}

		// addProposal takes no counts, so they are set on the returned model and written with
		// updateProposal.
		Proposal proposal = addProposal(
			1271, 1203, 1271, 1281, 10, 1291, true, "Green park");

		proposal.setLikeCount(3);

		ProposalLocalServiceUtil.updateProposal(proposal);

		proposal = addProposal(
			1272, 1203, 1271, 1282, 12, 0, true, null, null, null,
			"park lights");

		proposal.setVoteCount(5);

		ProposalLocalServiceUtil.updateProposal(proposal);

		// 1272 has 0 in its category column, so this link is what places it in category 1291.
		Prop_CatLocalServiceUtil.addProp_Cat(1272, 1291);

		addProposal(1273, 1203, 1271, 1281, 0, 0, true, null, "road");
		addProposal(1274, 1203, 1272, 1281, 10, 1291, true, null, null, "lamp");
		// 1275 has the same text and category as 1271 but lies in group 1204, so every search in
		// group 1203 must leave it out.
		addProposal(1275, 1204, 1271, 1281, 10, 1291, true, "Green park");
	}

	/**
	 * Adds eight proposals of the call from its id on: two of status 10 matching "park" in the
	 * title or description, one in a technician column; two of status 12 in a technician column,
	 * one in the title; one of status 0 in a technician column, one in the title. The first
	 * proposal is in category 1251 by its column, the fifth by a link.
	 */
	private void _addPublicSearchProposals(long callId) {
		long id = callId;

		addProposal(id, 1202, callId, 0, 10, 1251, true, "park");
		addProposal(id + 1, 1202, callId, 0, 10, 0, true, null, "big park");
		addProposal(id + 2, 1202, callId, 0, 10, 0, true, null, null, "park");
		addProposal(id + 3, 1202, callId, 0, 12, 0, true, null, null, "park");
		addProposal(
			id + 4, 1202, callId, 0, 12, 0, true, null, null, null, "a park");
		addProposal(id + 5, 1202, callId, 0, 12, 0, true, "park");
		addProposal(
			id + 6, 1202, callId, 0, 0, 0, true, null, null, null, "a park");
		addProposal(id + 7, 1202, callId, 0, 0, 0, true, "park");

		Prop_CatLocalServiceUtil.addProp_Cat(id + 4, 1251);
	}

	private void _assertBackOfficeSearch(
		Map<String, Object> params, long... proposalIds) {

		// ids(long...) keeps the given order, so the expected ids must be passed in ascending
		// order to match the sorted result.
		List<Long> expected = ids(proposalIds);

		Assert.assertEquals(
			expected,
			ids(ProposalLocalServiceUtil.searchProposals(params, -1, -1, null)));
		Assert.assertEquals(
			expected.size(),
			ProposalLocalServiceUtil.searchProposalsCount(params));
	}

	/**
	 * The page is only checked to hold one expected row, since these calls fix no order; all rows
	 * must equal the sorted expected ids, and the count must equal their number.
	 */
	private void _assertPage(
		List<Proposal> page, List<Proposal> all, int count,
		long... proposalIds) {

		List<Long> expected = ids(proposalIds);

		Assert.assertEquals(expected, ids(all));
		Assert.assertEquals(expected.size(), count);
		Assert.assertEquals(1, page.size());
		Assert.assertTrue(expected.containsAll(ids(page)));
	}

	private void _assertPublicSearch(
		String text, int status, long categoryId, long... proposalIds) {

		List<Long> expected = ids(proposalIds);

		// Every public search here is limited to call 1241.
		Assert.assertEquals(
			expected,
			ids(
				ProposalLocalServiceUtil.
					searchByTextAndStatusAndCategoryIdAndCallId(
						text, status, categoryId, 1241, -1, -1, null)));
		Assert.assertEquals(
			expected.size(),
			ProposalLocalServiceUtil.countByTextAndStatusAndCategoryIdAndCallId(
				text, status, categoryId, 1241));
	}

	private void _assertRandomPages(
		BiFunction<Integer, Integer, List<Proposal>> function) {

		List<Proposal> proposals = new ArrayList<>();

		// Pages start at 0, 3 and 6 and end three rows later; the last one asks up to 9 and gets
		// the remaining two of eight rows.
		for (int start = 0; start < 9; start += 3) {
			List<Proposal> page = function.apply(start, start + 3);

			// A page asked for twice with the same key must come back equal, so the random order
			// can be repeated.
			Assert.assertEquals(page, function.apply(start, start + 3));

			proposals.addAll(page);
		}

		// The sorted union must be exactly the eight ids, so the pages neither overlap nor skip a
		// row.
		Assert.assertEquals(
			List.of(1261L, 1262L, 1263L, 1264L, 1265L, 1266L, 1267L, 1268L),
			ids(proposals));
	}

}
