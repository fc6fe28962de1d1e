/*
 * Drives sign-up as a new user does it. The signup screen loads countries, validates name, number
 * and terms, confirms the number in a dialog, registers it and opens the OTP screen. That screen
 * verifies the code by typing, by a received SMS, by a call-me request or by the user calling in,
 * then opens home and stores the user. Work on the signup and OTP screens completes
 * asynchronously, so helpers wait with Screens.await before reading results. Screens started for a
 * result are built from the recorded intents, and their results are fed back with receiveResult,
 * so each test walks the screens in the order a user would.
 */
package com.mobile.android.grptalk.signup;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.ErrorActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.activities.OTPActivity;
import com.mobile.android.grptalk.activities.SelectCountryActivity;
import com.mobile.android.grptalk.activities.SignupActivity;
import com.mobile.android.grptalk.activities.TermsOfUseActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Sign-up and verification against the backend stand-in, as a new user does them. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can later change the SIM country and the call state.
     */
    private TelephonyManager telephony;

    @Before
    public void newUserWithAnIndianSim() throws Exception {
        Backend.start();
        Screens.grantAllPermissions();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An Indian SIM in the ready state makes the loaded country list preselect +91, which
        // openSignup and several assertions rely on.
        shadowOf(telephony).setSimCountryIso("in");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    private SignupActivity openSignup() {
        // The "CreateGroup" deeplink must be carried through to home; assertLoggedIn checks it.
        Intent intent = new Intent(app, SignupActivity.class).putExtra("deeplink", "CreateGroup");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        EditText prefix = signup.findViewById(R.id.prefix_tv);
        // An empty prefix means the countries have not loaded yet.
        Screens.await(() -> prefix.getText().length() > 0);
        return signup;
    }

    /**
     * All three fields are set on every call, so each call replaces the previous input entirely.
     */
    private static void fill(Activity signup, String name, String number, boolean terms) {
        ((EditText) signup.findViewById(R.id.edt_username)).setText(name);
        ((EditText) signup.findViewById(R.id.edt_mobileno)).setText(number);
        ((CheckBox) signup.findViewById(R.id.termsCheckbox)).setChecked(terms);
    }

    /**
     * Returns null when the layout shows no error.
     */
    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * False when no dialog exists or the latest one is hidden.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Screens.shows(dialog.getWindow().getDecorView(), text);
    }

    /** Confirms the number in the dialog, which sends Register; returns the OTP screen it opens. */
    private ActivityController<OTPActivity> getOtp(SignupActivity signup) {
        signup.findViewById(R.id.generateOtp_bt).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        // Registration finishes asynchronously, and only then is the OTP screen started for a
        // result.
        Screens.await(() -> shadowOf(signup).peekNextStartedActivityForResult() != null);
        Intent otp = shadowOf(signup).getNextStartedActivityForResult().intent;
        // startActivityForResult is also recorded as a plain start, so this drains that copy and
        // later getNextStartedActivity checks do not see the OTP intent.
        shadowOf(signup).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        return Robolectric.buildActivity(OTPActivity.class, otp).setup();
    }

    /**
     * Captures whichever dialog is latest at the call, so it must run while the progress dialog is
     * the newest one.
     */
    private static void awaitProgressGone() {
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.await(() -> !progress.isShowing());
    }

    /**
     * The code needs at least six characters, one per box in order, so the sixth box is filled
     * last.
     */
    private static void type(OTPActivity otp, String code) {
        int[] boxes = {R.id.edt_first, R.id.edt_second, R.id.edt_third, R.id.edt_fourth, R.id.edt_fifth, R.id.edt_sixth};
        for (int i = 0; i < 6; i++) {
            ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    /** The OTP screen has opened home as after a login, and the user is stored. */
    private void assertLoggedIn(OTPActivity otp, String mobile) {
        // Verification is asynchronous, so this waits for home to be started before checking it.
        Screens.await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        Intent home = shadowOf(otp).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("splash", home.getStringExtra("from"));
        assertEquals("CreateGroup", home.getStringExtra("deeplink"));
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        assertTrue(otp.isFinishing());
        // The stored user is read back from the database, and the helper is closed before the
        // assertions.
        DatabaseHelper db = new DatabaseHelper(app);
        LoginResponse user = db.getUser();
        db.close();
        assertEquals(mobile, user.getMobileNumber());
        assertNotNull(user.getAccessToken());
    }

    @Test
    public void countriesLoadWithTheSimCountryPreselectedAndThePickerChangesIt() {
        SignupActivity signup = openSignup();
        EditText prefix = signup.findViewById(R.id.prefix_tv);
        // The preselected prefix shows a space after the plus sign, while the prefix from the
        // picker below does not.
        assertEquals("+ 91", prefix.getText().toString());

        prefix.performClick();
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(SelectCountryActivity.class.getName(), pick.getComponent().getClassName());
        SelectCountryActivity picker = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        // Idling the main looper lets the list lay out, so a view holder exists at position 1.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.country_rv);
        // The second row is clicked, which with the served list gives +971.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(picker.isFinishing());

        // The picker's own result code and intent are passed back as the activity result.
        shadowOf(signup).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+971", prefix.getText().toString());
    }

    @Test
    public void offlineTheErrorScreenOpensAndItsRetryLoadsTheCountries() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline at launch, the signup screen opens the error screen for a result instead of
        // loading countries.
        shadowOf(connectivity).clearAllNetworks();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().get();
        Intent error = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("signup", error.getStringExtra("Name"));

        // The network must be back before the retry result arrives, or the reload would fail
        // again.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // RESULT_OK is what Try Again returns, and it makes the signup screen load the countries.
        shadowOf(signup).receiveResult(error, Activity.RESULT_OK, new Intent());

        EditText prefix = signup.findViewById(R.id.prefix_tv);
        Screens.await(() -> prefix.getText().length() > 0);
        assertEquals("+ 91", prefix.getText().toString());
    }

    @Test
    public void theTermsLinkOpensTheTermsPage() {
        SignupActivity signup = openSignup();
        CheckBox terms = signup.findViewById(R.id.termsCheckbox);
        Spanned text = (Spanned) terms.getText();
        // The first clickable span in the checkbox text is the terms link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Terms and Conditions", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        link.onClick(terms);

        Intent page = shadowOf(signup).getNextStartedActivity();
        assertEquals(TermsOfUseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("terms", page.getStringExtra("from"));
    }

    @Test
    public void invalidInputShowsItsMessageAndRequestsNoOtp() {
        SignupActivity signup = openSignup();
        // Each case differs from a valid form in one field, and the button is pressed after each
        // so its message replaces the last.
        fill(signup, "", "9876500010", true);
        signup.findViewById(R.id.generateOtp_bt).performClick();
        assertEquals("Please enter your full name", error(signup, R.id.username_ti));

        fill(signup, "Asha", "", true);
        signup.findViewById(R.id.generateOtp_bt).performClick();
        assertEquals("Please enter your Mobile Number", error(signup, R.id.mobile_ti));

        // Five digits is short of a valid number, which gives a different message from an empty
        // one.
        fill(signup, "Asha", "98765", true);
        signup.findViewById(R.id.generateOtp_bt).performClick();
        assertEquals("Please enter valid mobile number", error(signup, R.id.mobile_ti));

        fill(signup, "Asha", "9876500010", false);
        signup.findViewById(R.id.generateOtp_bt).performClick();
        // With the number valid the mobile error is cleared, and only the terms are refused.
        assertNull(error(signup, R.id.mobile_ti));
        assertTrue(dialogShows("Accept Terms of Use to Continue"));
        // The terms prompt is not the number confirmation, which would contain
        // R.id.txtMobileNumber.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtMobileNumber));

        // The SIM is switched to France before the next screen is built.
        shadowOf(telephony).setSimCountryIso("fr");
        SignupActivity noCountry = openSignupWithoutCountry();
        fill(noCountry, "Asha", "9876500010", true);
        noCountry.findViewById(R.id.generateOtp_bt).performClick();
        assertTrue(dialogShows("Please Select country."));
        // None of these refusals registered the number.
        assertNull(Backend.server().user("919876500010"));
    }

    /** With a SIM of a country the service does not list, nothing is preselected. */
    private SignupActivity openSignupWithoutCountry() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().get();
        // The prefix never fills here, so the test waits for the loading progress dialog to close
        // instead.
        awaitProgressGone();
        assertEquals("", ((EditText) signup.findViewById(R.id.prefix_tv)).getText().toString());
        return signup;
    }

    @Test
    public void aNewUserSignsUpVerifiesTheCodeAndLandsOnHome() {
        SignupActivity signup = openSignup();
        fill(signup, "Asha", "9876500001", true);
        OTPActivity otp = getOtp(signup).get();

        // The number is passed to the OTP screen as the prefix and the digits joined by a space.
        assertEquals("91 9876500001", otp.getIntent().getStringExtra("mobileNumber"));
        assertEquals("Asha", Backend.server().user("919876500001").name);
        // These preferences are saved from the registration response before the OTP screen opens.
        assertEquals("+918000000000", TelebuTalkApplication.getPreferences().getString("SHARED_MOBILENUMBER"));
        assertEquals("91", TelebuTalkApplication.getPreferences().getString("SHARED_USER_PREFIX"));
        assertEquals("10", TelebuTalkApplication.getPreferences().getString("SHARED_USER_MAXLENGTH_NUMBER"));

        type(otp, Backend.server().otpFor("919876500001"));

        assertLoggedIn(otp, "91 9876500001");
        // Once the OTP screen returns RESULT_OK, the signup screen finishes too.
        shadowOf(signup).receiveResult(otp.getIntent(), Activity.RESULT_OK, new Intent());
        assertTrue(signup.isFinishing());
    }

    @Test
    public void aWrongCodeShowsTheServicesMessage() {
        SignupActivity signup = openSignup();
        fill(signup, "Ravi", "9876500002", true);
        OTPActivity otp = getOtp(signup).get();
        String code = Backend.server().otpFor("919876500002");
        // Only the first digit changes, so the code keeps its length: "123456" becomes "223456",
        // and "523456" becomes "123456".
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);

        type(otp, wrong);

        Screens.await(() -> dialogShows("Invalid OTP"));
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertFalse(otp.isFinishing());
    }

    @Test
    public void theCodeInAReceivedSmsFillsTheBoxesAndLogsIn() {
        SignupActivity signup = openSignup();
        fill(signup, "Meera", "9876500003", true);
        OTPActivity otp = getOtp(signup).get();
        String code = Backend.server().otpFor("919876500003");

        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your GrpTalk OTP is " + code + " x1Y2z3"));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The sixth box holds the code's last digit, code.substring(5), showing the code was
        // spread over all the boxes.
        assertEquals(code.substring(5), ((EditText) otp.findViewById(R.id.edt_sixth)).getText().toString());
        assertLoggedIn(otp, "91 9876500003");
    }

    @Test
    public void callMeAsksTheServiceToCallWithTheCode() {
        SignupActivity signup = openSignup();
        fill(signup, "Kiran", "9876500004", true);
        OTPActivity otp = getOtp(signup).get();

        // Asks the service to call with the code while a progress dialog is shown.
        otp.findViewById(R.id.btncallme).performClick();

        awaitProgressGone();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(otp, Backend.server().otpFor("919876500004"));
        assertLoggedIn(otp, "91 9876500004");
    }

    @Test
    public void callingUsLogsInOnReturnFromTheDialer() {
        SignupActivity signup = openSignup();
        fill(signup, "Divya", "9876500005", true);
        ActivityController<OTPActivity> controller = getOtp(signup);
        OTPActivity otp = controller.get();

        // The dialog shows the number to call, and OK opens the dialer with ACTION_DIAL rather
        // than placing the call.
        otp.findViewById(R.id.calltoverify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(dialog.getWindow().getDecorView(), "+918000000000"));
        dialog.findViewById(R.id.btnOk).performClick();
        Intent dialer = shadowOf(otp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+918000000000", dialer.getDataString());

        // Pausing stands for leaving to the dialer; the call state goes ringing then idle around
        // the server recording the call from this number.
        controller.pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Backend.server().callIn("919876500005");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Resuming after the call triggers the check, which finds the call and logs in.
        controller.resume();

        assertLoggedIn(otp, "91 9876500005");
    }

    @Test
    public void aCallUsCheckThatFoundNoCallIsNotSentAgainOnTheNextReturn() {
        SignupActivity signup = openSignup();
        fill(signup, "Farah", "9876500006", true);
        ActivityController<OTPActivity> controller = getOtp(signup);

        controller.get().findViewById(R.id.calltoverify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        controller.pause();
        // No call is recorded on the server here, so the check on resume finds none.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        controller.resume();
        Screens.await(() -> dialogShows("We have not received your call yet"));
        Dialog refused = ShadowDialog.getLatestDialog();

        // A second return to the screen must not show a new dialog; assertSame proves the refusal
        // is still the latest one.
        controller.pause().resume();
        assertSame(refused, ShadowDialog.getLatestDialog());
    }
}
