package as.asac.participation.service.impl;

import as.asac.participation.model.Like;
import as.asac.participation.service.LikeLocalServiceUtil;
import as.asac.participation.service.base.LikeLocalServiceBaseImpl;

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
 * The implementation of the like local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions into the {@link as.asac.participation.service.LikeLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see LikeLocalServiceBaseImpl
 */
@Component(property = "model.class.name=as.asac.participation.model.Like", service = AopService.class)
public class LikeLocalServiceImpl extends LikeLocalServiceBaseImpl {

	/*
	 * NOTE FOR DEVELOPERS:
	 *
	 * Never reference this class directly. Always use {@link as.asac.participation.service.LikeLocalService} via injection or a {@code org.osgi.util.tracker.ServiceTracker} or use {@link as.asac.participation.service.LikeLocalServiceUtil}.
	 */

	// Realiza el alta de un like en una propuesta.
	public Like addLike(Like like, ServiceContext serviceContext) throws SystemException {
		// A single timestamp is used so that the create and modified dates are identical on
		// insert.
		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());
		
		// Marks the entity as new so that update() inserts a row rather than merging into an
		// existing one.
		like.setNew(true);
		like.setCreateDate(now);
		like.setModifiedDate(now);
		like.setCompanyId(serviceContext.getCompanyId());
		like.setGroupId(serviceContext.getScopeGroupId());

		// fetchUser returns null for an unknown user. In that case userId and userName keep
		// whatever values the caller set.
		if (Validator.isNotNull(user)) {
			like.setUserName(user.getScreenName());
			like.setUserId(user.getUserId());
		}

		// increment like ID:
		like.setLikeId(CounterLocalServiceUtil.increment(Like.class.getName()));

		return likePersistence.update(like);
	}

	// Recupera todos los likes asociados a la propuesta.
	public List<Like> getByProposalId(long proposalId) {
		// On SystemException the error is logged and an empty list is returned, so the caller
		// cannot tell a failure from no likes.
		List<Like> likes = Collections.emptyList();
		try {
			likes = likePersistence.findByProposalId(proposalId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return likes;
	}

	// Recupera el número total de likes asociados a la propuesta.
	public int countByProposalId(long proposalId) {
		// On failure this returns 0, which is the same as having no likes.
		int count = 0;
		try {
			count = likePersistence.countByProposalId(proposalId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	// Recupera todos los likes asociados a la propuesta.
	public List<Like> getByProposalId(long proposalId, int start, int end, OrderByComparator orderByComparator) {
		List<Like> likes = Collections.emptyList();
		try {
			likes = likePersistence.findByProposalId(proposalId, start, end, orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return likes;
	}

	// Recupera los likes emitidos por el usuario con el NIF.
	public List<Like> getByNifAndCallId(String nif, long callId) {
		List<Like> likes = Collections.emptyList();
		try {
			likes = likePersistence.findByNifAndCallId(nif, callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return likes;
	}

	// Recupera el número de likes emitidos por el usuario con el NIF.
	public int countByNifAndCallId(String nif, long callId) {
		int count = 0;
		try {
			count = likePersistence.countByNifAndCallId(nif, callId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}

	// Recupera el like emitido por el usuario con el NIF a la proposal.
	public Like getByNifAndProposalId(String nif, long proposalId) {
		// Returns null both when no like exists and when the lookup fails.
		Like like = null;
		try {
			like = likePersistence.fetchByNifAndProposalId(nif, proposalId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return like;
	}

	/**
	 * Unlike the other lookups, this one lets persistence exceptions reach the caller.
	 */
	public List<Like> getByCallId(long callId, int start, int end, OrderByComparator<Like> orderByComparator) {
		return likePersistence.findByCallId(callId, start, end, orderByComparator);
	}

	public int countByCallId(long callId) {
		return likePersistence.countByCallId(callId);
	}

	/**
	 * Runs the filtered query one page at a time. The filters come from setQuerySearchParameters,
	 * the same as searchLikesCount, so the total matches the pages. searchParams must not be null.
	 * On SystemException the error is logged and an empty list is returned.
	 */
	public List<Like> searchLikes(Map<String, Object> searchParams, int start, int end, OrderByComparator orderByComparator) {
		List<Like> likes = Collections.emptyList();
		DynamicQuery query = LikeLocalServiceUtil.dynamicQuery();
		setQuerySearchParameters(searchParams, query);
		
		try {
			likes = LikeLocalServiceUtil.dynamicQuery(query, start, end, orderByComparator);
			_log.debug(" encontrados: " + likes.size());
		} catch (SystemException e) {
			_log.error(e);
		}

		return likes;
	}

	public int searchLikesCount(Map<String, Object> searchParams) {
		DynamicQuery countQuery = LikeLocalServiceUtil.dynamicQuery();
		setQuerySearchParameters(searchParams, countQuery);

		int count = 0;
		
		try {
			count = GetterUtil.getInteger(LikeLocalServiceUtil.dynamicQueryCount(countQuery));
			_log.debug(" count: " + count);
		} catch (SystemException e) {
			_log.error(e);
		}

		return count;
	}

	/**
	 * Builds the shared filter. The keyword clauses are OR'ed together, and every other clause is
	 * AND'ed. groupId is always applied, even as 0 when the key is absent. callId and proposalId
	 * are applied only when non-zero.
	 */
	private void setQuerySearchParameters(Map<String, Object> searchParams, DynamicQuery query) {

		String keywords = GetterUtil.getString(searchParams.get("keywords"));
		long callId = GetterUtil.getLong(searchParams.get("callId"));
		long groupId = GetterUtil.getLong(searchParams.get("groupId"));
		long proposalId = GetterUtil.getLong(searchParams.get("proposalId"));
		int gender = GetterUtil.getInteger(searchParams.get("gender"));

		_log.debug("keywords: " + keywords);

		if (Validator.isNotNull(keywords)) {
			// Wrapping the keywords in % makes each LIKE a substring match. For example, "ana"
			// becomes "%ana%".
			keywords = "%" + keywords + "%";

			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(PropertyFactoryUtil.forName("nif").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("name").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("surname").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("address").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("typeSettings").like(keywords));

			query.add(disjunction);
		}
		_log.debug("gender: "+gender);
				// Only -1 leaves gender unfiltered. A missing key is read as 0 and still filters
				// on gender 0.
				if (gender!=-1) {
					query.add(PropertyFactoryUtil.forName("gender").eq(gender));
				}
		query.add(PropertyFactoryUtil.forName("groupId").eq(groupId));
		
		if (Validator.isNotNull(callId)) {
			query.add(PropertyFactoryUtil.forName("callId").eq(callId));
		}
		if (Validator.isNotNull(proposalId)) {
			query.add(PropertyFactoryUtil.forName("proposalId").eq(proposalId));
		}

	}

	private static final Log _log = LogFactoryUtil.getLog(LikeLocalServiceImpl.class);
}
