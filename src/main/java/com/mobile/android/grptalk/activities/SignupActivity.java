/*
 * Registration screen that collects a full name, a country prefix and a mobile number, then asks
 * the server to send an OTP to that number. On create it checks connectivity and loads the country
 * list, and the SIM's country picks the default prefix. Tapping the prefix opens a country picker
 * whose result replaces selectedCountry. The Generate OTP button validates the input and shows a
 * confirmation dialog. That dialog's OK button sends the register request, stores the reply in
 * preferences and opens the OTP screen, and that screen returning RESULT_OK finishes this one.
 * requestOtp reads mobileNumberText, which only showOtpDialog assigns, so the dialog must be shown
 * before the request is sent.
 */
package com.mobile.android.grptalk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.model.CountryList;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

public class SignupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both fields are assigned in initViews and read by the text watchers, isMobileValid,
     * requestOtp and onClick.
     */
    EditText usernameEdit, mobileEdit;
    TextInputLayout mobileLayout;
    TextInputLayout usernameLayout;
    private EditText prefixEdit;
    private CheckBox termsCheckbox;
    Button generateOtpButton;
    /**
     * The country that validation, the dialog text and requestOtp use. It is set by the SIM match
     * in loadCountryList or by the picker result. It stays null when neither happens, and onClick
     * then refuses to continue.
     */
    CountryList.Country selectedCountry;
    TextView mobileNumberText;
    /**
     * The confirmation dialog built by showOtpDialog. It is replaced on every Generate OTP tap.
     */
    AlertDialog otpDialog;
    ArrayList<CountryList> countryList;

    FirebaseAnalytics analytics;
    NetworkChecker networkChecker;

    AppEventsLogger appEvents;
    CoordinatorLayout container;
    String status, message;
    String deepLink, fromScreen;
    /**
     * The last successful country list. While it is null, openCountryPicker does nothing and
     * isMobileValid accepts any number.
     */
    CountryList countryResponse;
    private Context context;

    /**
     * Each inserted character is checked on its own, and a single character outside ASCII letters
     * and digits rejects the whole insertion. Returning "" drops the inserted text and returning
     * null keeps it unchanged. For example, pasting "98-76" inserts nothing, while typing "9" is
     * kept.
     */
    InputFilter alphanumericFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // allow A-Z,a-z and 0-9
            for (int k = start; k < end; k++) {
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(k))).matches()) {
                    // not allowed
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Makes only the trailing 20 characters clickable, which is exactly the length of "Terms and
     * Conditions". Changing either string shifts the link range. LinkMovementMethod is required,
     * or taps on the span are not delivered. initViews applies this to the terms checkbox text.
     */
    private void applyTermsLink(TextView textView) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder("I agree with the ");
        spanTxt.append("Terms and Conditions");
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignupActivity.this, TermsOfUseActivity.class);
                intent.putExtra("from", "terms");
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);

            }
        }, spanTxt.length() - 20, spanTxt.length(), 0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }


    /**
     * Any progress dialog is dismissed before a new one is shown, so that only one is visible. On
     * failure the progress is only dismissed and there is no retry. countryResponse then stays
     * null, so the picker is disabled and every number passes isMobileValid.
     */
    private void loadCountryList() {
        AppUtils.dismissProgress();
        AppUtils.showProgress(SignupActivity.this, "Please wait...");
        TelebuTalkApplication.getApiService().getCountries().enqueue(new Callback<CountryList>() {
            @Override
            public void onResponse(Call<CountryList> call, Response<CountryList> response) {
                AppUtils.dismissProgress();
                CountryList userRequest = response.body();
                AppUtils.dismissProgress();
                if (userRequest != null) {
                    try {
                        // Concatenation turns the success flag into the text "true" or "false",
                        // which the branches below compare case-insensitively.
                        status = userRequest.getSuccess() + "";
                        message = userRequest.getMessage();
                        if (status != null) {
                            if (status.equalsIgnoreCase("true")) {
                                // Storing the list here is what enables the country picker and
                                // length validation.
                                countryResponse = userRequest;
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                // getSimCountryIso gives a two-letter code, or an empty string
                                // when there is no SIM. Upper-casing it lets it match
                                // getIsoCode(). When nothing matches, the prefix stays unset and
                                // selectedCountry stays null until the user picks a country.
                                String countryCodeValue = telephonyManager.getSimCountryIso().toUpperCase();
                                for (CountryList.Country country :
                                        userRequest.getCountries()) {
                                    if(countryCodeValue.equals(country.getIsoCode())){
                                        // This prefix is written with a space after "+", while the
                                        // picker result has none. isMobileValid and requestOtp
                                        // strip spaces, so both forms compare and send the same
                                        // way. The loop does not break, so the last matching entry
                                        // wins.
                                        prefixEdit.setText("+ " + country.getCountryCode());
                                        selectedCountry = country;
                                    }
                                }
                            } else if (status.equalsIgnoreCase("false")) {
                                new ConfirmAlertDialog(SignupActivity.this, 1, container)
                                        .setTitle(message)
                                        .setOkText("Ok")
                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                            @Override
                                            public void onAction(ConfirmAlertDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CountryList> call, Throwable t) {
                AppUtils.dismissProgress();
            }
        });
    }


    /**
     * Binds the views and attaches the click and text listeners. onCreate calls it before loading
     * countries, so prefixEdit exists when the country callback writes to it.
     */
    private void initViews() {
        prefixEdit = (EditText) this.findViewById(R.id.prefix_tv);
        termsCheckbox = (CheckBox) this.findViewById(R.id.termsCheckbox);
        prefixEdit.setOnClickListener(this);
        applyTermsLink(termsCheckbox);

        usernameEdit = (EditText) this.findViewById(R.id.edt_username);
        mobileEdit = ((EditText) this.findViewById(R.id.edt_mobileno));
        generateOtpButton = ((Button) this.findViewById(R.id.generateOtp_bt));
        generateOtpButton.setOnClickListener(this);
        this.mobileLayout = ((TextInputLayout) findViewById(R.id.mobile_ti));
        this.usernameLayout = ((TextInputLayout) findViewById(R.id.username_ti));

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Error styling is applied only when hasText is true and the text is also empty.
                // In every other case the error is cleared and the normal hint style is restored.
                // The early return skips that restore.
                if (AppUtils.hasText(usernameEdit)) {
                    if (usernameEdit.getText().toString().equals("")) {
                        usernameLayout.setErrorTextAppearance(R.style.ErrorTextInputLayout);
                        usernameLayout.setHintTextAppearance(R.style.ErrorTextInputLayout);
                        return;
                    } else {
                        AppUtils.clearInputError(usernameLayout);
                    }
                } else {
                    AppUtils.clearInputError(usernameLayout);
                }
                usernameLayout.setHintTextAppearance(R.style.HintTextInputLayout);
            }
        });
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit runs isMobileValid. Besides deciding the error style, this reinstalls
                // the input filters for the current prefix, so the length cap follows the latest
                // chosen country.
                if (AppUtils.hasText(mobileEdit)) {
                    if (!isMobileValid()) {
                        mobileLayout.setErrorTextAppearance(R.style.ErrorTextInputLayout);
                        mobileLayout.setHintTextAppearance(R.style.ErrorTextInputLayout);
                    } else {
                        AppUtils.clearInputError(mobileLayout);
                        mobileLayout.setHintTextAppearance(R.style.HintTextInputLayout);
                    }
                } else {
                    AppUtils.clearInputError(mobileLayout);
                    mobileLayout.setHintTextAppearance(R.style.HintTextInputLayout);
                }
                // Hides the keyboard as soon as the typed length reaches the country's digit
                // count. For example, with a length of 10, typing the tenth digit closes it.
                if (selectedCountry != null) {
                    if (selectedCountry.getNumberLength() == editable.toString().length()) {
                        AppUtils.hideKeyboard(SignupActivity.this);
                    }
                }
            }
        });
    }

    boolean isMobileValid() {
        // Returns true whenever the countries are not loaded or no country code equals the prefix
        // text without "+" and spaces. Only a matching entry can reject a number, and only when the
        // length differs from getNumberLength().
        if (countryResponse != null) {
            for (CountryList.Country country :
                    countryResponse.getCountries()) {

                // Stripping "+" and spaces makes the prefix "+ 91" from the SIM match and "+91"
                // from the picker compare equal to the code "91".
                if (prefixEdit.getText().toString().replaceAll("[+ ]", "").equalsIgnoreCase(country.getCountryCode())) {
                    // The filters are installed as a side effect of validation. Once this runs,
                    // input is limited to letters and digits and capped at the country's length,
                    // so extra characters are refused rather than flagged.
                    mobileEdit.setFilters(new InputFilter[]{
                            alphanumericFilter,
                            new InputFilter.LengthFilter(country.getNumberLength())
                    });
                    // The check needs an exact length. With getNumberLength() 10, "98765" returns
                    // false and "9876543210" returns true.
                    if (mobileEdit.getText().length() == country.getNumberLength()) {
                        AppUtils.hideKeyboard(this);
                        return true;
                    } else {
                        return false;
                    }

                }


            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Builds the register request. For example, prefix "+ 91" and number "9876543210" give
     * MobileNumber "+919876543210". A new UUID is stored as TxnID and also sent with the call, so
     * the stored and sent ids match. The success branch dereferences selectedCountry and
     * mobileNumberText, which onClick and showOtpDialog have set beforehand.
     */
    private void requestOtp() {
        JsonObject jsonParams = new JsonObject();
        String mobileNo = prefixEdit.getText().toString().trim() + mobileEdit.getText().toString().trim();
        jsonParams.addProperty("MobileNumber", mobileNo.replace(" ", ""));
        jsonParams.addProperty("DeviceToken", TelebuTalkApplication.getPreferences().getString("gcmtoken"));
        jsonParams.addProperty("DeviceUniqueID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonParams.addProperty("OsID", "2");
        jsonParams.addProperty("UserName", usernameEdit.getText().toString().trim());
        UUID uuid = UUID.randomUUID();
        TelebuTalkApplication.getPreferences().putString("TxnID", String.valueOf(uuid));
        AppUtils.showProgress(SignupActivity.this, "Getting OTP...");
        TelebuTalkApplication.getApiService().register(jsonParams, String.valueOf(uuid)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                JsonObject jsonParams1 = response.body();
                if (jsonParams1 != null) {
                    // A reply whose Success is false shows the server's Message. When the body is
                    // null, nothing happens beyond dismissing the progress dialog.
                    if (!jsonParams1.get("Success").getAsBoolean()) {
                        new ConfirmAlertDialog(SignupActivity.this, 1, container)
                                .setTitle("Error")
                                .setMessage(jsonParams1.get("Message").getAsString())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        // These values are saved before OTPActivity starts, so that screen can
                        // read them from preferences. Request code 200 lets onActivityResult
                        // finish this screen once the OTP step succeeds.
                        TelebuTalkApplication.getPreferences().putString("SHARED_MOBILENUMBER", jsonParams1.get("MissedCallNumber").getAsString());
                        TelebuTalkApplication.getPreferences().putInt2("isexisted", jsonParams1.get("IsExisted").getAsInt());
                        TelebuTalkApplication.getPreferences().putString("SHARED_SenderIds", jsonParams1.get("SenderIds").getAsString());
                        TelebuTalkApplication.getPreferences().putString("SHARED_USER_PREFIX", selectedCountry.getCountryCode());
                        TelebuTalkApplication.getPreferences().putString("SHARED_USER_MAXLENGTH_NUMBER", selectedCountry.getNumberLength() + "");
                        startActivityForResult(new Intent(SignupActivity.this, OTPActivity.class).putExtra("selectedCountry", selectedCountry).putExtra("username", usernameEdit.getText().toString()).putExtra("mobileNumber", mobileNumberText.getText().toString()).putExtra("deeplink", deepLink), 200);
                    }


                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or parsing failures show the throwable's message in an error dialog.
                AppUtils.dismissProgress();
                new ConfirmAlertDialog(SignupActivity.this, 1, container)
                        .setTitle("Error")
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
     * Does nothing until the country list has loaded. The full list is passed as an extra, and
     * request code 1221 routes the chosen country back to onActivityResult.
     */
    private void openCountryPicker() {
        if (countryResponse != null) {
            Intent intent = new Intent(context, SelectCountryActivity.class);
            intent.putExtra("countriesList", countryResponse);
            startActivityForResult(intent, 1221);
        }
    }

    /**
     * When offline, ErrorActivity opens with request code 405. onActivityResult calls this method
     * again for that code whatever the result, so the screen retries until the load can start.
     */
    public void checkNetworkAndLoad() {

        AppUtils.dismissProgress();
        AppUtils.showProgress(SignupActivity.this, "Please wait...");
        if (networkChecker.isConnected()) {
            loadCountryList();
        } else {

            Intent intent = new Intent(SignupActivity.this, ErrorActivity.class).putExtra("Name", "signup");
            startActivityForResult(intent, 405);
        }
    }


    /**
     * show() comes before the findViewById lookups because an AlertDialog's content view is
     * installed when it is first shown. Earlier lookups would return null. The text shows the code
     * and number separated by a space, for example "91 9876543210".
     */
    void showOtpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.verify_alert, null));
        otpDialog = builder.create();
        otpDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        otpDialog.setCanceledOnTouchOutside(true);
        otpDialog.show();
        mobileNumberText = (TextView) otpDialog.findViewById(R.id.txtMobileNumber);

        mobileNumberText.setText(selectedCountry.getCountryCode() + " " + mobileEdit.getText().toString());
        mobileNumberText.setText(selectedCountry.getCountryCode() + " " + mobileEdit.getText().toString());
        Button okButton = (Button) otpDialog.findViewById(R.id.btnOk);
        // The OK tap logs the event to both analytics services, then sends the request. requestOtp
        // reads mobileNumberText, which was filled just above.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bnOtpok = new Bundle();
                analytics.logEvent("otp_alert_dialog_ok_clicked", bnOtpok);
                appEvents.logEvent("otp_alert_dialog_ok_clicked");

                requestOtp();
                otpDialog.dismiss();
            }
        });


        otpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();

            }
        });
    }

    /**
     * The window is made to draw without layout limits. context must be set before any picker or
     * toast uses it. The deeplink extra is kept only so that requestOtp can forward it to
     * OTPActivity. checkNetworkAndLoad runs last, after the views and networkChecker exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        context = this;
        initViews();

        networkChecker = new NetworkChecker(getApplicationContext());
        fromScreen = getIntent().getStringExtra("from");
        deepLink = getIntent().getStringExtra("deeplink");
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        appEvents = AppEventsLogger.newLogger(this.getApplicationContext());
        Bundle bundle = new Bundle();
        analytics.logEvent("MobilenumberRegistration", bundle);
        appEvents.logEvent("MobilenumberRegistration");
        checkNetworkAndLoad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OTP screen succeeded, so this screen leaves the back stack.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            finish();
        }
        // Request code 3 appears to be the permission settings round-trip, and permissions are
        // checked again when it returns.
        if (requestCode == 3) {
            PermissionUtils.checkPermissions(SignupActivity.this, 3, container);
        }

        // The picker returns the chosen country as the countryItem extra. Its prefix is written as
        // "+code" without a space, and a missing country shows a retry toast instead.
        if (requestCode == 1221 && data != null && data.getExtras() != null && resultCode == Activity.RESULT_OK) {

            Object object = data.getExtras().get("countryItem");
            selectedCountry = (CountryList.Country) object;
            if (selectedCountry != null) {
                prefixEdit.setText("+" + selectedCountry.getCountryCode());
            } else {
                Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
            }
        }
        // Returning from ErrorActivity always retries the connectivity check and country load.
        if (requestCode == 405) {
            checkNetworkAndLoad();
        }
    }

    /**
     * The checks run in a fixed order: non-empty name, chosen country, non-empty number, valid
     * length, then accepted terms. The first failure shows its message and stops. The name check
     * uses the raw length, so a name of only spaces passes here, although requestOtp trims it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.generateOtp_bt:
                if (usernameEdit.getText().toString().length() == 0) {
                    usernameLayout.setError("Please enter your full name");
                    usernameLayout.setErrorTextAppearance(R.style.ErrorTextInputLayout);
                    usernameLayout.requestFocus();
                    return;
                }

                if (selectedCountry != null) {
                    if (mobileEdit.getText().toString().length() == 0) {
                        mobileLayout.setError("Please enter your Mobile Number");
                        mobileLayout.setErrorTextAppearance(R.style.ErrorTextInputLayout);
                        mobileEdit.requestFocus();
                        return;
                    } else if (!isMobileValid()) {
                        mobileLayout.setError("Please enter valid mobile number");
                        mobileLayout.setErrorTextAppearance(R.style.ErrorTextInputLayout);
                        return;
                    }
                    AppUtils.clearInputError(mobileLayout);
                    if (termsCheckbox.isChecked()) {
                        Bundle bnOtp = new Bundle();
                        analytics.logEvent("generate_otp_clicked", bnOtp);
                        appEvents.logEvent("generate_otp_clicked");

                        // Only the confirmation dialog opens here. The OTP request is sent later,
                        // from its OK button.
                        showOtpDialog();
                    } else {
                        new ConfirmAlertDialog(SignupActivity.this, 1, container)
                                .setTitle("Accept Terms of Use to Continue")
                                .setOkText("ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    new ConfirmAlertDialog(SignupActivity.this, 1, container)
                            .setTitle("Please Select country.")
                            .setOkText("Ok")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                }


                break;
            case R.id.prefix_tv:
                openCountryPicker();
                break;
        }
    }
}
