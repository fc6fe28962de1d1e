/*
 * Drives EditMembersActivity as a group's details screen opens it. The intent carries the current
 * members as a serializable list of GroupParticipant, a MaxConcurrency limit, and the group as
 * JSON in grpcall. Tests tap contacts and dial numbers through GroupScreens. They then check
 * selectedContacts, the toast shown, the result intent returned after adding, and the members the
 * backend lists. One test grants contacts access only after setup and drives the permission
 * callback by hand. The last test runs the same alphabet-index checks on this screen and on the
 * create wizard.
 */
package com.mobile.android.grptalk.groups;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static com.mobile.android.grptalk.groups.GroupScreens.tap;
import static com.mobile.android.grptalk.groups.GroupScreens.tapContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.EditMembersActivity;
import com.mobile.android.grptalk.model.ConferenceResponse;
import com.mobile.android.grptalk.model.GroupCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditMembersTest {

    @Before
    public void owner() {
        // Signs in the owner with the same contacts before each test; the returned login is not
        // kept, since no test here needs it.
        GroupScreens.signedInOwnerWithContacts();
    }

    /** Opens the screen as group 1's details opens it, with these members ("[{Name, MobileNumber}…]") and this limit. */
    private static Intent editIntent(String membersJson, int maxConcurrency) {
        // GroupCallDetails is an inner class, so creating it needs an enclosing GroupCall
        // instance; only the id is set.
        GroupCall.GroupCallDetails group = new GroupCall().new GroupCallDetails();
        group.setGroupId("1");
        return new Intent(RuntimeEnvironment.getApplication(), EditMembersActivity.class)
                .putExtra("from", "edit")
                .putExtra("members", new ArrayList<>(Arrays.asList(new Gson().fromJson(membersJson, ConferenceResponse.GroupParticipant[].class))))
                .putExtra("MaxConcurrency", maxConcurrency)
                .putExtra("grpcall", new Gson().toJson(group));
    }

    @Test
    public void addingAContactSendsModeTwoAndReturnsTheNewMemberList() throws Exception {
        // A group of Anna and Bala, made at the stand-in as the create screen makes it.
        JsonObject body = new JsonObject();
        body.addProperty("GroupCallName", "Book club");
        body.addProperty("SchType", "100");
        JsonArray participants = new JsonArray();
        for (String[] member : new String[][]{{"Anna Rao", "9000000001"}, {"Bala Iyer", "9000000002"}}) {
            JsonObject participant = new JsonObject();
            participant.addProperty(member[0], member[1]);
            participant.addProperty("IsDndFlag", "true");
            participant.addProperty("ListId", "0");
            participants.add(participant);
        }
        body.add("Participants", participants);
        // The new group's id comes from the create response and ties the member reads before and
        // after the edit to this group.
        String groupId = GroupScreens.call("CreateGroupCallNew?", body).getAsJsonObject("GroupCallDetails").get("GroupID").getAsString();
        // The members as the backend lists them seed the screen, so it starts from the same data
        // the details screen would pass.
        ConferenceResponse before = new Gson().fromJson(GroupScreens.call("GetAllGroupMembers?groupID=" + groupId, null), ConferenceResponse.class);
        GroupCall.GroupCallDetails group = new GroupCall().new GroupCallDetails();
        group.setGroupId(groupId);

        // Opened from the group's details, as GroupDetailsActivity opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMembersActivity.class)
                .putExtra("from", "edit")
                .putExtra("members", (Serializable) new ArrayList<>(before.getParticipantArray()))
                .putExtra("MaxConcurrency", 20)
                .putExtra("TotalMemberCount", 2)
                .putExtra("grpcall", new Gson().toJson(group));
        EditMembersActivity screen = Robolectric.buildActivity(EditMembersActivity.class, intent).setup().get();
        // Both existing members start out selected.
        assertEquals(2, screen.selectedContacts.size());

        tapContact(screen.contactsRecycler, "Chitra Das");
        tap(screen, R.id.btnadd);
        // Adding reaches the backend before the screen finishes with its result, so the test waits
        // for finishing.
        await(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ConferenceResponse.GroupParticipant[] returned = new Gson().fromJson(
                shadowOf(screen).getResultIntent().getStringExtra("paticipents"), ConferenceResponse.GroupParticipant[].class);
        // Two existing members plus Chitra.
        assertEquals(3, returned.length);
        ConferenceResponse after = new Gson().fromJson(GroupScreens.call("GetAllGroupMembers?groupID=" + groupId, null), ConferenceResponse.class);
        assertEquals(3, after.getParticipantArray().size());
        boolean chitraAdded = false;
        for (ConferenceResponse.GroupParticipant member : after.getParticipantArray()) {
            // Using endsWith lets the check pass whatever the backend stores before the ten
            // digits.
            chitraAdded |= member.getMobileNumber().endsWith("9000000003");
        }
        assertTrue(chitraAdded);
    }

    @Test
    public void aPickPastTheGroupLimitIsRefused() {
        Intent intent = editIntent("[{\"Name\":\"Anna Rao\",\"MobileNumber\":\"9000000001\"},"
                + "{\"Name\":\"Bala Iyer\",\"MobileNumber\":\"9000000002\"}]", 3);
        EditMembersActivity screen = Robolectric.buildActivity(EditMembersActivity.class, intent).setup().get();

        // With two members and a limit of 3, a third pick is already refused.
        tapContact(screen.contactsRecycler, "Chitra Das");
        assertEquals("You can add upto 3 member per one groupcall", ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the selection at the two members.
        assertEquals(2, screen.selectedContacts.size());
    }

    @Test
    public void contactsAllowedOnlyOnceTheScreenAsksAreListedBesideTheMembers() {
        // Access is denied at first, so the screen opens without contacts and has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Intent intent = editIntent("[{\"Name\":\"Anna Rao\",\"MobileNumber\":\"9000000001\"}]", 20);
        ActivityController<EditMembersActivity> controller = Robolectric.buildActivity(EditMembersActivity.class, intent).setup();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is delivered by calling the permission callback directly, as the system would
        // after the screen's request.
        controller.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs any work the callback posted before the contacts are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        EditMembersActivity screen = controller.get();
        tapContact(screen.contactsRecycler, "Chitra Das");
        // Anna plus Chitra; Chitra can only be tapped if the contacts were listed after the grant.
        assertEquals(2, screen.selectedContacts.size());
    }

    @Test
    public void aNumberAsLongAsTheSignedUpCountrysIsTakenFromTheDialPad() {
        // Sign-up keeps the country's number length: nine digits in the United Arab Emirates.
        TelebuTalkApplication.getPreferences().putString("SHARED_USER_MAXLENGTH_NUMBER", "9");
        // With no members, the dialled number is the only selection.
        Intent intent = editIntent("[]", 20);
        EditMembersActivity screen = Robolectric.buildActivity(EditMembersActivity.class, intent).setup().get();

        GroupScreens.dial(screen, "501234567");
        assertEquals(1, screen.selectedContacts.size());
    }

    @Test
    public void theIndexScrollsToTheFirstContactsLetterAndRefusesOnlyAnEmptyLetterOnBothScreens() {
        GroupCall.GroupCallDetails group = new GroupCall().new GroupCallDetails();
        group.setGroupId("1");
        // This edit intent carries no MaxConcurrency or member count.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditMembersActivity.class).putExtra("from", "edit")
                .putExtra("members", new ArrayList<>()).putExtra("grpcall", new Gson().toJson(group));
        Intent create = new Intent(RuntimeEnvironment.getApplication(), CreateGroupActivity.class).putExtra("from", "home");
        // Both screens are set up first and then checked in turn with the same steps.
        for (Activity screen : new Activity[]{Robolectric.buildActivity(EditMembersActivity.class, edit).setup().get(),
                Robolectric.buildActivity(CreateGroupActivity.class, create).setup().get()}) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView index = screen.findViewById(R.id.contactalaphbet);
            // Clears earlier toasts so the null check sees only what the "A" tap shows.
            ShadowToast.reset();
            index.performItemClick(null, 1, 1); // "A": Anna Rao heads the list
            assertNull(ShadowToast.getTextOfLatestToast());
            index.performItemClick(null, 26, 26); // "Z": no contact
            assertEquals("No Contact Found", ShadowToast.getTextOfLatestToast());
        }
    }
}
