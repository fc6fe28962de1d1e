/*
 * Shows the settings screen, where the user grants contacts access, turns web contact sync on or
 * off, and logs out. onCreate reads the stored user from DatabaseHelper, whose access token every
 * API call here uses, and initViews wires the click handlers. Turning the sync box on or off asks
 * for confirmation, then calls syncWithWeb. That method stores the requested flags and either
 * calls requestWebSync or opens ErrorActivity with request code 404. When that screen returns
 * RESULT_OK, onActivityResult retries with the stored flags. A successful sync response writes the
 * "WebSync" and "AutoSync" preferences; a successful logout deletes the database file and restarts
 * at SignupActivity.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.services.ContactsSyncService;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.UUID;

/**
 * This Activity displays different settings and options
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    CheckBox allowContactsBox, syncContactsBox, notificationsBox;
    TextView logoutText, backText;
    ConstraintLayout syncWebLayout, container;
    LoginResponse userInfo;
    NetworkChecker prefsHelper;
    DatabaseHelper sessionManager;
    /**
     * successFlag holds the server's Success boolean as the text "true" or "false";
     * responseMessage holds the server's Message, shown in the dialog when the request does not
     * succeed.
     */
    String successFlag, responseMessage;
    /**
     * Last IsSynch and IsAutoSynch values requested; onActivityResult reuses them to retry after
     * the ErrorActivity screen.
     */
    String pendingIsSynch, pendingIsAutoSynch;
    FirebaseAnalytics firebaseAnalytics;
    AppEventsLogger appEventsLogger;
    /**
     * Receives the reply that ContactsSyncService sends through the Messenger built in
     * startContactsSync. It dismisses the "Syncing Contacts..." progress and toasts the "response"
     * string from the message data. A Handler built without a Looper uses the looper of the thread
     * that constructs the activity.
     */
    Handler contactsSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            Bundle bundle = msg.getData();
            String responseMsg = bundle.getString("response");
            Toast.makeText(getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        prefsHelper = new NetworkChecker(getApplicationContext());
        sessionManager = new DatabaseHelper(getApplicationContext());
        // The database is opened only for this read and closed right after; userInfo is then used
        // without a null check wherever an access token is needed.
        sessionManager.reopenDatabase();
        userInfo = sessionManager.getUser();
        sessionManager.closeDatabase();
        appEventsLogger = AppEventsLogger.newLogger(getApplicationContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("Settings", bundle);
        appEventsLogger.logEvent("Settings");
        initViews();
    }

    /**
     * Requests the web sync
     * <p>
     * IsSynch='1'
     * AutoSync='1'
     * api to ON and OFF the web sync
     */
    public void syncWithWeb(String pendingIsSynch, String pendingIsAutoSynch) {
        AppUtils.showProgress(this, "Please wait...");
        String url = getString(R.string.api_base_url) + "SyncWithWeb" + "?IsSynch=" + pendingIsSynch + "&IsAutoSynch=" + pendingIsAutoSynch;
        // Each run of whitespace becomes a single %20, so a value with spaces does not break the
        // query string.
        url = url.replaceAll("\\s+", "%20");
        Log.e("uri", url);
        AppUtils.dismissProgress();
        // The flags are stored before the connectivity check, so the offline path through
        // ErrorActivity and onActivityResult can repeat the same request.
        this.pendingIsSynch = pendingIsSynch;
        this.pendingIsAutoSynch = pendingIsAutoSynch;
        if (prefsHelper.isConnected()) {
            requestWebSync(pendingIsSynch, pendingIsAutoSynch, url);
        } else {
            // Request code 404 makes onActivityResult retry with the values stored above.
            startActivityForResult(new Intent(SettingsActivity.this, ErrorActivity.class).putExtra("Name", "SyncWithWeb"), 404);
        }
    }

    /**
     * Sends the built URL with the user's access token through fetchWithSuffix and applies the
     * JSON reply. Success "true" with isSynch "1" sets "WebSync" true and copies autoSync into
     * "AutoSync". Success "true" with any other isSynch recreates the phone contacts table and
     * clears both preferences. Success "false" shows the server message in a dialog.
     */
    void requestWebSync(String isSynch, String autoSync, String url) {
        this.pendingIsSynch = isSynch;
        this.pendingIsAutoSynch = autoSync;
        TelebuTalkApplication.getApiService().fetchWithSuffix(userInfo.getAccessToken(), url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = response.body();
                        if (jsonObject != null) {
                            // If the body has no "Success" or "Message" key, get returns null and
                            // the call throws; the catch below only prints the trace, so the user
                            // sees no message.
                            successFlag = "" + jsonObject.get("Success").getAsBoolean();
                            responseMessage = jsonObject.get("Message").getAsString();
                            if (successFlag != null) {
                                if (successFlag.equalsIgnoreCase("true")) {
                                    if (isSynch.equals("1")) {
                                        // IsSynch: 1 always
                                        if (autoSync.equals("1")) {
                                            TelebuTalkApplication.getPreferences().putBoolean("AutoSync", true);
                                        } else {
                                            TelebuTalkApplication.getPreferences().putBoolean("AutoSync", false);
                                        }
                                        TelebuTalkApplication.getPreferences().putBoolean("WebSync", true);
                                    } else {
                                        sessionManager.reopenDatabase();
                                        sessionManager.recreatePhoneContactsTable();
                                        sessionManager.closeDatabase();
                                        TelebuTalkApplication.getPreferences().putBoolean("WebSync", false);
                                        TelebuTalkApplication.getPreferences().putBoolean("AutoSync", false);
                                    }
                                } else if (successFlag.equalsIgnoreCase("false")) {
                                    new ConfirmAlertDialog(SettingsActivity.this, 1, container)
                                            .setTitle(responseMessage)
                                            .setOkText("ok")
                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                @Override
                                                public void onAction(ConfirmAlertDialog alertDialog) {
                                                    alertDialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A 401 shows the deactivated-account dialog. Any other unsuccessful code
                    // opens ErrorActivity with request code 404, so RESULT_OK from that screen
                    // retries the sync.
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(SettingsActivity.this, sessionManager, container);
                    } else
                        startActivityForResult(new Intent(SettingsActivity.this, ErrorActivity.class).putExtra("Name", "SyncWithWeb"), 404);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                new ConfirmAlertDialog(SettingsActivity.this, 1, container)
                        .setMessage(t.getMessage())
                        .setOkText("Ok")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Builds a JSON body with QrCode and IsLoggedOut from the arguments; IsMobileLogOut is always
     * sent as the literal "1", whatever isMobileLogOut holds.
     */
    void requestLogout(String qrCode, String token, String isLoggedOut, String isMobileLogOut, String appVersion, String deviceId) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, getResources().getString(R.string.applogout_loader));
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("QrCode", qrCode);
        jsonObject.addProperty("IsLoggedOut", isLoggedOut);
        jsonObject.addProperty("IsMobileLogOut", "1");
        TelebuTalkApplication.getApiService().logoutWithQrCode(userInfo.getAccessToken(), jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                try {
                    // Retrofit returns a null body for unsuccessful HTTP codes, so the next line
                    // throws and the catch swallows it; only the progress dismissal above takes
                    // effect.
                    JsonObject jsonObject = response.body();
                    successFlag = "" + jsonObject.get("Success").getAsBoolean();
                    responseMessage = jsonObject.get("Message").getAsString();
                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("true")) {
                            // Logout clears local state in this order: set the "webloginstate"
                            // flag, delete the database file, then start SignupActivity with
                            // "from"="settings". The clear-task flags, together with finishing
                            // HomeActivity.instance and this activity, leave no earlier screen in
                            // the back stack.
                            TelebuTalkApplication.getPreferences().putBoolean("webloginstate", true);
                            sessionManager.reopenDatabase();
                            sessionManager.deleteDatabaseFile(SettingsActivity.this);
                            sessionManager.closeDatabase();
                            Intent intent = new Intent(SettingsActivity.this, SignupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("from", "settings");
                            HomeActivity.instance.finish();
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                        } else if (successFlag.equalsIgnoreCase("false")) {
                            AppUtils.dismissProgress();
                            new ConfirmAlertDialog(SettingsActivity.this, 1, container).setTitle(responseMessage).setOkText("OK")
                                    .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
            }
        });
    }

    void initViews() {
        allowContactsBox = findViewById(R.id.cb_allow_phone_contacts);
        allowContactsBox.setOnClickListener(this);
        syncContactsBox = findViewById(R.id.cb_sync_contacts_with_web);
        syncContactsBox.setOnClickListener(this);
        notificationsBox = findViewById(R.id.cb_notifications);
        notificationsBox.setOnClickListener(this);
        logoutText = findViewById(R.id.tv_logout);
        logoutText.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(logoutText);
        backText = findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backText);
        syncWebLayout = findViewById(R.id.cl_syn_with_web);
        container = findViewById(R.id.container);
        // requestContactsPermission is called with request code 3. When it returns true, the
        // contacts box is checked and locked, and the web sync section is shown.
        if (PermissionUtils.requestContactsPermission(this, 3, null)) {
            allowContactsBox.setChecked(true);
            allowContactsBox.setEnabled(false);
            syncWebLayout.setVisibility(View.VISIBLE);
        }
        // The sync box reflects the saved "AutoSync" preference, which is false when it has never
        // been written.
        syncContactsBox.setChecked(TelebuTalkApplication.getPreferences().getBoolean("AutoSync", false));
    }

    /**
     * Does nothing if AppUtils reports a sync already running. Otherwise it starts
     * ContactsSyncService with "syncComplete"="1" and AutoSync=true, plus a Messenger so the
     * service can reply to contactsSyncHandler.
     */
    void startContactsSync() {
        if (!AppUtils.isContactsSyncRunning(getApplicationContext())) {
            AppUtils.dismissProgress();
            AppUtils.showProgress(this, "Syncing Contacts...");
            Intent intent = new Intent(getApplicationContext(), ContactsSyncService.class);
            intent.putExtra("syncComplete", "1");
            intent.putExtra("AutoSync", true);
            intent.putExtra("messenger", new Messenger(contactsSyncHandler));
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 404 with RESULT_OK retries the web sync; any other result leaves the
        // preferences unchanged.
        if (requestCode == 404 && resultCode == RESULT_OK) {
            syncWithWeb(pendingIsSynch, pendingIsAutoSynch);
        }
    }

    @Override
    public void onClick(View v) {
        // One empty Bundle is created per click and shared by the analytics events logged from the
        // dialog callbacks.
        Bundle bundle = new Bundle();
        ConfirmAlertDialog alertDialog;
        switch (v.getId()) {
            case R.id.cb_allow_phone_contacts:
                // isChecked already shows the state after this click. Unchecking only hides the
                // sync section; the permission itself is not revoked here.
                if (allowContactsBox.isChecked()) {
                    if (PermissionUtils.requestContactsPermission(SettingsActivity.this, 3, null)) {
                        syncWebLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    syncWebLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.cb_sync_contacts_with_web:
                // The box has already toggled on, so Cancel sets it back to unchecked and OK keeps
                // it checked.
                if (syncContactsBox.isChecked()) {
                    alertDialog = new ConfirmAlertDialog(SettingsActivity.this, 2, container)
                            .setTitle(" By Enabling autosync all your mobile contacts will be synced automatically to your grptalk Web account")
                            .setOkText("Ok")
                            .setExtraButtonText("Cancel")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                    // syncWithWeb returns once the request is queued, so the
                                    // contacts sync service starts while the web request is still
                                    // pending.
                                    syncWithWeb("1", "1");
                                    startContactsSync();
                                    firebaseAnalytics.logEvent("grptalkContactSync_web_yes", bundle);
                                    appEventsLogger.logEvent("grptalkContactSync_web_yes");
                                }
                            })
                            .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                    syncContactsBox.setChecked(false);
                                }
                            });
                } else {
                    alertDialog = new ConfirmAlertDialog(SettingsActivity.this, 2, container)
                            .setTitle("By Disabling autosync all your mobile contacts will be removed from your Talk Web account")
                            .setOkText("Ok")
                            .setExtraButtonText("Cancel")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                    // Disabling still sends IsSynch "1", so a successful reply
                                    // keeps "WebSync" true and only sets "AutoSync" false.
                                    syncWithWeb("1", "0");
                                    firebaseAnalytics.logEvent("grptalkContactSync_web_no", bundle);
                                    appEventsLogger.logEvent("grptalkContactSync_web_no");
                                }
                            })
                            .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                    syncContactsBox.setChecked(true);
                                }
                            });
                }
                // The dialog cannot be dismissed by tapping outside it, so the user must press OK
                // or Cancel, and the checkbox state stays matched to that choice.
                alertDialog.setCancelable(false);
                alertDialog.show();
                break;
            case R.id.tv_logout:
                alertDialog = new ConfirmAlertDialog(SettingsActivity.this, 2, container)
                        .setTitle("Are you sure want to logout?")
                        .setOkText("Ok")
                        .setExtraButtonText("Cancel")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog alertDialog) {
                                alertDialog.dismiss();
                                UUID uuid = UUID.randomUUID();
                                // Logout passes the barcode saved under "resultbarcode", "1" for
                                // IsLoggedOut, the version name and a new random UUID as the
                                // device id.
                                requestLogout(TelebuTalkApplication.getPreferences().getString("resultbarcode"), userInfo.getAccessToken(), "1", "2", getResources().getString(R.string.version_name), String.valueOf(uuid));
                            }
                        })
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.setCancelable(false);
                alertDialog.show();
                break;
            case R.id.tv_back:
                onBackPressed();
                break;


        }
    }
}
