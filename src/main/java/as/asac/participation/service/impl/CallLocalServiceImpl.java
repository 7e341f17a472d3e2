/*
 * Local service for Call records: it fills in audit and scope fields from a ServiceContext when
 * calls are added or updated, keeps permission resources in step, and cascades deletion to the
 * call's proposals. The add and update paths take the caller's company, scope group and user from
 * the ServiceContext rather than from the Call object. The group queries catch persistence errors,
 * log them and return a fallback value (an empty list, zero or null), so callers cannot tell a
 * failure from an empty group.
 */
package as.asac.participation.service.impl;

import as.asac.participation.exception.NoSuchCallException;
import as.asac.participation.model.Call;
import as.asac.participation.model.Proposal;
import as.asac.participation.service.ProposalLocalServiceUtil;
import as.asac.participation.service.base.CallLocalServiceBaseImpl;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.Validator;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the call local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions
 * into the {@link as.asac.participation.service.CallLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see CallLocalServiceBaseImpl
 * @see as.asac.participation.service.CallLocalServiceUtil
 */
@Component(property = "model.class.name=as.asac.participation.model.Call", service = AopService.class )
public class CallLocalServiceImpl extends CallLocalServiceBaseImpl {

	private static final Log _log = LogFactoryUtil.getLog(CallLocalServiceImpl.class);
	
	/**
	 * Any callId already on the argument is replaced by a counter value keyed on the class name.
	 * The user name and id are set only when fetchUser finds the ServiceContext user. Permission
	 * resources are added before the row is written.
	 */
	public Call addCall(Call call, ServiceContext serviceContext) throws SystemException, PortalException {

		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		call.setNew(true);
		call.setCreateDate(now);
		call.setModifiedDate(now);

		call.setCompanyId(serviceContext.getCompanyId());
		call.setGroupId(serviceContext.getScopeGroupId());

		if (Validator.isNotNull(user)) {
			call.setUserName(user.getScreenName());
			call.setUserId(user.getUserId());
		}

		call.setCallId(CounterLocalServiceUtil.increment(Call.class
				.getName()));

		resourceLocalService.addModelResources(call, serviceContext);
		
		return callPersistence.update(call);
	}

	public Call updateCall(Call call, ServiceContext serviceContext) throws SystemException, PortalException {

		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());
		// Throws if no row exists for the given primary key, so update never creates a call.
		Call persistedCall = callPersistence.findByPrimaryKey(call.getPrimaryKey());

		// Copies every submitted attribute except the identity and audit keys removed below. This
		// keeps the stored createDate, for example, while taking new values for the other fields.
		Map<String, Object> attrs = call.getModelAttributes();
		attrs.remove("callId");
		attrs.remove("createDate");
		attrs.remove("companyId");
		attrs.remove("groupId");
		attrs.remove("userId");
		attrs.remove("userName");

		persistedCall.setModelAttributes(attrs);

		persistedCall.setModifiedDate(now);

		// Company and group come from the ServiceContext again, so updating from another scope
		// moves the call to that scope.
		persistedCall.setCompanyId(serviceContext.getCompanyId());
		persistedCall.setGroupId(serviceContext.getScopeGroupId());

		// If the user cannot be found, the previously stored user name and id remain.
		if (Validator.isNotNull(user)) {
			persistedCall.setUserName(user.getScreenName());
			persistedCall.setUserId(user.getUserId());
		}

		// Replaces the individual resource's permissions with the ServiceContext's model
		// permissions for the persisted primary key.
		resourceLocalService.updateResources(
				serviceContext.getCompanyId(),
				serviceContext.getScopeGroupId(), Call.class.getName(),
				persistedCall.getPrimaryKey(),
				serviceContext.getModelPermissions());
		
		return callPersistence.update(persistedCall);
	}

	/**
	 * Deletes the call's proposals first (ALL_POS fetches all), then the call and its
	 * individual-scope resource. Failures are logged and rethrown.
	 */
	@Override
	public Call deleteCall(Call call) throws SystemException, PortalException {
		try {
			List<Proposal> proposals = ProposalLocalServiceUtil.getByCallId(
					call.getCallId(), QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
			
			for (Proposal proposal : proposals) {
				ProposalLocalServiceUtil.deleteProposal(proposal);
			}
			
			// The instance returned by remove is the one used to delete the resource and is also
			// the one returned.
			call = callPersistence.remove(call);
			resourceLocalService.deleteResource(call, ResourceConstants.SCOPE_INDIVIDUAL);
			_log.info("Call eliminada: " + call);
		} catch (SystemException | PortalException e) {
			_log.error("Error al eliminar Call: " + call, e);
			throw e;
		}
		return call;
	}
	
	/**
	 * Obtenemos todas las Call de un grupo
	 */
	public List<Call> getByGroupId(long groupId, int start, int end,
			OrderByComparator orderByComparator) {
		// Starts as an immutable empty list, so on a SystemException callers get an empty list and
		// cannot add to it.
		List<Call> results = Collections.emptyList();
		try {
			results = callPersistence.findByGroupId(groupId, start, end,
					orderByComparator);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}
	
	public int countByGroupId(long groupId) {
		int count = 0;
		try {
			// On error the count stays 0, the same as for a group with no calls.
			count = callPersistence.countByGroupId(groupId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}
	
	public Call getFirstByGroupId(long groupId) {
		Call call = null;
		try {
			// A null comparator leaves ordering to the persistence finder's default. An empty
			// group raises NoSuchCallException, which is logged as an error and yields null.
			call = callPersistence.findByGroupId_First(groupId, null);
		} catch (NoSuchCallException | SystemException e) {
			_log.error(e);
		}
		return call;
		
	}
}
