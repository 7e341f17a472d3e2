package as.asac.participation.service.impl;

import as.asac.participation.model.Vote;
import as.asac.participation.service.VoteLocalServiceUtil;
import as.asac.participation.service.base.VoteLocalServiceBaseImpl;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.orm.Disjunction;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.PropertyFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.Validator;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the vote local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions into the as.asac.participation.service.VoteLocalService interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see VoteLocalServiceBaseImpl
 * @see as.asac.participation.service.VoteLocalServiceUtil
 */
@Component(property = "model.class.name=as.asac.participation.model.Vote", service = AopService.class)
public class VoteLocalServiceImpl extends VoteLocalServiceBaseImpl {
	/*
	 * NOTE FOR DEVELOPERS:
	 *
	 * Never reference this class directly. Always use {@link
	 * as.asac.participation.service.VoteLocalServiceUtil} to access the vote local service.
	 */
	
	/** The _log. */
	private static final Log _log = LogFactoryUtil.getLog(VoteLocalServiceImpl.class);

    /**
     * Adds the vote.
     *
     * @param vote the vote
     * @param serviceContext the service context
     * @return the vote
     * @throws SystemException the system exception
     */
    public Vote addVote(Vote vote, ServiceContext serviceContext)
        throws SystemException {
        Date now = new Date();

        User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

        // Marking the entity new makes update() insert it rather than merge it.
        vote.setNew(true);
        vote.setCreateDate(now);
        vote.setModifiedDate(now);
        vote.setCompanyId(serviceContext.getCompanyId());
        vote.setGroupId(serviceContext.getScopeGroupId());

        // If no user exists for the context's userId, the vote keeps whatever userId and userName
        // it already had.
        if (Validator.isNotNull(user)) {
            // The screen name is stored as userName, not the full name.
            vote.setUserName(user.getScreenName());
            vote.setUserId(user.getUserId());
        }

        // The id comes from the counter keyed by the Vote class name, so it is assigned after the
        // other fields and any id already set on the vote is replaced.
        vote.setVoteId(CounterLocalServiceUtil.increment(Vote.class.getName()));

        return votePersistence.update(vote);
    }

    /**
     * Get votes by proposal Id
     *
     * @param proposalId the proposal id
     * @return {@link Vote} list
     */
    public List<Vote> getByProposalId(long proposalId) {
        // On a SystemException this method logs it and returns an empty list, so callers cannot
        // tell a failure from "no votes". The other lookups here follow the same pattern: 0 for
        // counts and null for the single fetch.
        List<Vote> votes = Collections.emptyList();
        try {
            votes = votePersistence.findByProposalId(proposalId);
        } catch (SystemException se) {
            _log.error(se);
        }
        return votes;
    }

    /**
     * Count by proposal id.
     *
     * @param proposalId the proposal id
     * @return the int
     */
    public int countByProposalId(long proposalId) {
        int count = 0;
        try {
            count = votePersistence.countByProposalId(proposalId);
        } catch (SystemException se) {
            _log.error(se);
        }
        return count;
    }

    /**
     * Count quantity by proposalId.
     *
     * @param proposalId the proposal id
     * @return the int
     */
    public int countQuantityByProposalId(long proposalId) {
        int count = 0;
        try {
            // All votes of the proposal are loaded and their quantities summed in memory as an
            // int. If the query fails, 0 is returned, not a partial sum.
            List<Vote> votes = votePersistence.findByProposalId(proposalId);

            for (Vote vote : votes) {
                count += vote.getQuantity();
            }
        } catch (SystemException se) {
            _log.error(se);
        }

        return count;
    }

    /**
     * Get votes by proposalId with comparator.
     *
     * @param proposalId the proposal id
     * @param start the start
     * @param end the end
     * @param orderByComparator the order by comparator
     * @return the by proposal id
     */
    public List<Vote> getByProposalId(long proposalId, int start, int end,
        OrderByComparator orderByComparator) {
        List<Vote> votes = Collections.emptyList();
        try {
            votes = votePersistence.findByProposalId(proposalId, start, end,
                    orderByComparator);
        } catch (SystemException se) {
            _log.error(se);
        }
        return votes;
    }

    /**
     * Get votes by call id and nif.
     *
     * @param nif {@link User} NIF
     * @param callId the call id
     * @return {@link Vote}s
     */
    public List<Vote> getByNifAndCallId(String nif, long callId) {
        List<Vote> votes = Collections.emptyList();
        try {
            votes = votePersistence.findByNifAndCallId(nif, callId);
        } catch (SystemException se) {
            _log.error(se);
        }
        return votes;
    }

    /**
     * Count by nif and call id.
     *
     * @param nif the nif
     * @param callId the call id
     * @return the int
     */
    public int countByNifAndCallId(String nif, long callId) {
        int count = 0;
        try {
            count = votePersistence.countByNifAndCallId(nif, callId);
        } catch (SystemException se) {
            _log.error(se);
        }
        return count;
    }

