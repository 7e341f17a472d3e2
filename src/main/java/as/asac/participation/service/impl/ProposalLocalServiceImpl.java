/*
 * Manages proposal records on Liferay. Create and update stamp dates, company, group and user onto
 * a caller-built Proposal, link its categories through the Prop_Cat service and then persist it.
 * The finder and count wrappers log any SystemException and return an empty list or zero instead
 * of throwing. The search methods fill a DynamicQuery through one of two private helpers, one
 * driven by a parameter map and one by fixed arguments, and the random-order variants shuffle the
 * full result with a seed taken from the session id. Deleting by id removes document entries,
 * likes and votes before the proposal, and the two update-count methods refresh the stored like
 * and vote counters.
 */
package as.asac.participation.service.impl;

import as.asac.participation.model.DocumentEntry;
import as.asac.participation.model.Like;
import as.asac.participation.model.Proposal;
import as.asac.participation.model.Vote;
import as.asac.participation.service.DocumentEntryLocalServiceUtil;
import as.asac.participation.service.LikeLocalServiceUtil;
import as.asac.participation.service.Prop_CatLocalServiceUtil;
import as.asac.participation.service.ProposalLocalServiceUtil;
import as.asac.participation.service.VoteLocalServiceUtil;
import as.asac.participation.service.base.ProposalLocalServiceBaseImpl;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.orm.Disjunction;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.PropertyFactoryUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the proposal local service.
 *
 * All custom service methods should be put in this class. Whenever methods are
 * added, rerun ServiceBuilder to copy their definitions into the
 * {@link as.asac.participation.service.ProposalLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks
 * based on the propagated JAAS credentials because this service can only be
 * accessed from within the same VM.
 * </p>
 *
 * @see as.asac.participation.service.base.ProposalLocalServiceBaseImpl
 * @see as.asac.participation.service.ProposalLocalServiceUtil
 */
@Component(property = "model.class.name=as.asac.participation.model.Proposal", service = AopService.class)
public class ProposalLocalServiceImpl extends ProposalLocalServiceBaseImpl {

	/**
	 * Shared by every method here; on the read paths an error is only logged here, and the method
	 * goes on to return its default value.
	 */
	private static final Log _log = LogFactoryUtil.getLog(ProposalLocalServiceImpl.class);

	/**
	 * Expects a Proposal built but not yet saved; a primary key set by the caller is replaced by a
	 * new one from the counter.
	 */
	public Proposal addProposal(Proposal proposal, ServiceContext serviceContext) throws SystemException {

		Date now = new Date();

		// fetchUser returns null for an unknown id, and then userName and userId keep whatever the
		// caller put on the proposal.
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		// Marks the model as new so the persistence update at the end inserts a row instead of
		// updating an existing one.
		proposal.setNew(true);

		// The same Date object is used for both fields, so on insert the create and modified dates
		// are identical.
		proposal.setCreateDate(now);
		proposal.setModifiedDate(now);

		proposal.setCompanyId(serviceContext.getCompanyId());
		proposal.setGroupId(serviceContext.getScopeGroupId());

		if (Validator.isNotNull(user)) {
			proposal.setUserName(user.getScreenName());
			proposal.setUserId(user.getUserId());
		}

		// The id must be assigned before the category step below, which passes getProposalId() to
		// the link table. The counter is keyed by the class name, so ids come from one sequence
		// shared by every call to this method.
		proposal.setProposalId(CounterLocalServiceUtil.increment(Proposal.class.getName()));

		_log.debug(proposal.getAssetCategoryIds());

		// Add categories
		if (Validator.isNotNull(proposal.getAssetCategoryIds())) {
			// Category links are written before the proposal row itself is saved at the return.
			Prop_CatLocalServiceUtil.addProposalCategories(proposal.getProposalId(), proposal.getAssetCategoryIds());
		}

		return proposalPersistence.update(proposal);
	}

	/**
	 * Unlike addProposal, this leaves the primary key, create date and new flag untouched.
	 * Company, group and, when the context user exists, the user fields are overwritten with
	 * values from the current request.
	 */
	public Proposal updateProposal(Proposal proposal, ServiceContext serviceContext) throws SystemException {

		Date now = new Date();

		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		proposal.setModifiedDate(now);

		proposal.setCompanyId(serviceContext.getCompanyId());
		proposal.setGroupId(serviceContext.getScopeGroupId());

		if (Validator.isNotNull(user)) {
			proposal.setUserName(user.getScreenName());
			proposal.setUserId(user.getUserId());
		}

		// Add categories
		if (Validator.isNotNull(proposal.getAssetCategoryIds())) {
			// Passes the proposal's current category ids to the link service again, keyed by the
			// existing proposal id.
			Prop_CatLocalServiceUtil.addProposalCategories(proposal.getProposalId(), proposal.getAssetCategoryIds());
		}

		return proposalPersistence.update(proposal);
	}

	/**
	 * start and end follow the Liferay range convention: start inclusive, end exclusive, or
	 * QueryUtil.ALL_POS for both to get every row. On a SystemException the result is an immutable
	 * empty list, so callers cannot tell a failure from no match and must not add to the returned
	 * list.
	 */
	public List<Proposal> getByGroupId(long groupId, int start, int end, OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByGroupId(groupId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	/**
	 * Returns 0 both for no matches and for a failed count, matching the list wrapper above.
	 */
	public int countByGroupId(long groupId) {
		int count = 0;
		try {
			count = proposalPersistence.countByGroupId(groupId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	/**
	 * The list and count wrappers in this block for callId, citizenId and their combination follow
	 * the same pattern as the groupId pair.
	 */
	public List<Proposal> getByCallId(long callId, int start, int end, OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByCallId(callId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	public int countByCallId(long callId) {
		int count = 0;
		try {
			count = proposalPersistence.countByCallId(callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	public List<Proposal> getByCitizenId(long citizenId, int start, int end, OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByCitizenId(citizenId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	public int countByCitizenId(long citizenId) {
		int count = 0;
		try {
			count = proposalPersistence.countByCitizenId(citizenId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	public List<Proposal> getByCitizenIdAndCallId(long citizenId, long callId, int start, int end,
			OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByCitizenIdAndCallId(citizenId, callId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	public int countByCitizenIdAndCallId(long citizenId, long callId) {
		int count = 0;
		try {
			count = proposalPersistence.countByCitizenIdAndCallId(citizenId, callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	/**
	 * Fixes the published flag to true, so only published proposals of the call are returned.
	 */
	public List<Proposal> getPublishedByCallId(long callId, int start, int end, OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByPublishedAndCallId(true, callId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	public int countPublishedByCallId(long callId) {
		int count = 0;
		try {
			count = proposalPersistence.countByPublishedAndCallId(true, callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	/**
	 * Validator.isNotNull on a long is false for 0, so categoryId 0 drops the category condition.
	 * For example, status 2, categoryId 0, callId 5 runs findByStatusAndCallId(2, 5, ...).
	 */
	public List<Proposal> getByStatusAndCategoryIdAndCallId(int status, long categoryId, long callId, int start, int end,
			OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			if (Validator.isNotNull(categoryId)) {
				results = proposalPersistence.findByStatusAndCategoryIdAndCallId(status, categoryId, callId, start, end,
						orderByComparator);
			} else {
				results = proposalPersistence.findByStatusAndCallId(status, callId, start, end, orderByComparator);
			}
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	/**
	 * Same branch rule as the list method above, so a count and its list always use the same
	 * finder pair.
	 */
	public int countByStatusAndCategoryIdAndCallId(int status, long categoryId, long callId) {
		int count = 0;
		try {
			if (Validator.isNotNull(categoryId)) {
				count = proposalPersistence.countByStatusAndCategoryIdAndCallId(status, categoryId, callId);
			} else {
				count = proposalPersistence.countByStatusAndCallId(status, callId);
			}
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	// generic - user params
	public Object[] getByTextAndStatusAndCategoryIdAndCallId(String text, int status, long categoryId,
			long callId, int start, int end, OrderByComparator orderByComparator) {

		// The result is a two-element array: the page of proposals first, then the total match
		// count as a boxed Integer. Callers must cast both elements.
		List<Proposal> proposals = Collections.emptyList();

		// Dynamic Queries

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();
		// A second query object with identical criteria, so the count run and the paged list run
		// each use their own DynamicQuery.
		DynamicQuery dynamicQueryCount = ProposalLocalServiceUtil.dynamicQuery();

		setQueryPublicSearchParameters(text, status, categoryId, callId, dynamicQuery);

		setQueryPublicSearchParameters(text, status, categoryId, callId, dynamicQueryCount);

		int count = 0;
		try {
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, start, end, orderByComparator);
			// dynamicQueryCount returns a long, and GetterUtil.getInteger narrows it to an int.
			count = GetterUtil.getInteger(ProposalLocalServiceUtil.dynamicQueryCount(dynamicQueryCount));

			_log.debug(" encontrados: " + proposals.size());
			_log.debug(" count: " + count);

		} catch (SystemException e) {
			_log.error(e);
		}

		// If either query failed, the list is still empty and the count is still 0.
		Object[] result = { proposals, count };

		return result;
	}

	// generic - user params
	public List<Proposal> searchByTextAndStatusAndCategoryIdAndCallId(String text, int status, long categoryId,
			long callId, int start, int end, OrderByComparator orderByComparator) {

		// Same criteria as above but returns only the page, with no total count.
		_log.debug("searchByTextAndStatusAndCategoryIdAndCallId");

		List<Proposal> proposals = Collections.emptyList();

		// Dynamic Queries

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();

		setQueryPublicSearchParameters(text, status, categoryId, callId, dynamicQuery);

		try {
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, start, end, orderByComparator);

			_log.debug(" encontrados: " + proposals.size());

		} catch (SystemException e) {
			_log.error(e);
		}

		return proposals;
	}

	// generic - user params
	public List<Proposal> searchByTextAndStatusAndCategoryIdAndCallIdRandomOrder(String sessionId, String text,
			int status, long categoryId, long callId, int start, int end) {

		_log.debug("searchByTextAndStatusAndCategoryIdAndCallId - random order");

		// The returned page is cut from a shuffled copy in memory, not paged by the database.
		List<Proposal> proposals = new ArrayList<Proposal>();

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();

		setQueryPublicSearchParameters(text, status, categoryId, callId, dynamicQuery);

		try {
			// ALL_POS for start and end fetches every matching row, so the shuffle covers the whole
			// result set before any paging. Paging first would only reorder rows within one page.
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

			_log.debug(" encontrados: " + proposals.size());

		} catch (SystemException e) {
			_log.error(e);
		}

		// order random, stable per session

		int sessionRandom = sessionId.hashCode();

		// proposals shuffling
		List<Proposal> shuffleProposals = new ArrayList<>(proposals);
		// Random with a fixed seed produces the same permutation only when the fetched list has
		// the same rows in the same order. ListUtil.subList then cuts the page: with 25 rows,
		// start 20 and end 40 yield the last 5.
		Collections.shuffle(shuffleProposals, new Random(sessionRandom));

		// logical pagination
		return ListUtil.subList(shuffleProposals, start, end);
	}

	
	// generic - user params
	public int countByTextAndStatusAndCategoryIdAndCallId(String text, int status, long categoryId,
			long callId) {
		
		// Count-only form of the text search, built with the same helper so it matches the list
		// variants above.
		DynamicQuery dynamicQueryCount = ProposalLocalServiceUtil.dynamicQuery();
		
		setQueryPublicSearchParameters(text, status, categoryId, callId, dynamicQueryCount);

		int count = 0;
		try {
			
			// GetterUtil.getInteger turns the long count into an int; the count stays 0 if the
			// query throws.
			count = GetterUtil.getInteger(ProposalLocalServiceUtil.dynamicQueryCount(dynamicQueryCount));

			_log.debug(" count: " + count);

		} catch (SystemException e) {
			_log.error(e);
		}
		
		return count;
	}
	
	/**
	 * Unlike getByStatusAndCategoryIdAndCallId, categoryId is passed through as given even when 0,
	 * so there is no fallback to a call-only finder.
	 */
	public List<Proposal> getPublishedByCategoryIdAndCallId(long categoryId, long callId, int start, int end,
			OrderByComparator orderByComparator) {
		List<Proposal> results = Collections.emptyList();
		try {
			results = proposalPersistence.findByPublishedAndCategoryIdAndCallId(true, categoryId, callId, start, end,
					orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}

	public int countPublishedByCategoryIdAndCallId(long categoryId, long callId) {
		int count = 0;
		try {
			count = proposalPersistence.countByPublishedAndCategoryIdAndCallId(true, categoryId, callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	/**
	 * Removes dependents in order: document entries, then likes, then votes. Only then does it
	 * call the base delete, which removes the proposal row.
	 */
	@Override
	public Proposal deleteProposal(long proposalId) throws PortalException, SystemException {

		// Document Entries
		long proposalClassNameId = ClassNameLocalServiceUtil.getClassNameId(Proposal.class);
		// Document entries can belong to several entity types, so the Proposal class name id
		// together with the proposal id selects only this proposal's files.
		List<DocumentEntry> documentEntries = DocumentEntryLocalServiceUtil.getByClassNameIdAndClassPK(proposalClassNameId, proposalId);
		for (DocumentEntry documentEntry : documentEntries) {
			DocumentEntryLocalServiceUtil.deleteDocumentEntry(documentEntry);
		}

		// Likes
		List<Like> likes = LikeLocalServiceUtil.getByProposalId(proposalId);
		for (Like like : likes) {
			LikeLocalServiceUtil.deleteLike(like);
		}

		// Votes
		List<Vote> votes = VoteLocalServiceUtil.getByProposalId(proposalId);
		for (Vote vote : votes) {
			VoteLocalServiceUtil.deleteVote(vote);
		}

		return super.deleteProposal(proposalId);
	}

	/**
	 * This overload removes only the proposal row itself. Only the id-based overload above
	 * cascades to documents, likes and votes.
	 */
	@Override
	public Proposal deleteProposal(Proposal proposal) throws SystemException {
		return super.deleteProposal(proposal);
	}
	

	// search
	public Object[] searchProposal(Map<String, Object> params, int start, int end,
			OrderByComparator orderByComparator) {

		// Map-driven counterpart of getByTextAndStatusAndCategoryIdAndCallId. It returns the same
		// two-element array of the page list and an Integer total.
		List<Proposal> proposals = Collections.emptyList();

		// Dynamic Queries

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();
		DynamicQuery dynamicQueryCount = ProposalLocalServiceUtil.dynamicQuery();

		setQuerySearchParameters(params, dynamicQuery);

		setQuerySearchParameters(params, dynamicQueryCount);

		int count = 0;
		try {
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, start, end, orderByComparator);
			count = GetterUtil.getInteger(ProposalLocalServiceUtil.dynamicQueryCount(dynamicQueryCount));

			_log.debug(" encontrados: " + proposals.size());
			_log.debug(" count: " + count);

		} catch (SystemException e) {
			_log.error(e);
		}

		Object[] result = { proposals, count };

		return result;
	}
	
	// search
	public List<Proposal> searchProposals(Map<String, Object> params, int start, int end,
			OrderByComparator orderByComparator) {

		// Returns just the page for the map criteria, with no total count.
		List<Proposal> proposals = Collections.emptyList();

		// Dynamic Queries

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();
		
		setQuerySearchParameters(params, dynamicQuery);
		
		try {
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, start, end, orderByComparator);
			
			_log.debug(" encontrados: " + proposals.size());
			
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return proposals;
	}
	
	// search
	public List<Proposal> searchProposalsRandomOrder(String sessionId, Map<String, Object> params,
			int start, int end) {

		// Same seeded shuffle and in-memory paging as the text-search random variant, applied to
		// the map criteria.
		_log.debug("searchProposalsRandomOrder - random order");

		List<Proposal> proposals = new ArrayList<Proposal>();

		DynamicQuery dynamicQuery = ProposalLocalServiceUtil.dynamicQuery();

		setQuerySearchParameters(params, dynamicQuery);
		
		try {
			proposals = ProposalLocalServiceUtil.dynamicQuery(dynamicQuery, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

			_log.debug(" encontrados: " + proposals.size());

		} catch (SystemException e) {
			_log.error(e);
		}

		// order random, stable per session
		int sessionRandom = sessionId.hashCode();

		// proposals shuffling
		List<Proposal> shuffleProposals = new ArrayList<>(proposals);
		// The sessionId hash is the seed, so a null sessionId fails before the shuffle.
		// ListUtil.subList slices the page from the shuffled copy.
		Collections.shuffle(shuffleProposals, new Random(sessionRandom));

		// logical pagination
		return ListUtil.subList(shuffleProposals, start, end);
	}
	
	// search
	public int searchProposalsCount(Map<String, Object> params) {
		
		// Pairs with searchProposals and searchProposalsRandomOrder to give their total for
		// pagination.
		DynamicQuery dynamicQueryCount = ProposalLocalServiceUtil.dynamicQuery();
		
		setQuerySearchParameters(params, dynamicQueryCount);
		
		int count = 0;
		try {
			
			count = GetterUtil.getInteger(ProposalLocalServiceUtil.dynamicQueryCount(dynamicQueryCount));
			
			_log.debug(" count: " + count);
			
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return count;
	}


	/**
	 * params must not be null. Missing keys fall back to GetterUtil defaults: 0 for the ids and
	 * minimums, and an empty string for keywords. Each non-default value adds one condition, and
	 * all the conditions are ANDed.
	 */
	private void setQuerySearchParameters(Map<String, Object> params, DynamicQuery dynamicQuery) {

		long callId = GetterUtil.getLong(params.get("callId"));
		// status is read as a comma-separated string cast from the map. For example, "1,3" becomes
		// {1, 3}.
		int[] statusIds = GetterUtil.getIntegerValues(StringUtil.split((String) params.get("status")));
		long citizenId = GetterUtil.getLong(params.get("citizenId"));
		long groupId = GetterUtil.getLong(params.get("groupId"));
		long categoryId = GetterUtil.getLong(params.get("categoryId"));
		int minVotes = GetterUtil.getInteger(params.get("minVotes"));
		int minLikes = GetterUtil.getInteger(params.get("minLikes"));
		String keywords = GetterUtil.getString(params.get("keywords"));

		if (Validator.isNotNull(keywords)) {
			// The value is wrapped for a contains match, so "park" becomes "%park%". Any % or _
			// typed by the user still act as wildcards.
			keywords = '%' + keywords + '%';
		}

		_log.debug("call: " + callId);

		// callId 0 adds no call condition.
		if (Validator.isNotNull(callId)) {
			dynamicQuery.add(PropertyFactoryUtil.forName("callId").eq(callId));
		}

		_log.debug("status size: " + statusIds.length + "-> " + Arrays.toString(statusIds));

		// status filter, added only when some status other than -1 is given
		for (int statusId : statusIds) {
			// -1 means any status. The condition is added once, through break, as soon as one
			// entry differs from -1, and it uses the whole array. So "-1" alone or an empty value
			// adds nothing, while "-1,2" gives status IN (-1, 2).
			if (statusId != -1) {
				_log.debug("status add");

				dynamicQuery.add(PropertyFactoryUtil.forName("status").in(statusIds));

				break;
			}
		}

		_log.debug("citizenId: " + citizenId);

		if (Validator.isNotNull(citizenId)) {
			dynamicQuery.add(PropertyFactoryUtil.forName("citizenId").eq(citizenId));
		}

		_log.debug("categoryId: " + categoryId);

		// A proposal matches when its own categoryId column equals the value or when the Prop_Cat
		// link table has a row for it with that category. The subquery projects the linked
		// proposal ids for the IN test.
		if (Validator.isNotNull(categoryId)) {
			Disjunction disjunctionCategories = RestrictionsFactoryUtil.disjunction();
			disjunctionCategories.add(PropertyFactoryUtil.forName("categoryId").eq(categoryId));

			DynamicQuery dynamicQueryCategories = Prop_CatLocalServiceUtil.dynamicQuery();
			dynamicQueryCategories.add(RestrictionsFactoryUtil.eq("primaryKey.categoryId", categoryId));
			dynamicQueryCategories.setProjection(ProjectionFactoryUtil.property("primaryKey.proposalId"));

			disjunctionCategories.add(PropertyFactoryUtil.forName("proposalId").in(dynamicQueryCategories));

			dynamicQuery.add(disjunctionCategories);
		}

		_log.debug("minLikes: " + minLikes);
		// Filters on the stored likeCount column, which updateLikeCount refreshes. Values of 0 or
		// below add no condition.
		if (Validator.isNotNull(minLikes) && minLikes > 0) {
			_log.debug("filtro likes");
			dynamicQuery.add(PropertyFactoryUtil.forName("likeCount").ge(minLikes));
		}

		_log.debug("minVotes: " + minVotes);
		// Filters on the stored voteCount column, which updateVoteCount keeps in sync with the
		// Vote rows.
		if (Validator.isNotNull(minVotes) && minVotes > 0) {
			_log.debug("filtro votes");
			dynamicQuery.add(PropertyFactoryUtil.forName("voteCount").ge(minVotes));
		}

		// Keywords match if any of the four citizen or technician title and description columns
		// contain them.
		if (Validator.isNotNull(keywords)) {
			Disjunction disjunctionText = RestrictionsFactoryUtil.disjunction();
			disjunctionText.add(PropertyFactoryUtil.forName("title").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("description").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("technicianTitle").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("technicianDescription").like(keywords));
			dynamicQuery.add(disjunctionText);
		}

		_log.debug("groupId: " + groupId);
		// Added whether or not groupId was given, so a map without groupId restricts results to
		// groupId 0.
		dynamicQuery.add(PropertyFactoryUtil.forName("groupId").eq(groupId));

	}

	/**
	 * Fixed-argument criteria builder. Here a single status is compared for equality, and which
	 * text columns the keywords search depends on that status.
	 */
	private void setQueryPublicSearchParameters(String keywords, int status, long categoryId, long callId,
			DynamicQuery dynamicQuery) {
		_log.debug("keywords: " + keywords);
		_log.debug("status: " + status);
		_log.debug("categoryId: " + categoryId);
		_log.debug("callId: " + callId);

		// After this, keywords has the wildcards only when it was non-empty, and the three text
		// branches below test it the same way.
		if (Validator.isNotNull(keywords)) {
			keywords = '%' + keywords + '%';
		}

		_log.debug("call: " + callId);

		if (Validator.isNotNull(callId)) {
			dynamicQuery.add(PropertyFactoryUtil.forName("callId").eq(callId));
		}

		// -1 means any status. Any other value, including 0, becomes an equality condition.
		if (status != -1) {
			dynamicQuery.add(PropertyFactoryUtil.forName("status").eq(status));
		}

		_log.debug("categoryId: " + categoryId);

		// Same category rule as the map-based builder: a direct column match or a link in
		// Prop_Cat.
		if (Validator.isNotNull(categoryId)) {
			Disjunction disjunctionCategories = RestrictionsFactoryUtil.disjunction();
			disjunctionCategories.add(PropertyFactoryUtil.forName("categoryId").eq(categoryId));

			DynamicQuery dynamicQueryCategories = Prop_CatLocalServiceUtil.dynamicQuery();
			dynamicQueryCategories.add(RestrictionsFactoryUtil.eq("primaryKey.categoryId", categoryId));
			dynamicQueryCategories.setProjection(ProjectionFactoryUtil.property("primaryKey.proposalId"));

			disjunctionCategories.add(PropertyFactoryUtil.forName("proposalId").in(dynamicQueryCategories));

			dynamicQuery.add(disjunctionCategories);
		}

		// pesquisa propostas de cidadão por text e/ou status:
		if (Validator.isNotNull(keywords) && status == 10) {
			Disjunction disjunctionText = RestrictionsFactoryUtil.disjunction();
			disjunctionText.add(PropertyFactoryUtil.forName("title").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("description").like(keywords));
			dynamicQuery.add(disjunctionText);
		}

		// pesquisa propostas de técnico por text e/ou status:
		if (Validator.isNotNull(keywords) && status == 12) {
			Disjunction disjunctionText = RestrictionsFactoryUtil.disjunction();
			disjunctionText.add(PropertyFactoryUtil.forName("technicianTitle").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("technicianDescription").like(keywords));
			dynamicQuery.add(disjunctionText);
		}

		// pesquisa propostas de tecnico e cidadão por text e/ou status:
		if (Validator.isNotNull(keywords) && status == 0) {
			Disjunction disjunctionText = RestrictionsFactoryUtil.disjunction();
			disjunctionText.add(PropertyFactoryUtil.forName("title").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("description").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("technicianTitle").like(keywords));
			disjunctionText.add(PropertyFactoryUtil.forName("technicianDescription").like(keywords));
			dynamicQuery.add(disjunctionText);
		}
	}

	/**
	 * Recounts the Like rows for the proposal and writes the total into likeCount. If no proposal
	 * has that id, nothing is written and 0 is returned.
	 */
	public int updateLikeCount(long proposalId) throws SystemException {
		int likeCount = 0;

		Proposal proposal = proposalLocalService.fetchProposal(proposalId);

		if (Validator.isNotNull(proposal)) {

			likeCount = LikeLocalServiceUtil.countByProposalId(proposalId);

			proposal.setLikeCount(likeCount);
			proposalPersistence.update(proposal);
		}

		return likeCount;
	}

	/**
	 * Same recount for votes: the Vote row count is stored in voteCount and returned. An unknown
	 * proposal id returns 0 with no write.
	 */
	public int updateVoteCount(long proposalId) throws SystemException {
		int voteCount = 0;

		Proposal proposal = proposalLocalService.fetchProposal(proposalId);

		if (Validator.isNotNull(proposal)) {

			voteCount = VoteLocalServiceUtil.countByProposalId(proposalId);

			proposal.setVoteCount(voteCount);
			proposalPersistence.update(proposal);
		}

		return voteCount;
	}

}
