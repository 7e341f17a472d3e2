/*
 * Registers ana (1501) and bea (1502) in company 1001, then adds citizens through _addCitizen as
 * ana, each test in its own group. The tests pin which fields add and update take from the service
 * context and which from the entity. They also cover the lookups by group and NIF, and how
 * searchCitizen, searchCitizens and searchCitizensCount read keyword, newsletter, status and call
 * filters from a parameter map, absent keys included.
 */
package as.asac.participation.service;

import static as.asac.participation.service.ParticipationTestUtil.addProposal;
import static as.asac.participation.service.ParticipationTestUtil.ids;
import static as.asac.participation.service.ParticipationTestUtil.serviceContext;

import as.asac.participation.host.ParticipationHost;
import as.asac.participation.model.Citizen;

import com.liferay.portal.kernel.util.HashMapBuilder;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The citizen jobs of the local service, through its Util class on the booted host.
 */
public class CitizenLocalServiceTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		ParticipationHost.start().getUsers().addUser(1501, 1001, "ana");
		ParticipationHost.start().getUsers().addUser(1502, 1001, "bea");
	}

	@Test
	public void testAddAndUpdateCitizen() throws Exception {
		Citizen citizen = _addCitizen(1101, "11A", "Ana", true);

		Citizen stored = CitizenLocalServiceUtil.getCitizen(
			citizen.getCitizenId());

		Assert.assertEquals(1001, stored.getCompanyId());
		Assert.assertEquals(1501, stored.getUserId());
		Assert.assertEquals("ana", stored.getUserName());
		Assert.assertEquals(
			stored.getCreateDate().getTime(),
			stored.getModifiedDate().getTime());

		// User 1599 is not registered, so add keeps the user ID and name set on the entity instead
		// of the service context's, and still assigns a new citizen ID.
		Citizen unknownUser = CitizenLocalServiceUtil.createCitizen(0);

		unknownUser.setUserId(1599);
		unknownUser.setUserName("given");

		unknownUser = CitizenLocalServiceUtil.getCitizen(
			CitizenLocalServiceUtil.addCitizen(
				unknownUser, serviceContext(1001, 1101, 1599)
			).getCitizenId());

		Assert.assertNotEquals(
			citizen.getCitizenId(), unknownUser.getCitizenId());
		Assert.assertEquals(1599, unknownUser.getUserId());
		Assert.assertEquals("given", unknownUser.getUserName());

		// A fresh entity carrying the existing ID is written back. Company and group come from the
		// service context, while user and create date stay as stored since 1599 is unknown.
		// Newsletter ends up false because the fresh entity never set it.
		Citizen copy = CitizenLocalServiceUtil.createCitizen(
			citizen.getCitizenId());

		copy.setCompanyId(1009);
		copy.setGroupId(1109);
		copy.setUserId(1509);
		copy.setUserName("copy");
		copy.setCreateDate(new Date(0));
		copy.setModifiedDate(new Date(0));
		copy.setNif("11A");
		copy.setName("Ana Maria");

		CitizenLocalServiceUtil.updateCitizen(
			copy, serviceContext(1002, 1102, 1599));

		Citizen updated = CitizenLocalServiceUtil.getCitizen(
			citizen.getCitizenId());

		Assert.assertEquals(1002, updated.getCompanyId());
		Assert.assertEquals(1102, updated.getGroupId());
		Assert.assertEquals(1501, updated.getUserId());
		Assert.assertEquals("ana", updated.getUserName());
		Assert.assertEquals(stored.getCreateDate(), updated.getCreateDate());
		Assert.assertFalse(
			updated.getModifiedDate().before(stored.getModifiedDate()));
		Assert.assertEquals("Ana Maria", updated.getName());
		Assert.assertFalse(updated.getNewsletter());

		// With a registered acting user the update does overwrite the stored user name, here with
		// bea.
		CitizenLocalServiceUtil.updateCitizen(
			copy, serviceContext(1002, 1102, 1502));

		Assert.assertEquals(
			"bea",
			CitizenLocalServiceUtil.getCitizen(
				citizen.getCitizenId()
			).getUserName());
	}

	@Test
	public void testGetByGroupIdAndNif() {
		Citizen ana = _addCitizen(1103, "31A", "Ana", true);
		Citizen bea = _addCitizen(1103, "31B", "Bea", true);

		_addCitizen(1104, "31C", "Eva", true);

		Assert.assertEquals(
			ids(List.of(ana, bea)),
			ids(CitizenLocalServiceUtil.getByGroupId(1103, -1, -1, null)));
		// Start 0 and end 1 give one row, so end is exclusive.
		Assert.assertEquals(
			1, CitizenLocalServiceUtil.getByGroupId(1103, 0, 1, null).size());
		Assert.assertEquals(2, CitizenLocalServiceUtil.countByGroupId(1103));
		Assert.assertEquals(
			bea.getCitizenId(),
			CitizenLocalServiceUtil.getByNifAndGroupId(
				"31B", 1103
			).getCitizenId());
		// A NIF that exists only in another group gives null, not an exception.
		Assert.assertNull(
			CitizenLocalServiceUtil.getByNifAndGroupId("31C", 1103));
	}

	@Test
	public void testSearchCitizens() {
		Citizen ana = _addCitizen(1105, "51A", "Ana", true);
		Citizen bea = _addCitizen(1105, "51B", "Bea", false);

		_addCitizen(1105, "51C", "Luis", false);
		_addCitizen(1106, "51D", "Ana", true);

		// A newsletter or statusId of -1 disables that filter. The results below fit keywords
		// being used as the start of a LIKE pattern in which % and _ stay wildcards. So %a finds
		// ana and bea but not Luis, ea finds nobody although Bea contains it, and 51_ matches
		// every NIF of the group.
		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"groupId", 1105L
		).put(
			"keywords", "%a"
		).put(
			"newsletter", -1
		).put(
			"statusId", -1
		).build();

		Object[] result = CitizenLocalServiceUtil.searchCitizen(
			params, 0, 1, null);

		// searchCitizen returns the requested page as element 0 and, as element 1, the total match
		// count regardless of the page bounds.
		Assert.assertEquals(2, result[1]);
		Assert.assertTrue(
			ids(List.of(ana, bea)).containsAll(ids((List<?>)result[0])));
		Assert.assertEquals(1, ((List<?>)result[0]).size());
		Assert.assertEquals(
			ids(List.of(ana, bea)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));
		Assert.assertEquals(
			2, CitizenLocalServiceUtil.searchCitizensCount(params));

		params.put("keywords", "ea");

		Assert.assertEquals(
			0, CitizenLocalServiceUtil.searchCitizensCount(params));

		params.put("keywords", "51_");
		// Newsletter 1 keeps only subscribed citizens, so of the three NIFs matched only ana
		// remains.
		params.put("newsletter", 1);

		Assert.assertEquals(
			ids(List.of(ana)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));
	}

	@Test
	public void testSearchCitizensByProposalsAndMissingKeys() {
		Citizen ana = _addCitizen(1107, "71A", "Ana", true);
		Citizen bea = _addCitizen(1107, "71B", "Bea", false);
		Citizen eva = _addCitizen(1107, "71C", "Eva", false);

		addProposal(1101, 1107, 1111, ana.getCitizenId(), 10, 0, true);
		addProposal(1102, 1107, 1111, ana.getCitizenId(), 10, 0, true);
		addProposal(1103, 1107, 1112, bea.getCitizenId(), 0, 0, true);

		Map<String, Object> params = HashMapBuilder.<String, Object>put(
			"callId", 1111L
		).put(
			"groupId", 1107L
		).put(
			"newsletter", -1
		).put(
			"statusId", 10
		).build();

		// ana, who has two proposals added for call 1111, is listed once, so the search returns
		// citizens rather than one row per matching proposal.
		Assert.assertEquals(
			ids(List.of(ana)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));
		Assert.assertEquals(
			1, CitizenLocalServiceUtil.searchCitizensCount(params));

		params.put("callId", 1112L);

		// Call 1112 with status 10 matches nobody, while the same call with statusId -1 finds bea.
		Assert.assertEquals(
			0, CitizenLocalServiceUtil.searchCitizensCount(params));

		params.put("statusId", -1);

		Assert.assertEquals(
			ids(List.of(bea)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));

		// A missing statusId reads as 0, a missing newsletter as false

		params.remove("callId");
		params.remove("statusId");

		Assert.assertEquals(
			ids(List.of(bea)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));

		params.remove("newsletter");
		params.put("statusId", -1);

		// statusId -1 drops the proposal condition, so eva, who has no proposal, is found. The
		// newsletter now filters for unsubscribed citizens, which leaves ana out.
		Assert.assertEquals(
			ids(List.of(bea, eva)),
			ids(CitizenLocalServiceUtil.searchCitizens(params, -1, -1, null)));
	}

	/**
	 * Each citizen gets its name plus ez as surname and is added as ana in company 1001. The
	 * assertion pins that the group comes from the service context.
	 */
	private Citizen _addCitizen(
		long groupId, String nif, String name, boolean newsletter) {

		Citizen citizen = CitizenLocalServiceUtil.createCitizen(0);

		citizen.setNif(nif);
		citizen.setName(name);
		citizen.setSurname(name + "ez");
		citizen.setNewsletter(newsletter);

		citizen = CitizenLocalServiceUtil.addCitizen(
			citizen, serviceContext(1001, groupId, 1501));

		Assert.assertEquals(groupId, citizen.getGroupId());

		return citizen;
	}

}
