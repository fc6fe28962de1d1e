/*
 * Tests the settings screen's auto-sync switch and logout, and also ContactsSyncService run
 * directly, against the Backend server, whose per-user record holds the uploaded contacts and the
 * auto-sync flag. Each test signs up a fresh number, grants contact access and fills the phone
 * book with seven contacts, six of them with photos. The service is run synchronously with
 * handleIntent. The test then waits until the local database has no unsynced contacts and compares
 * the server's map of id to "name:number". Whether anything is uploaded depends on the network
 * type, which is set to LTE where a test expects uploads.
 */
package com.mobile.android.grptalk.settings;

import com.mobile.android.grptalk.testsupport.PhoneBook;
import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.ErrorActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.activities.SettingsActivity;
import com.mobile.android.grptalk.activities.SignupActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.services.ContactsSyncService;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.State;

/** Settings (auto-sync, logout) and the contacts sync service against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String mobile;

    @Before
    public void signedInWithContacts() {
        // nanoTime modulo 100000 plus 100000 gives a six-digit suffix for a positive nanoTime. For
        // example, ...12345 becomes 112345 and the mobile "98450112345", so each test signs up its
        // own number.
        mobile = "98450" + (System.nanoTime() % 100000 + 100000);
        Backend.storeUser(Backend.signUp("Sita", mobile));
        // Contact access must be granted before the sync reads the phone book.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.install();
        // Contact 1 has no photo; contacts 2 to 7 have one, with numbers 9000000002 to 9000000007;
        // the last argument is 1 for each.
        PhoneBook.put("1", "Anna Rao", "9000000001", false, 1);
        for (int i = 2; i <= 7; i++) {
            PhoneBook.put("" + i, "Photo " + i, "900000000" + i, true, 1);
        }
    }

    private State.User user() {
        // The server-side record for this test's number, fetched on each call so that waits see
        // later changes.
        return Backend.server().user(mobile);
    }

    /** Taps the auto-sync box and confirms the dialog. */
    private static void toggleAutoSync(SettingsActivity settings) {
        settings.findViewById(R.id.cb_sync_contacts_with_web).performClick();
        // The checkbox only asks first; OK in the dialog applies the change, and idling the main
        // looper runs what the click posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the sync service with an auto-sync intent, as the screen starts it. */
    private static void runSync(Intent intent) {
        // handleIntent runs the service's work on the calling thread; replies may still arrive
        // later, hence the waits after each run.
        Robolectric.buildIntentService(ContactsSyncService.class, intent).create().handleIntent();
    }

    private void fastConnection() {
        // With NETWORK_TYPE_LTE the service uploads; without it nothing is sent, as
        // aSlowConnectionUploadsNothing checks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    @Test
    public void autoSyncOnUploadsThePhoneContactsAndOffStops() {
        fastConnection();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cl_syn_with_web).getVisibility());

        toggleAutoSync(settings);
        // Confirming auto-sync starts the sync service; the test runs it itself with that same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContactsSyncService.class.getName(), started.getComponent().getClassName());
        runSync(started);
        // One request without photos, then the six with photos in a batch of five and the rest.
        await(() -> "Sync completed...".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> atServer = user().contacts;
        assertEquals(7, atServer.size());
        assertEquals("Anna Rao:9000000001", atServer.get("1"));
        assertEquals("Photo 7:9000000007", atServer.get("7"));
        assertTrue(user().autoSync);
        assertTrue(TelebuTalkApplication.getPreferences().getBoolean("AutoSync", false));
        // Local contacts are marked synced only after the server replies, so the count of 7 is
        // read after this wait.
        await(() -> unsynced() == 0);
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(7, db.getContactCount());
        db.close();

        toggleAutoSync(settings);
        await(() -> !user().autoSync);
        await(() -> !TelebuTalkApplication.getPreferences().getBoolean("AutoSync", true));
        // Turning auto-sync off starts no new sync service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void autoSyncChosenOfflineIsSentOnTryAgain() {
        NetworkInfo mobileData = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Marks the default active network disconnected, so confirming auto-sync opens the error
        // screen instead of contacting the server.
        shadowOf(mobileData).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        toggleAutoSync(settings);
        Intent error = shadowOf(settings).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        shadowOf(mobileData).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Delivering RESULT_OK from the error screen with the network back makes the settings
        // screen send the auto-sync choice again.
        shadowOf(settings).receiveResult(error, Activity.RESULT_OK, null);
        await(() -> TelebuTalkApplication.getPreferences().getBoolean("AutoSync", false));
        assertTrue(user().autoSync);
    }

    @Test
    public void laterSyncsSendOnlyAddedEditedAndDeletedContacts() {
        fastConnection();
        Intent autoSync = new Intent(app, ContactsSyncService.class).putExtra("AutoSync", true);
        runSync(autoSync);
        await(() -> unsynced() == 0 && user().contacts.size() == 7);

        // Changes since the first sync: contact 2 is deleted, 3 is edited with its last argument
        // raised to 2 and column 4 set to "1", and 8 is added without a photo. The server then
        // holds 7 − 1 + 1 = 7 contacts.
        PhoneBook.rows.remove("2");
        PhoneBook.put("3", "Photo Three", "9000000033", true, 2);
        PhoneBook.rows.get("3")[4] = "1";
        PhoneBook.put("8", "Hari", "9000000008", false, 1);
        runSync(autoSync);
        // The edited contact is marked clean on the phone once the server took the changes.
        await(() -> "0".equals(PhoneBook.rows.get("3")[4]) && unsynced() == 0);
        assertEquals("Photo Three:9000000033", user().contacts.get("3"));
        assertEquals("Hari:9000000008", user().contacts.get("8"));
        assertFalse(user().contacts.containsKey("2"));
        assertEquals(7, user().contacts.size());
    }

    @Test
    public void keptContactsHaveTheirNumbersAndARefusedUploadIsSentAgainWithThem() {
        fastConnection();
        DatabaseHelper db = new DatabaseHelper(app);
        String token = db.getUser().getAccessToken();
        // A replaced access token makes the server refuse the upload; the real token is kept to be
        // put back later.
        db.getWritableDatabase().execSQL("UPDATE Users SET accesstoken = ?", new Object[] {"refused"});
        Intent autoSync = new Intent(app, ContactsSyncService.class).putExtra("AutoSync", true);
        // The settings screen's progress closes on the service's reply, which a refusal sends too.
        List<String> replies = new ArrayList<>();
        // The messenger's handler adds each reply's response string to the list on the main
        // looper, as the settings screen would receive it.
        runSync(new Intent(autoSync).putExtra("syncComplete", "1").putExtra("messenger",
                new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(reply.getData().getString("response"))))));
        await(() -> !replies.isEmpty());
        // A refused upload still replies "Sync completed...", so the screen's progress still
        // closes.
        assertEquals(List.of("Sync completed..."), replies);
        assertTrue(user().contacts.isEmpty());
        // Contacts the server did not accept stay unsynced locally with their numbers intact, for
        // example contactId 4 keeps 9000000004, so the next run can send them.
        for (Contact kept : db.getUnsyncedContacts()) {
            assertEquals("900000000" + kept.contactId, kept.mobileNumber);
        }

        db.getWritableDatabase().execSQL("UPDATE Users SET accesstoken = ?", new Object[] {token});
        // With the real token back, the same contacts are uploaded and none stays unsynced.
        runSync(autoSync);
        await(() -> unsynced() == 0);
        assertEquals("Anna Rao:9000000001", user().contacts.get("1"));
        assertEquals("Photo 7:9000000007", user().contacts.get("7"));
        db.close();
    }

    private int unsynced() {
        // Number of contacts the local database still holds as not yet accepted by the server.
        DatabaseHelper db = new DatabaseHelper(app);
        int count = db.getUnsyncedContacts().size();
        db.close();
        return count;
    }

    @Test
    public void aSlowConnectionUploadsNothing() {
        // Robolectric's phone is on mobile data of an unknown (slow) network type.
        runSync(new Intent(app, ContactsSyncService.class).putExtra("AutoSync", true));
        // Waits for the server and then the main looper, so any upload the service had started
        // would have arrived before the server's contacts are checked.
        Backend.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(user().contacts.isEmpty());
    }

    @Test
    public void logoutClearsTheUserAndOpensSignUp() {
        // Home is opened first, so the test can check that logout finishes it as well as settings.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        await(settings::isFinishing);
        assertTrue(home.isFinishing());
        Intent signup = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        db.reopenDatabase();
        // After logout the stored user has no access token.
        assertNull(db.getUser().getAccessToken());
        db.close();
    }
}
