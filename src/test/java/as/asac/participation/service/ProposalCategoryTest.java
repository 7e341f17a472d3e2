/*
 * Checks how proposals are tied to asset categories: link rows written directly through
 * Prop_CatLocalServiceUtil, links made by adding and updating proposals with category id lists,
 * and the category filters of the public and back-office searches. setUpClass starts the host once
 * and registers one user and the categories 2110 and 2111, which stay for every test. 2112, 2113,
 * 2114 and 2199 are never registered, so they show how unknown ids are handled. The tests use
 * separate proposal, group and call ids, so the rows they share in the store do not make them
 * depend on their order.
 */
package as.asac.participation.service;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Prop_Cat;
import as.asac.participation.model.Proposal;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Links between proposals and asset categories, read back, and kept by adding, updating and
 * searching proposals, on the booted host.
 */
public class ProposalCategoryTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		ParticipationHost host = ParticipationHost.start();

		// User 2001 is the one every context from _serviceContext acts as; the add test expects
		// the name ana and company 2002 on the stored proposal.
		host.getUsers().addUser(2001, 2002, "ana");

		// Category 2110 has one title per locale, so the title read below can pick Parques for
		// Spain while its name stays parks.
		host.getCategories().addCategory(
			2110, "parks",
			Map.of(LocaleUtil.US, "Parks", LocaleUtil.SPAIN, "Parques"));
		host.getCategories().addCategory(
			2111, "roads",
			Map.of(LocaleUtil.US, "Roads", LocaleUtil.SPAIN, "Calles"));
	}

	@Test
	public void testLinkAndReplaceCategories() throws Exception {
		// Proposal 2100 is never added as a proposal; the link reads work on the link rows alone.
		Prop_CatLocalServiceUtil.addProp_Cat(2100, 2110);

		Assert.assertEquals(
			List.of(2110L),
			Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(2100));

		// 2199 is no category, so it is skipped

		Prop_CatLocalServiceUtil.addProposalCategories(
			2100, List.of(2111L, 2199L));

		// Only 2111 is left, so addProposalCategories replaces the earlier links of the proposal
		// instead of adding to them, and 2110 is gone.
		Assert.assertEquals(
			List.of(2111L),
			Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(2100));
	}

	@Test
	public void testReadCategoriesSkippingMissingOnes() throws Exception {
		// Category 2112 is never registered, yet its link is stored; the id reads below return it,
		// and the name, title and category reads drop it.
		Prop_CatLocalServiceUtil.addProp_Cat(2120, 2110);
		Prop_CatLocalServiceUtil.addProp_Cat(2120, 2112);

		// The order of the ids is not asserted, so the list is compared as a set.
		Assert.assertEquals(
			Set.of(2110L, 2112L),
			new HashSet<>(
				Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(
					2120)));
		Assert.assertEquals(
			Set.of(2110L, 2112L),
			_categoryIds(Prop_CatLocalServiceUtil.getByProposalId(2120)));
		Assert.assertEquals(
			Set.of(2110L, 2112L),
			_categoryIds(Prop_CatLocalServiceUtil.getByProposalIdDQ(2120)));
		// Names and titles come from looking up each linked category, so of the two links only
		// parks is left.
		Assert.assertEquals(
			List.of("parks"),
			Prop_CatLocalServiceUtil.getAssetCategoryNamesByProposalId(2120));
		Assert.assertEquals(
			List.of("Parques"),
			Prop_CatLocalServiceUtil.getAssetCategoryTitlesByProposalId(
				2120, LocaleUtil.SPAIN));

		List<AssetCategory> assetCategories =
			Prop_CatLocalServiceUtil.getAssetCategoriesByProposalId(2120);

		// One category, not two: the unregistered 2112 gives no entry at all.
		Assert.assertEquals(1, assetCategories.size());
		Assert.assertEquals("parks", assetCategories.get(0).getName());
	}

	@Test
	public void testAddAndUpdateProposalWithCategories() throws Exception {
		ServiceContext serviceContext = _serviceContext(2003);

		// With id 0 addProposal picks the key itself, and the test checks below that the key is
		// non-zero.
		Proposal proposal = ProposalLocalServiceUtil.createProposal(0);

		// Category ids are set on the model, not written as link rows; the add turns them into
		// links, which are checked below.
		proposal.setAssetCategoryIds(List.of(2110L, 2111L));
		proposal.setCallId(2004);
		proposal.setStatus(10);
		proposal.setTitle("More trees");

		long proposalId = ProposalLocalServiceUtil.addProposal(
			proposal, serviceContext
		).getProposalId();

		Proposal stored = ProposalLocalServiceUtil.getProposal(proposalId);

		Assert.assertNotEquals(0, proposalId);
		Assert.assertEquals(2002, stored.getCompanyId());
		Assert.assertEquals(2003, stored.getGroupId());
		Assert.assertEquals(2001, stored.getUserId());
		Assert.assertEquals("ana", stored.getUserName());
		Assert.assertNotNull(stored.getCreateDate());
		// On a fresh add the create and modified dates are equal.
		Assert.assertEquals(stored.getCreateDate(), stored.getModifiedDate());
		Assert.assertEquals(
			Set.of(2110L, 2111L),
			new HashSet<>(
				Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(
					proposalId)));

		// Both searches find the proposal although its categoryId column is never set, so they
		// also match linked categories; its status 10 is the status _searchPublic asks for.
		Assert.assertEquals(List.of(proposalId), _searchPublic(2111, 2004));
		Assert.assertEquals(
			List.of(proposalId), _searchProposals(2003, 2110));

		stored.setAssetCategoryIds(List.of(2111L));

		// The update with the shorter list drops the 2110 link, and the back-office search follows
		// it: 2110 then finds nothing.
		ProposalLocalServiceUtil.updateProposal(stored, serviceContext);

		Assert.assertEquals(
			List.of(2111L),
			Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(
				proposalId));
		Assert.assertEquals(List.of(), _searchProposals(2003, 2110));
		Assert.assertEquals(
			List.of(proposalId), _searchProposals(2003, 2111));
	}

	@Test
	public void testUpdateWithoutCategoryIdsKeepsLinks() throws Exception {
		ServiceContext serviceContext = _serviceContext(2005);

		Proposal proposal = ProposalLocalServiceUtil.createProposal(0);

		proposal.setAssetCategoryIds(List.of(2110L));

		long proposalId = ProposalLocalServiceUtil.addProposal(
			proposal, serviceContext
		).getProposalId();

		Proposal stored = ProposalLocalServiceUtil.getProposal(proposalId);

		// Only the title changes; setAssetCategoryIds is not called on the reloaded proposal, and
		// the test expects the update to keep link 2110.
		stored.setTitle("Fewer cars");

		ProposalLocalServiceUtil.updateProposal(stored, serviceContext);

		Assert.assertEquals(
			"Fewer cars",
			ProposalLocalServiceUtil.getProposal(
				proposalId
			).getTitle());
		Assert.assertEquals(
			List.of(2110L),
			Prop_CatLocalServiceUtil.getAssetCategoryIdsByProposalId(
				proposalId));
	}

	@Test
	public void testSearchesMatchTheProposalsOwnCategory() throws Exception {
		// Each pair is a proposal id and the value of its categoryId column; no link rows are
		// written and no categories registered, so any match comes from the column.
		long[][] proposalCategoryIds = {{2130, 2113}, {2131, 2114}};

		for (long[] ids : proposalCategoryIds) {
			Proposal proposal = ProposalLocalServiceUtil.createProposal(ids[0]);

			proposal.setCallId(2006);
			proposal.setCategoryId(ids[1]);
			proposal.setGroupId(2007);
			proposal.setStatus(10);

			ProposalLocalServiceUtil.addProposal(proposal);
		}

		// Only 2130 is found for 2113: 2131 has the same call, group and status but holds 2114, so
		// both searches compare the column value.
		Assert.assertEquals(List.of(2130L), _searchPublic(2113, 2006));
		Assert.assertEquals(List.of(2130L), _searchProposals(2007, 2113));
	}

	/**
	 * Category ids of the link rows, gathered as a set, so order and duplicates do not count.
	 */
	private static Set<Long> _categoryIds(List<Prop_Cat> prop_Cats) {
		Set<Long> categoryIds = new HashSet<>();

		for (Prop_Cat prop_Cat : prop_Cats) {
			categoryIds.add(prop_Cat.getCategoryId());
		}

		return categoryIds;
	}

	private static List<Long> _proposalIds(List<Proposal> proposals) {
		List<Long> proposalIds = new ArrayList<>();

		for (Proposal proposal : proposals) {
			proposalIds.add(proposal.getProposalId());
		}

		return proposalIds;
	}

	/**
	 * -1, -1 asks for all matching rows; the map keys name the filters of the back-office search.
	 */
	private static List<Long> _searchProposals(long groupId, long categoryId) {
		return _proposalIds(
			ProposalLocalServiceUtil.searchProposals(
				Map.of("categoryId", categoryId, "groupId", groupId), -1, -1,
				null));
	}

	/**
	 * Empty text and status 10 leave status and category as the only filters within the call.
	 */
	private static List<Long> _searchPublic(long categoryId, long callId) {
		return _proposalIds(
			ProposalLocalServiceUtil.searchByTextAndStatusAndCategoryIdAndCallId(
				"", 10, categoryId, callId, -1, -1, null));
	}

	/**
	 * Company 2002 and user 2001 match the user registered in setUpClass, whose name the add
	 * stores as ana.
	 */
	private static ServiceContext _serviceContext(long groupId) {
		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(2002);
		serviceContext.setScopeGroupId(groupId);
		serviceContext.setUserId(2001);

		return serviceContext;
	}

}
