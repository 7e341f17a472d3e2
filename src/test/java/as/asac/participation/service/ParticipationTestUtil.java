package as.asac.participation.service;

import as.asac.participation.model.Proposal;

import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the service contexts and proposals the service tests run on, and reads the primary keys
 * of returned rows.
 */
public class ParticipationTestUtil {

	/**
	 * Adds a proposal through the generated add; texts are the title, description, technician
	 * title and technician description, in that order.
	 */
	public static Proposal addProposal(
		long proposalId, long groupId, long callId, long citizenId, int status,
		long categoryId, boolean published, String... texts) {

		Proposal proposal = ProposalLocalServiceUtil.createProposal(proposalId);

		proposal.setGroupId(groupId);
		proposal.setCallId(callId);
		proposal.setCitizenId(citizenId);
		proposal.setStatus(status);
		proposal.setCategoryId(categoryId);
		proposal.setPublished(published);

		String[] values = new String[4];

		System.arraycopy(texts, 0, values, 0, texts.length);

		proposal.setTitle(values[0]);
		proposal.setDescription(values[1]);
		proposal.setTechnicianTitle(values[2]);
		proposal.setTechnicianDescription(values[3]);

		return ProposalLocalServiceUtil.addProposal(proposal);
	}

	/**
	 * The primary keys of the given rows, sorted.
	 */
	public static List<Long> ids(List<?> models) {
		List<Long> ids = new ArrayList<>();

		for (Object model : models) {
			ids.add((Long)((BaseModel<?>)model).getPrimaryKeyObj());
		}

		Collections.sort(ids);

		return ids;
	}

	public static List<Long> ids(long... ids) {
		List<Long> list = new ArrayList<>();

		for (long id : ids) {
			list.add(id);
		}

		return list;
	}

	public static ServiceContext serviceContext(
		long companyId, long groupId, long userId) {

		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(companyId);
		serviceContext.setScopeGroupId(groupId);
		serviceContext.setUserId(userId);

		return serviceContext;
	}

}
