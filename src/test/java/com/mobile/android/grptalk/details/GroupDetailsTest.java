/*
 * Drives the group details screen against the test backend through the Details helpers. Groups are
 * made with direct requests, and the screen is opened with the group as the Home list gives it.
 * Each test waits for background row loading before asserting. Results are checked both on screen
 * and at the server through GetAllGroupMembers, which member() searches across current and left
 * participants. Tests cover what the screen shows, offline retry, admin member actions, deleting,
 * leaving, what a plain member sees, changing a member's number from the address book, admin
 * rights granted late, advanced settings and sharing.
 */
package com.mobile.android.grptalk.details;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.AdavancedSettingActivity;
import com.mobile.android.grptalk.activities.ErrorActivity;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.activities.ShareActivity;
import com.mobile.android.grptalk.model.FilterItem;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.PhoneBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The group details screen against the backend stand-in: what it shows, the member actions, its menu. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsTest {

    /**
     * The parent is either one member row or the window's decor view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches current participants first, then the ones who left. Numbers match by suffix, so
     * "9000000001" matches the server's "919000000001". The found object is tagged under "list"
     * with the array it came from, so callers can tell a removed member from a current one.
     * Returns null when neither array has the number.
     */
    private static JsonObject member(String token, String groupId, String number) throws Exception {
        JsonObject members = Details.call(token, "GetAllGroupMembers?groupID=" + groupId, null);
        for (String list : new String[]{"PartcipantArray", "LeftParticipants"}) {
            for (JsonElement m : members.getAsJsonArray(list)) {
                if (m.getAsJsonObject().get("MobileNumber").getAsString().endsWith(number)) {
                    m.getAsJsonObject().addProperty("list", list);
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheGroupWithTheCreatorFirstThenItsMembers() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000001");
        String id = Details.createGroup(owner.getAccessToken(), "Book club", "Anna Rao", "9000000001", "Bala Iyer", "9000000002");

        // Three rows: the creator plus the two members given.
        GroupDetailsActivity screen = Details.open(owner.getAccessToken(), id, 3);

        assertEquals("Book club", text(screen.getWindow().getDecorView(), R.id.txtgroup_name));
        assertEquals("3 Members", text(screen.getWindow().getDecorView(), R.id.txtmembers));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txtlastcall).getVisibility()); // never called
        // Names are shown with a trailing space, which the expected text keeps.
        assertEquals("Nila ", text(Details.row(screen, 0), R.id.txtContactName));
        assertEquals("Anna Rao ", text(Details.row(screen, 1), R.id.txtContactName));
        assertEquals("919000000002", text(Details.row(screen, 2), R.id.txtContactNumber)); // the service form of the sent number
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgcall).getVisibility());
    }

    @Test
    public void offlineTheScreenOffersTryAgainAndThenLoadsTheGroup() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000011");
        String id = Details.createGroup(owner.getAccessToken(), "Hikers", "Anna Rao", "9000000001");
        // The active network and its info are kept so the same network can be restored later.
        // Clearing all networks leaves the screen with no connection.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkInfo info = connectivity.getNetworkInfo(network);
        shadowOf(connectivity).clearAllNetworks();

        GroupDetailsActivity screen = Details.start(owner.getAccessToken(), id);
        // Without a connection the screen starts the error screen for a result instead of loading.
        ShadowActivity.IntentForResult error = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ErrorActivity.class.getName(), error.intent.getComponent().getClassName());
        // The error screen is built so the following check sees the loading dialog no longer
        // showing.
        Robolectric.buildActivity(ErrorActivity.class, error.intent).setup();
        assertFalse("the loading dialog stays behind the error screen", ShadowDialog.getLatestDialog().isShowing());

        // The network comes back before RESULT_OK is delivered, so the reload that result starts
        // can reach the server.
        shadowOf(connectivity).addNetwork(network, info);
        shadowOf(screen).receiveResult(error.intent, Activity.RESULT_OK, null); // "Try Again"
        Details.awaitRows(() -> screen.<RecyclerView>findViewById(R.id.rcymembers).getAdapter() != null
                && screen.<RecyclerView>findViewById(R.id.rcymembers).getAdapter().getItemCount() == 2);
    }

    @Test
    public void eachMemberActionChangesTheMemberAtTheServerAndOnScreen() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000002");
        String token = owner.getAccessToken();
        String id = Details.createGroup(token, "Choir", "Anna Rao", "9000000001", "Bala Iyer", "9000000002", "Chitra Das", "9000000003");
        GroupDetailsActivity screen = Details.open(token, id, 4);

        screen.updateParticipantSettings("1", id, "919000000001", ""); // make admin (rows hold the service form)
        // Index 2 of the compound drawables is the right-hand one; its presence on the name marks
        // an admin row.
        Details.awaitRows(() -> Details.row(screen, 1).<TextView>findViewById(R.id.txtContactName).getCompoundDrawables()[2] != null);
        assertEquals(1, member(token, id, "9000000001").get("IsSecondaryModerator").getAsInt());

        screen.updateParticipantSettings("4", id, "919000000001", ""); // remove admin
        Details.awaitRows(() -> Details.row(screen, 1).<TextView>findViewById(R.id.txtContactName).getCompoundDrawables()[2] == null);
        assertEquals(0, member(token, id, "9000000001").get("IsSecondaryModerator").getAsInt());

        // Row 2 is Bala. The new number is given short and is expected back in the row in the
        // longer form.
        screen.updateParticipantSettings("2", id, "919000000002", "9000000009"); // change number
        Details.awaitRows(() -> text(Details.row(screen, 2), R.id.txtContactNumber).equals("919000000009"));
        // The old number is in neither list any more, and the new one keeps the member's name.
        assertNull(member(token, id, "9000000002"));
        assertEquals("Bala Iyer", member(token, id, "9000000009").get("Name").getAsString());

        screen.updateParticipantSettings("3", id, "919000000003", ""); // remove
        Details.awaitRows(() -> screen.<RecyclerView>findViewById(R.id.rcymembers).getAdapter().getItemCount() == 3);
        // The header follows the removal, going from 4 members to 3.
        assertEquals("3 Members", text(screen.getWindow().getDecorView(), R.id.txtmembers));
        // A removed member moves to the left list rather than vanishing from the server.
        assertEquals("LeftParticipants", member(token, id, "9000000003").get("list").getAsString());
    }

    @Test
    public void deletingTheGroupRemovesItAndClosesTheScreen() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000003");
        String id = Details.createGroup(owner.getAccessToken(), "Old team", "Anna Rao", "9000000001");
        GroupDetailsActivity screen = Details.open(owner.getAccessToken(), id, 2);

        screen.findViewById(R.id.img_menu).performClick();
        // The menu item is applied by calling onFilterSelected directly with the item the popup
        // would pass; 3 is the delete entry.
        screen.onFilterSelected(new FilterItem("Delete Group", R.drawable.ic_delete_group, 3));
        Details.confirm();

        await(screen::isFinishing);
        // listed() returns null once the user's group list no longer has the group.
        assertNull(Details.listed(owner.getAccessToken(), id));
    }

    /** A member (not the creator, not an admin) in a group of Nila's, added in the address book's form and signed up as the app signs up. */
    private static String[] memberOfNilasGroup(String ownerMobile, String memberMobile) throws Exception {
        // The owner is only signed up, while the member is signed in and stored, so the screen
        // runs as the member. The group holds the bare number, but the member signs up with "+91"
        // before it.
        LoginResponse owner = Details.signUp("Nila", ownerMobile);
        String id = Details.createGroup(owner.getAccessToken(), "Walkers", "Anna Rao", "9000000001", "Bala Iyer", memberMobile);
        LoginResponse member = Details.signIn("Bala Iyer", "+91" + memberMobile);
        // Order: group id, owner token, member token.
        return new String[]{id, owner.getAccessToken(), member.getAccessToken()};
    }

    @Test
    public void aMemberWhoIsNoAdminSeesNoAdminControls() throws Exception {
        String[] group = memberOfNilasGroup("9847000004", "9847000005");
        // Opened with the member's token; the three rows are Nila, Anna and the member.
        GroupDetailsActivity screen = Details.open(group[2], group[0], 3);

        // Each admin-only control is GONE, taking no space, not merely invisible.
        for (int id : new int[]{R.id.imgcall, R.id.imgedit_grp, R.id.imgadd_members, R.id.img_menu}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, Details.row(screen, 1).findViewById(R.id.imgContactMenu).getVisibility()); // Anna's row
        assertEquals(View.VISIBLE, Details.row(screen, 2).findViewById(R.id.imgContactMenu).getVisibility()); // own row: leave
    }

    @Test
    public void leavingRemovesTheGroupForTheMember() throws Exception {
        String[] group = memberOfNilasGroup("9847000006", "9847000007");
        GroupDetailsActivity screen = Details.open(group[2], group[0], 3);

        // leaveGroup is called directly with "0", the flag for a member who is not an admin.
        screen.leaveGroup(group[0], "0"); // what the own row's "Leave group" confirms

        await(screen::isFinishing);
        assertNull(Details.listed(group[2], group[0]));
        // Checked with the owner's token: the leaver now sits in the left list.
        assertEquals("LeftParticipants", member(group[1], group[0], "9847000007").get("list").getAsString());
    }

    /**
     * Mode "1" grants admin by a direct request outside the screen; it needs the owner's token.
     */
    private static void makeAdmin(String token, String groupId, String number) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("Mode", "1");
        body.addProperty("MobileNumber", number);
        body.addProperty("ConferenceId", groupId);
        Details.call(token, "UpdateGroupMemberStatus", body);
    }

    @Test
    public void anAdminLeavingFromTheOwnRowSendsTheAdminFlag() throws Exception {
        String[] group = memberOfNilasGroup("9847000012", "9847000013");
        // Admin is granted before the screen opens, so the own row's leave carries the admin flag.
        makeAdmin(group[1], group[0], "9847000013");
        GroupDetailsActivity screen = Details.open(group[2], group[0], 3);

        Details.row(screen, 2).findViewById(R.id.imgContactMenu).performClick(); // own row
        Details.choose("Leave group");
        Details.confirm();

        await(screen::isFinishing); // the stand-in refuses a flag other than 0 or 1
        assertNull(Details.listed(group[2], group[0]));
    }

    @Test
    public void onlyAMemberWithTwoNumbersInTheAddressBookCanBeMovedToTheOther() throws Exception {
        // The address book gives Anna two comma-separated numbers and Bala a single number written
        // with "+91" and a space.
        PhoneBook.install();
        PhoneBook.put("1", "Anna Rao", "9000000021,9000000022", false, 1);
        PhoneBook.put("2", "Bala Iyer", "+91 9000000031", false, 1);
        LoginResponse owner = Details.signIn("Nila", "9847000014");
        // READ_CONTACTS is granted so the screen may read the address book when building a row's
        // menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        String id = Details.createGroup(owner.getAccessToken(), "Family", "Anna Rao", "9000000021", "Bala Iyer", "+91 9000000031");
        GroupDetailsActivity screen = Details.open(owner.getAccessToken(), id, 3);

        Details.row(screen, 2).findViewById(R.id.imgContactMenu).performClick();
        assertFalse(Details.menu().contains("Edit Contact")); // Bala has one number
        Details.row(screen, 1).findViewById(R.id.imgContactMenu).performClick();
        Details.choose("Edit Contact");
        // The second popup lists Anna's numbers; picking the other one changes her number at the
        // server and in her row.
        Details.choose("9000000022");

        Details.awaitRows(() -> text(Details.row(screen, 1), R.id.txtContactNumber).equals("919000000022"));
        assertNull(member(owner.getAccessToken(), id, "9000000021"));
        assertEquals("Anna Rao", member(owner.getAccessToken(), id, "9000000022").get("Name").getAsString());
    }

    @Test
    public void aMemberMadeAdminAfterHomeListedTheGroupGetsTheCallControls() throws Exception {
        String[] group = memberOfNilasGroup("9847000015", "9847000016");
        // The group is taken from Home's list before the grant, so the extras the screen receives
        // still show a plain member.
        GroupCall.GroupCallDetails listedBefore = Details.listed(group[2], group[0]);
        makeAdmin(group[1], group[0], "9847000016");
        GroupDetailsActivity screen = Details.start(listedBefore);

        // The controls appear only after the screen reloads the group from the server, so their
        // visibility is awaited.
        Details.awaitRows(() -> screen.findViewById(R.id.imgcall).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgedit_grp).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgadd_members).getVisibility());
    }

    @Test
    public void advancedSettingsGoToTheServerAndComeBackToTheScreen() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000008");
        String id = Details.createGroup(owner.getAccessToken(), "Quiz night", "Anna Rao", "9000000001");
        GroupDetailsActivity screen = Details.open(owner.getAccessToken(), id, 2);
        // With no advanced setting set yet, the call-type line is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.txtCallType).getVisibility());

        screen.findViewById(R.id.img_menu).performClick();
        screen.onFilterSelected(new FilterItem("Settings", R.drawable.ic_settings, 2));
        // Settings are opened for a result, which the test later hands back by itself.
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AdavancedSettingActivity.class.getName(), opened.getComponent().getClassName());

        AdavancedSettingActivity settings = Robolectric.buildActivity(AdavancedSettingActivity.class, opened).setup().get();
        // Ticks allow non-members, then saves with done.
        settings.findViewById(R.id.chkallownonmem).performClick();
        settings.findViewById(R.id.btndone).performClick();
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings result is passed to the details screen as the system would, and the main
        // looper is idled so the screen updates.
        shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The pin is read from the server because the call-type line must show it.
        String pin = Details.listed(owner.getAccessToken(), id).getGroupCallPin();
        assertEquals("1", Details.listed(owner.getAccessToken(), id).getIsAllowNonMembers());
        assertEquals("Allow non-members | Pin-" + pin, text(screen.getWindow().getDecorView(), R.id.txtCallType));
    }

    @Test
    public void openBridgeSavedIsTickedWhenTheSettingsOpenAgain() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000017");
        String id = Details.createGroup(owner.getAccessToken(), "Night shift", "Anna Rao", "9000000001");
        // The settings screen is opened directly with the group from Home's list, without going
        // through the details screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AdavancedSettingActivity.class)
                .putExtra("grpcall", new Gson().toJson(Details.listed(owner.getAccessToken(), id)));
        AdavancedSettingActivity settings = Robolectric.buildActivity(AdavancedSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.chkdialin).performClick();
        settings.findViewById(R.id.chkopenbridge).performClick();
        settings.findViewById(R.id.btndone).performClick();
        await(settings::isFinishing);

        // Reopens with the group JSON returned by the first run, so the check shows that the
        // open-bridge choice survives the round trip.
        open.putExtra("grpcall", shadowOf(settings).getResultIntent().getStringExtra("grpcall"));
        AdavancedSettingActivity again = Robolectric.buildActivity(AdavancedSettingActivity.class, open).setup().get();
        assertTrue(again.<CheckBox>findViewById(R.id.chkopenbridge).isChecked());
    }

    @Test
    public void shareSendsTheInvitationOfAScheduledGroup() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000009");
        String token = owner.getAccessToken();
        String id = Details.createGroup(token, "Standup", "Anna Rao", "9000000001");
        // Schedules the group daily (SchType "2") with an empty participant list before opening,
        // so the last-call line shows the repeat text.
        JsonObject daily = new JsonObject();
        daily.addProperty("GroupID", id);
        daily.addProperty("SchType", "2");
        daily.addProperty("SchduledDate", "01-05-2030");
        daily.addProperty("SchduledTime", "09:30 AM");
        daily.add("Participants", new JsonArray());
        Details.call(token, "ScheduleGroupCall?", daily);
        GroupDetailsActivity screen = Details.open(token, id, 2);
        assertEquals("Repeats every day at 09:30 AM", text(screen.getWindow().getDecorView(), R.id.txtlastcall));

        screen.findViewById(R.id.img_menu).performClick();
        // 1 is the share entry.
        screen.onFilterSelected(new FilterItem("Share Details", R.drawable.ic_share, 1));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), opened.getComponent().getClassName());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        share.findViewById(R.id.btnshare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT; the invitation
        // is its EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String invitation = send.getStringExtra(Intent.EXTRA_TEXT);
        // The invitation text is passed as the failure message, so a mismatch shows what was
        // actually sent.
        assertTrue(invitation, invitation.contains("You are invited to the group call Standup by Nila"));
    }
}
