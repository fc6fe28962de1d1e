/*
 * Runs the sign-up screen where a user enters a name, picks a country and a mobile number, and
 * asks the server for a one-time code. On create it loads the country list and time zones from the
 * server and preselects a country, either from the launching intent or from the SIM's country ISO;
 * clicks in the bottom-sheet list then arrive through onCountryClick. The next button checks the
 * name, country, number length and terms in turn, then showVerifyDialog displays the full number,
 * and its OK button calls requestOtp. A successful OTP response stores registration values in
 * default shared preferences and opens OTPActivity for a result; when that activity succeeds, this
 * screen finishes.
 */
package com.zentador.grptalk.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.CountryAdapter;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.models.Country;
import com.zentador.grptalk.models.TimeZoneModel;
import com.zentador.grptalk.utils.ButtonUtils;
import com.zentador.grptalk.utils.CustomAlertDialog;
import com.zentador.grptalk.utils.FlagTransformation;
import com.zentador.grptalk.utils.NetworkHelper;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.UiHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * This activity used to pick country in which SMS will be send to register with mobile number.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener, CountryAdapter.OnCountryClickListener {

    /**
     * Runs the name, country, number and terms checks in onClick before the verification dialog
     * can open.
     */
    Button nextButton;
    /**
     * Existing-user flag from the OTP response, stored under "isexisted" before OTPActivity opens.
     */
    String isExisted;
    /**
     * Bottom sheet holding the country list.
     */
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Parent view that every CustomAlertDialog on this screen is built against, and that the
     * permission checks receive.
     */
    CoordinatorLayout coordinatorLayout;
    /**
     * Instance of {@link NetworkHelper} used to check network connectivity.
     */
    NetworkHelper networkHelper;
    /**
     * Instance of {@link AlertDialog} used to show verification dialog before sending SMS.
     */
    AlertDialog dialog;
    /**
     * Read from the launching intent's "deeplink" extra in onCreate and passed unchanged to
     * OTPActivity.
     */
    String deepLink;
    /**
     * Filled by loadCountries from the server response; null until that response arrives, and
     * validateMobileNumber treats null as valid. onCountryClick and validateMobileNumber both walk
     * it.
     */
    ArrayList<Country> countries;

    /**
     * Instance of {@link FirebaseAnalytics} used to analytics.
     */
    FirebaseAnalytics analytics;

    /**
     * The name is required and is sent with the OTP request. The number field's length limit is
     * reset by validateMobileNumber on every text change.
     */
    EditText userNameEdit, mobileNumberEdit;
    CheckBox acceptCheckBox;
    /**
     * mobileNumberText is not part of the activity layout. showVerifyDialog binds it to the
     * dialog, and requestOtp reads the number to send from it, so requestOtp can only run after
     * that dialog has been shown.
     */
    TextView countryPrefixText, countryNameText, changeText, mobileNumberText;
    Button termsButton;
    /**
     * Dimming overlay shown while the verification dialog is open; the dialog's dismiss listener
     * hides it again.
     */
    LinearLayout backgroundLayout;
    /**
     * Instance of {@link CountryAdapter} used to display the list of {@link Country}.
     */
    CountryAdapter countryAdapter;
    /**
     * Flag shown next to the country name; hidden when no country could be preselected, and shown
     * again by onCountryClick.
     */
    ImageView flagImage;
    RecyclerView countryRecyclerView;
    /**
     * Time zones parsed together with the countries, saved as JSON under "TimeZones" once the list
     * loads.
     */
    ArrayList<TimeZoneModel> timeZones;
    /**
     * Code returned in the OTP response and passed to OTPActivity as the "OTP" extra.
     */
    String otp;
    /**
     * {@link InputFilter} to accept only alphabet and numbers in edittext.
     */
    InputFilter alphanumericFilter = new InputFilter() {
        // If any character in the inserted range fails the pattern, returning an empty string
        // drops the whole insertion. Returning null keeps the input unchanged. For example,
        // pasting "98-76" inserts nothing, while typing "9" is kept.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // Each test matches a single character against the listed letters and digits, so
                // only ASCII alphanumerics pass.
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String
                        .valueOf(source.charAt(i))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };
    /**
     * Shared by the country-list and OTP responses. Each response overwrites it and then branches
     * on "true", "false" or null.
     */
    String status;
    String message;

    /**
     * The country that validation, the dialog and the OTP flow work with. It stays null until one
     * is picked, preselected or passed in, and the next button refuses to continue while it is
     * null.
     */
    Country selectedCountry;
    /**
     * Number echoed back by the OTP response and stored under "SHARED_MOBILENUMBER".
     */
    String mobileNumber;
    /**
     * Shared application queue that carries both server requests.
     */
    RequestQueue requestQueue;
    /**
     * Launching intent, kept so that loadCountries can read its "selectedCountry" extra after the
     * asynchronous response arrives.
     */
    Intent intent;

    /**
     * Called when a country is picked from the country list bottom sheet.
     *
     * @param country {@link Country} which is clicked.
     */
    @Override
    public void onCountryClick(Country country) {

        //Collapse the CountryListBottomSheet
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Re-enables the change link that the txtChange click disabled while the sheet was open.
        changeText.setEnabled(true);
        changeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightRed));

        // Storing the country here is what lets the next button move past its country check.
        selectedCountry = country;

        Picasso.with(getApplicationContext()).load(selectedCountry.flagUrl).placeholder(R.drawable.ic_default)
                .transform(new FlagTransformation()).into(flagImage);

        countryNameText.setText(selectedCountry.countryName);
        countryPrefixText.setText(selectedCountry.dialCode);
        // Needed because loadCountries hides the flag when no SIM match was found.
        flagImage.setVisibility(View.VISIBLE);

        //Update the currently selected country in adapter
        for (Country item : countries) {
            // Compares by identity, so only the exact list instance that was clicked gets marked
            // selected; every other entry is cleared, leaving a single highlighted row.
            if (item == country) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        countryAdapter.notifyDataSetChanged();
    }

    /**
     * Method to show {@link AlertDialog} for user to verify mobile number and country.
     *
     * @param country {@link Country} which is selected in CountryListBottomSheet.
     */
    void showVerifyDialog(Country country) {
        // Builds the confirmation dialog from the verifyalert layout on the app's alert style.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this, R.style.alert_dialog);
        View viewsendOTP = LayoutInflater.from(SignupActivity.this).inflate(R.layout.verifyalert, null);
        viewsendOTP.setBackgroundResource(R.color.colorCream);
        builder.setView(viewsendOTP);

        dialog = builder.create();
        // Sets the same view again with zero spacing so the inflated layout fills the dialog
        // without the default padding.
        dialog.setView(viewsendOTP, 0, 0, 0, 0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
        backgroundLayout.setVisibility(View.VISIBLE);
        // The dialog is shown before its child views are looked up, because the dialog's content,
        // including txtMobileNumber, btnBack and btnOk, only exists once it has been created.
        dialog.show();
        // Tapping outside cannot dismiss the dialog; only the back button, OK success or system
        // cancel closes it.
        dialog.setCanceledOnTouchOutside(false);

        mobileNumberText = (TextView) dialog.findViewById(R.id.txtMobileNumber);
        // Displays the dial code, a space and the typed number, for example "+1 5551234567".
        // requestOtp later sends this exact text.
        mobileNumberText.setText(country.dialCode + ' ' + mobileNumberEdit.getText().toString());
        ImageView flagView = (ImageView) dialog.findViewById(R.id.imgFlag);
        Picasso.with(getApplicationContext()).load(country.flagUrl).placeholder(R.drawable.ic_default)
                .transform(new FlagTransformation()).into(flagView);

        // Overwrites the text with the same format built from selectedCountry rather than the
        // parameter; callers pass selectedCountry, so both give the same text.
        mobileNumberText.setText(selectedCountry.dialCode + ' ' + mobileNumberEdit.getText().toString());
        Button btnNo = (Button) dialog.findViewById(R.id.btnBack);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the overlay before closing. The dismiss listener below hides it again,
                // which is harmless.
                backgroundLayout.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        //Send the OTP code request.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the request while the dialog stays open; the dialog is only cancelled
                // after a "true" status comes back.
                requestOtp();
            }
        });
        //Hide the dimmed background whenever the dialog is dismissed
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every kind of dismissal, including the cancel in requestOtp's success
                // path, so the overlay never outlives the dialog.
                backgroundLayout.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
    }

    /**
     * Method to initialise all the views used in the layout.
     */
    void initViews() {
        // Every view the rest of the activity touches is bound here, so onCreate calls this before
        // loading data or attaching listeners.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        userNameEdit = (EditText) findViewById(R.id.edtuserName);
        flagImage = (ImageView) findViewById(R.id.imgFlag);
        countryPrefixText = (TextView) findViewById(R.id.txtCountryPrefix);
        countryNameText = (TextView) findViewById(R.id.txtCountryName);
        changeText = (TextView) findViewById(R.id.txtChange);
        changeText.setOnClickListener(this);
        termsButton = (Button) findViewById(R.id.btntermsandconditions);
        termsButton.setOnClickListener(this);
        mobileNumberEdit = (EditText) findViewById(R.id.edtMobileNunmber);
        // A tap on the number field collapses the country sheet through onClick.
        mobileNumberEdit.setOnClickListener(this);
        acceptCheckBox = (CheckBox) findViewById(R.id.chkaccept);
        nextButton = (Button) findViewById(R.id.btnnext);
        ButtonUtils.style(nextButton);
        nextButton.setOnClickListener(this);
        // The sheet containing the country RecyclerView; its state is driven by onClick,
        // onCountryClick and the callback set in onCreate.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        countryRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The list size does not affect its own layout, which the RecyclerView can use to skip
        // relayout on item changes.
        countryRecyclerView.setHasFixedSize(true);
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        backgroundLayout = (LinearLayout) findViewById(R.id.lytBackGround);
    }

    /**
     * Method to load the list of {@link Country} from the server.
     * Country list loads with the country matching the SIM preselected.
     */
    void loadCountries() {

        // Clears any loader already on screen before showing a new one, so a retry from the error
        // dialog does not stack progress views.
        UiHelper.hideProgress();
        UiHelper.showProgress(SignupActivity.this, "Please wait...");

        // Runs on the main thread when the server answers. It parses the countries and time zones,
        // builds the adapter, saves the time zones, and preselects a country.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                UiHelper.hideProgress();

                Log.d("Success Response: ", "" + response.toString());

                ResponseParser parser = new ResponseParser();

                if (response != null) {
                    // The parser returns a Pair: the first element is the country list, the second
                    // the time-zone list. Status and message are read from the parser afterwards.
                    Pair timeZoneCountries = parser.parseCountries(response);
                    countries = (ArrayList<Country>) timeZoneCountries.first;
                    timeZones = (ArrayList<TimeZoneModel>) timeZoneCountries.second;
                    status = parser.status;
                    message = parser.message;
                }

                if (status != null) {
                    // The status is compared as text, ignoring case. Any value other than "true"
                    // or "false" produces no visible reaction.
                    if (status.equalsIgnoreCase("true")) {
                        // Load countries in adapter to display in CountryListBottomSheet recyclerView.
                        countryAdapter = new CountryAdapter(countries, SignupActivity.this, getApplicationContext());
                        countryRecyclerView.setAdapter(countryAdapter);

                        SharedPreferences.Editor timeZoneEditor = PreferenceManager.getDefaultSharedPreferences
                                (getApplicationContext()).edit();
                        Gson gson = new Gson();
                        // Gson serialises the whole time-zone list into one JSON string under
                        // "TimeZones" in default preferences, for other screens to read.
                        String json = gson.toJson(timeZones);
                        timeZoneEditor.putString("TimeZones", json);
                        timeZoneEditor.apply();

                        // Getting countryIso from the device to display in CountrySelectionBottomSheet
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // ISO country code of the SIM, compared case-insensitively with each
                        // country's countryIso below.
                        String countryCode = tm.getSimCountryIso();
                        // A country passed in by the caller as JSON takes priority over the SIM.
                        // It becomes a new object, separate from the entries in the adapter's
                        // list.
                        if (intent.getStringExtra("selectedCountry") != null) {
                            selectedCountry = new Gson().fromJson(intent.getStringExtra("selectedCountry"), Country.class);
                            if (selectedCountry != null) {
                                Picasso.with(getApplicationContext()).load(selectedCountry.flagUrl)
                                        .placeholder(R.drawable.ic_default)
                                        .transform(new FlagTransformation()).into(flagImage);

                                countryNameText.setText(selectedCountry.countryName);
                                countryPrefixText.setText(selectedCountry.dialCode);
                                selectedCountry.selected = true;
                            }
                        } else {
                            // set the SelectedCountry if country iso and country list countryiso are matched.
                            boolean match = false;
                            // The loop does not break. If several countries share the SIM's ISO
                            // code, each one is marked selected and the last becomes
                            // selectedCountry.
                            for (final Country country : countries) {
                                if (countryCode.equalsIgnoreCase(country.countryIso)) {
                                    Picasso.with(getApplicationContext()).load(country.flagUrl)
                                            .placeholder(R.drawable.ic_default)
                                            .transform(new FlagTransformation()).into(flagImage);
                                    countryNameText.setText(country.countryName);
                                    countryPrefixText.setText(country.dialCode);
                                    country.selected = true;
                                    selectedCountry = country;
                                    match = true;
                                }
                            }

                            // Without a match, selectedCountry keeps its earlier value (null on
                            // first load), and the hint tells the user to pick one from the sheet.
                            if (!match) {
                                countryNameText.setText("Please Select country.");
                                flagImage.setVisibility(View.INVISIBLE);
                            }
                            // Refreshes the rows so the preselected country appears highlighted.
                            countryAdapter.notifyDataSetChanged();
                        }
                    } else if (status.equalsIgnoreCase("false")) {
                        // A "false" status shows the server's message in a single-button alert;
                        // the first constructor argument chooses the CustomAlertDialog type.
                        new CustomAlertDialog(SignupActivity.this, 1, coordinatorLayout)
                                .setMessage(message)
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                    @Override
                                    public void onClick(CustomAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    // Reached when no status was parsed.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                }

            }
        };

        //Errorlistner response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UiHelper.hideProgress();
                error.printStackTrace();
                error.getStackTrace();

                // Network errors can come without an HTTP response, so the status code is logged
                // only when one exists.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                }

                if (networkHelper.isConnected()) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(SignupActivity.this, 2, coordinatorLayout)
                            .setMessage(getResources().getString(R.string.somtingwentworng))
                            .setConfirmText("Retry")
                            .setCancelText("Cancel")
                            .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    loadCountries();
                                }
                            }).setCancelClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    finish();
                                }
                            });

                    // The dialog cannot be cancelled, so the user must choose between Retry and
                    // Cancel.
                    alertDialog.setCancelable(false);
                    // Showing the dialog is wrapped in a try/catch, so an exception from show() is
                    // printed and not rethrown.
                    try {
                        if (getApplicationContext() != null)
                            alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    CustomAlertDialog alertDialog = new CustomAlertDialog(SignupActivity.this, 2, coordinatorLayout)
                            .setMessage(getResources().getString(R.string.somtingwentworng))
                            .setConfirmText("Retry")
                            .setCancelText("Cancel")
                            .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    sDialog.dismiss();
                                   loadCountries();
                                }
                            }).setCancelClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                @Override
                                public void onClick(CustomAlertDialog sDialog) {
                                    finish();
                                }
                            });

                    alertDialog.setCancelable(false);
                    // Shown directly, without the guard used in the connected branch.
                    alertDialog.show();

                }

            }
        };
        // Each request sends the app's version name and a fresh random UUID.
        ApiClient.getCountries(getResources().getString(R.string.version_name), String.valueOf(UUID.randomUUID())
                , requestQueue, responseListener, errorListener);

    }

    /**
     * Mthod to validate the mobile number entered before sending OTP.
     * Every country have different valid mobile number length.
     * After selecting country validate the entered mobile number.
     *
     * @return boolean Whether the mobile number is valid or not.
     */
    boolean validateMobileNumber() {
        // Returns true when no countries are loaded or when no country's dial code equals the
        // prefix label. Only a matching country can reject a number.
        if (countries != null) {
            for (final Country country : countries) {
                // The dial code comes from the on-screen prefix label, not from selectedCountry,
                // so validation follows whatever that label currently shows.
                String selectedCountryPrefix = countryPrefixText.getText().toString().trim();
                if (selectedCountryPrefix.equalsIgnoreCase(country.dialCode)) {
                    // Installs the alphanumeric filter plus a length cap equal to the country's
                    // maxLength. Because afterTextChanged calls this method, the filters are reset
                    // on every edit.
                    mobileNumberEdit.setFilters(new InputFilter[]{alphanumericFilter, new InputFilter
                            .LengthFilter(country.maxLength)});
                    // Only an exact length counts. With maxLength 10, nine digits give false, and
                    // the length filter stops an eleventh from being entered; reaching ten also
                    // hides the keyboard.
                    if (mobileNumberEdit.getText().length() == country.maxLength) {
                        UiHelper.hideKeyboard(SignupActivity.this);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Method to request for OTP code against the mobile number which is selected in {@link SignupActivity} screen.
     */
    void requestOtp() {
        // Shows the sending loader; every response and error path hides it again.
        UiHelper.showProgress(SignupActivity.this, getResources().getString(R.string.sending_otp_loader));
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A new transaction id per request. It is saved as "TxnID" before sending, so later
        // screens can read the id of the latest attempt.
        UUID uuid = UUID.randomUUID();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Save the TransactionId
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("TxnID", String.valueOf(uuid));
        editor.apply();

        // On a "true" status it closes the dialog, saves the registration details and starts
        // OTPActivity; a "false" status shows the server message.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                UiHelper.hideProgress();

                // The response carries the OTP, so only its length is logged
                Log.d("Success Response: ", "" + response.length());

                String senderIds = null;
                ResponseParser parser = new ResponseParser();

                if (response != null) {
                    parser.parseOtpResponse(response);
                    status = parser.status;
                    message = parser.message;
                    mobileNumber = parser.mobileNumber;
                    isExisted = parser.isExisted;
                    senderIds = parser.senderIds;
                    otp = parser.otp;
                }

                if (status != null) {
                    if (status.equalsIgnoreCase("true")) {
                        // Cancelling triggers the dialog's dismiss listener, which also hides the
                        // overlay.
                        dialog.cancel();
                        backgroundLayout.setVisibility(View.GONE);
                        //Save the registration details as prefs to use in other classes
                        SharedPreferences.Editor mobileEditor = PreferenceManager.getDefaultSharedPreferences
                                (getApplicationContext()).edit();
                        mobileEditor.putString("SHARED_MOBILENUMBER", mobileNumber);
                        mobileEditor.putString("isexisted", isExisted);
                        mobileEditor.putString("SHARED_SenderIds", senderIds);
                        // The values are stored as strings by appending "" to userPrefix and
                        // maxLength.
                        mobileEditor.putString("SHARED_USER_PREFIX", selectedCountry.userPrefix + "");
                        mobileEditor.putString("SHARED_USER_MAXLENGTH_NUMBER", selectedCountry.maxLength + "");
                        // commit writes synchronously, so the values are on disk before
                        // OTPActivity starts and reads them.
                        mobileEditor.commit();

                        // Open otp screen after sending OTP for user input.
                        Intent mainIntent = new Intent(SignupActivity.this, OTPActivity.class);
                        Gson gson = new Gson();
                        String json = gson.toJson(selectedCountry);
                        mainIntent.putExtra("selectedCountry", json);
                        mainIntent.putExtra("username", userNameEdit.getText().toString());
                        // Passes the dialog's formatted "dial code + space + number" text, the
                        // same string sent to the server.
                        mainIntent.putExtra("mobilenumber", mobileNumberText.getText().toString());
                        mainIntent.putExtra("OTP", otp);
                        mainIntent.putExtra("deeplink", deepLink);
                        // Request code 200 is checked in onActivityResult so that a successful
                        // result finishes this screen.
                        startActivityForResult(mainIntent, 200);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                    } else if (status.equalsIgnoreCase("false")) {
                        new CustomAlertDialog(SignupActivity.this, 1, coordinatorLayout)
                                .setMessage(message)
                                .setConfirmText("ok")
                                .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                    @Override
                                    public void onClick(CustomAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                }

            }
        };

        //Errorlistner response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UiHelper.hideProgress();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                }

                // Errors only raise a toast, and the dialog stays open so OK can be pressed again.
                if (networkHelper.isConnected()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();

                }
            }
        };

        // Send the OTP code request
        String devicetoken = sharedPreferences.getString("gcmtoken", "");
        // Sends the displayed number, device token, Android ID, transaction id, version name and
        // user name through the shared queue.
        ApiClient.requestOtp(mobileNumberText.getText().toString(), devicetoken,
                android_id, String.valueOf(uuid), getResources().getString(R.string.version_name), requestQueue,
                responseListener, errorListener, userNameEdit.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from OTPActivity (request 200) closes sign-up.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            finish();
        }
        // Request code 3 is the same code onCreate passes to PermissionUtils, and the check is run
        // again whatever the result code.
        if (requestCode == 3) {
            if (PermissionUtils.checkPermission(this, 3,
                    coordinatorLayout)) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Handles the next button, the change link, the number field and the terms button; all
        // four were registered in initViews.
        switch (v.getId()) {
            case R.id.btnnext:
                // Checks run in a fixed order: name, country, number present, number length,
                // terms. Only the first failing one is reported.
                if (userNameEdit.getText().toString().length() == 0) {
                    userNameEdit.setError("Please enter your full name");
                    userNameEdit.requestFocus();
                } else {
                    if (selectedCountry != null) {
                        if (mobileNumberEdit.getText().toString().length() == 0) {
                            mobileNumberEdit.setError("Please enter your Mobile Number");
                            mobileNumberEdit.requestFocus();
                        } else {
                            // Besides checking, this also resets the input filters for the shown
                            // dial code.
                            if (validateMobileNumber()) {
                                mobileNumberEdit.setError(null);
                                if (acceptCheckBox.isChecked()) {

                                    // Only this path opens the verification dialog, which is the
                                    // only route to requestOtp.
                                    showVerifyDialog(selectedCountry);
                                } else {
                                    new CustomAlertDialog(SignupActivity.this, 1, coordinatorLayout)
                                            .setMessage("Accept Terms of Use to Continue")
                                            .setConfirmText("ok")
                                            .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                                @Override
                                                public void onClick(CustomAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            }).show();
                                }
                            } else {
                                mobileNumberEdit.setError("Please enter valid mobile number");
                            }
                        }
                    } else {
                        new CustomAlertDialog(SignupActivity.this, 1, coordinatorLayout)
                                .setMessage("Please Select country.")
                                .setConfirmText("ok")
                                .setConfirmClickListener(new CustomAlertDialog.OnAlertClickListener() {
                                    @Override
                                    public void onClick(CustomAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                }).show();
                    }
                }

                break;
            case R.id.txtChange:
                // Hides the keyboard so the expanded sheet is not covered, then greys out and
                // disables the link until a country is picked or the sheet collapses.
                UiHelper.hideKeyboard(SignupActivity.this);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                changeText.setEnabled(false);
                changeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGrey));
                break;
            case R.id.edtMobileNunmber:
                // Collapses the sheet when the user returns to typing, and restores the change
                // link.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                changeText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightRed));
                changeText.setEnabled(true);
                break;
            case R.id.btntermsandconditions:
                // Display TermsAndConditions
                intent = new Intent(SignupActivity.this, TermsOfUseActivity.class);
                intent.putExtra("from", "terms");
                // Passes the picked country's ISO code, or the literal "in" when none is selected
                // yet.
                intent.putExtra("countryiso", selectedCountry != null ? selectedCountry.countryIso : "in");
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up views.
        setContentView(R.layout.activity_signup);

        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        // The intent and request queue are stored before loadCountries, whose response reads both.
        intent = getIntent();
        networkHelper = new NetworkHelper(getApplicationContext());
        initViews();

        deepLink = getIntent().getStringExtra("deeplink");

        // Get the FirebaseAnalytics
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle signupBundle = new Bundle();
        // Logs the registration event with an empty parameter bundle.
        analytics.logEvent("MobilenumberRegistration", signupBundle);

        //SetUp BottomSheet
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Reads the behaviour's current state rather than newState. Settling re-enables
                // the change link and dragging disables it; other states leave it as it is.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    changeText.setEnabled(true);
                    changeText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorLightRed));
                } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING) {
                    changeText.setEnabled(false);
                    changeText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorGrey));
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // Starts the country download, then runs the request-code-3 permission check; the answer
        // arrives in onRequestPermissionsResult.
        loadCountries();
        PermissionUtils.checkPermission(this, 3,
                coordinatorLayout);
        mobileNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validates after every edit, which keeps the length filter in step with the
                // displayed dial code; the boolean result is ignored here.
                validateMobileNumber();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                // For request code 3 the PermissionUtils check is run again; other codes only
                // reach the super call.
                if (PermissionUtils.checkPermission(this,
                        3, coordinatorLayout)) {
                }
                break;
        }
    }
}
