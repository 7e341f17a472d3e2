/*
 * Calls generated local-service operations directly through their Util classes, with explicit keys
 * and no service context. The tests cover lookups by key and UUID, the composite Prop_CatPK key
 * with dynamic queries on its primaryKey.proposalId path, an export query scoped by
 * SiteExportContext, and paging, counts and an actionable query over proposals.
 */
package as.asac.participation.service;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.host.StandIn;
import as.asac.participation.model.Call;
import as.asac.participation.model.Citizen;
import as.asac.participation.model.Prop_Cat;
import as.asac.participation.model.Proposal;
import as.asac.participation.service.persistence.Prop_CatPK;

import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.portal.kernel.dao.orm.ActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.ExportActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated CRUD and dynamic queries of the local services, run through their Util classes
 * on the booted host against HSQLDB.
 */
public class GeneratedCrudTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		ParticipationHost.start();
	}

	@Test
	public void testCrudByKeyAndUuid() throws Exception {
		Call call = CallLocalServiceUtil.createCall(9001);

		call.setGroupId(901);
		call.setCompanyId(1);
		call.setName("Budget 2027");

		call = CallLocalServiceUtil.addCall(call);

		Call stored = CallLocalServiceUtil.getCall(9001);

		Assert.assertEquals("Budget 2027", stored.getName());
		// addCall fills in a UUID. The call is then found by UUID with group 901 and, as a
		// one-element list, by UUID with company 1.
		Assert.assertNotNull(stored.getUuid());
		Assert.assertEquals(
			9001,
			CallLocalServiceUtil.fetchCallByUuidAndGroupId(
				stored.getUuid(), 901
			).getCallId());
		Assert.assertEquals(
			1,
			CallLocalServiceUtil.getCallsByUuidAndCompanyId(
				stored.getUuid(), 1
			).size());

		stored.setName("Budget 2028");

		CallLocalServiceUtil.updateCall(stored);

		Assert.assertEquals(
			"Budget 2028", CallLocalServiceUtil.getCall(9001).getName());

		CallLocalServiceUtil.deleteCall(9001);

		Assert.assertNull(CallLocalServiceUtil.fetchCall(9001));
	}

	@Test
	public void testCompositeKeyAndDynamicQueries() throws Exception {
		// Prop_CatPK pairs a proposal ID with a category ID, as getCategoryId of the remaining row
		// shows. Both rows share proposal 9101.
		Prop_CatLocalServiceUtil.addProp_Cat(
			Prop_CatLocalServiceUtil.createProp_Cat(new Prop_CatPK(9101, 7)));
		Prop_CatLocalServiceUtil.addProp_Cat(
			Prop_CatLocalServiceUtil.createProp_Cat(new Prop_CatPK(9101, 8)));

		Assert.assertNotNull(
			Prop_CatLocalServiceUtil.fetchProp_Cat(new Prop_CatPK(9101, 8)));

		DynamicQuery dynamicQuery = Prop_CatLocalServiceUtil.dynamicQuery();

		// Restrictions reach a part of the composite key through the primaryKey. prefix of the
		// property path.
		dynamicQuery.add(
			RestrictionsFactoryUtil.eq("primaryKey.proposalId", 9101L));

		Assert.assertEquals(
			2, Prop_CatLocalServiceUtil.dynamicQueryCount(dynamicQuery));

		Prop_CatLocalServiceUtil.deleteProp_Cat(new Prop_CatPK(9101, 7));

		List<Prop_Cat> prop_Cats = Prop_CatLocalServiceUtil.dynamicQuery(
			Prop_CatLocalServiceUtil.dynamicQuery().add(
				RestrictionsFactoryUtil.eq("primaryKey.proposalId", 9101L)));

		Assert.assertEquals(1, prop_Cats.size());
		Assert.assertEquals(8, prop_Cats.get(0).getCategoryId());
	}

	@Test
	public void testExportOfOneSite() throws Exception {
		// Citizen 9903 goes to group 903 and 9904 to group 904, both in company 905. The expected
		// list holds only 9903, matching the context's scope group 903.
		for (long groupId = 903; groupId <= 904; groupId++) {
			Citizen citizen = CitizenLocalServiceUtil.createCitizen(
				groupId + 9000);

			citizen.setCompanyId(905);
			citizen.setGroupId(groupId);

			CitizenLocalServiceUtil.addCitizen(citizen);
		}

		List<Long> exported = new ArrayList<>();

		ExportActionableDynamicQuery exportActionableDynamicQuery =
			CitizenLocalServiceUtil.getExportActionableDynamicQuery(
				StandIn.of(PortletDataContext.class, new SiteExportContext()));

		exportActionableDynamicQuery.setPerformActionMethod(
			(Citizen citizen) -> exported.add(citizen.getCitizenId()));

		exportActionableDynamicQuery.performActions();

		Assert.assertEquals(List.of(9903L), exported);
	}

	@Test
	public void testPagesCountsAndActionableDynamicQuery() throws Exception {
		// Counts are compared against a baseline, since the table may already hold proposals.
		int count = ProposalLocalServiceUtil.getProposalsCount();

		for (long id = 9201; id <= 9203; id++) {
			Proposal proposal = ProposalLocalServiceUtil.createProposal(id);

			proposal.setGroupId(902);
			// The phrase is 20 characters, so 20 repeats give 400, and the read-back asserts that
			// the full length is stored.
			proposal.setDescription("A long description. ".repeat(20));

			ProposalLocalServiceUtil.addProposal(proposal);
		}

		Assert.assertEquals(
			count + 3, ProposalLocalServiceUtil.getProposalsCount());
		Assert.assertEquals(
			2, ProposalLocalServiceUtil.getProposals(0, 2).size());
		Assert.assertEquals(
			400,
			ProposalLocalServiceUtil.getProposal(
				9201
			).getDescription(
			).length());

		List<Long> visited = new ArrayList<>();

		ActionableDynamicQuery actionableDynamicQuery =
			ProposalLocalServiceUtil.getActionableDynamicQuery();

		// The criteria keep only group 902. The expected list assumes the rows are visited in
		// primary-key order.
		actionableDynamicQuery.setAddCriteriaMethod(
			dynamicQuery -> dynamicQuery.add(
				RestrictionsFactoryUtil.eq("groupId", 902L)));
		actionableDynamicQuery.setPerformActionMethod(
			(Proposal proposal) -> visited.add(proposal.getProposalId()));

		actionableDynamicQuery.performActions();

		Assert.assertEquals(List.of(9201L, 9202L, 9203L), visited);
	}

	/**
	 * The export context of site 903 in company 905, with no date range.
	 */
	public static class SiteExportContext {

		public void addDateRangeCriteria(
			DynamicQuery dynamicQuery, String propertyName) {
		}

		public long getCompanyId() {
			return 905;
		}

		public long getScopeGroupId() {
			return 903;
		}

	}

}
