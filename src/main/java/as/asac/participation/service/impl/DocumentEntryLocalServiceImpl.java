/*
 * Local service for DocumentEntry records, each of which points at a portlet file entry through
 * its fileEntryId. Adding and updating stamp the dates, the company and group from the
 * ServiceContext, and the user. Lookups by class name id and class primary key return an empty
 * list on failure. Both delete overloads end in the entity overload, which removes the stored file
 * before the row.
 */
package as.asac.participation.service.impl;

import as.asac.participation.model.DocumentEntry;
import as.asac.participation.service.base.DocumentEntryLocalServiceBaseImpl;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.osgi.service.component.annotations.Component;

/**
 * The implementation of the document entry local service.
 *
 * <p>
 * All custom service methods should be put in this class. Whenever methods are added, rerun ServiceBuilder to copy their definitions
 * into the {@link as.asac.participation.service.DocumentEntryLocalService} interface.
 *
 * <p>
 * This is a local service. Methods of this service will not have security checks based on the propagated JAAS credentials because this service can only be accessed from within the same VM.
 * </p>
 *
 * @see DocumentEntryLocalServiceBaseImpl
 * @see as.asac.participation.service.DocumentEntryLocalServiceUtil
 */
@Component(property = "model.class.name=as.asac.participation.model.DocumentEntry", service = AopService.class )
public class DocumentEntryLocalServiceImpl extends
		DocumentEntryLocalServiceBaseImpl {
	
	private static final Log _log = LogFactoryUtil.getLog(DocumentEntryLocalServiceImpl.class);
	
	/**
	 * Any existing documentEntryId is overwritten by a counter value keyed on the class name. The
	 * user name and id are set only when the user is found.
	 */
	public DocumentEntry addDocumentEntry(DocumentEntry documentEntry,
			ServiceContext serviceContext) throws SystemException {

		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		documentEntry.setNew(true);
		documentEntry.setCreateDate(now);
		documentEntry.setModifiedDate(now);

		documentEntry.setCompanyId(serviceContext.getCompanyId());
		documentEntry.setGroupId(serviceContext.getScopeGroupId());
		
		if (Validator.isNotNull(user)) {
			documentEntry.setUserName(user.getScreenName());
			documentEntry.setUserId(user.getUserId());
		}
		
		documentEntry.setDocumentEntryId(CounterLocalServiceUtil
				.increment(DocumentEntry.class.getName()));

		// The argument object is returned instead of the value from update, so callers keep their
		// own reference.
		documentEntryPersistence.update(documentEntry);

		return documentEntry;
	}
	
	/**
	 * Unlike Call updates, nothing is loaded from persistence first, so every field on the passed
	 * object, createDate included, is written exactly as given.
	 */
	public DocumentEntry updateDocumentEntry(DocumentEntry documentEntry,
			ServiceContext serviceContext) throws SystemException {

		Date now = new Date();
		User user = UserLocalServiceUtil.fetchUser(serviceContext.getUserId());

		if (Validator.isNotNull(user))
			documentEntry.setUserName(user.getScreenName());

		// userId is always taken from the ServiceContext, but the user name changes only when the
		// user exists. With an unknown id, the new userId is stored next to the old name.
		documentEntry.setUserId(serviceContext.getUserId());
		documentEntry.setCompanyId(serviceContext.getCompanyId());
		documentEntry.setGroupId(serviceContext.getScopeGroupId());
		documentEntry.setModifiedDate(now);

		return documentEntryPersistence.update(documentEntry);
	}
	
	public List<DocumentEntry> getByClassNameIdAndClassPK(long classNameId,
			long classPK) {
		List<DocumentEntry> documentEntries = Collections.emptyList();
		try {
			// The finder takes classPK first and classNameId second, the reverse of this method's
			// parameters, so the arguments must stay in this order.
			documentEntries = documentEntryPersistence
					.findByClassPKAndClassNameId(classPK, classNameId);
		} catch (SystemException e) {
			_log.error(e);
		}
		return documentEntries;
	}
	
	/* (non-Javadoc)
	 * @see as.asac.participation.service.base.DocumentEntryLocalServiceBaseImpl#deleteDocumentEntry(as.asac.participation.model.DocumentEntry)
	 */
	@Override
	public DocumentEntry deleteDocumentEntry(DocumentEntry documentEntry)
			throws SystemException {
		try {
			// A PortalException here, for example when the file entry is already gone, is only
			// logged, so the row is still deleted below.
			PortletFileRepositoryUtil.deletePortletFileEntry(documentEntry
					.getFileEntryId());
		} catch (PortalException e) {
			_log.error(e);
		}
		return super.deleteDocumentEntry(documentEntry);
	}
	
	/* (non-Javadoc)
	 * @see as.asac.participation.service.base.DocumentEntryLocalServiceBaseImpl#deleteDocumentEntry(long)
	 */
	@Override
	public DocumentEntry deleteDocumentEntry(long documentEntryId)
			throws PortalException, SystemException {
		// Throws PortalException when no entry has this id. Otherwise it delegates to the entity
		// overload, so deleting by id also removes the file.
		DocumentEntry documentEntry = getDocumentEntry(documentEntryId);
		return deleteDocumentEntry(documentEntry);
	}
}
