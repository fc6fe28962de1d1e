/*
 * Runs the phone-number verification screen, where a one-time code reaches the user by SMS or by
 * an incoming call, or the user calls a number themselves. A successful server check stores the
 * account and moves on to the next screen. The SMS Retriever API and smsRetrieverReceiver fill the
 * code field, and six characters in that field start verifyOtp. A countdown started in bindViews
 * reveals the resend and call-me buttons, and a second countdown after a call-me request reveals
 * the call-us button. Each request goes through ApiClient with Volley listeners that write into
 * shared fields, and each failure opens ErrorActivity, whose request codes 404 to 407 replay the
 * same request when it returns.
 */
package com.zentador.grptalk.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.model.UserAccount;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.receiver.SmsReceiver;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.CallStateListener;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Serves as the click listener for the resend, call-me and call-us buttons, and as the OtpListener
 * that smsRetrieverReceiver reports to.
 */
public class OTPActivity extends BaseActivity implements View.OnClickListener, SmsReceiver.OtpListener {
    CoordinatorLayout rootLayout;

    Button resendButton;
    Button callMeButton;
    Button callUsButton;
    EditText otpInput;
    TextView progressText;
    /**
     * Filled from the "OTP" intent extra, from a resend response and from onOtpReceived. verifyOtp
     * sends the text of otpInput, not this field.
     */
    String otpCode;
    String userName;
    String mobileNumber;
    /**
     * Holds the txnId parsed from a resend response.
     */
    String txnId;
    /**
     * Holds the last parsed response status, shared by all four request handlers. Each handler
     * branches on "true" or "false", compared ignoring case.
     */
    String status;
    String message;
    /**
     * Holds the number the user is asked to call, read from the SHARED_MOBILENUMBER preference in
     * onCreate. It is shown in the call-us dialog and dialled from there.
     */
    String savedMobileNumber = "";
    String sessionId;
    String userId;
    String userEmail;
    String userIdentifier;
    String callCount;
    String minimumBalance;
    String isPremiumUser;
    String bonusMinutes;
    String maxConcurrency;
    String minMemberCount;
    String creditLimit;
    String unbilledAmount;
    /**
     * Holds the balance parsed as a double; it is turned into a string for UserAccount.balance, so
     * 12.5 becomes "12.5".
     */
    double balance;
    /**
     * Created in onCreate or onRequestPermissionsResult only when PermissionUtils reports
     * permission group 4 as granted.
     */
    SessionManager dbHelper;
    UserAccount userInfo;
    /**
     * Holds the timer of the most recent countdown; both startCountdown and the call-me success
     * path replace it with a new Timer.
     */
    Timer countdownTimer;
    TimerTask countdownTask;
    RequestQueue requestQueue;
    SharedPreferences prefs;
    String deeplink;
    ConnectionChecker prefsHelper;
    CallStateListener callStateListener;
    TelephonyManager telephonyManager;
    /**
     * Holds the "outgoing" preference as read in onResume.
     */
    String outgoingFlag;
    FirebaseAnalytics analytics;

    /**
     * Part of the SmsReceiver.OtpListener contract. On a retriever timeout nothing happens here;
     * the countdown still offers the other options on its own.
     */
    @Override
    public void onSmsTimeout()
    {

    }

