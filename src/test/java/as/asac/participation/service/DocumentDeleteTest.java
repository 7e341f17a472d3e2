/*
 * Registers ana (2001) in company 2002, keeps the host's file repository to seed and check stored
 * files, and resolves the class name IDs of Citizen and Proposal. A document points at its owner
 * through classNameId and classPK, so a citizen document and a proposal document can share a
 * classPK yet stay apart. The helpers add rows in group 2003 as ana. The tests then delete
 * documents, proposals and citizens and check which documents, stored files, likes and votes go
 * with them, and which delete overloads run that cascade.
 */
package as.asac.participation.service;

import as.asac.participation.exception.NoSuchDocumentEntryException;
import as.asac.participation.host.FileRepositoryStandIn;
import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Citizen;
import as.asac.participation.model.DocumentEntry;
import as.asac.participation.model.Like;
import as.asac.participation.model.Proposal;
import as.asac.participation.model.Vote;

import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents attached to proposals, their stored files, and the deletes of documents, proposals
 * and citizens with what hangs on them, on the booted host.
 */
public class DocumentDeleteTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		ParticipationHost host = ParticipationHost.start();

		host.getUsers().addUser(2001, 2002, "ana");

		// Files are seeded only for some file entry IDs; others, such as 2399 and 2411, exist only
		// as document rows.
		_files = host.getFiles();

		_citizenClassNameId = ClassNameLocalServiceUtil.getClassNameId(
			Citizen.class);
		_proposalClassNameId = ClassNameLocalServiceUtil.getClassNameId(
			Proposal.class);
	}

	@Test
	public void testAddUpdateAndListDocuments() throws Exception {
		DocumentEntry documentEntry = _addDocument(
			_proposalClassNameId, 2200, 2201);

		_addDocument(_proposalClassNameId, 2200, 2202);
		_addDocument(_proposalClassNameId, 2209, 2203);
		_addDocument(_citizenClassNameId, 2200, 2204);

		// Only documents matching both class and classPK are counted: 2203 has another classPK and
		// 2204 belongs to the citizen class.
		Assert.assertEquals(
			Set.of(2201L, 2202L), _fileEntryIds(_proposalClassNameId, 2200));

		DocumentEntry stored = DocumentEntryLocalServiceUtil.getDocumentEntry(
			documentEntry.getDocumentEntryId());

		Assert.assertEquals(2002, stored.getCompanyId());
		Assert.assertEquals(2003, stored.getGroupId());
		Assert.assertEquals(2001, stored.getUserId());
		Assert.assertEquals("ana", stored.getUserName());
		Assert.assertNotNull(stored.getCreateDate());

		// An unknown acting user still sets userId, but not userName

		stored.setFileEntryId(2205);

		ServiceContext serviceContext = _serviceContext();

		// Scope group 2008 replaces the stored group 2003, so update takes the group from the
		// service context.
		serviceContext.setScopeGroupId(2008);
		serviceContext.setUserId(2999);

		DocumentEntryLocalServiceUtil.updateDocumentEntry(
			stored, serviceContext);

		stored = DocumentEntryLocalServiceUtil.getDocumentEntry(
			documentEntry.getDocumentEntryId());

		Assert.assertEquals(2205, stored.getFileEntryId());
		Assert.assertEquals(2008, stored.getGroupId());
		Assert.assertEquals(2999, stored.getUserId());
		Assert.assertEquals("ana", stored.getUserName());
	}

	@Test
	public void testDeleteDocumentDeletesStoredFile() throws Exception {
		_files.addFile(2301, "plan.pdf");
		_files.addFile(2302, "map.png");

		// The entity overload and the ID overload of the delete both remove the stored file as
		// well as the row.
		DocumentEntryLocalServiceUtil.deleteDocumentEntry(
			_addDocument(_proposalClassNameId, 2300, 2301));
		DocumentEntryLocalServiceUtil.deleteDocumentEntry(
			_addDocument(
				_proposalClassNameId, 2300, 2302
			).getDocumentEntryId());

		Assert.assertNull(_files.fetchFile(2301));
		Assert.assertNull(_files.fetchFile(2302));
		Assert.assertEquals(Set.of(), _fileEntryIds(_proposalClassNameId, 2300));
	}

	@Test
	public void testDeleteDocumentWithoutFileOrRow() throws Exception {
		// File entry 2399 was never seeded, yet the delete still removes the row. A second delete
		// of the same ID throws.
		long documentEntryId = _addDocument(
			_proposalClassNameId, 2310, 2399
		).getDocumentEntryId();

		DocumentEntryLocalServiceUtil.deleteDocumentEntry(documentEntryId);

		Assert.assertNull(
			DocumentEntryLocalServiceUtil.fetchDocumentEntry(documentEntryId));

		try {
			DocumentEntryLocalServiceUtil.deleteDocumentEntry(documentEntryId);

			Assert.fail();
		}
		catch (NoSuchDocumentEntryException noSuchDocumentEntryException) {
		}
	}

	@Test
	public void testDeleteProposalWithDocumentsLikesAndVotes()
		throws Exception {

		// Proposal 2400 gets one document with a stored file, one without, and a citizen document
		// sharing classPK 2400. Likes and votes go to 2400 and, for comparison, to 2401.
		_addProposal(2400, 0);
		_files.addFile(2410, "plan.pdf");
		_addDocument(_proposalClassNameId, 2400, 2410);
		_addDocument(_proposalClassNameId, 2400, 2411);

		DocumentEntry citizenDocument = _addDocument(
			_citizenClassNameId, 2400, 2412);

		_addLikeAndVote(2400);
		_addLikeAndVote(2401);

		ProposalLocalServiceUtil.deleteProposal(2400);

		// The delete by ID removes the file, both proposal documents and the likes and votes of
		// 2400. It leaves the citizen document and everything of 2401.
		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(2400));
		Assert.assertNull(_files.fetchFile(2410));
		Assert.assertEquals(Set.of(), _fileEntryIds(_proposalClassNameId, 2400));
		Assert.assertNotNull(
			DocumentEntryLocalServiceUtil.fetchDocumentEntry(
				citizenDocument.getDocumentEntryId()));
		Assert.assertEquals(0, LikeLocalServiceUtil.countByProposalId(2400));
		Assert.assertEquals(0, VoteLocalServiceUtil.countByProposalId(2400));
		Assert.assertEquals(1, LikeLocalServiceUtil.countByProposalId(2401));
		Assert.assertEquals(1, VoteLocalServiceUtil.countByProposalId(2401));

		// The entity overload deletes the row alone

		_files.addFile(2421, "plan.pdf");
		_addDocument(_proposalClassNameId, 2420, 2421);
		_addLikeAndVote(2420);

		// The document and the like are added before the proposal itself, which is then deleted at
		// once through the entity overload.
		ProposalLocalServiceUtil.deleteProposal(_addProposal(2420, 0));

		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(2420));
		Assert.assertEquals("plan.pdf", _files.fetchFile(2421));
		Assert.assertEquals(
			Set.of(2421L), _fileEntryIds(_proposalClassNameId, 2420));
		Assert.assertEquals(1, LikeLocalServiceUtil.countByProposalId(2420));
	}

	@Test
	public void testDeleteCitizenWithProposals() throws Exception {
		// Proposal 2503 belongs to citizen 2597, which is never added, and must survive. 2501
		// carries a document with a file, and 2502 carries a like and a vote.
		_addCitizen(2500);
		_addProposal(2501, 2500);
		_addProposal(2502, 2500);
		_addProposal(2503, 2597);
		_files.addFile(2504, "plan.pdf");
		_addDocument(_proposalClassNameId, 2501, 2504);
		_addLikeAndVote(2502);

		// Deleting the citizen by ID reaches through its proposals to their documents, stored
		// files, likes and votes.
		CitizenLocalServiceUtil.deleteCitizen(2500);

		Assert.assertNull(CitizenLocalServiceUtil.fetchCitizen(2500));
		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(2501));
		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(2502));
		Assert.assertNotNull(ProposalLocalServiceUtil.fetchProposal(2503));
		Assert.assertNull(_files.fetchFile(2504));
		Assert.assertEquals(Set.of(), _fileEntryIds(_proposalClassNameId, 2501));
		Assert.assertEquals(0, LikeLocalServiceUtil.countByProposalId(2502));
		Assert.assertEquals(0, VoteLocalServiceUtil.countByProposalId(2502));

		// The entity overload runs the same cascade; an unknown citizen gives null

		Citizen citizen = _addCitizen(2510);

		_addProposal(2511, 2510);
		_addLikeAndVote(2511);

		CitizenLocalServiceUtil.deleteCitizen(citizen);

		Assert.assertNull(CitizenLocalServiceUtil.fetchCitizen(2510));
		Assert.assertNull(ProposalLocalServiceUtil.fetchProposal(2511));
		Assert.assertEquals(0, LikeLocalServiceUtil.countByProposalId(2511));
		Assert.assertNull(
			CitizenLocalServiceUtil.deleteCitizen(
				CitizenLocalServiceUtil.createCitizen(2598)));
	}

	/**
	 * Adds without a service context, so only the given ID, group 2003 and NIF X plus the ID are
	 * set.
	 */
	private static Citizen _addCitizen(long citizenId) {
		Citizen citizen = CitizenLocalServiceUtil.createCitizen(citizenId);

		citizen.setGroupId(2003);
		citizen.setNif("X" + citizenId);

		return CitizenLocalServiceUtil.addCitizen(citizen);
	}

	/**
	 * Documents are created with ID 0, so callers must read the key from the returned entity.
	 */
	private static DocumentEntry _addDocument(
			long classNameId, long classPK, long fileEntryId)
		throws Exception {

		DocumentEntry documentEntry =
			DocumentEntryLocalServiceUtil.createDocumentEntry(0);

		documentEntry.setClassNameId(classNameId);
		documentEntry.setClassPK(classPK);
		documentEntry.setFileEntryId(fileEntryId);

		return DocumentEntryLocalServiceUtil.addDocumentEntry(
			documentEntry, _serviceContext());
	}

	private static void _addLikeAndVote(long proposalId) throws Exception {
		Like like = LikeLocalServiceUtil.createLike(0);

		like.setProposalId(proposalId);

		LikeLocalServiceUtil.addLike(like, _serviceContext());

		Vote vote = VoteLocalServiceUtil.createVote(0);

		vote.setProposalId(proposalId);

		VoteLocalServiceUtil.addVote(vote, _serviceContext());
	}

	/**
	 * Proposals take explicit IDs, so likes, votes and documents can name them before or after the
	 * proposal is added.
	 */
	private static Proposal _addProposal(long proposalId, long citizenId) {
		Proposal proposal = ProposalLocalServiceUtil.createProposal(proposalId);

		proposal.setCitizenId(citizenId);
		proposal.setGroupId(2003);

		return ProposalLocalServiceUtil.addProposal(proposal);
	}

	/**
	 * Collects file entry IDs into a set, so assertions ignore the order the lookup returns.
	 */
	private static Set<Long> _fileEntryIds(long classNameId, long classPK) {
		Set<Long> fileEntryIds = new HashSet<>();

		List<DocumentEntry> documentEntries =
			DocumentEntryLocalServiceUtil.getByClassNameIdAndClassPK(
				classNameId, classPK);

		for (DocumentEntry documentEntry : documentEntries) {
			fileEntryIds.add(documentEntry.getFileEntryId());
		}

		return fileEntryIds;
	}

	/**
	 * A new context per call, so a test changing one context does not affect later adds.
	 */
	private static ServiceContext _serviceContext() {
		ServiceContext serviceContext = new ServiceContext();

		serviceContext.setCompanyId(2002);
		serviceContext.setScopeGroupId(2003);
		serviceContext.setUserId(2001);

		return serviceContext;
	}

	private static long _citizenClassNameId;
	private static FileRepositoryStandIn _files;
	private static long _proposalClassNameId;

}
