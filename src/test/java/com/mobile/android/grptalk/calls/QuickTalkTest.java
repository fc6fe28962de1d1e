/*
 * Drives the quick-talk dial-pad screen under Robolectric and checks the result at the test
 * backend. A shared helper grants the contacts permission, builds the screen, dials two numbers
 * through the keypad and presses call. Each test then waits for either a queued next activity or a
 * shown dialog. The funded case decodes the started call from the intent and asks the backend for
 * its room. The unfunded case reads the call the screen saved locally and follows the recharge
 * dialog to the purchase screen.
 */
package com.mobile.android.grptalk.calls;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.QuickEditMembersActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Quicktalk: numbers picked on the dial pad, the call created and started on the stand-in, the balance gate. */
@RunWith(RobolectricTestRunner.class)
public class QuickTalkTest {
    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps a character to its key: '5' - '0' = 5
     * selects dialNum5. A non-digit character gives an index outside 0..9 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS = {R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialNum4,
            R.id.dialNum5, R.id.dialNum6, R.id.dialNum7, R.id.dialNum8, R.id.dialNum9};

    private static void dial(QuickEditMembersActivity screen, String number) {
        // The keypad is opened before any digit is typed. Done then commits the typed digits, so
        // each dial() call is meant to add one selected contact.
        screen.findViewById(R.id.btnkeypad).performClick();
        for (char digit : number.toCharArray()) {
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        screen.findViewById(R.id.txtdone).performClick();
    }

    private static QuickEditMembersActivity callTwoNumbers() {
        // The permission is granted before the activity is built, because setup() runs onCreate,
        // onStart and onResume at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        QuickEditMembersActivity screen = Robolectric.buildActivity(QuickEditMembersActivity.class).setup().get();
        dial(screen, Calls.number());
        dial(screen, Calls.number());
        // Two dials must give exactly two selections before call is pressed, so a dial that failed
        // shows up here rather than as a wrong call later.
        assertEquals(2, screen.selectedContacts.size());
        screen.findViewById(R.id.btncall).performClick();
        return screen;
    }

    @Test
    public void aQuickTalkStartsACallWithTheDialledNumbers() {
        LoginResponse host = Calls.fundedUser();

        QuickEditMembersActivity screen = callTwoNumbers();

        // The next activity is waited for rather than peeked at once, since starting the call need
        // not finish synchronously with the click.
        Screens.awaitAdvancing(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InProgressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Startnow", next.getStringExtra("from"));
        assertTrue(screen.isFinishing());
        // The started screen carries the call as JSON under "grpcall". Decoding it gives the
        // details that the room lookup needs.
        GroupCall.GroupCallDetails call = new Gson().fromJson(next.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        JsonObject room = Calls.room(host, call);
        assertEquals("true", room.getAsJsonObject("response").get("status").getAsString());
        // The expected count is three, not two: the room counts one party beyond the two dialled
        // numbers.
        assertEquals(3, room.getAsJsonObject("result").get("OnCallCount").getAsInt());
    }

    @Test
    public void aNumberAsLongAsTheSignedUpCountrysIsTakenFromTheDialPad() {
        Calls.newUser();
        // Sign-up keeps the country's number length: nine digits in the United Arab Emirates.
        TelebuTalkApplication.getPreferences().putString("SHARED_USER_MAXLENGTH_NUMBER", "9");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        QuickEditMembersActivity screen = Robolectric.buildActivity(QuickEditMembersActivity.class).setup().get();
        dial(screen, "501234567");
        assertEquals(1, screen.selectedContacts.size());
    }

    @Test
    public void aUserWithoutBalanceIsRefusedWithTheRechargeDialog() {
        LoginResponse host = Calls.newUser();

        QuickEditMembersActivity screen = callTwoNumbers();

        // The dialog is matched by its visible text as well as by being shown, so an earlier
        // dialog that is still the latest does not end the wait.
        Screens.awaitAdvancing(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Insufficient funds"));
        Dialog refusal = ShadowDialog.getLatestDialog();
        // No activity was queued: the refusal keeps the user on this screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Even though the call was refused, it was saved locally. Index 0 is taken as the call
        // this screen created.
        db.reopenDatabase();
        GroupCall.GroupCallDetails created = db.getAllGroupCalls().get(0);
        db.close();
        // The uuid is blanked before the room query. The expected status "false" then shows that
        // no room exists for the refused call.
        created.setCallUuid("");
        assertEquals("false", Calls.room(host, created).getAsJsonObject("response").get("status").getAsString());

        // OK on the refusal leads to the purchase screen, which is checked only by its class name
        // as a string.
        refusal.findViewById(R.id.btnOk).performClick();
        assertEquals("com.mobile.android.grptalk.purchase.InAppPurchaseActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
