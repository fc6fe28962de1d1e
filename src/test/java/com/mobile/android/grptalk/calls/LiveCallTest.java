package com.mobile.android.grptalk.calls;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.RatingActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.LoginTask;

import org.java_websocket.client.WebSocketClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live call screen against the stand-in: roster, member actions, websocket updates, the end of the call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class LiveCallTest {
    private LoginResponse host;
    private GroupCall.GroupCallDetails call;
    /**
     * JUnit makes a new instance for each test, so each test gets fresh member numbers and never
     * sees another test's call.
     */
    private final String anuNumber = Calls.number();
    private final String raviNumber = Calls.number();
    private ActivityController<InProgressActivity> controller;

    @Before
    public void callStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The host has bought a pack, so the account carries a balance plus the premium and
        // prepaid settings the app reads.
        host = Calls.fundedUser();
        call = Calls.startCall(host, "Anu", anuNumber, "Ravi", raviNumber);
    }

    private InProgressActivity open() {
        // The call goes in as the same Gson JSON the app passes between screens, under the grpcall
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InProgressActivity.class)
                .putExtra("grpcall", new Gson().toJson(call))
                .putExtra("from", "Startnow");
        controller = Robolectric.buildActivity(InProgressActivity.class, intent).setup();
        InProgressActivity activity = controller.get();
        RecyclerView roster = activity.findViewById(R.id.rv_on_call_members);
        // Waiting for Ravi's row makes sure the roster has been filled before any test looks at
        // it.
        Screens.awaitAdvancing(() -> Calls.rowShowing(roster, R.id.tv_member_name, "Ravi") != null);
        return activity;
    }

    /** Waits until the screen's websocket to the call's room is open, so that pushes reach it. */
    private static void awaitListening(InProgressActivity activity) {
        // Both fields are read by name, so renaming signalClient in the screen or client in
        // LoginTask breaks this helper.
        LoginTask task = ReflectionHelpers.getField(activity, "signalClient");
        WebSocketClient socket = ReflectionHelpers.getField(task, "client");
        Screens.awaitAdvancing(socket::isOpen);
    }

    private static String text(InProgressActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aStartedCallShowsItsMembersOnTheRoster() {
        InProgressActivity activity = open();
        RecyclerView roster = activity.findViewById(R.id.rv_on_call_members);

        assertNotNull(Calls.rowShowing(roster, R.id.tv_member_name, "Host"));
        assertNotNull(Calls.rowShowing(roster, R.id.tv_member_name, "Anu"));
        // Three is the host plus Anu and Ravi, on both counters.
        assertEquals("3 member(s) on call", text(activity, R.id.tv_members_count));
        assertEquals("3 member(s)", text(activity, R.id.tv_on_call_members_count));
        assertEquals(call.getGroupName(), text(activity, R.id.tv_group_name));
    }

    @Test
    public void muteHangUpAndRedialOfAMemberReachTheStandInAndTheRow() {
        InProgressActivity activity = open();
        awaitListening(activity);
        RecyclerView roster = activity.findViewById(R.id.rv_on_call_members);

        // Anu's row is looked up again at each step, because the list may rebind its rows after an
        // update.
        Calls.rowShowing(roster, R.id.tv_member_name, "Anu").findViewById(R.id.img_mute).performClick();
        Screens.awaitAdvancing(() -> Calls.leg(host, call, anuNumber).get("mute").getAsString().equals("true"));
        Screens.awaitAdvancing(() -> shadowOf(Calls.rowShowing(roster, R.id.tv_member_name, "Anu").findViewById(R.id.img_mute).getBackground())
                .getCreatedFromResId() == R.drawable.ic_mute_call);

        Calls.rowShowing(roster, R.id.tv_member_name, "Anu").findViewById(R.id.img_call).performClick();
        Screens.awaitAdvancing(() -> Calls.leg(host, call, anuNumber).get("call_status").getAsString().equals("completed"));
        Screens.awaitAdvancing(() -> "2 member(s) on call".equals(text(activity, R.id.tv_members_count)));
        // The ended member keeps a row that shows the status text, and the call button turns into
        // redial.
        View anu = Calls.rowShowing(roster, R.id.tv_member_name, "Anu");
        assertEquals("completed", ((TextView) anu.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(R.drawable.ic_redial, shadowOf(anu.findViewById(R.id.img_call).getBackground()).getCreatedFromResId());

        // Redialled, the member is connected after the Dial's reply has marked him dialing, and his row shows it.
        anu.findViewById(R.id.img_call).performClick();
        // The redial shows a dialog while its request runs; the test waits for the dialog to close
        // before checking the status.
        Screens.awaitAdvancing(() -> !ShadowDialog.getLatestDialog().isShowing());
        Screens.awaitAdvancing(() -> "In Progress".equals(((TextView) Calls.rowShowing(roster, R.id.tv_member_name, "Anu").findViewById(R.id.tv_status)).getText().toString()));
    }

    @Test
    public void muteAllMutesTheMembersAndSaysTheyMayRaiseAHand() {
        InProgressActivity activity = open();

        activity.findViewById(R.id.tv_muteall).performClick();

        Screens.awaitAdvancing(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("All members are muted. A member can raise a hand to speak.", ShadowToast.getTextOfLatestToast());
        assertEquals("true", Calls.leg(host, call, anuNumber).get("mute").getAsString());
    }

    @Test
    public void aWebsocketMessageAddsAMemberDialledElsewhereToTheRoster() {
        InProgressActivity activity = open();
        awaitListening(activity);
        RecyclerView roster = activity.findViewById(R.id.rv_on_call_members);
        String guest = Calls.number();

        // Someone else (the web console) dials a new number into the call: only the push tells this screen.
        JsonObject dial = new JsonObject();
        dial.addProperty("ConferenceID", call.getGroupId());
        dial.addProperty("IsAll", "False");
        dial.addProperty("MobileNumber", guest);
        dial.addProperty("CallUUID", call.getCallUuid());
        dial.addProperty("IsMute", "True");
        Screens.post(host.getAccessToken(), "Dial", dial);

        // The new row is named by the number with the 91 prefix and no plus, as the service
        // reports it.
        Screens.awaitAdvancing(() -> Calls.rowShowing(roster, R.id.tv_member_name, "91" + guest) != null); // the service form
        // Both counters go from 3 to 4.
        assertEquals("4 member(s)", text(activity, R.id.tv_on_call_members_count));
        assertEquals("4 member(s) on call", text(activity, R.id.tv_members_count));
    }

    @Test
    public void hangingUpAllEndsTheCallAndTakesTheCreatorToRating() {
        InProgressActivity activity = open();

        activity.findViewById(R.id.tv_call_hangup).performClick();

        // The rating screen is started for a result, so the test waits for that start.
        Screens.awaitAdvancing(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("false", Calls.room(host, call).getAsJsonObject("response").get("status").getAsString());
        Intent rating = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        // Rating receives the batch id and the same call, as JSON, under grpcall.
        assertTrue(rating.hasExtra("BatchId"));
        assertEquals(call.getGroupId(), new Gson().fromJson(rating.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class).getGroupId());
    }
}
