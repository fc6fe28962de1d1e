/*
 * Tests push handling by calling the messaging service's callbacks directly on a freshly created
 * service, and tests the phone-state and outgoing-call receivers by handing them intents. Group
 * data messages are checked against a group call saved in the local database first: the stored
 * started flag, the host and call-name preferences, and the posted notification with the intent it
 * opens. The ringing test needs Home to have fetched the group list, which stores the CallerID
 * preference that the call receiver matches numbers against. The started overlay service is then
 * created from the captured intent and its view is inspected.
 */
package com.mobile.android.grptalk.push;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.PushNotification.MyFirebaseMessagingService;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;
import com.zentador.grptalk.receivers.CallReceiver;
import com.zentador.grptalk.receivers.OutgoingCallReceiver;
import com.zentador.grptalk.services.OverlayWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Push messages as the system delivers them, and the call receivers with the overlay they start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow lists the notifications the service posted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void deliver(Bundle message) {
        // buildService(...).create() runs the service's onCreate before onMessageReceived is
        // called on it, as the system would before a delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    /**
     * Data payload of a group-call message; isStarted "1" is the start of the call and "0" its
     * end, and grpId picks the group saved by storeGroup.
     */
    private static Bundle groupMessage(String groupId, String isStarted) {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("grpName", "Weekly sync");
        data.putString("grpCallName", "Weekly sync");
        data.putString("HostName", "Hema");
        data.putString("HostProfilePic", "http://127.0.0.1:8089/v3.0/Images/43a047.png");
        data.putString("message", "Weekly sync call started by Hema");
        data.putString("grpId", groupId);
        data.putString("key", "1");
        data.putString("isStarted", isStarted);
        data.putString("batchId", "77");
        return data;
    }

    private static void storeGroup(String groupId, String isStarted) {
        // GroupCallDetails is an inner class of GroupCall, so it is created through a GroupCall
        // instance.
        GroupCall.GroupCallDetails call = new GroupCall().new GroupCallDetails();
        call.groupId = groupId;
        call.groupName = "Weekly sync";
        call.isStarted = isStarted;
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.reopenDatabase();
        db.saveGroupCall(call);
        db.closeDatabase();
    }

    /**
     * Reads the isStarted value the local database holds for the group, reopening the database
     * before the read and closing it after.
     */
    private static String storedIsStarted(String groupId) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.reopenDatabase();
        String isStarted = db.getGroupCall(groupId).isStarted;
        db.closeDatabase();
        return isStarted;
    }

    @Test
    public void groupDataMessageMarksTheCallAndItsNotificationOpensHomeOnTheGroup() {
        // The group is saved as not started, so the message's "1" can be seen to change it.
        storeGroup("40", "0");
        deliver(groupMessage("40", "1"));

        assertEquals("1", storedIsStarted("40"));
        assertEquals("Hema", TelebuTalkApplication.getPreferences().getString("HostName"));
        assertEquals("Weekly sync", TelebuTalkApplication.getPreferences().getString("grpCallName"));
        // The start message's notification is asserted under id 41 and the end message's under id
        // 42 below, so the second does not replace the first.
        Notification started = shadowOf(notifications).getNotification(41);
        assertNotNull("no notification for the started call", started);
        assertEquals(app.getString(R.string.default_notification_channel_id), started.getChannelId());
        assertEquals("Weekly sync call started by Hema", shadowOf(started).getContentText().toString());

        // getSavedIntent exposes the Intent wrapped in the PendingIntent, so its target and extras
        // can be checked; the message's grpId, key, isStarted and batchId are passed on unchanged.
        Intent open = shadowOf(started.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("40", open.getStringExtra("grpId"));
        assertEquals("1", open.getStringExtra("key"));
        assertEquals("1", open.getStringExtra("isStarted"));
        assertEquals("77", open.getStringExtra("batchId"));
        // The PendingIntent was made for an activity, so tapping the notification opens Home.
        assertTrue(shadowOf(started.contentIntent).isActivityIntent());

        // The end of the call marks it ended and posts under its own id.
        deliver(groupMessage("40", "0"));
        assertEquals("0", storedIsStarted("40"));
        assertNotNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void dataMessageForAGroupNotStoredPostsNothing() {
        // Group 41 was never saved, so the message posts no notification.
        deliver(groupMessage("41", "1"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationMessageShowsItsBody() {
        // A payload using the gcm.n. keys; the text under gcm.n.body is what the posted
        // notification must show.
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "New features are here");
        deliver(message);

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New features are here", shadowOf(posted.get(0)).getContentText().toString());

        // A second one is shown beside the first, not in its place.
        message.putString("gcm.n.body", "Your balance is low");
        // Same bundle with a new body; two notifications afterwards means the second one got its
        // own id.
        deliver(message);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void newTokenIsStored() {
        // onNewToken saves the new token in preferences under gcmtoken.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-123");
        assertEquals("token-123", TelebuTalkApplication.getPreferences().getString("gcmtoken"));
    }

    private void phoneState(String state, String number) {
        // Builds the system's phone-state broadcast with the state and the incoming number, and
        // hands it straight to a new CallReceiver.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        new CallReceiver().onReceive(app, intent);
    }

    @Test
    public void ringingFromTheGroupCallerIdStartsTheOverlayWithHostAndMeeting() {
        // Before any group list has given the CallerID, no call starts the overlay.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919555512345");
        // getNextStartedService returns and removes the next started service, so null here means
        // the ringing started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // Each ringing call is followed by IDLE, so the next ringing begins as a new call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+919555512345");

        // Home keeps the numbers group calls come from (CallerIds of the group list) as CallerID.
        LoginResponse login = Backend.signUp("Hema", "9700000041");
        Backend.storeUser(login);
        // Opening Home makes it fetch the group list and save its CallerIds as the CallerID
        // preference; the wait below passes once that value is non-empty.
        Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> !TelebuTalkApplication.getPreferences().getString("CallerID").isEmpty());
        // The overlay shows host and meeting name from these preferences, as a group message would
        // have stored them.
        TelebuTalkApplication.getPreferences().putString("HostName", "Hema");
        TelebuTalkApplication.getPreferences().putString("grpCallName", "Weekly sync");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919555512345");
        assertNull("a stranger's call started the overlay", shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+919555512345");

        // Ringing from the login's service provider number starts OverlayWindowService, while the
        // unrelated number above did not.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, login.getServiceProviderNumber());
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the service's call did not start the overlay", started);
        assertEquals(OverlayWindowService.class.getName(), started.getComponent().getClassName());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, login.getServiceProviderNumber());

        // The service is created from the intent the receiver sent, so it starts with what the
        // receiver passed.
        OverlayWindowService service = Robolectric.buildService(OverlayWindowService.class, started).create().get();
        // overlayView is read from the private field by reflection; a non-null parent means the
        // view was added to a window.
        android.view.View overlay = ReflectionHelpers.getField(service, "overlayView");
        assertNotNull(overlay.getParent());
        assertEquals("Hema", ((TextView) overlay.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Weekly sync", ((TextView) overlay.findViewById(R.id.txtMeeting)).getText().toString());
    }

    @Test
    public void outgoingCallToTheMissedCallNumberSetsTheOutgoingFlag() {
        // The number is stored without "+". A call to an unrelated number leaves "outgoing" empty,
        // while "+918000000000" sets it to "true", so the match accepts the leading "+" on the
        // dialed number.
        TelebuTalkApplication.getPreferences().putString("SHARED_MOBILENUMBER", "918000000000");
        new OutgoingCallReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "9876543210"));
        assertEquals("", TelebuTalkApplication.getPreferences().getString("outgoing"));

        new OutgoingCallReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+918000000000"));
        assertEquals("true", TelebuTalkApplication.getPreferences().getString("outgoing"));
    }
}