    /**
     * Counts down from seconds on a one-second tick, writing the remaining time into progressText.
     * At zero it swaps the text for the fallback options. For seconds = 30, the first tick comes
     * one second after the call and shows "30 seconds", and the thirty-first tick finds zero and
     * cancels the timer.
     */
    void startCountdown(final int seconds) {
        countdownSeconds = seconds;
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on a background thread, so every view change is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // countdownSeconds is the field shared with the call-me countdown, not the
                        // seconds parameter.
                        if (countdownSeconds == 0) {
                            // Before any successful resend, both resend and call-me are offered.
                            // After resendOtp succeeds once, resendCount is 1 and only call-me is
                            // shown.
                            if (resendCount < 1) {

                                progressText.setText(AppUtils.fromHtml
                                        ("Did not receive OTP SMS yet? <br/> <font color=#ffffff>receive OTP via phone call</font>"));
                                resendButton.setVisibility(View.VISIBLE);
                                resendButton.setEnabled(true);
                                callMeButton.setVisibility(View.VISIBLE);
                                callMeButton.setOnClickListener(OTPActivity.this);


                            } else {
                                progressText.setText(AppUtils.fromHtml
                                        ("Did not receive OTP SMS yet? <br/> <font color=#ffffff>receive OTP via phone call</font>"));
                                resendButton.setVisibility(View.GONE);
                                callMeButton.setVisibility(View.VISIBLE);
                                callMeButton.setOnClickListener(OTPActivity.this);
                            }
                            // Stops further ticks once zero is reached, so the fallback text is
                            // not rewritten every second.
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                            }
                        } else {
                            // The resend button stays hidden and disabled while the countdown
                            // runs; it only comes back at zero.
                            resendButton.setVisibility(View.GONE);
                            resendButton.setEnabled(false);
                            String secondsText = countdownSeconds + "";
                            // Pads single-digit values to two characters, so 5 shows as "05" and
                            // 12 stays "12".
                            if (secondsText.length() <= 1) {
                                secondsText = "0" + secondsText;
                            }
                            progressText.setText(AppUtils.fromHtml("Retrieving OTP from SMS in <font color=#ffffff>" + secondsText + " seconds.</font>"));
                            // Decrements only after the value is displayed, so zero is reached one
                            // tick after "01" is shown.
                            countdownSeconds--;
                        }
                    }
                });
            }
        };
        countdownTimer = new Timer();
        // The first tick comes after a one-second delay, then one tick per second.
        countdownTimer.schedule(countdownTask, 1000, 1000);
    }

    /*  "call us" request */
    void requestCallUs() {
        // The call is checked once: a later return asks again only after another call.
        prefs.edit().putString("outgoing", "false").apply();
        // Asks the server whether the number was verified through the user's own call. On "true"
        // the result is handled like a successful verifyOtp; on "false" the server message is
        // shown.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.call_us_loader));
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                // This line reads response.length() before the null check below, so it expects a
                // non-null body.
                Log.d("Success Response: ", "" + response.length());
                try {
                    ResponseParser apiResponseParser = new ResponseParser();

                    // The parsed values are copied into the activity fields so the success branch
                    // and later requests can read them.
                    if (response != null) {

                        apiResponseParser.parseVerifyResponse(response);
                        status = apiResponseParser.status;
                        message = apiResponseParser.message;
                        sessionId = apiResponseParser.sessionId;
                        userId = apiResponseParser.userId;
                        userEmail = apiResponseParser.userEmail;
                        userIdentifier = apiResponseParser.userIdentifier;
                        callCount = apiResponseParser.callCount;
                        balance = apiResponseParser.balance;
                        minimumBalance = apiResponseParser.minimumBalance;
                        isPremiumUser = apiResponseParser.isPremiumUser;
                        bonusMinutes = apiResponseParser.bonusMinutes;
                        maxConcurrency = apiResponseParser.maxConcurrency;
                        minMemberCount = apiResponseParser.minMemberCount;

                    }
                    // A null status, for example when parsing threw before it was set, falls
                    // through to the generic error toast.
                    if (status != null) {
                        if (status.equalsIgnoreCase("true")) {

                            // Stores the account limits in default preferences under fixed keys,
                            // including the key spelled "CallCOunt". Other screens must read these
                            // exact spellings.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("CallCOunt", callCount);
                            editor.putString("MinimumBalance", minimumBalance);
                            editor.putString("IsPremiumUser", isPremiumUser);
                            editor.putString("BonusMinutes", bonusMinutes);
                            editor.putString("MinMemberCount", minMemberCount);
                            editor.putString("MaxConcurrency", maxConcurrency);
                            editor.apply();
                            userInfo = new UserAccount();
                            userInfo.sessionId = sessionId;
                            userInfo.userIdentifier = userIdentifier;
                            userInfo.userEmail = userEmail;
                            userInfo.mobileNumber = mobileNumber;
                            userInfo.userId = userId;
                            userInfo.balance = balance + "";

                            // Replaces whatever user row was stored with the freshly verified
                            // account, so at most one account is kept after this call.
                            dbHelper.clearUsers();
                            dbHelper.saveUser(userInfo);
                            dbHelper.close();

                            // Defaults to the group-creation screen. A callCount that parses above
                            // zero switches the target to HomeActivity. For example, "3" opens
                            // HomeActivity and "0" keeps CreateGroupActivity. A callCount that
                            // does not parse throws, and the catch below ends the handler without
                            // navigating.
                            Intent homeIntent = new Intent(OTPActivity.this, CreateGroupActivity.class);
                            homeIntent.putExtra("from", "create");
                            homeIntent.putExtra("home", deeplink);

                            if (Integer.parseInt(callCount)>0)
                            {
                                homeIntent = new Intent(OTPActivity.this,
                                        HomeActivity.class);
                                homeIntent.putExtra("from", "splash");
                                homeIntent.putExtra("deeplink", deeplink);
                            }

                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to
                            // the front and removes the activities above it.
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(homeIntent);
                            // Returns RESULT_OK with "finish" = true to whichever screen started
                            // this one for a result.
                            setResult(RESULT_OK, new Intent().putExtra("finish", true));
                            finish();
                            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        } else if (status.equalsIgnoreCase("false")) {
                            new MessageDialog(OTPActivity.this
                                    , 1
                                    , rootLayout)
                                    .setMessage(message)
                                    .setPositiveText("ok")
                                    .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A 401 goes to the shared unauthorized handler. Any other status, or no network response
        // at all, opens ErrorActivity with request code 407, and onActivityResult then retries
        // requestCallUs.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", error.networkResponse.statusCode + "");

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(OTPActivity.this, dbHelper, rootLayout);
                    } else {
                        /* Start the Error Activity */
                        Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                        errorIntent.putExtra("Name", "OTP");
                        startActivityForResult(errorIntent, 407);
                    }
                } else {
                    /* Start the Error Activity */
                    Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                    errorIntent.putExtra("Name", "OTP");
                    startActivityForResult(errorIntent, 407);
                }
            }

        };
        // The version name from resources goes with every request made on this screen.
        String versionname = getResources().getString(R.string.version_name);
        ApiClient.requestCallUs(mobileNumber, versionname, requestQueue, successListener, errorListener);


    }

    /*  "OTP" resend  request */
    void resendOtp() {
        // Asks the server to send a new code. On success the field is cleared, resendCount goes up
        // and a 60-second countdown starts, after which the resend button no longer appears.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.resending_otp_loader));

        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AppUtils.dismissProgressDialog();
                try {
                    ResponseParser apiResponseParser = new ResponseParser();

                    if (response != null) {
                        apiResponseParser.parseResendResponse(response);
                        status = apiResponseParser.status;
                        message = apiResponseParser.message;
                        txnId = apiResponseParser.txnId;
                        otpCode = apiResponseParser.otp;
                    }
                    if (status != null) {
                        if (status.equalsIgnoreCase("true")) {
                            // Clearing the field also runs validateOtpInput through the
                            // TextWatcher. Zero characters do not trigger verification.
                            otpInput.setText("");
                            resendCount++;
                            startCountdown(60);
                        } else if (status.equalsIgnoreCase("false")) {
                            new MessageDialog(OTPActivity.this
                                    , 1
                                    , rootLayout)
                                    .setMessage(message)
                                    .setPositiveText("ok")
                                    .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Same error routing as requestCallUs, but with request code 405 so that returning from
        // ErrorActivity repeats resendOtp.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", error.networkResponse.statusCode + "");

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(OTPActivity.this, dbHelper, rootLayout);
                    } else {
                        /* Start the Error Activity */
                        Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                        errorIntent.putExtra("Name", "OTP");
                        startActivityForResult(errorIntent, 405);
                    }
                } else {
                    /* Start the Error Activity */
                    Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                    errorIntent.putExtra("Name", "OTP");
                    startActivityForResult(errorIntent, 405);
                }
            }

        };
        // Reads the device's ANDROID_ID plus the "gcmtoken" and "TxnID" values from default
        // preferences. Missing preferences are sent as empty strings.
        String deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String gcm = preferences.getString("gcmtoken", "");
        String devicetoken = preferences.getString("TxnID", "");
        String versionname = getResources().getString(R.string.version_name);


        ApiClient.resendOtp(mobileNumber, gcm, deviceid, devicetoken, versionname, requestQueue, successListener, errorListener, userName);

    }

    /*  "OTP" verification  request */
    public void verifyOtp() {
        // Sends the typed code to the server and, on "true", stores the account and leaves for the
        // next screen, as requestCallUs does. This path also stores the credit limit and unbilled
        // amount.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.verifiing_otp_loader));
        // A new random UUID is generated for every verification attempt and sent with it.
        UUID idOne = UUID.randomUUID();
        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                Log.d("Success Response: ", "" + response.length());
                try {
                    // The try only wraps parsing here, so the navigation code below runs outside
                    // it.
                    ResponseParser apiResponseParser = new ResponseParser();

                    if (response != null) {
                        apiResponseParser.parseVerifyResponse(response);
                        status = apiResponseParser.status;
                        message = apiResponseParser.message;
                        sessionId = apiResponseParser.sessionId;
                        userId = apiResponseParser.userId;
                        userEmail = apiResponseParser.userEmail;
                        userIdentifier = apiResponseParser.userIdentifier;
                        callCount = apiResponseParser.callCount;
                        balance = apiResponseParser.balance;
                        minimumBalance = apiResponseParser.minimumBalance;
                        isPremiumUser = apiResponseParser.isPremiumUser;
                        bonusMinutes = apiResponseParser.bonusMinutes;
                        maxConcurrency = apiResponseParser.maxConcurrency;
                        minMemberCount = apiResponseParser.minMemberCount;
                        // These two values are read only on this path; requestCallUs does not set
                        // them.
                        creditLimit = apiResponseParser.creditLimit;
                        unbilledAmount = apiResponseParser.unbilledAmount;


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (status != null) {
                    if (status.equalsIgnoreCase("true")) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("CallCOunt", callCount);
                        editor.putString("MinimumBalance", minimumBalance);
                        editor.putString("IsPremiumUser", isPremiumUser);
                        editor.putString("BonusMinutes", bonusMinutes);
                        editor.putString("MinMemberCount", minMemberCount);
                        editor.putString("MaxConcurrency", maxConcurrency);
                        // The "UnblilledAmount" key is stored with this exact spelling, and
                        // readers must use it unchanged.
                        editor.putString("CreditLimit", creditLimit);
                        editor.putString("UnblilledAmount", unbilledAmount);
                        editor.apply();

                        userInfo = new UserAccount();
                        userInfo.sessionId = sessionId;
                        userInfo.userIdentifier = userIdentifier;
                        userInfo.userEmail = userEmail;
                        userInfo.mobileNumber = mobileNumber;
                        userInfo.userId = userId;
                        userInfo.balance = balance + "";

                        dbHelper.clearUsers();
                        dbHelper.saveUser(userInfo);
                        dbHelper.close();
                        try {
                            Crashlytics.a(userInfo.mobileNumber);
                            Crashlytics.b(userInfo.userIdentifier);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Uses the same routing as requestCallUs: HomeActivity when callCount
                        // parses above zero, CreateGroupActivity otherwise.
                        Intent homeIntent = new Intent(OTPActivity.this, CreateGroupActivity.class);
                        homeIntent.putExtra("from", "create");
                        homeIntent.putExtra("home", deeplink);

                        if (Integer.parseInt(callCount)>0)
                        {
                            homeIntent = new Intent(OTPActivity.this,
                                    HomeActivity.class);
                            homeIntent.putExtra("from", "splash");
                            homeIntent.putExtra("deeplink", deeplink);
                        }

                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                        setResult(RESULT_OK, new Intent().putExtra("finish", true));
                        finish();
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                    } else if (status.equalsIgnoreCase("false")) {
                        new MessageDialog(OTPActivity.this
                                , 1
                                , rootLayout)
                                .setMessage(message)
                                .setPositiveText("OK")
                                .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                    @Override
                                    public void onClick(MessageDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();

                }
            }
        };

        // Besides 401, a 403 is passed to AppUtils.handleForbidden with the "StatusMessage"
        // response header, the current sessionId and the version name. A 403 without headers does
        // nothing. Every other failure opens ErrorActivity with request code 404.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", error.networkResponse.statusCode + "");

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(OTPActivity.this, dbHelper, rootLayout);
                    } else if (error.networkResponse.statusCode==403){
                        Map<String, String> map = error.networkResponse.headers;
                        if (map != null) {
                            AppUtils.handleForbidden(OTPActivity.this,rootLayout,map.get("StatusMessage"), sessionId,  getResources().getString(R.string.version_name), requestQueue);
                        }
                    }else {
                        /* Start the Error Activity */
                        Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                        errorIntent.putExtra("Name", "OTP");
                        startActivityForResult(errorIntent, 404);
                    }
                } else {
                    /* Start the Error Activity */
                    Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                    errorIntent.putExtra("Name", "OTP");
                    startActivityForResult(errorIntent, 404);
                }
            }

        };
        String versionname = getResources().getString(R.string.version_name);

        // The entered text is trimmed before sending, so " 123456 " goes out as "123456".
        ApiClient.verifyOtp(mobileNumber, otpInput.getText().toString().trim(), String.valueOf(idOne), versionname, requestQueue, successListener, errorListener);


    }



    /**
     * Starts the Play services SMS Retriever. The matching SMS arrives later as a broadcast to
     * smsRetrieverReceiver, which onResume registers; both callbacks here only log.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.e("testest", "onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever, inspect Exception for more details
                Log.e("testest", "onFailure" + e.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code stands for the request whose failure opened ErrorActivity, and that
        // request is retried whatever resultCode comes back: 404 verifyOtp, 405 resendOtp, 406
        // requestCallMe, 407 requestCallUs.
        switch (requestCode) {
            case 404: {
                verifyOtp();
            }
            break;
            case 405: {
                resendOtp();
            }
            break;
            case 406: {
                requestCallMe();
            }
            break;
            case 407: {
                requestCallUs();
            }
            break;
        }

    }

    /**
     * Asks the server to place a call that reads out the code. On "true" it hides the call-me
     * button and runs its own 60-second countdown. That countdown ends by showing only the call-us
     * button with savedMobileNumber.
     */
    void requestCallMe() {

        AppUtils.showProgressDialog(this,
                getResources().getString(R.string.call_me_loader));

        Response.Listener successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AppUtils.dismissProgressDialog();
                try {
                    ResponseParser apiResponseParser = new ResponseParser();

                    if (response != null) {
                        apiResponseParser.parseCallMeResponse(response);
                        status = apiResponseParser.status;
                        message = apiResponseParser.message;
                    }
                    if (status != null) {
                        if (status.equalsIgnoreCase("true")) {
                            // Reuses the countdownSeconds field shared with startCountdown.
                            countdownSeconds = 60;
                            callMeButton.setVisibility(View.GONE);
                            countdownTask = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (countdownSeconds == 0) {
                                                progressText.setText(AppUtils.fromHtml
                                                        ("Tired of waiting? call us on <font color=#ffffff>" + savedMobileNumber + " to verify</font>"));
                                                resendButton.setVisibility(View.GONE);
                                                callMeButton.setVisibility(View.GONE);
                                                callUsButton.setVisibility(View.VISIBLE);
                                                // Cancels the timer on zero so the call-us text
                                                // stays in place.
                                                if (countdownTimer != null) {
                                                    countdownTimer.cancel();
                                                }
                                            } else {
                                                String secondsText = countdownSeconds + "";
                                                // Pads single digits the same way as startCountdown,
                                                // so 7 shows as "07".
                                                if (secondsText.length() <= 1) {
                                                    secondsText = "0" + secondsText;
                                                }
                                                progressText.setText(AppUtils.fromHtml(" <font color=#ffffff>Wait " + secondsText + "</font> seconds for OTP call"));
                                                countdownSeconds--;
                                            }
                                        }
                                    });
                                }
                            };
                            countdownTimer = new Timer();
                            // The first tick comes after one second, then one tick per second.
                            countdownTimer.schedule(countdownTask, 1000, 1000);
                        } else if (status.equalsIgnoreCase("false")) {
                            new MessageDialog(OTPActivity.this
                                    , 1
                                    , rootLayout)
                                    .setMessage(message)
                                    .setPositiveText("ok")
                                    .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // Error routing matches the other requests, with request code 406 so a return from
        // ErrorActivity repeats requestCallMe.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", error.networkResponse.statusCode + "");

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(OTPActivity.this, dbHelper, rootLayout);
                    } else {
                        /* Start the Error Activity */
                        Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                        errorIntent.putExtra("Name", "OTP");
                        startActivityForResult(errorIntent, 406);
                    }
                } else {
                    /* Start the Error Activity */
                    Intent errorIntent = new Intent(OTPActivity.this, ErrorActivity.class);
                    errorIntent.putExtra("Name", "OTP");
                    startActivityForResult(errorIntent, 406);
                }
            }

        };

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.getString("gcmtoken", "");
        // Only "TxnID" is sent with this request, and the value is empty when the preference is
        // missing.
        String devicetoken = preferences.getString("TxnID", "");
        String versionname = getResources().getString(R.string.version_name);


        ApiClient.requestCallMe(mobileNumber,devicetoken, versionname, requestQueue, successListener, errorListener);
    }
    /**
     * Created with the activity. onResume registers it, onOtpReceived unregisters it after the
     * first code, and onDestroy unregisters it again inside a try.
     */
    SmsReceiver smsRetrieverReceiver = new SmsReceiver();
    @Override
    public void onOtpReceived(String messageText) {
        // Unregisters first so later SMS broadcasts do not overwrite the field once a code has
        // arrived.
        unregisterReceiver(smsRetrieverReceiver);
        // keep only the digits of the message and take the first six
        otpCode = "" + messageText.replaceAll("[^0-9]+", " ").replaceAll("\\s+", "").substring(0,6);
        // Setting the text fires the TextWatcher, so a six-digit code starts verifyOtp without a
        // tap.
        otpInput.setText(""+otpCode);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permission group 3 is the one the call-state listener code checks, both in onClick and
        // in onRequestPermissionsResult.
        PermissionUtils.requestIfNeeded(OTPActivity.this, 3, null);

        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        prefsHelper = new ConnectionChecker(getApplicationContext());
        setContentView(R.layout.activity_otp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        Bundle bundle = new Bundle();
        analytics.logEvent("OTPVerify", bundle);

        // Resets "outgoing" to "false" on every fresh start, so a value left from an earlier visit
        // cannot trigger requestCallUs in onResume.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        savedMobileNumber = prefs.getString("SHARED_MOBILENUMBER", "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("outgoing", "false");
        editor.putString("contactstimestamp", "");
        editor.putString("IsFstContactsSync", "1");
        editor.apply();
        Intent intent = getIntent();
        // The mobile number, a code, the user name and a deeplink come from the starting intent.
        // The deeplink is passed on to the next screen after a successful verification.
        mobileNumber = intent.getStringExtra("mobilenumber");
        otpCode = intent.getStringExtra("OTP");
        userName = intent.getStringExtra("username");
        deeplink = intent.getStringExtra("deeplink");

        // Must run after setContentView, since it looks the views up, and before the TextWatcher
        // is added to otpInput. It also starts the first 30-second countdown.
        bindViews();

        // The SessionManager is created here only if permission group 4 is already granted.
        // Otherwise onRequestPermissionsResult creates it after the user responds.
        if (PermissionUtils.requestIfNeeded(OTPActivity.this, 4, rootLayout)){
            dbHelper = new SessionManager(getApplicationContext());
        }

        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, whether typed, cleared by resendOtp or filled by
                // onOtpReceived.
                validateOtpInput();
            }
        });
    }

    /**
     * While registered, onReceive runs for every phone-state broadcast and starts a call-us
     * verification when the call has ended.
     */
    public BroadcastReceiver callUsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // EXTRA_STATE_IDLE means no call is ringing or in progress, which is how a finished
            // call shows up. Ringing and off-hook broadcasts are ignored.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                requestCallUs();
            }

        }
    };

    /**
     * Shared by both countdowns: startCountdown sets it from its argument and the call-me path
     * sets it to 60.
     */
    int countdownSeconds = 60;
    /**
     * Goes up by one per successful resend; startCountdown reads it at zero to decide whether to
     * offer resend again.
     */
    int resendCount = 0;

    void bindViews() {

        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        otpInput = (EditText) findViewById(R.id.edtOTP);
        progressText = (TextView) findViewById(R.id.txtOTPProgress);
        resendButton = (Button) findViewById(R.id.btnResend);
        ViewUtils.applyButtonStyle(resendButton);
        // All three buttons share this activity as listener; onClick tells them apart by view id.
        resendButton.setOnClickListener(this);

        callMeButton = (Button) findViewById(R.id.btnCallMe);
        ViewUtils.applyButtonStyle(callMeButton);
        callMeButton.setOnClickListener(this);

        callUsButton = (Button) findViewById(R.id.btnCallUs);
        ViewUtils.applyButtonStyle(callUsButton);
        callUsButton.setOnClickListener(this);
        // The first countdown gives the SMS Retriever 30 seconds before the resend and call-me
        // buttons appear.
        startCountdown(30);

    }

    void validateOtpInput() {

        // Verification fires only when the field holds exactly six characters. Five or seven
        // characters do nothing, and so does any length other than six.
        if ((otpInput.getText().toString().toLowerCase(Locale.getDefault())).length() == 6) {
            if (otpInput.getText().length() != 0) {
                verifyOtp();

            } else {
                otpInput.setError("Enter valid OTP.");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Resend and call-me send their requests at once. Call-us first asks for confirmation in a
        // dialog showing the number to call.
        switch (view.getId()) {
            case R.id.btnResend:
                resendOtp();
                break;
            case R.id.btnCallMe:
                requestCallMe();
                break;
            case R.id.btnCallUs:{

                new MessageDialog(this, 2, rootLayout)
                        .setMessage(savedMobileNumber)
                        .setPositiveText("Call")
                        .setNegativeText("Cancel")

                        .setPositiveListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();

                                // With permission group 3 granted, any earlier listener is
                                // detached and a new one is attached. It sets "outgoing" to "true"
                                // on ringing or off-hook, and onResume later reads that flag.
                                if (PermissionUtils.hasPermission(OTPActivity.this, 3, rootLayout)){
                                    stopCallStateListener();
                                    callStateListener = new CallStateListener(getApplicationContext(),new CallStateListener.CallStateCallback() {
                                        @Override
                                        public void onRinging() {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("outgoing", "true");
                                            editor.apply();
                                        }
                                        @Override
                                        public void onOffHook() {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("outgoing", "true");
                                            editor.apply();
                                        }
                                    });


                                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                                }

                                // The dialer opens only when AppUtils reports that the device can
                                // place calls. On Android O and later, callUsReceiver is also
                                // registered to catch the call ending.
                                if(AppUtils.isCallSupported(getApplicationContext())) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        IntentFilter callIntentFilter = new IntentFilter();
                                        callIntentFilter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                                        registerReceiver(callUsReceiver, callIntentFilter);
                                    }
                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still starts the call.
                                    dialCallNumber();
                                }
                            }
                        }).setNegativeListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }

                        }).show();

            }
            break;
        }
    }

    private void dialCallNumber(){
        // Builds a "tel:" URI from savedMobileNumber, so an empty preference opens the dialer with
        // no number.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + savedMobileNumber));
        startActivity(intent);
    }

    private void stopCallStateListener() {
        // LISTEN_NONE detaches the listener from TelephonyManager. Nothing happens before a
        // listener has been attached.
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. callUsReceiver is only registered after a call-us on Android O and
            // later, and smsRetrieverReceiver may already be unregistered by onOtpReceived, so
            // each call is wrapped in a try.
            unregisterReceiver(callUsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(smsRetrieverReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Detaches the call-state listener so it no longer writes preferences after the screen is
        // gone.
        stopCallStateListener();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes match the ones passed to PermissionUtils. Code 3 attaches a call-state
        // listener, code 4 creates the SessionManager and code 5 opens the dialer.
        switch (requestCode) {
            case 3:
                if (PermissionUtils.hasPermission(OTPActivity.this, 3, rootLayout)) {
                    callStateListener = new CallStateListener(getApplicationContext(), new CallStateListener.CallStateCallback() {
                        @Override
                        public void onRinging() {

                            outgoingFlag = prefs.getString("true", "true");
                        }
                        @Override
                        public void onOffHook() {
                            outgoingFlag = prefs.getString("true", "true");

                        }
                    });


                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
                break;

            // Calls requestIfNeeded again with code 4; the SessionManager is created only when it
            // reports the permission as granted.
            case 4:
                if (PermissionUtils.requestIfNeeded(OTPActivity.this, 4, rootLayout)){
                    dbHelper = new SessionManager(getApplicationContext());
                }
                break;
            case 5:
            {
                // Dials savedMobileNumber through ACTION_DIAL once CALL_PHONE is granted; if it is
                // refused, a short "Permission denied" toast is shown.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + savedMobileNumber));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restores the number before super, so it is set again when the activity is rebuilt, for
        // example after a configuration change.
        mobileNumber = savedInstanceState.getString("mobilenumber");

        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume. requestCallUs resets "outgoing" to "false" right away, so onResume
        // does not send the same request a second time.
        String incomingFlag = prefs.getString("outgoing", "");
        if (incomingFlag != null && incomingFlag.equalsIgnoreCase("true")) {

            requestCallUs();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // start listening to the SmsRetriever API
            startSmsRetriever();
            // The listener is set before registering, so a broadcast that arrives right away can
            // reach onOtpReceived.
            smsRetrieverReceiver.setOtpListener(this);
            IntentFilter intentFilter = new IntentFilter();
            // This is the action string broadcast by the SMS Retriever API when a matching SMS
            // arrives.
            intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            registerReceiver(smsRetrieverReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "outgoing" becomes "true" only through the call-state callbacks set up in onClick after
        // the user chose to call. Coming back to this screen after such a call asks the server to
        // check the call-us verification, unless callUsReceiver checked the ended call already.
        // onCreate resets the flag to "false" so a fresh entry does not do this.
        outgoingFlag = prefs.getString("outgoing", "");
        // Only the string "true", compared ignoring case, sends the call-us request; an empty or
        // missing value does nothing.
        if (outgoingFlag != null && outgoingFlag.equalsIgnoreCase("true")) {

            requestCallUs();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Both overloads save the mobile number under "mobilenumber", the key
        // onRestoreInstanceState reads.
        outState.putString("mobilenumber", mobileNumber);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This overload handles the normal save path; the number is put in before super stores the
        // rest of the state.
        outState.putString("mobilenumber", mobileNumber);
        super.onSaveInstanceState(outState);
    }
}
