/*
 * Lets the user turn web contact sync and auto-sync on or off and start a manual contacts sync.
 * Each checkbox tap opens a confirm dialog; confirming sends a pair of "1"/"0" flags (web sync,
 * auto-sync) to the server through updateSyncSettings, and only a "true" status in the reply
 * changes the WebSync/AutoSync preferences and the visibility of the auto-sync box and Sync Now
 * button, while cancelling puts the checkbox back. A non-401 network error opens ErrorActivity
 * with request code 404, and a RESULT_OK return resends the last flags, which survive recreation
 * through the saved instance state. Sync Now starts ContactsSyncService with a Messenger whose
 * reply is shown as a toast.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.db.SessionManager;
import com.zentador.grptalk.model.UserAccount;
import com.zentador.grptalk.services.ContactsSyncService;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;

public class SyncWithWebActivity extends BaseActivity implements View.OnClickListener {

    TextView syncStatusText;
    CheckBox syncContactsCheck, autoSyncCheck;
    Button syncNowButton;
    ImageButton backButton;
    LinearLayout topLayout;
    public CoordinatorLayout rootLayout;
    public SharedPreferences prefs;
    RequestQueue requestQueue;
    UserAccount userProfile;
    SessionManager databaseHelper;
    ConnectionChecker connectionChecker;
    /**
     * Status and message copied from the most recent parsed server reply.
     */
    String serverMessage, syncStatus;
    /**
     * The last flags sent; onActivityResult resends them after a retry from ErrorActivity, and
     * they are kept across recreation.
     */
    String syncWebFlag, autoSyncFlag;
    FirebaseAnalytics analytics;

    /**
     * By the time this runs the checkbox already shows its new state. Enabling sends ("1", "0"),
     * so switching web sync on here always starts with auto-sync off; disabling sends ("0", "0");
     * cancelling restores the previous check state.
     */
    View.OnClickListener syncToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (syncContactsCheck.isChecked()) {
                MessageDialog confirmDialog = new MessageDialog(SyncWithWebActivity.this, 2, rootLayout)
                        .setMessage("By enabling this all your mobile contacts can be accessible from your grptalk web account")
                        .setConfirmText("Ok")
                        .setCancelText("Cancel")
                        .setConfirmListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog messageDialog) {
                                messageDialog.dismiss();
                                updateSyncSettings("1", "0");
                            }
                        })
                        .setCancelListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog messageDialog) {
                                syncContactsCheck.setChecked(false);
                                messageDialog.dismiss();
                            }
                        });
                // The dialog is made non-cancelable so that it closes only through one of its two
                // buttons, each of which either sends the request or reverts the checkbox.
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            } else {
                MessageDialog confirmDialog = new MessageDialog(SyncWithWebActivity.this, 2, rootLayout)
                        .setMessage("By disabling this all your mobile contacts will be removed from your grptalk web account")
                        .setConfirmText("Ok")
                        .setCancelText("Cancel")
                        .setConfirmListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog messageDialog) {
                                messageDialog.dismiss();
                                updateSyncSettings("0", "0");
                            }
                        })
                        .setCancelListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog messageDialog) {
                                messageDialog.dismiss();
                                syncContactsCheck.setChecked(true);
                            }
                        });
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            }
        }
    };

    /**
     * Binds the views and restores the checkboxes from preferences; prefs must already be set,
     * which onCreate does before calling this.
     */
    private void initViews() {
        syncStatusText = (TextView) findViewById(R.id.txtsyncmymobile);
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        syncContactsCheck = (CheckBox) findViewById(R.id.chksyncmymobile);
        syncContactsCheck.setOnClickListener(syncToggleListener);
        autoSyncCheck = (CheckBox) findViewById(R.id.chkenableautosync);
        autoSyncCheck.setOnClickListener(this);
        syncNowButton = (Button) findViewById(R.id.btnsyncnow);
        ViewUtils.styleButton(syncNowButton);
        syncNowButton.setOnClickListener(this);
        topLayout = (LinearLayout) findViewById(R.id.lyttop);
        topLayout.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        syncContactsCheck.setChecked(prefs.getBoolean("WebSync", false));
        // The auto-sync box and Sync Now button are made visible only when web sync is stored as
        // on; otherwise they keep their layout visibility.
        if (syncContactsCheck.isChecked()) {
            syncNowButton.setVisibility(View.VISIBLE);
            autoSyncCheck.setVisibility(View.VISIBLE);
        }
        autoSyncCheck.setChecked(prefs.getBoolean("AutoSync", false));
    }

    /**
     * Remembers the flags for a possible retry, shows a progress dialog, then posts the request
     * with the user's auth token and app version; both listeners dismiss the dialog first.
     */
    void updateSyncSettings(String webSync, String autoSync) {
        syncWebFlag = webSync;
        autoSyncFlag = autoSync;
        AppUtils.showProgressDialog(SyncWithWebActivity.this, "Please wait...");

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                try {
                    ResponseParser rp = new ResponseParser();
                    // A null reply is not parsed, so syncStatus and serverMessage keep whatever
                    // they already held.
                    if (response != null) {
                        rp.parse(response);
                        syncStatus = rp.status;
                        serverMessage = rp.message;
                    }
                    if (syncStatus != null) {
                        // The status is compared case-insensitively: "true" applies the change,
                        // "false" reverts and shows the server message, and any other non-null
                        // value only dismisses the progress dialog.
                        if (syncStatus.equalsIgnoreCase("true")) {
                            // Web sync on: AutoSync follows the second flag, e.g. ("1", "1")
                            // stores AutoSync true and WebSync true and shows both controls.
                            if (webSync.equals("1")) {
                                if (autoSync.equals("1")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("AutoSync", true);
                                    editor.apply();
                                } else {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("AutoSync", false);
                                    editor.apply();
                                }
                                autoSyncCheck.setVisibility(View.VISIBLE);
                                syncNowButton.setVisibility(View.VISIBLE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("WebSync", true);
                                editor.apply();
                            } else {
                                // Web sync off: the locally stored sync data is cleared, both
                                // controls are hidden and both preferences, plus the auto-sync
                                // box, are set to false.
                                databaseHelper.openDatabase();
                                databaseHelper.clearSyncData();
                                databaseHelper.closeDatabase();
                                autoSyncCheck.setVisibility(View.GONE);
                                syncNowButton.setVisibility(View.GONE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("WebSync", false);
                                editor.putBoolean("AutoSync", false);
                                autoSyncCheck.setChecked(false);
                                editor.apply();
                            }
                        } else if (syncStatus.equalsIgnoreCase("false")) {
                            // The preferences were not touched on this path, so reading them puts
                            // both checkboxes back to their last confirmed state.
                            syncContactsCheck.setChecked(prefs.getBoolean("WebSync", false));
                            autoSyncCheck.setChecked(prefs.getBoolean("AutoSync", false));
                            new MessageDialog(SyncWithWebActivity.this, 1, rootLayout)
                                    .setMessage(serverMessage)
                                    .setConfirmText("ok")
                                    .setConfirmListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog messageDialog) {
                                            messageDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // A null status, for example from a null reply on the first request, only
                        // shows a generic error toast.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception while parsing or applying the reply reverts both checkboxes
                    // from the stored preferences.
                    syncContactsCheck.setChecked(prefs.getBoolean("WebSync", false));
                    autoSyncCheck.setChecked(prefs.getBoolean("AutoSync", false));
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                }


            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                // A 401 goes to the shared unauthorized handler; any other HTTP code, or no
                // response at all, opens ErrorActivity for a retry under request code 404.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401)
                        AppUtils.handleUnauthorized(SyncWithWebActivity.this, databaseHelper, rootLayout);
                    else {
                        startActivityForResult(new Intent(SyncWithWebActivity.this, ErrorActivity.class).putExtra("Name", "SyncWithWeb"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(SyncWithWebActivity.this, ErrorActivity.class).putExtra("Name", "SyncWithWeb"), 404);
                }
            }
        };

        // The app version name from resources is sent along with every sync settings request.
        String versionName = getResources().getString(R.string.version_name);
        ApiClient.updateWebSync(webSync, autoSync, userProfile.authToken, versionName, requestQueue, responseListener, errorListener);
    }

    /**
     * Does nothing while a contacts sync is already running; otherwise it swaps any open progress
     * dialog for a "Syncing Contacts..." one, which syncResultHandler dismisses.
     */
    void startContactsSync() {
        if (!AppUtils.isContactsSyncRunning(getApplicationContext())) {
            AppUtils.dismissProgressDialog();
            AppUtils.showProgressDialog(SyncWithWebActivity.this, "Syncing Contacts...");
            Intent syncIntent = new Intent(getApplicationContext(), ContactsSyncService.class);
            syncIntent.putExtra("syncComplete", "1");
            syncIntent.putExtra("AutoSync", true);
            syncIntent.putExtra("messenger", new Messenger(syncResultHandler));
            startService(syncIntent);
        }
    }

    /**
     * Receives the reply that ContactsSyncService sends through the Messenger, closes the progress
     * dialog and toasts the bundle's "response" string.
     */
    Handler syncResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgressDialog();
            Bundle bundle = msg.getData();
            Toast.makeText(getApplicationContext(), bundle.getString("response"), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 404 is the only request code used here; RESULT_OK resends the remembered flags, and any
        // other result leaves the screen unchanged.
        switch (requestCode) {
            case 404:
                if (resultCode == RESULT_OK) {
                    updateSyncSettings(syncWebFlag, autoSyncFlag);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Empty parameter bundle for the analytics events logged below.
        final Bundle params = new Bundle();
        switch (v.getId()) {
            case R.id.chkenableautosync:
                // The box already shows its new state: turning it on sends ("1", "1"), turning it
                // off sends ("1", "0") and keeps web sync on; cancelling restores the box.
                if ((autoSyncCheck).isChecked()) {
                    MessageDialog confirmDialog = new MessageDialog(SyncWithWebActivity.this, 2, rootLayout)
                            .setMessage("By enabling autosync all your mobile contacts will be synced automatically to your grptalk web account")
                            .setConfirmText("Ok")
                            .setCancelText("Cancel")
                            .setConfirmListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog) {
                                    messageDialog.dismiss();
                                    updateSyncSettings("1", "1");
                                    analytics.logEvent("grptalkContactSync_web_yes", params);//Analytics
                                }
                            })
                            .setCancelListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog) {
                                    messageDialog.dismiss();
                                    autoSyncCheck.setChecked(false);
                                }
                            });
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                } else {
                    MessageDialog confirmDialog = new MessageDialog(SyncWithWebActivity.this, 2, rootLayout)
                            .setMessage(getResources().getString(R.string.sync_msg_content))
                            .setConfirmText("Ok")
                            .setCancelText("Cancel")
                            .setConfirmListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog) {
                                    messageDialog.dismiss();
                                    updateSyncSettings("1", "0");
                                    analytics.logEvent("grptalkContactSync_web_no", params);//Analytics
                                }
                            })
                            .setCancelListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog) {
                                    messageDialog.dismiss();
                                    autoSyncCheck.setChecked(true);
                                }
                            });
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
                break;
            case R.id.btnsyncnow:
                // The manual sync starts only when the contacts permission check passes on this
                // tap.
                if (PermissionUtils.checkContactsPermissions(SyncWithWebActivity.this, 3, rootLayout)) {
                    startContactsSync();
                }
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_with_web);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The account is read once; its auth token goes with every request from this screen.
        databaseHelper = new SessionManager(getApplicationContext());
        databaseHelper.openDatabase();
        userProfile = databaseHelper.getUserAccount();
        databaseHelper.closeDatabase();
        connectionChecker = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        final Bundle params = new Bundle();
        analytics.logEvent("SyncWithWeb_",params);//Analytics
        initViews();
        // Restores the flags so that a retry after the activity was recreated, such as on return
        // from ErrorActivity, resends the same values.
        if (savedInstanceState != null) {
            syncWebFlag = savedInstanceState.getString("syncWebFlag");
            autoSyncFlag = savedInstanceState.getString("autoSyncFlag");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("syncWebFlag", syncWebFlag);
        outState.putString("autoSyncFlag", autoSyncFlag);
    }
}
