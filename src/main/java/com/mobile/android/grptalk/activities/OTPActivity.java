/*
 * Runs the phone-number verification screen. A one-time code goes into six single-character
 * fields, either typed or filled from an SMS caught by the SmsRetrieverReceiver registered in
 * onResume; text watchers move focus forward and key listeners move it back on delete. When every
 * field holds a character, collectOtp joins them and validateOtp sends the code with the stored
 * TxnID, and a successful reply is saved to preferences and DatabaseHelper before HomeActivity
 * starts. Countdown timers reveal a call-me request and then a call-to-verify dialer, and the
 * "outgoing" preference set during that call makes onResume run the call-us confirmation check.
 * Offline or failed requests open ErrorActivity with request codes that onActivityResult maps back
 * to the same step.
 */
package com.mobile.android.grptalk.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.sms.SmsRetrieverReceiver;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CallStateListener;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OTPActivity extends AppCompatActivity implements View.OnClickListener, SmsRetrieverReceiver.SmsListener {
    AppEventsLogger appEventsLogger;
    LoginResponse profile;
    /**
     * Both countdowns store their Timer here. Assigning a new Timer drops the reference to the
     * earlier one, so only the latest timer can be cancelled by updateText or updateme.
     */
    Timer userTimer;
    TimerTask countDown;
    /**
     * Remaining seconds, shared by both countdowns. startCountdown and the call-me success path
     * reset it, and each UI-thread tick decrements it until it reaches 0.
     */
    int seconds = 60;
    int retryCount = 0;
    EditText edtfirst;

    EditText edtsecond;

    EditText edtThird;

    EditText edtFourth;

    EditText edtFifth;

    EditText edtSixth;

    Button btnCallMe;

    Button calltoverify;

    CoordinatorLayout container;

    String strfirst,
            strSecond,
            strThird,
            strFourth,
            strFifth,
            strSixth,
            strOtp;

    DatabaseHelper databaseHelper;

    String txnId, mobileNumber;

    NetworkChecker networkChecker;

    TextView txtOTPProgress;

    String extraUsername, username, statusMsg;
    CallStateListener callStateListener;
    TelephonyManager telephonyManager;
    String response;
    String accessToken;
    String profileImagePath;
    String email;
    double userBal;
    String minBal;
    String isPremiumUser;
    String bonusMinutes;
    String maxConcurrency;
    String creditLimit;
    String unBilledAmount;
    String callCount;
    String minMemberCount;
    String lastName;
    String outgoingState;
    /**
     * Filled from the "SHARED_MOBILENUMBER" preference in onCreate. It becomes the title of the
     * call-to-verify dialog and the number passed to the dialer.
     */
    String SUPPORT_NUMBER = "";
    String deeplink;
    /**
     * Any broadcast delivered here runs the call-us confirmation check. onDestroy unregisters it
     * inside a try, so an exception from unregistering is printed and ignored.
     */
    public BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCallUsFlow();
        }
    };
    /**
     * Registered in onResume for the SMS_RETRIEVED action, with this activity as its listener. Its
     * SMS reaches onSmsReceived.
     */
    SmsRetrieverReceiver sms = new SmsRetrieverReceiver();

    /**
     * Called by the receiver with the SMS text. The code is extracted and spread over the six
     * fields, and the sixth field's watcher then submits it, so no separate submit call is needed
     * here.
     */
    @Override
    public void onSmsReceived(String msg) {

        // Unregistering first stops further deliveries until the next onResume registers the
        // receiver again. The exception thrown when it is already unregistered is printed and
        // swallowed.
        try {
            if (sms != null) {
                unregisterReceiver(sms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // keep only the digits of the message and take the first six as the OTP
        String otp = msg.replaceAll("[^0-9]+", " ");
        String otpt = otp.replaceAll("\\s+", "");
        // Example: "Code 123456, ref 78" becomes "12345678" after both replacements, and the first
        // six characters give "123456". With fewer than six digits, strOtp keeps the shorter
        // string and the fields below stay untouched.
        strOtp = otpt.length() >= 6 ? otpt.substring(0, 6) : otpt;
        if (strOtp.length() == 6) {
            // Each setText fires that field's TextWatcher. When the sixth is set, its
            // afterTextChanged finds all fields filled and calls collectOtp, which starts
            // validation.
            edtfirst.setText(strOtp.substring(0, 1));
            edtsecond.setText(strOtp.substring(1, 2));
            edtThird.setText(strOtp.substring(2, 3));
            edtFourth.setText(strOtp.substring(3, 4));
            edtFifth.setText(strOtp.substring(4, 5));
            edtSixth.setText(strOtp.substring(5, 6));
        }
    }

    /**
     * Nothing is done on timeout. The countdown alone moves the screen on to the call options.
     */
    @Override
    public void onTimeout() {

    }

    /**
     * Looks up every view and attaches the click and text listeners. It must run after
     * setContentView, and it starts the 30-second countdown only once txtOTPProgress and btnCallMe
     * exist, because the ticks write to them.
     */
    void bindViews() {
        edtfirst = (EditText) findViewById(R.id.edt_first);
        edtsecond = (EditText) findViewById(R.id.edt_second);
        edtThird = (EditText) findViewById(R.id.edt_third);
        edtFourth = (EditText) findViewById(R.id.edt_fourth);
        edtFifth = (EditText) findViewById(R.id.edt_fifth);
        edtSixth = (EditText) findViewById(R.id.edt_sixth);
        btnCallMe = (Button) findViewById(R.id.btncallme);
        btnCallMe.setOnClickListener(this);
        calltoverify = (Button) findViewById(R.id.calltoverify);
        calltoverify.setOnClickListener(this);
        container = (CoordinatorLayout) findViewById(R.id.container);
        txtOTPProgress = (TextView) findViewById(R.id.txtOTPProgress);

        // Each field has its own watcher, so typing one character hands focus to the next field in
        // order.
        edtfirst.addTextChangedListener(textWatcherfirst);
        edtsecond.addTextChangedListener(textWatchersecond);
        edtThird.addTextChangedListener(textWatcherthird);
        edtFourth.addTextChangedListener(textWatcherfourth);
        edtFifth.addTextChangedListener(textWatcherfifth);
        edtSixth.addTextChangedListener(textWatchersixth);

        // The first timer tick comes one second later and shows 30.
        startCountdown(30);
    }

    /**
     * Moves focus to the second field once the first holds exactly one character. With any other
     * length, such as empty after a delete, focus stays on the first field.
     */
    TextWatcher textWatcherfirst = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtfirst.getText().toString().length() == 1) {
                strfirst = edtfirst.getText().toString();
                edtsecond.requestFocus();
            } else {
                edtfirst.requestFocus();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rebuilds strOtp from what the six fields hold at call time, so the submitted code matches
     * the screen. Lowercasing leaves digits unchanged. Example: fields 1,2,3,4,5,6 give "123456".
     */
    void collectOtp() {
        strfirst = edtfirst.getText().toString().toLowerCase(Locale.getDefault());
        strSecond = edtsecond.getText().toString().toLowerCase(Locale.getDefault());
        strThird = edtThird.getText().toString().toLowerCase(Locale.getDefault());
        strFourth = edtFourth.getText().toString().toLowerCase(Locale.getDefault());
        strFifth = edtFifth.getText().toString().toLowerCase(Locale.getDefault());
        strSixth = edtSixth.getText().toString().toLowerCase(Locale.getDefault());
        strOtp = strfirst + strSecond + strThird + strFourth + strFifth + strSixth;
        validateOtp();
    }

    /**
     * Same forward step for the second field, handing focus to the third.
     */
    TextWatcher textWatchersecond = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtsecond.getText().toString().length() == 1) {
                strSecond = edtfirst.getText().toString();
                edtThird.requestFocus();
            } else {
                edtsecond.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same forward step for the third field, handing focus to the fourth.
     */
    TextWatcher textWatcherthird = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtThird.getText().toString().length() == 1) {
                strThird = edtfirst.getText().toString();
                edtFourth.requestFocus();
            } else {
                edtThird.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same forward step for the fourth field, handing focus to the fifth.
     */
    TextWatcher textWatcherfourth = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtFourth.getText().toString().length() == 1) {
                strFourth = edtfirst.getText().toString();
                edtFifth.requestFocus();
            } else {
                edtFourth.requestFocus();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same forward step for the fifth field, handing focus to the sixth.
     */
    TextWatcher textWatcherfifth = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtFifth.getText().toString().length() == 1) {
                strFifth = edtfirst.getText().toString();
                edtSixth.requestFocus();
            } else {
                edtFifth.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The sixth field has no next field, so a filled sixth field keeps focus. Submission is left
     * to afterTextChanged.
     */
    TextWatcher textWatchersixth = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtSixth.getText().toString().length() == 1) {
                strFourth = edtfirst.getText().toString();

            } else {
                edtSixth.requestFocus();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of the last field. The code is submitted only when the five
            // earlier fields are also non-empty, whether the sixth digit was typed or filled from
            // an SMS.
            if (allDigitsEntered()) {
                collectOtp();
            }
        }
    };

    /**
     * ErrorActivity is started with these codes when the network is down or a request fails. On
     * return, the matching step runs again whatever resultCode is. For example, 404 re-runs
     * validateOtp with the strOtp already held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 404:
                validateOtp();
                break;
            case 406:
                startCallMeFlow();
                break;
            case 407:
                startCallUsFlow();
                break;
        }
    }

    /**
     * Returns false at the first blank field. It checks only that a character is present, not that
     * it is a digit.
     */
    private boolean allDigitsEntered() {
        if (edtfirst.getText().toString().equalsIgnoreCase(""))
            return false;
        if (edtsecond.getText().toString().equalsIgnoreCase(""))
            return false;
        if (edtThird.getText().toString().equalsIgnoreCase(""))
            return false;
        if (edtFourth.getText().toString().equalsIgnoreCase(""))
            return false;
        if (edtFifth.getText().toString().equalsIgnoreCase(""))
            return false;
        if (edtSixth.getText().toString().equalsIgnoreCase(""))
            return false;
        return true;
    }

    /**
     * Shows the progress dialog before the connectivity check. verifyOtp's callbacks dismiss it.
     */
    private void validateOtp() {
        AppUtils.showProgress(this, "Validating OTP");

        if (networkChecker.isConnected()) {
            verifyOtp();
        } else
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "OTP"), 404);
    }

    FirebaseAnalytics analytics;

    /**
     * TxnID is read from preferences on every call, and spaces are stripped from the number.
     * Retrofit delivers these callbacks on the main thread, so they update views directly.
     */
    private void verifyOtp() {
        txnId = TelebuTalkApplication.getPreferences().getString("TxnID", "");
        TelebuTalkApplication.getApiService().validateOtp(mobileNumber.replace(" ", ""), strOtp, txnId)
                .enqueue(new Callback<LoginResponse>() {

                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

                        LoginResponse resp = response.body();
                        AppUtils.dismissProgress();
                        // Non-2xx replies: 401 shows the deactivation dialog, and 403 passes the
                        // "StatusMessage" header values to showListAndRetry. Any other code opens
                        // ErrorActivity with 404, which brings the user back to validateOtp.
                        if (!response.isSuccessful()) {
                            if (response.code() == 401)
                                AppUtils.showDeactivatedDialog(OTPActivity.this, databaseHelper, container);
                            else if (response.code() == 403) {
                                Map<String, List<String>> map = response.headers().toMultimap();
                                if (map != null) {
                                    List<String> errorList = map.get("StatusMessage");
                                    AppUtils.showListAndRetry(OTPActivity.this, container, errorList, resp != null ? resp.getAccessToken() : null,getResources().getString(R.string.version_name));

                                }
                            } else
                                startActivityForResult(new Intent(OTPActivity.this, ErrorActivity.class)
                                        .putExtra("Name", "OTP"), 404);
                        } else if (resp != null) {
                            // Any exception thrown inside, from the profile getters, database or
                            // navigation, is only printed. The user then stays on this screen with
                            // no dialog.
                            try {
                                if (resp.getSuccess()) {
                                    // These keys are spelled exactly as requestCallUs writes its
                                    // shared keys ("CallCOunt", "MinimumBalance" and so on).
                                    // Changing one spelling would split the stored values.
                                    TelebuTalkApplication.getPreferences().putString("CallCOunt", "" + resp.getCallsCount());
                                    TelebuTalkApplication.getPreferences().putString("MinimumBalance", "" + resp.getMinimumBalance());
                                    TelebuTalkApplication.getPreferences().putString("IsPremiumUser", "" + resp.getIsPremiumUser());
                                    TelebuTalkApplication.getPreferences().putString("BonusMinutes", "" + resp.getBonusMinutes());
                                    TelebuTalkApplication.getPreferences().putString("MinMemberCount", "" + resp.getMinMemberCount());
                                    TelebuTalkApplication.getPreferences().putString("MaxConcurrency", "" + resp.getMaxMemberCount());
                                    TelebuTalkApplication.getPreferences().putString("CreditLimit", "" + resp.getCreditLimit());
                                    TelebuTalkApplication.getPreferences().putString("UnblilledAmount", "" + resp.getUnbilledAmount());
                                    TelebuTalkApplication.getPreferences().putString("mobileNumber", mobileNumber);
                                    TelebuTalkApplication.getPreferences().putString("username", "" + extraUsername);
                                    // Only the mobile number and nickname change the response. The
                                    // next four setters write back values read from the same
                                    // object, so saveUser receives the server fields unchanged.
                                    resp.setMobileNumber(mobileNumber);
                                    resp.setNickName(extraUsername);
                                    resp.setAccessToken(resp.getAccessToken());
                                    resp.setEmail(resp.getEmail());
                                    resp.setProfileImagePath(resp.getProfileImagePath());
                                    resp.setUserBal(resp.getUserBal());
                                    // The save is bracketed by reopenDatabase and close, so the
                                    // helper is used only for this one write.
                                    databaseHelper.reopenDatabase();
                                    databaseHelper.saveUser(resp);
                                    databaseHelper.close();
                                    try {
                                        // Crash reporting gets the user identity in its own try,
                                        // so a failure here does not stop the move to
                                        // HomeActivity.
                                        Crashlytics.setUserIdentifier(resp.getMobileNumber());
                                        Crashlytics.setUserName(resp.getUsername());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // HomeActivity gets the deeplink received by this screen. The
                                    // RESULT_OK carrying finish=true goes back to whichever
                                    // activity started this one for a result.
                                    startActivity(new Intent(OTPActivity.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("from", "splash").putExtra("deeplink", deeplink));

                                    setResult(RESULT_OK, new Intent().putExtra("finish",true));
                                    finish();
                                } else {
                                    // The server rejected the code. Its message is shown, and the
                                    // fields keep their contents for editing.
                                    new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                            .setMessage(resp.getMessage())
                                            .setOkText("Ok")
                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                @Override
                                                public void onAction(ConfirmAlertDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // A transport failure clears the fields so the code must be entered again,
                        // then shows the exception message.
                        AppUtils.dismissProgress();
                        resetOtpFields();
                        new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                .setMessage(t.getMessage())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
    }

    /**
     * Sends the number with spaces removed and a leading "+", e.g. "1 555 0100" becomes
     * "+15550100". The call-us check sends the same number without the "+".
     */
    private void startCallMeFlow() {
        JsonObject map = new JsonObject();
        map.addProperty("MobileNumber", "+" + mobileNumber.replace(" ", ""));
        txnId = TelebuTalkApplication.getPreferences().getString("TxnID", "");
        // Offline goes to ErrorActivity with 406, and onActivityResult then calls this method
        // again.
        if (networkChecker.isConnected()) requestCallMe(map);
        else
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "OTP"), 406);
    }

    /**
     * Asks the server whether the user's call confirmed the number. The number goes without "+"
     * and with OsID "2"; offline leads to ErrorActivity with 407 and a retry on return.
     */
    private void startCallUsFlow() {
        // The call is checked once: a later return asks again only after another call.
        TelebuTalkApplication.getPreferences().putString("outgoing", "false");
        JsonObject map = new JsonObject();
        map.addProperty("MobileNumber", mobileNumber.replace(" ", ""));
        map.addProperty("OsID", "2");
        txnId = TelebuTalkApplication.getPreferences().getString("TxnID", "");
        AppUtils.showProgress(this, getResources().getString(R.string.call_us_loader));

        if (networkChecker.isConnected()) requestCallUs(map);
        else
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "OTP"), 407);
    }

    /**
     * Requests an OTP phone call. On success the call-me button is hidden and a 60-second
     * countdown driven by updateme starts.
     */
    private void requestCallMe(JsonObject map) {
        AppUtils.showProgress(this, getResources().getString(R.string.call_me_loader));
        TelebuTalkApplication.getApiService().sendOtpCall(map, txnId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        AppUtils.dismissProgress();
                        if (!response.isSuccessful()) {
                            if (response.code() == 401)
                                AppUtils.showDeactivatedDialog(OTPActivity.this, databaseHelper, container);
                            else {
                                startActivityForResult(new Intent(OTPActivity.this, ErrorActivity.class).
                                        putExtra("Name", "OTP"), 406);
                            }
                        } else {
                            try {
                                JsonObject jsonObject = response.body();
                                if (jsonObject != null) {
                                    // A missing "Success" or "Message" field throws inside the try
                                    // and ends in the generic toast.
                                    boolean status = jsonObject.get("Success").getAsBoolean();
                                    String message = jsonObject.get("Message").getAsString();
                                    if (status) {
                                        // seconds is reset before scheduling, so the first tick,
                                        // one second later, shows "Wait 60".
                                        seconds = 60;
                                        btnCallMe.setVisibility(View.GONE);
                                        countDown = new TimerTask() {
                                            @Override
                                            public void run() {
                                                updateme();
                                            }
                                        };
                                        userTimer = new Timer();
                                        userTimer.schedule(countDown, 1000, 1000);
                                    } else
                                        new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                                .setTitle(message)
                                                .setOkText("Ok")
                                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                    @Override
                                                    public void onAction(ConfirmAlertDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                .setMessage(t.getMessage())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
    }

    /**
     * Sends the confirmation check. A "true" reply carries a full profile, which is saved before
     * HomeActivity opens.
     */
    private void requestCallUs(JsonObject map) {
        AppUtils.showProgress(this, getResources().getString(R.string.call_us_loader));
        TelebuTalkApplication.getApiService().checkUserConfirmation(map, txnId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        AppUtils.dismissProgress();
                        if (!response.isSuccessful()) {
                            if (response.code() == 401)
                                AppUtils.showDeactivatedDialog(OTPActivity.this, databaseHelper, container);
                            else
                                startActivityForResult(new Intent(OTPActivity.this, ErrorActivity.class).putExtra("Name", "OTP"), 407);
                        } else {
                            try {
                                JsonObject params = response.body();
                                // Success is read as a string, so a JSON true and a JSON "true"
                                // both match the checks below.
                                OTPActivity.this.response = params.get("Success").getAsString() + "";
                                statusMsg = params.get("Message").getAsString();
                                if (OTPActivity.this.response.equalsIgnoreCase("true")) {
                                    // Every field read here must be present and non-null. A
                                    // missing or JSON-null field throws, ending in the generic
                                    // toast without saving or navigating.
                                    accessToken = params.get("AccessToken").getAsString();
                                    profileImagePath = params.get("ProfileImagePath").getAsString();
                                    lastName = params.get("NickName").getAsString();
                                    email = params.get("Email").getAsString();
                                    callCount = params.get("CallsCount").getAsInt() + "";
                                    userBal = params.get("UserBal").getAsDouble();
                                    minBal = params.get("MinimumBalance").getAsString();
                                    isPremiumUser = params.get("IsPremiumUser").getAsString();
                                    bonusMinutes = params.get("BonusMinutes").getAsString();
                                    minMemberCount = params.get("MaxMemberCount").getAsInt() + "";
                                    maxConcurrency = params.get("MinMemberCount").getAsInt() + "";
                                    creditLimit = params.get("CreditLimit").getAsInt() + "";
                                    unBilledAmount = params.get("UnblilledAmount").getAsInt() + "";
                                    if (OTPActivity.this.response != null) {
                                        if (OTPActivity.this.response.equalsIgnoreCase("true")) {
                                            TelebuTalkApplication.getPreferences().putString("CallCOunt", callCount);
                                            TelebuTalkApplication.getPreferences().putString("MinimumBalance", minBal);
                                            TelebuTalkApplication.getPreferences().putString("IsPremiumUser", isPremiumUser);
                                            TelebuTalkApplication.getPreferences().putString("BonusMinutes", bonusMinutes);
                                            TelebuTalkApplication.getPreferences().putString("MinMemberCount", maxConcurrency);
                                            TelebuTalkApplication.getPreferences().putString("MaxConcurrency", minMemberCount);
                                            // The profile is built from the parsed fields, with
                                            // NickName stored as username and the balance kept as
                                            // text.
                                            profile = new LoginResponse();
                                            profile.setAccessToken(accessToken);
                                            profile.setUsername(lastName);
                                            profile.setEmail(email);
                                            profile.setMobileNumber(mobileNumber);
                                            profile.setProfileImagePath(profileImagePath);
                                            profile.setUserBal(userBal + "");
                                            databaseHelper.reopenDatabase();
                                            databaseHelper.saveUser(profile);
                                            databaseHelper.close();
                                            Intent intent = new Intent(OTPActivity.this, HomeActivity.class);
                                            intent.putExtra("from", "splash");
                                            intent.putExtra("deeplink", deeplink);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);

                                            setResult(RESULT_OK, new Intent().putExtra("finish",true));
                                            finish();
                                            // Called right after finish so the transition uses
                                            // these enter and exit animations.
                                            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                                    }
                                } else if (OTPActivity.this.response.equalsIgnoreCase("false")) {
                                    new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                            .setTitle(statusMsg)
                                            .setOkText("ok")
                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                @Override
                                                public void onAction(ConfirmAlertDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        // The failure is logged before the progress dialog is dismissed and the
                        // message is shown.
                        Log.e("response", String.valueOf(t));
                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(OTPActivity.this, 1, container)
                                .setMessage(t.getMessage())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
    }

    /**
     * Order matters: bindViews must run before the storage permission check, because the check
     * receives container. DatabaseHelper is created only when that check returns true; otherwise
     * it is null until onRequestPermissionsResult handles code 4.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any view exists, so null is passed where the later calls pass container.
        PermissionUtils.requestPhoneStatePermission(this, 3, null);
        setContentView(R.layout.activity_otp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        networkChecker = new NetworkChecker(getApplicationContext());
        SUPPORT_NUMBER = TelebuTalkApplication.getPreferences().getString("SHARED_MOBILENUMBER", "");
        // The same "OTPVerify" event is logged to both analytics loggers with an empty bundle.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        appEventsLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle bundle = new Bundle();

        analytics.logEvent("OTPVerify", bundle);
        appEventsLogger.logEvent("OTPVerify");
        SUPPORT_NUMBER = TelebuTalkApplication.getPreferences().getString("SHARED_MOBILENUMBER", "");
        // Clears the flag before the first onResume, so a value left from an earlier call does not
        // start the call-us check as soon as the screen opens.
        TelebuTalkApplication.getPreferences().putString("outgoing", "false");
        TelebuTalkApplication.getPreferences().putString("contactstimestamp","");
        TelebuTalkApplication.getPreferences().putString("IsFstContactsSync","1");
        Intent intent = getIntent();
        mobileNumber = intent.getStringExtra("mobileNumber");
        username = intent.getStringExtra("username");
        deeplink = intent.getStringExtra("deeplink");

        bindViews();
        if (PermissionUtils.requestWriteStoragePermission(this, 4, container))
            databaseHelper = new DatabaseHelper(getApplicationContext());

        if(getIntent().getExtras()!=null) {
            // These extras override the values read above. extraUsername is set only here, and
            // verifyOtp stores it as the username and nickname.
            mobileNumber  = (String)getIntent().getExtras().get("mobileNumber");
            extraUsername = (String)getIntent().getExtras().get("username");
        }

        setupKeyListeners();
    }

    /**
     * On delete, a filled field clears itself and an empty one sends focus to the previous field.
     * The first field has no listener because nothing comes before it. Returning false still
     * passes the key to the EditText.
     */
    private void setupKeyListeners() {
        edtsecond.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The event action is not checked, so a key-down and key-up pair each run this
                // block.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(edtsecond.getText().length()!=0) {
                        edtsecond.setText("");
                    } else {
                        edtfirst.requestFocus();
                    }
                }
                return false;
            }
        });

        edtThird.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(edtThird.getText().length()!=0) {
                        edtThird.setText("");
                    } else {
                        edtsecond.requestFocus();
                    }
                }
                return false;
            }
        });

        edtFourth.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(edtFourth.getText().length()!=0) {
                        edtFourth.setText("");
                    } else {
                        edtThird.requestFocus();
                    }
                }
                return false;
            }
        });

        edtFifth.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(edtFifth.getText().length()!=0) {
                        edtFifth.setText("");
                    } else {
                        edtFourth.requestFocus();
                    }
                }
                return false;
            }
        });

        edtSixth.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if(edtSixth.getText().length()!=0) {
                        edtSixth.setText("");
                    } else {
                        edtFifth.requestFocus();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Both buttons log an analytics event before acting. call_me requests an OTP phone call;
     * call_to_verify offers to dial SUPPORT_NUMBER.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btncallme:
                analytics.logEvent("call_me", bundle);
                appEventsLogger.logEvent("call_me");
                startCallMeFlow();
                break;
            case R.id.calltoverify:
                analytics.logEvent("call_to_verify", bundle);
                appEventsLogger.logEvent("call_to_verify");
                new ConfirmAlertDialog(this, 2, container)
                        .setTitle(SUPPORT_NUMBER)
                        .setOkText("Call")
                        .setExtraButtonText("Cancel")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                                // When this returns true, a call state listener is registered.
                                // Ringing and idle both set "outgoing" to "true", so coming back
                                // to this screen runs the call-us check from onResume.
                                if (PermissionUtils.requestPhoneStatePermission(OTPActivity.this, 3, container)) {
                                    callStateListener = new CallStateListener(getApplicationContext(),new CallStateListener.Callback() {
                                        @Override
                                        public void onRinging() {
                                            TelebuTalkApplication.getPreferences().putString("outgoing","true");
                                        }

                                        @Override
                                        public void onIdle() {

                                            TelebuTalkApplication.getPreferences().putString("outgoing","true");

                                        }
                                    });
                                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                                }
                                // Dialing does not depend on the listener above being registered,
                                // only on the SIM being ready.
                                if (AppUtils.isSimReady(OTPActivity.this.getApplicationContext())) {
                                    dialSupportNumber();
                                }
                            }
                        })
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Stops call-state callbacks to this listener once the activity is gone. Each receiver is
     * unregistered inside a try, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        try {
            unregisterReceiver(sms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(sms);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 4 repeats the storage check and creates DatabaseHelper. Code 3 registers a call state
     * listener that only reads a preference into outgoingState and does not write the "outgoing"
     * flag as the one in onClick does. Code 5 opens the dialer if CALL_PHONE is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4:
                if (PermissionUtils.requestWriteStoragePermission(this, 4, container))
                    databaseHelper = new DatabaseHelper(getApplicationContext());
                break;
            case 3:
                if (PermissionUtils.requestPhoneStatePermission(this, 3, container)) {
                    callStateListener = new CallStateListener(getApplicationContext(),new CallStateListener.Callback() {
                        @Override
                        public void onRinging() {
                            outgoingState = TelebuTalkApplication.getPreferences().getString("true","true");
                        }

                        @Override
                        public void onIdle() {

                            outgoingState = TelebuTalkApplication.getPreferences().getString("true","true");

                        }
                    });
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                }
                break;

            case 5:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + SUPPORT_NUMBER));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Each setText("") fires that field's watcher, which then requests focus on its own field.
     * Focusing the first field last therefore leaves the cursor there.
     */
    private void resetOtpFields() {
        edtfirst.setText("");
        edtsecond.setText("");
        edtThird.setText("");
        edtFourth.setText("");
        edtFifth.setText("");
        edtSixth.setText("");
        edtfirst.setFocusable(true);
        edtfirst.requestFocus();
        edtfirst.performClick();
    }

    /**
     * Restores the number saved under "mobilenumber" before super, then runs the call-us check if
     * a call set "outgoing". startCallUsFlow resets the flag to "false" first, so the onResume
     * that follows does not run it a second time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mobileNumber = savedInstanceState.getString("mobilenumber");
        super.onRestoreInstanceState(savedInstanceState);

        String outgoing = TelebuTalkApplication.getPreferences().getString("outgoing", "");
        if(outgoing != null && outgoing.equalsIgnoreCase("true"))
        {
            startCallUsFlow();
        }
    }

    /**
     * Starts a new SMS retrieval window and registers the receiver on every resume, since
     * onSmsReceived unregisters it after one message. Any exception here is printed and skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            startSmsRetriever();
            sms.setListener(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

            if (sms != null) {
                registerReceiver(sms, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "true" here means a call-to-verify call reached ringing or idle while the user was away,
        // so the server is asked whether it confirmed the user.
        outgoingState = TelebuTalkApplication.getPreferences().getString("outgoing","");
        if(outgoingState != null && outgoingState.equalsIgnoreCase("true"))
        {
            startCallUsFlow();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same "mobilenumber" key that onRestoreInstanceState reads.
        outState.putString("mobilenumber", mobileNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putString("mobilenumber", mobileNumber);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
     * CALL_PHONE is not needed.
     */
    private void dialSupportNumber() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + SUPPORT_NUMBER));
        startActivity(intent);
    }

    // This method handles updating the UI
    void updateme() {
        // The Timer fires on its own thread, so the view updates are posted to the UI thread.
        // Example: seconds 9 shows "Wait 09" and becomes 8. At 0 the call-us prompt and button
        // appear and the timer is cancelled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The zero branch does not decrement seconds and cancels the timer, so the value
                // never goes below 0.
                if (seconds == 0) {
                    txtOTPProgress.setText(AppUtils.fromHtmlText("Tired of waiting? call us on <font color=#3166de>" + TelebuTalkApplication.getPreferences().getString("SHARED_MOBILENUMBER") + " to verify</font>"));
                    btnCallMe.setVisibility(View.GONE);
                    calltoverify.setVisibility(View.VISIBLE);

                    if (userTimer != null)
                        userTimer.cancel();
                } else {
                    String sec = seconds + "";
                    if (sec.length() <= 1)
                        sec = "0" + sec;
                    txtOTPProgress.setText(AppUtils.fromHtmlText(" <font color=#3166de>Wait " + sec + "</font> seconds for OTP call"));
                    seconds--;
                }

            }
        });
    }

    /**
     * Ticks start one second after scheduling and repeat every second. With 30, the ticks show 30
     * down to 01, and the 31st tick, about 31 seconds in, shows the call option.
     */
    void startCountdown(int pSeconds) {
        seconds = pSeconds;
        countDown = new TimerTask() {
            @Override
            public void run() {
                updateText();
            }
        };
        userTimer = new Timer();
        userTimer.schedule(countDown, 1000, 1000);
    }

    /**
     * Same UI-thread tick pattern as updateme, but its zero branch reveals the call-me button
     * instead of call-to-verify.
     */
    void updateText() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (seconds == 0) {
                    txtOTPProgress.setText(AppUtils.fromHtmlText("Haven't received the OTP yet? <br/> <br/> <font color=#3166de>Get OTP via phone call</font>"));
                    btnCallMe.setVisibility(View.VISIBLE);
                    btnCallMe.setOnClickListener(OTPActivity.this);
                    if (userTimer != null)
                        userTimer.cancel();
                } else {
                    // Pads one-digit values, so 5 shows as "05".
                    String sec = seconds + "";
                    if (sec.length() <= 1)
                        sec = "0" + sec;
                    txtOTPProgress.setText(AppUtils.fromHtmlText("Retrieving OTP from SMS in <font color=#3166de>" + sec + " seconds.</font>"));
                    seconds--;
                }

            }
        });
    }

    /**
     * Starts the retriever so a matching SMS arrives as the SMS_RETRIEVED broadcast to the
     * receiver registered in onResume. Success and failure are only logged.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this)
                .startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.e("testest", "onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("testest", "onFailure" + e.toString());
            }
        });
    }
}
