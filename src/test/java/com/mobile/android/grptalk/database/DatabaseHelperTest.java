/*
 * Exercises the local database helper directly on Robolectric's application context, with a new
 * helper per test that is closed afterwards. Three round trips are covered. The signed-in user is
 * saved, then updated by access token. Group calls are saved and updated in place by server group
 * id. Phone contacts go through the sync cycle: unsynced save, synced re-save, version bump and
 * delete. Every value is read back through the helper's own getters, so each column is checked in
 * both directions.
 */
package com.mobile.android.grptalk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Built in setUp and closed in tearDown, so each test gets an open handle and leaves none
     * behind.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.closeDatabase();
    }

    @Test
    public void savedUserIsReadBackAndUpdatedByItsToken() {
        LoginResponse login = new LoginResponse();
        login.setAccessToken("token-1");
        login.setUsername("Asha");
        login.setMobileNumber("919800000001");
        login.setEmail("asha@example.org");
        login.setProfileImagePath("http://img/asha.png");
        login.setUserBal("12.50");
        // All six fields set above are expected back unchanged from getUser.
        assertTrue(db.saveUser(login));

        LoginResponse stored = db.getUser();
        assertEquals("token-1", stored.getAccessToken());
        assertEquals("Asha", stored.getUsername());
        assertEquals("919800000001", stored.getMobileNumber());
        assertEquals("asha@example.org", stored.getEmail());
        assertEquals("http://img/asha.png", stored.getProfileImagePath());
        assertEquals("12.50", stored.getUserBal());

        login.setCompany("Acme");
        login.setWebsiteUrl("acme.example");
        login.setServiceProviderNumber("18005550100");
        login.setUserBal("3.00");
        // updateUser finds the row by the object's access token, so the token stays "token-1"
        // here. The new company, website, service number and balance are read back.
        assertTrue(db.updateUser(login));
        stored = db.getUser();
        assertEquals("Acme", stored.getCompany());
        assertEquals("acme.example", stored.getWebsiteUrl());
        assertEquals("18005550100", stored.getServiceProviderNumber());
        assertEquals("3.00", stored.getUserBal());

        // A different token matches no stored row.
        login.setAccessToken("token-2");
        login.setCompany("Other");
        // Only the company changes, under an unmatched token. The stored company staying "Acme"
        // shows that the earlier row was left as it was.
        db.updateUser(login);
        assertEquals("Acme", db.getUser().getCompany());
    }

    @Test
    public void groupCallIsStoredUpdatedByServerIdAndDeleted() {
        // GroupCallDetails is an inner class, so it needs an enclosing GroupCall instance.
        GroupCall.GroupCallDetails call = new GroupCall().new GroupCallDetails();
        call.groupId = "501";
        call.groupName = "Weekly sync";
        call.totalMembers = "4";
        call.isMuteDial = "1";
        call.createdByMobile = "919800000001";
        call.leavedParticipents = "2";
        call.isGrpcallModified = "1";
        call.weblists = "7,9";
        call.endDate = "2026-12-31";
        // The boolean is stored as true here; it is flipped to false before the second save to
        // check that the update path writes it too.
        call.isQuickCall = true;
        call.callUuid = "uuid-501";
        assertTrue(db.saveGroupCall(call));

        GroupCall.GroupCallDetails stored = db.getGroupCall("501");
        assertEquals("Weekly sync", stored.groupName);
        assertEquals("4", stored.totalMembers);
        assertEquals("1", stored.isMuteDial);
        assertEquals("919800000001", stored.createdByMobile);
        assertEquals("2", stored.leavedParticipents);
        assertEquals("1", stored.isGrpcallModified);
        assertEquals("7,9", stored.weblists);
        assertEquals("2026-12-31", stored.endDate);
        assertTrue(stored.isQuickCall);
        assertEquals("uuid-501", stored.callUuid);

        // Saving the same server id again updates the row instead of adding one.
        call.groupName = "Monthly sync";
        call.isQuickCall = false;
        // Same groupId "501" a second time: the helper must update the existing row, as the count
        // of two below confirms.
        assertTrue(db.saveGroupCall(call));
        GroupCall.GroupCallDetails other = new GroupCall().new GroupCallDetails();
        other.groupId = "502";
        other.groupName = "Team";
        // A second id with only a name set. The list then holds exactly one updated row and one
        // new row.
        db.saveGroupCall(other);

        ArrayList<GroupCall.GroupCallDetails> all = db.getAllGroupCalls();
        assertEquals(2, all.size());
        stored = db.getGroupCall("501");
        assertEquals("Monthly sync", stored.groupName);
        assertFalse(stored.isQuickCall);
        // An unknown id and a null id both give null rather than throwing.
        assertNull(db.getGroupCall("999"));
        assertNull(db.getGroupCall(null));

        // Several ids go in one comma-separated string; here both rows are removed.
        assertTrue(db.deleteGroupCalls("501,502"));
        assertTrue(db.getAllGroupCalls().isEmpty());
    }

    @Test
    public void phoneContactsFollowTheSyncCycle() {
        // First sync: every device contact is stored unsynced with its raw contact version.
        db.saveContact(deviceContact("11", "Ravi", 3, "content://photo/11"));
        // A contact without a photo is stored with a null image path.
        db.saveContact(deviceContact("12", "Meena", 1, null));
        assertEquals(2, db.getContactCount());

        ArrayList<Contact> unsynced = db.getUnsyncedContacts();
        assertEquals(2, unsynced.size());
        // The order of unsynced contacts is not assumed; Ravi is picked by contact id.
        Contact ravi = unsynced.get(0).contactId.equals("11") ? unsynced.get(0) : unsynced.get(1);
        assertEquals("Ravi", ravi.name);
        assertEquals(3, ravi.version);
        assertEquals("content://photo/11", ravi.imagePath);
        // "0" marks a contact as not yet uploaded; deviceContact always sets it.
        assertEquals("0", ravi.syncStatus);

        // After an accepted upload the same contacts are saved again as synced: rows are
        // updated by contact id, not added.
        Contact uploaded = deviceContact("11", "Ravi", 3, "content://photo/11");
        // "1" marks it synced. Re-saving id "11" updates that row, so the count stays 2 and only
        // "12" remains unsynced.
        uploaded.syncStatus = "1";
        db.saveContact(uploaded);
        assertEquals(2, db.getContactCount());
        unsynced = db.getUnsyncedContacts();
        assertEquals(1, unsynced.size());
        assertEquals("12", unsynced.get(0).contactId);

        // An edit raises the version the next comparison reads.
        Contact edited = deviceContact("12", "Meena K", 4, null);
        db.saveContact(edited);
        // Each entry is an int pair {id, version} with the id parsed to a number. After the edit,
        // 11 keeps version 3 and 12 has version 4.
        assertEquals(2, db.getContactIdVersions().size());
        for (int[] idVersion : db.getContactIdVersions()) {
            assertEquals(idVersion[0] == 11 ? 3 : 4, idVersion[1]);
        }

        // A contact gone from the device is deleted by its id.
        assertTrue(db.deleteContact("11"));
        // After the delete only id 12 remains, returned as an Integer.
        ArrayList<Integer> ids = db.getContactIds();
        assertEquals(1, ids.size());
        assertEquals(Integer.valueOf(12), ids.get(0));
    }

    /**
     * Builds a contact as read from the device: given id, name, version and photo, and always sync
     * status "0".
     */
    private static Contact deviceContact(String id, String name, int version, String photo) {
        Contact contact = new Contact();
        contact.contactId = id;
        contact.name = name;
        contact.version = version;
        contact.imagePath = photo;
        contact.syncStatus = "0";
        return contact;
    }
}
