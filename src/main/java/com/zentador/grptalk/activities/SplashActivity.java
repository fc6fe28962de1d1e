/*
 * Shows the splash layout, reads the stored user account once, then asks Firebase Dynamic Links
 * whether the launching intent carries a pending link. A link with an "st" query value sends a
 * signed-in user (non-null auth token) straight on: "CreateGroup" opens group creation, and any
 * other value opens quick member editing when the IsAllowQuickCall preference allows it. Every
 * other outcome, including a lookup failure, runs the startup permission check and, if it passes,
 * posts a 3-second delayed message that opens the home screen or the how-it-works screen. The
 * permission result callback repeats that check, so navigation can still start after the user
 * answers a prompt, and onDestroy drops any pending delayed message.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.db.SessionManager;
import com.zentador.grptalk.model.UserAccount;
import com.zentador.grptalk.utils.PermissionUtils;

public class SplashActivity extends AppCompatActivity {
    RelativeLayout rootLayout;
    Message delayMessage;
    Handler destinationHandler;
    UserAccount userProfile;
    SessionManager databaseHelper;
    SharedPreferences prefs;
    FirebaseAnalytics analytics;
    /**
     * Holds the "st" query value of the processed dynamic link, or null when there was none; it is
     * handed to HowItworksActivity and QuickEditMembersActivity.
     */
    String deeplink;

    /**
     * Set from the pending link data in handleDynamicLink and used there to decide whether the
     * "st" value is read.
     */
    Uri dynamicLinkUri = null;
    boolean hasDynamicLink = false;

    /**
     * Builds a handler whose what == 0 message picks the destination from the signed-in state,
     * then posts that message 3000 ms later; onDestroy removes what == 0 messages so a destroyed
     * splash does not navigate afterwards.
     */
    void scheduleNavigation() {
        destinationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // A non-null auth token counts as signed in; userProfile was loaded in
                        // onCreate before any of this can run.
                        if (userProfile.authToken != null) {
                            try {
                                com.crashlytics.android.a_2.a(userProfile.mobileNumber);
                                com.crashlytics.android.a_2.b(userProfile.userName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Copies the grpId, key, isStarted and batchId extras of the launching
                            // intent onto the home intent and tags the origin as "splash"; an
                            // extra that is absent is copied as null.
                            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                            Intent incomingIntent= getIntent();
                            intent.putExtra("grpId", incomingIntent.getStringExtra("grpId"));
                            intent.putExtra("key", incomingIntent.getStringExtra("key"));
                            intent.putExtra("isStarted", incomingIntent.getStringExtra("isStarted"));
                            intent.putExtra("batchId", incomingIntent.getStringExtra("batchId"));
                            intent.putExtra("from", "splash");
                            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                            // HomeActivity in the task instead of stacking another copy on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            // Signed-out users get the deeplink value, which is still null unless
                            // a link carrying an "st" parameter was processed.
                            startActivity(new Intent (SplashActivity.this, HowItworksActivity.class).putExtra("deeplink", deeplink));
                            finish();
                        }
                        // Applies the slide animation for whichever activity was just started; it
                        // has to come after startActivity to take effect.
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        //wait for 3 seconds
        delayMessage = new Message();
        // What code 0 is the only case the handler acts on and the one onDestroy removes.
        delayMessage.what = 0;
        destinationHandler.sendMessageDelayed(delayMessage, 3000);

    }

    /**
     * Navigation is decided inside the listeners. On failure a log entry is written and the
     * normal delayed navigation follows once the startup permissions pass.
     */
    public void handleDynamicLink(){

        // Both listeners are registered with this activity as scope, so the Tasks library detaches
        // them when the activity stops.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            dynamicLinkUri = pendingDynamicLinkData.getLink();

                            if (dynamicLinkUri!=null && dynamicLinkUri.toString().length() > 0) {
                                hasDynamicLink = true;
                            }
                            if (dynamicLinkUri != null) {
                                // Reads the "st" query parameter, e.g. a link ending in
                                // "?st=CreateGroup" gives deeplink "CreateGroup"; a link without
                                // it leaves deeplink null.
                                Uri url = Uri.parse(dynamicLinkUri.toString());
                                url.getQueryParameterNames();
                                deeplink = url.getQueryParameter("st");
                            }

                            if (dynamicLinkUri != null) {
                                Bundle params = new Bundle();
                                if (deeplink!=null) {
                                    // Case-sensitive match; any other non-null value takes the
                                    // quick-edit branch below.
                                    if (deeplink.equals("CreateGroup")) {
                                        // A signed-in user skips both the permission check and the
                                        // 3-second delay and goes straight to CreateGroupActivity.
                                        if (userProfile.authToken != null) {
                                            // Removes every '+' and space from the mobile number
                                            // before logging, e.g. "+1 555 0100" becomes
                                            // "15550100".
                                            String newVal = userProfile.mobileNumber.replaceAll("\\+", "");
                                            newVal=newVal.replace(" ","");
                                            params.putString("UserMobileno", newVal);
                                            analytics.logEvent("dynamic_link_app_open", params);
                                            Intent in = new Intent(SplashActivity.this, CreateGroupActivity.class);
                                            in.putExtra("from","home");
                                            startActivity(in);
                                            finish();
                                        } else {
                                            // Request code 3 is used for every startup permission
                                            // check in this class; navigation is scheduled only
                                            // when the check passes right away.
                                            if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                                scheduleNavigation();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Any non-"CreateGroup" link value ends up here; quick
                                        // edit needs both a signed-in user and the preference gate
                                        // described below.
                                        if (userProfile.authToken != null) {
                                            // Quick edit opens only when the IsAllowQuickCall
                                            // preference is "1" (default "0"). Otherwise the
                                            // normal delayed navigation follows.
                                            if(prefs.getString("IsAllowQuickCall","0").equals("1")) {
                                                String newVal = userProfile.mobileNumber.replaceAll("\\+", "");
                                                newVal=newVal.replace(" ","");
                                                params.putString("UserMobileno", newVal);
                                                analytics.logEvent("dynamic_link_app_open", params);
                                                Intent in = new Intent(SplashActivity.this, QuickEditMembersActivity.class);
                                                in.putExtra("deeplink", deeplink);
                                                startActivity(in);
                                                finish();
                                            } else if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                                scheduleNavigation();
                                            }
                                        } else {
                                            if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                                scheduleNavigation();
                                            }
                                        }
                                    }
                                }
                                else{
                                    // No Deeplink
                                    if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                        scheduleNavigation();
                                    }
                                }
                            } else if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                scheduleNavigation();
                            }

                        }
                        else{
                            // No dynamic link found
                            if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                                scheduleNavigation();
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed lookup falls back to the same permission-gated delayed
                        // navigation as a launch without a link.
                        Log.e("", "getDynamicLink:onFailure", e);
                        if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
                            scheduleNavigation();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Passed to every startup permission check.
        rootLayout = (RelativeLayout) findViewById(R.id.container);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The account is read once and the database closed at once; the listeners and the delayed
        // handler read userProfile later.
        databaseHelper = new SessionManager(getApplicationContext());
        databaseHelper.openDatabase();
        userProfile = databaseHelper.getUserAccount();
        databaseHelper.close();

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        //Check Dynamic Link
        handleDynamicLink();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-runs the startup check after any permission answer, whatever the request code; the
        // delayed navigation is scheduled only once every required permission passes.
        if (PermissionUtils.checkStartupPermissions(SplashActivity.this, 3, rootLayout)) {
            scheduleNavigation();
        }

    }

    @Override
    protected void onDestroy() {
        // The handler is still null when navigation was never scheduled, for example when a
        // dynamic link opened another screen directly.
        if (destinationHandler != null) {
            destinationHandler.removeMessages(0);
        }
        super.onDestroy();
    }
}