    /**
     * Get by nif and proposal id.
     *
     * @param nif the nif
     * @param proposalId the proposal id
     * @return the by nif and proposal id
     */
    public Vote getByNifAndProposalId(String nif, long proposalId) {
        Vote vote = null;
        try {
            // Returns null both when no vote exists for this nif and proposal and when the lookup
            // fails.
            vote = votePersistence.fetchByNifAndProposalId(nif, proposalId);
        } catch (SystemException se) {
            _log.error(se);
        }
        return vote;
    }

    /**
     * Get votes by callId.
     *
     * @param callId the call id
     * @param start the start
     * @param end the end
     * @param orderByComparator the order by comparator
     * @return the by call id
     */
    public List<Vote> getByCallId(long callId, int start, int end,
        OrderByComparator<Vote> orderByComparator) {
        // Unlike the other lookups, a SystemException here is not caught and reaches the caller.
        return votePersistence.findByCallId(callId, start, end,
            orderByComparator);
    }

    /**
     * Count by call id.
     *
     * @param callId the call id
     * @return the int
     */
    public int countByCallId(long callId) {
        return votePersistence.countByCallId(callId);
    }

    /**
     * Search votes.
     *
     * @param searchParams the search parameters
     * @param start the start
     * @param end the end
     * @param orderByComparator the order by comparator
     * @return the votes
     */
    public List<Vote> searchVotes(Map<String, Object> searchParams, int start,
        int end, OrderByComparator orderByComparator) {
        List<Vote> votes = Collections.emptyList();

        DynamicQuery query = VoteLocalServiceUtil.dynamicQuery();

        // Both this method and searchVotesCount build their criteria with
        // setQuerySearchParameters, so the count always matches the rows paged here. Any new
        // filter must go into that helper.
        setQuerySearchParameters(searchParams, query);

        try {
            votes = VoteLocalServiceUtil.dynamicQuery(query, start, end,
                    orderByComparator);

            _log.debug(" encontrados: " + votes.size());

        } catch (SystemException se) {
            _log.error(se);
        }

        return votes;
    }

    /**
     * Method searchVotesCount.
     *
     * @param searchParams Map<String,Object>
     * @return int
     */
    public int searchVotesCount(Map<String, Object> searchParams) {
        DynamicQuery countQuery = VoteLocalServiceUtil.dynamicQuery();

        setQuerySearchParameters(searchParams, countQuery);

        int count = 0;

        try {
            // GetterUtil normalises the long count returned by dynamicQueryCount to an int.
            count = GetterUtil.getInteger(VoteLocalServiceUtil.dynamicQueryCount(
                        countQuery));
            _log.debug(" count: " + count);
        } catch (SystemException se) {
            _log.error(se);
        }

        return count;
    }

    // Add search parameters to the query. The parameters come from the
    // searchParams map.

    /**
     * Sets the query search parameters.
     *
     * @param searchParams the search params
     * @param query the query
     */
    private void setQuerySearchParameters(Map<String, Object> searchParams,
        DynamicQuery query) {
        String keywords = GetterUtil.getString(searchParams.get("keywords"));
        long callId = GetterUtil.getLong(searchParams.get("callId"));
        long groupId = GetterUtil.getLong(searchParams.get("groupId"));

        long proposalId = GetterUtil.getLong(searchParams.get("proposalId"));

        int gender = GetterUtil.getInteger(searchParams.get("gender"));

        _log.debug("keywords: " + keywords);

        // Match the keywords against nif, name, surname, address or type
        // settings

        if (Validator.isNotNull(keywords)) {
            // Wrapping in % makes each LIKE a contains match, so "ana" becomes "%ana%". Blank or
            // missing keywords add no text filter.
            keywords = '%' + keywords + '%';

            // The five LIKEs are OR-ed together, so a hit in any one field is enough, and the
            // whole group is AND-ed with the other filters.
            Disjunction disjunction = RestrictionsFactoryUtil.disjunction();

            disjunction.add(PropertyFactoryUtil.forName("nif").like(keywords));
            disjunction.add(PropertyFactoryUtil.forName("name").like(keywords));

            disjunction.add(PropertyFactoryUtil.forName("surname")
                                               .like(keywords));
            disjunction.add(PropertyFactoryUtil.forName("address")
                                               .like(keywords));
            disjunction.add(PropertyFactoryUtil.forName("typeSettings")
                                               .like(keywords));

            query.add(disjunction);
        }

        _log.debug("gender: " + gender);

        // Add gender to the query. -1 means any
        if (gender != -1) {
            query.add(PropertyFactoryUtil.forName("gender").eq(gender));
        }

        // Restrict the query to the group (site)
        query.add(PropertyFactoryUtil.forName("groupId").eq(groupId));

        // Zero or an absent callId adds no call filter, so omitting it searches every call.
        if (Validator.isNotNull(callId)) {
            query.add(PropertyFactoryUtil.forName("callId").eq(callId));
        }

        if (Validator.isNotNull(proposalId)) {
            query.add(PropertyFactoryUtil.forName("proposalId").eq(proposalId));
        }
    }
}
