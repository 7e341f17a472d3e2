package as.asac.participation.service.impl;

import as.asac.participation.model.Citizen;
import as.asac.participation.model.Proposal;
import as.asac.participation.service.CitizenLocalServiceUtil;
import as.asac.participation.service.ProposalLocalServiceUtil;
import as.asac.participation.service.base.CitizenLocalServiceBaseImpl;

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
 * The implementation of the citizen local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions
 * into the {@link as.asac.participation.service.CitizenLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see CitizenLocalServiceBaseImpl
 * @see as.asac.participation.service.CitizenLocalServiceUtil
 */
@Component(property = "model.class.name=as.asac.participation.model.Citizen", service = AopService.class )
public class CitizenLocalServiceImpl extends CitizenLocalServiceBaseImpl {
	
	private static final Log _log = LogFactoryUtil.getLog(CitizenLocalServiceImpl.class);
	
	/**
	 * Inserts the citizen with new timestamps, company and group from the service context, the
	 * acting user as owner if found, and a counter ID. No resource permissions are created.
	 */
	public Citizen addCitizen(Citizen citizen, ServiceContext serviceContext) throws SystemException {
		
		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		citizen.setNew(true);
		citizen.setCreateDate(now);
		citizen.setModifiedDate(now);
		
		citizen.setCompanyId(serviceContext.getCompanyId());
		citizen.setGroupId(serviceContext.getScopeGroupId());
		
		if (Validator.isNotNull(user)) {
			citizen.setUserName(user.getScreenName());
			citizen.setUserId(user.getUserId());
		}
		
		citizen.setCitizenId(CounterLocalServiceUtil.increment(Citizen.class
				.getName()));
		
		return citizenPersistence.update(citizen);
	}
	
	public Citizen updateCitizen(Citizen citizen, ServiceContext serviceContext) throws SystemException, PortalException {
		
		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());
		Citizen persistedCitizen = citizenPersistence.findByPrimaryKey(citizen
				.getCitizenId());
		
		// Drops identity, creation and ownership fields so the caller's copy cannot overwrite
		// them. Company and group then come from the context, and user fields from the acting user
		// if found.
		Map<String, Object> attrs = citizen.getModelAttributes();
		attrs.remove("citizenId");
		attrs.remove("createDate");
		attrs.remove("companyId");
		attrs.remove("groupId");
		attrs.remove("userId");
		attrs.remove("userName");
		
		persistedCitizen.setModelAttributes(attrs);
		
		persistedCitizen.setModifiedDate(now);
		
		persistedCitizen.setCompanyId(serviceContext.getCompanyId());
		persistedCitizen.setGroupId(serviceContext.getScopeGroupId());
		
		if (Validator.isNotNull(user)) {
			persistedCitizen.setUserName(user.getScreenName());
			persistedCitizen.setUserId(user.getUserId());
		}
		
		return citizenPersistence.update(persistedCitizen);
	}
	
	/**
	 * Deletes the citizen's proposals (ALL_POS fetches all) before the citizen itself, so no
	 * proposal is left pointing at it.
	 */
	@Override
	public Citizen deleteCitizen(long citizenId) throws PortalException,
			SystemException {
		List<Proposal> proposals = ProposalLocalServiceUtil.getByCitizenId(citizenId,
				QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
		for (Proposal proposal : proposals) {
			ProposalLocalServiceUtil.deleteProposal(proposal.getProposalId());
		}
		return super.deleteCitizen(citizenId);
	}

	/**
	 * Delegates to the ID overload so the proposal cascade runs. A PortalException is logged and
	 * reported as null.
	 */
	@Override
	public Citizen deleteCitizen(Citizen citizen) throws SystemException {

		try {
			return deleteCitizen(citizen.getCitizenId());
		} catch (PortalException e) {
			_log.error(e);
		}

		return null;
	}

	/**
	 * Obtenemos todos los Ciudadanos de un grupo
	 */
	public List<Citizen> getByGroupId(long groupId, int start, int end,
			OrderByComparator orderByComparator) {
		List<Citizen> results = Collections.emptyList();
		try {
			results = citizenPersistence.findByGroupId(groupId, start, end,
					orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}
	
	public int countByGroupId(long groupId) {
		int count = 0;
		try {
			count = citizenPersistence.countByGroupId(groupId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}
	
	/**
	 * Obtenemos el Ciudadano con un nif y un grupo determinados
	 */
	public Citizen getByNifAndGroupId(String nif, long groupId) {
		Citizen citizen = null;
		try {
			citizen = citizenPersistence.fetchByNifAndGroupId(nif, groupId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return citizen;
	}
	
	/**
	 * Obtenemos los ciudadanos según unos criterios de búsqueda por defecto
	 * @param searchParams parámetros de búsqueda: keywords, newsletter, callId, groupId, statusId
	 * @return la lista de ciudadanos y el total
	 */
	public Object[] searchCitizen(Map<String, Object> searchParams,
			int start, int end, OrderByComparator orderByComparator) {
		
		// Returns {List<Citizen> page, Integer total}. The list and the count use separate queries
		// with the same filters, so the total ignores start and end. A failure leaves whichever
		// part was not yet read at its default: an empty list, or a count of 0.
		List<Citizen> citizens = Collections.emptyList();
		DynamicQuery query = CitizenLocalServiceUtil.dynamicQuery();
		DynamicQuery countQuery = CitizenLocalServiceUtil.dynamicQuery();
		
		setQuerySearchParameters(searchParams, query);
		setQuerySearchParameters(searchParams, countQuery);
		
		int count = 0;
		
		try {
			citizens = CitizenLocalServiceUtil.dynamicQuery(query, start, end, orderByComparator);
			count = GetterUtil.getInteger(CitizenLocalServiceUtil.dynamicQueryCount(countQuery));
			_log.debug(" encontrados: " + citizens.size());
			_log.debug(" count: " + count);
		} catch (SystemException e) {
			_log.error(e);
		}
		
		Object[] result = {citizens, count};
		return result;
		
	}
	
	/**
	 * Obtenemos los ciudadanos según unos criterios de búsqueda por defecto
	 * @param searchParams parámetros de búsqueda: keywords, newsletter, callId, groupId, statusId
	 */
	public List<Citizen> searchCitizens(Map<String, Object> searchParams,
			int start, int end, OrderByComparator orderByComparator) {
		
		// Same filters as searchCitizen, without the total. Returns an empty list on failure.
		List<Citizen> citizens = Collections.emptyList();
		DynamicQuery query = CitizenLocalServiceUtil.dynamicQuery();
		
		setQuerySearchParameters(searchParams, query);
		
		try {
			citizens = CitizenLocalServiceUtil.dynamicQuery(query, start, end, orderByComparator);
			_log.debug(" encontrados: " + citizens.size());
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return citizens;
		
	}
	
	/**
	 * Contamos los ciudadanos según unos criterios de búsqueda por defecto
	 * @param searchParams parámetros de búsqueda: keywords, newsletter, callId, groupId, statusId
	 */
	public int searchCitizensCount(Map<String, Object> searchParams) {
		
		// Total for the same filters. Returns 0 on failure.
		DynamicQuery countQuery = CitizenLocalServiceUtil.dynamicQuery();
		
		setQuerySearchParameters(searchParams, countQuery);
		
		int count = 0;
		
		try {
			count = GetterUtil.getInteger(CitizenLocalServiceUtil.dynamicQueryCount(countQuery));
			_log.debug(" count: " + count);
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return count;
		
	}
	
	/**
	 * Método privado que genera la consulta DynamicQuery según los parámetros de búsqueda
	 */
	private void setQuerySearchParameters(Map<String, Object> searchParams,
			DynamicQuery query) {
		// GetterUtil turns absent values into blank or 0. An absent newsletter or statusId
		// therefore reads as 0 and still filters; pass -1 to skip those filters.
		String keywords = GetterUtil.getString(searchParams.get("keywords"));
		int newsletter = GetterUtil.getInteger(searchParams.get("newsletter"));
		long callId = GetterUtil.getLong(searchParams.get("callId"));
		long groupId = GetterUtil.getLong(searchParams.get("groupId"));
		int statusId = GetterUtil.getInteger(searchParams.get("statusId"));
		
		_log.debug("keywords: " + keywords);
		// Keywords go to like as given, so any % wildcards must come from the caller. A citizen
		// matches on nif, name or surname.
		if (Validator.isNotNull(keywords)) {
			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(PropertyFactoryUtil.forName("nif").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("name").like(keywords));
			disjunction.add(PropertyFactoryUtil.forName("surname").like(
					keywords));
			query.add(disjunction);
		}
		
		_log.debug("newsletter: " + newsletter);
		if (newsletter != -1) {
			// 0 selects citizens with newsletter false. Any other value except -1 selects true.
			if (newsletter == 0) {
				query.add(PropertyFactoryUtil.forName("newsletter")
						.eq(false));
			} else {
				query.add(PropertyFactoryUtil.forName("newsletter").eq(true));
			}
		}
		
		// Always restricted to one group. An absent groupId restricts to group 0.
		query.add(PropertyFactoryUtil.forName("groupId").eq(groupId));
		
		// A callId of 0 means no call filter. A citizen is kept when at least one of their
		// proposals matches the call and status. The IN subquery lists each citizen once, however
		// many proposals match.
		if (Validator.isNotNull(callId) || statusId != -1) {
			DynamicQuery proposalQuery = ProposalLocalServiceUtil
					.dynamicQuery();
			
			if (Validator.isNotNull(callId)) {
				proposalQuery
						.add(RestrictionsFactoryUtil.eq("callId", callId));
			}
			if (statusId != -1) {
				proposalQuery.add(RestrictionsFactoryUtil.eq("status",
						statusId));
			}
			
			proposalQuery.setProjection(ProjectionFactoryUtil
					.property("citizenId"));
			query.add(PropertyFactoryUtil.forName("citizenId").in(
					proposalQuery));
		}
	}
}
