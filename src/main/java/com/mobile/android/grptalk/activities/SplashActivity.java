/*
 * Launch screen that decides where to go from the stored user session and any Firebase dynamic
 * link. onCreate reads the user from the database, then handleDynamicLink resolves the launch
 * intent's link. A logged-in user with a CreateGroup step, or with another step while quick calls
 * are allowed, goes straight to that screen. Otherwise, once checkPermissions passes,
 * scheduleNavigation posts a two-second delayed message that opens HomeActivity or
 * HowitWorksActivity. When permissions are not yet granted, onRequestPermissionsResult schedules
 * the navigation instead. onDestroy removes the pending message.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.PermissionUtils;

public class SplashActivity extends AppCompatActivity {
    Uri dynamicLink = null;
    boolean linkFound = false;

    CoordinatorLayout container;

    /**
     * The st query parameter of the dynamic link. It is null when there is no link or no such
     * parameter, and it is forwarded to HowitWorksActivity.
     */
    String linkStep;
    Message delayedMessage;
    Handler delayedHandler;
    /**
     * Read once in onCreate. A non-null access token means a logged-in user and decides every
     * branch below.
     */
    LoginResponse userSession;
    DatabaseHelper databaseHelper;
    FirebaseAnalytics analytics;

    AppEventsLogger appEvents;


    /**
     * Message what 0 is posted with a 2000 ms delay. When it fires, a logged-in user goes to
     * HomeActivity and anyone else goes to HowitWorksActivity with the link step. The splash then
     * finishes in both cases. onDestroy removes this message so a destroyed splash starts nothing.
     */
    void scheduleNavigation() {

        delayedHandler = new Handler() {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        if (userSession.getAccessToken() != null) {
                            try {
                                // Crash reports are tagged with the user's number and name. Any
                                // exception here is printed and does not block navigation.
                                com.crashlytics.android.Crashlytics.setUserIdentifier(userSession.getMobileNumber());
                                com.crashlytics.android.Crashlytics.setUserName(userSession.getUsername());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Home Intent if user Session present
                            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                            // The grpId, key, isStarted and batchId extras of the launching intent
                            // are copied onto the home intent. CLEAR_TOP brings an existing
                            // HomeActivity forward instead of stacking a new one.
                            Intent i = getIntent();
                            intent.putExtra("grpId", i.getStringExtra("grpId"));
                            intent.putExtra("key", i.getStringExtra("key"));
                            intent.putExtra("isStarted", i.getStringExtra("isStarted"));
                            intent.putExtra("batchId", i.getStringExtra("batchId"));
                            intent.putExtra("from", "splash");

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(SplashActivity.this, HowitWorksActivity.class).putExtra("deeplink", linkStep));
                        }
                        finish();
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        delayedMessage = new Message();
        delayedMessage.what = 0;
        delayedHandler.sendMessageDelayed(delayedMessage, 2000);
    }

    /**
     * Navigation is scheduled from the success and failure listeners or from onRequestPermissionsResult.
     * On failure the error is logged and the user goes on as without a link.
     */
    public void handleDynamicLink() {

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            dynamicLink = pendingDynamicLinkData.getLink();
                            if (dynamicLink != null) {
                                if (dynamicLink.toString().length() > 0) {
                                    linkFound = true;
                                }

                                Uri uri = Uri.parse(dynamicLink.toString());
                                uri.getQueryParameterNames();
                                // For example, a link ending in "?st=CreateGroup" opens
                                // CreateGroupActivity straight away for a logged-in user. A user
                                // without a session instead passes the permission check, then
                                // reaches HowitWorksActivity with deeplink "CreateGroup".
                                linkStep = uri.getQueryParameter("st");
                                if (dynamicLink == null) {
                                    return;
                                } else {
                                    Bundle bundle = new Bundle();

                                    if (linkStep != null) {
                                        if (linkStep.equals("CreateGroup")) {
                                            if (userSession.getAccessToken() != null) {

                                                bundle.putString("UserMobileno", userSession.getMobileNumber().replaceAll("\\+", "").replace(" ", ""));
                                                Intent intent = new Intent(SplashActivity.this, CreateGroupActivity.class);
                                                intent.putExtra("from", "home");
                                                startActivity(intent);
                                                finish();
                                                return;
                                            }
                                            // A false result stops here. Navigation then waits for
                                            // onRequestPermissionsResult to recheck and schedule
                                            // it.
                                            if (!PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                                                return;
                                            }
                                        } else {
                                            // For any other step the quick-call screen opens only
                                            // when IsAllowQuickCall is "1" (it defaults to "0");
                                            // otherwise the user goes on as without a link.
                                            if (userSession.getAccessToken() != null && TelebuTalkApplication.getPreferences().getString("IsAllowQuickCall", "0").equals("1")) {
                                                bundle.putString("UserMobileno", userSession.getMobileNumber().replaceAll("\\+", "").replace(" ", ""));
                                                Intent intent = new Intent(SplashActivity.this, QuickEditMembersActivity.class);
                                                intent.putExtra("deeplink", linkStep);
                                                startActivity(intent);
                                                finish();
                                                return;
                                            }
                                            if (!PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                                                return;
                                            }
                                        }

                                    } else if (!PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                                        return;
                                    }
                                }
                            } else if (!PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                                return;
                            }
                        } else if (!PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                            return;
                        }
                        // Reached only after a permission check has passed on every path without a
                        // direct jump.
                        scheduleNavigation();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the link is ignored and the flow continues as if none were
                        // present, still gated by permissions.
                        Log.e("", "getDynamicLink:onFailure", e);
                        if (PermissionUtils.checkPermissions(SplashActivity.this, 3, container)) {
                            scheduleNavigation();
                        }
                    }
                });
    }

    /**
     * The window draws the system bar backgrounds and has no layout limits. The user is read and
     * the database closed before handleDynamicLink, so userSession is set when its listeners run.
     * container is looked up first because every permission check receives it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelper.reopenDatabase();
        userSession = databaseHelper.getUser();
        databaseHelper.close();
        container = (CoordinatorLayout) findViewById(R.id.container);
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        appEvents = AppEventsLogger.newLogger(this.getApplicationContext());
        //to start dynamic link handling
        handleDynamicLink();
    }


    /**
     * Navigation is scheduled only when checkPermissions now returns true. Otherwise the splash
     * stays until the next result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(PermissionUtils.checkPermissions(SplashActivity.this, 3, container)){
            scheduleNavigation();
        }

    }

    @Override
    protected void onDestroy() {
        // The handler exists only once scheduleNavigation has run, hence the null check. Removing
        // what 0 stops a pending navigation after destruction.
        if (delayedHandler != null) {
            delayedHandler.removeMessages(0);
        }
        super.onDestroy();
    }
}
