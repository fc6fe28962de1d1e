/*
 * Lets the user edit four advanced call options for a group (dial-in only, mute dial, allow
 * non-members and open bridge line), then saves them to the server and returns the group to the
 * screen that opened this one. onCreate reads the user session from the local database and logs an
 * open event to Firebase and Facebook. It then binds the views and fills the checkboxes from the
 * group passed as JSON in the "grpcall" extra. Tapping done sends each box as "1" or "0" through
 * saveSettings to updateSettings. On a successful reply, the server's values are written into
 * groupSettings, stored in the database and handed back as JSON in the result.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupAdvancedSettings;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdavancedSettingActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout topLayout, dialInOnlyLayout, openBridgeLayout;
    CheckBox dialInCheckBox, muteDialCheckBox, allowNonMembersCheckBox, openBridgeCheckBox;
    TextView muteDialLabel, muteDialDescription;
    Button doneButton;
    DatabaseHelper database;
    ImageView backButton;
    LoginResponse userSession;
    NetworkChecker connectionChecker;
    CoordinatorLayout rootLayout;
    AppEventsLogger facebookLogger;
    FirebaseAnalytics analytics;
    /**
     * Group decoded from the "grpcall" extra by initSettings; the checkboxes start from its flags,
     * and a successful save overwrites its values before it is stored and returned.
     */
    GroupCall.GroupCallDetails groupSettings;
    List<Object> extraItems = new ArrayList<>();
    /**
     * Set only by a successful response in updateSettings and read right away to update
     * groupSettings.
     */
    String dialInNumber, accessCode, moderatorCode, participantCode, hostCode;
    /**
     * Message from the last successful HTTP reply; showSaveRefused uses a generic title while this
     * is still null.
     */
    String responseMessage;

    /**
     * Shows the open-bridge row only while dial-in only is checked. Every change to dial-in, on or
     * off, also clears the open-bridge box, so the option never stays checked while its row is
     * hidden.
     */
    CompoundButton.OnCheckedChangeListener dialInCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.chkdialin:
                    if (isChecked) openBridgeLayout.setVisibility(View.VISIBLE);
                    else openBridgeLayout.setVisibility(View.GONE);

                    openBridgeCheckBox.setChecked(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adavanced_setting);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Reads the logged-in user once; its access token goes with every save in updateSettings.
        // The database is closed right after and reopened only when a save succeeds.
        database = new DatabaseHelper(getApplicationContext());
        database.reopenDatabase();
        userSession = database.getUser();
        database.closeDatabase();

        connectionChecker = new NetworkChecker(getApplicationContext());

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());

        Bundle bundleAnalytics = new Bundle();
        analytics.logEvent("GroupSettings", bundleAnalytics);
        facebookLogger.logEvent("GroupSettings");

        // bindViews must run first, because setting the checkboxes in initSettings can fire
        // dialInCheckListener, which uses openBridgeLayout and openBridgeCheckBox.
        bindViews();
        initSettings();
    }

    void bindViews() {
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        topLayout = (LinearLayout) findViewById(R.id.lyttop);
        dialInOnlyLayout = (LinearLayout) findViewById(R.id.lytdialinonly);
        openBridgeLayout = (LinearLayout) findViewById(R.id.lytopenbridge);

        dialInCheckBox = findViewById(R.id.chkdialin);
        dialInCheckBox.setOnCheckedChangeListener(dialInCheckListener);

        muteDialCheckBox = (CheckBox) findViewById(R.id.chkmutedial);
        // Mute dial uses a click listener rather than a check listener, so onClick runs after the
        // tap has already flipped the box and can flip it back.
        muteDialCheckBox.setOnClickListener(this);
        allowNonMembersCheckBox = findViewById(R.id.chkallownonmem);
        openBridgeCheckBox = findViewById(R.id.chkopenbridge);

        doneButton = (Button) findViewById(R.id.btndone);
        ViewPressEffect.attachPressFeedback(doneButton);
        doneButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.imgback);
        ViewPressEffect.attachPressFeedback(backButton);
        backButton.setOnClickListener(this);
        muteDialLabel=(TextView)findViewById(R.id.txtMuteDial);
        muteDialDescription=(TextView)findViewById(R.id.txtchkmutedesc);
    }

    /**
     * Each flag is checked only when it equals "1"; "0" or any other value leaves its box
     * unchecked. The "grpcall" extra must be present, and the four flags and the schedule type
     * must be set, or these calls throw.
     */
    void initSettings() {
        Intent intent = getIntent();
        String serializedObj = intent.getStringExtra("grpcall");
        groupSettings = new Gson().fromJson(serializedObj, GroupCall.GroupCallDetails.class);

        if (groupSettings.getIsAllowNonMembers().equals("1")) allowNonMembersCheckBox.setChecked(true);
        if (groupSettings.getIsMuteDial().equals("1")) muteDialCheckBox.setChecked(true);
        // This must run before the open-bridge line: checking dial-in fires the listener, which
        // clears openBridgeCheckBox, so the next line can then restore the stored open-bridge
        // value.
        if (groupSettings.getIsOnlyDialIn().equals("1")) dialInCheckBox.setChecked(true);
        if (groupSettings.getOpenLineBefore().equals("1")) openBridgeCheckBox.setChecked(true);
        // Schedule type "100" always blocks mute dial changes and greys its texts. Tapping the checkbox
        // then shows a toast asking for a scheduled call.
        if(groupSettings.getSchType().equals("100")){
            muteDialLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
            muteDialDescription.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
        }
        else if(groupSettings.getSchType().equals("0")){
            // Mute dial is disabled once the scheduled start time has passed
            try {
                // A parse failure or a null start time ends in the empty catch below and leaves
                // mute dial enabled.
                Date gDate=new Date();
                // hh with aa reads a 12-hour clock, so "02:00:00 PM" parses as 14:00; Locale.US
                // keeps the AM/PM markers in English.
                SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",Locale.US);
                if(!groupSettings.getStartDateTime().equalsIgnoreCase(""))
                    gDate=sdf.parse(groupSettings.getStartDateTime());
                Date cDate=new Date();
                if(gDate.compareTo(cDate)<0)
                {
                    // Disabling the box blocks taps altogether, unlike schedule type "100", where
                    // the tap goes through and onClick reverts it.
                    muteDialCheckBox.setEnabled(false);
                    muteDialLabel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
                    muteDialDescription.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
                }
            }catch (Exception e){}

        }
    }

    /**
     * Puts the group id and the four "1"/"0" flags into the request body under the server's field
     * names. Any earlier progress dialog is dismissed before a new one is shown.
     */
    void saveSettings(String grpId, String isOnlyDialIn, String isMuteDial, String openLineBefore, String isAllowNonMembers) {
        JsonObject params = new JsonObject();
        params.addProperty("GroupID", grpId);
        params.addProperty("IsOnlyDialIn", isOnlyDialIn);
        params.addProperty("IsMuteDial", isMuteDial);
        params.addProperty("OpenLineBefore", openLineBefore);
        params.addProperty("IsAllowNonMembers", isAllowNonMembers);

        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");

        // 404 here is only a request code; onActivityResult matches it and resubmits when
        // ErrorActivity returns RESULT_OK.
        if (connectionChecker.isConnected()) updateSettings(params);
        else
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "AdavencedSettings"), 404);
    }

    /** The server's message for a save it refused, or a generic one when it sent none. */
    void showSaveRefused() {
        new ConfirmAlertDialog(AdavancedSettingActivity.this,
                1, rootLayout)
                .setTitle(responseMessage != null ? responseMessage : "Something went wrong.")
                .setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Posts the body with the user's access token without blocking. Retrofit on Android delivers
     * the callbacks on the main thread, so they can update views and open dialogs.
     */
    void updateSettings(JsonObject params) {
        Call<GroupAdvancedSettings> apiCall = TelebuTalkApplication.getApiService()
                .updateGrpAdvancedSettings(userSession.getAccessToken(), params);
        apiCall.enqueue(new Callback<GroupAdvancedSettings>() {
            @Override
            public void onResponse(Call<GroupAdvancedSettings> apiCall, Response<GroupAdvancedSettings> response) {
                AppUtils.dismissProgress();

                GroupAdvancedSettings settings = response.body();

                // HTTP errors are handled by status code. 401 shows the deactivated-account
                // dialog, and 403 passes the StatusMessage header values to showListAndRetry. Any
                // other code opens ErrorActivity with the same 404 request code used for offline
                // saves.
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(AdavancedSettingActivity.this, database, rootLayout);
                    } else if (response.code() == 403) {
                        Map<String, List<String>> headerMap = response.headers().toMultimap();
                        if (headerMap != null)
                            AppUtils.showListAndRetry(AdavancedSettingActivity.this, rootLayout, headerMap.get("StatusMessage"), userSession.getAccessToken(), getResources().getString(R.string.version_name));
                    } else
                        startActivityForResult(new Intent(AdavancedSettingActivity.this, ErrorActivity.class)
                                .putExtra("Name", "AdavencedSettings"), 404);
                } else {
                    // A successful HTTP reply with an empty body only closes the progress dialog,
                    // and the screen stays as it is.
                    if (settings != null) {
                        try {
                            // responseMessage is read before getSettings(). If getSettings()
                            // returns null, the next line throws, and the catch below shows that
                            // server message in the refused-save dialog.
                            boolean success = settings.getSuccess();
                            responseMessage = settings.getMessage();
                            accessCode = settings.getSettings().getPin();
                            // The returned IsAllowNonMembers, Weblists, IsOnlyDialIn and
                            // IsMuteDial values go into these fields and are written back through
                            // the matching setters below, as is OpenLineBefore. Adding "" turns a
                            // null value into the string "null".
                            dialInNumber = settings.getSettings().getAllowNonMembers() + "";
                            moderatorCode = settings.getSettings().getWeblists() + "";
                            participantCode = settings.getSettings().getOnlyDialIn() + "";
                            hostCode = settings.getSettings().getMuteDial() + "";
                            extraItems = settings.getTemplates();

                            if (success) {
                                try {
                                    database.reopenDatabase();

                                    // The server's returned values are stored, not the checkbox
                                    // states, so the saved group shows what the server accepted.
                                    groupSettings.setIsMuteDial(hostCode);
                                    groupSettings.setIsOnlyDialIn(participantCode);
                                    groupSettings.setWeblists(moderatorCode);
                                    groupSettings.setIsAllowNonMembers(dialInNumber);
                                    groupSettings.setGroupCallPin(accessCode);
                                    groupSettings.setOpenLineBefore(settings.getSettings().getOpenLineBefore() + "");

                                    database.saveGroupCall(groupSettings);
                                    database.closeDatabase();

                                    // The group goes back under the same "grpcall" key this screen
                                    // was opened with, so the caller can decode it the same way.
                                    Intent intent = new Intent(AdavancedSettingActivity.this, GroupDetailsActivity.class)
                                            .putExtra("grpcall", new Gson().toJson(groupSettings));
                                    setResult(RESULT_OK, intent);
                                    onBackPressed();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (!success) showSaveRefused();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showSaveRefused();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupAdvancedSettings> apiCall, Throwable t) {
                AppUtils.dismissProgress();

                new ConfirmAlertDialog(AdavancedSettingActivity.this, 1, rootLayout)
                        .setMessage(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from ErrorActivity resubmits, using the checkbox states at that moment;
        // the analytics events from onClick are not logged again on this path.
        if (requestCode == 404 && resultCode == RESULT_OK)
            saveSettings(groupSettings.getGroupId(), dialInCheckBox.isChecked() ? "1" : "0", muteDialCheckBox.isChecked() ? "1" : "0", openBridgeCheckBox.isChecked() ? "1" : "0", allowNonMembersCheckBox.isChecked() ? "1" : "0");
    }

    @Override
    public void onClick(View v) {
        // One empty bundle is shared by all the Firebase events below.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btndone:
                Intent intent = getIntent();


                // Allow non-members logs either a true or a false event, while the other three
                // options log only when checked.
                if (allowNonMembersCheckBox.isChecked()) {
                    analytics.logEvent("allow_non_mem_true", bundle);
                    facebookLogger.logEvent("allow_non_mem_true");
                } else {
                    analytics.logEvent("allow_non_mem_false", bundle);
                    facebookLogger.logEvent("allow_non_mem_false");
                }
                if (muteDialCheckBox.isChecked()) {
                    analytics.logEvent("mute_dial_true", bundle);
                    facebookLogger.logEvent("mute_dial_true");
                }
                if (dialInCheckBox.isChecked()) {
                    analytics.logEvent("dial_in_only_true", bundle);
                    facebookLogger.logEvent("dial_in_only_true");
                }
                if (openBridgeCheckBox.isChecked()) {
                    analytics.logEvent("open_bridge_line_true", bundle);
                    facebookLogger.logEvent("open_bridge_line_true");
                }

                // The arguments follow saveSettings' order: group id, dial-in only, mute dial,
                // open bridge, allow non-members.
                saveSettings(groupSettings.getGroupId(), dialInCheckBox.isChecked() ? "1" : "0",
                        muteDialCheckBox.isChecked() ? "1" : "0", openBridgeCheckBox.isChecked() ? "1" : "0",
                        allowNonMembersCheckBox.isChecked() ? "1" : "0");
                break;
            case R.id.imgback:
                onBackPressed();
                break;
            case R.id.chkmutedial:
                if(groupSettings.schType.equals("100")) {
                    // The tap has already flipped the box, so setting the opposite restores it:
                    // for example, unchecked, then the tap checks it, then this line unchecks it
                    // again.
                    muteDialCheckBox.setChecked(!muteDialCheckBox.isChecked());
                    Toast.makeText(getApplicationContext(),"To enable this feature ,at least once schedule a call",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
