/*
 * Routes the app's entry intent once permissions allow it, and the permission checks in onCreate,
 * onActivityResult and the request-code-3 permission callback all lead to openNextScreen. That
 * method reads the stored user, takes the route key from the "from" extra or else from the intent
 * action, and sends a user without an access token to HowitWorksActivity. A logged-in user goes to
 * HomeActivity or CreateGroupActivity, or, after a contacts-permission check under code 4, to
 * QuickEditMembersActivity. When quick talk is disabled in preferences, a blocking dialog closes
 * the activity instead. A later code-4 grant finishes the quick-talk route in
 * onRequestPermissionsResult.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.PermissionUtils;

public class InterfaceActivity extends AppCompatActivity {
    LoginResponse user;
    DatabaseHelper dbHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any returned result, whatever the requestCode is, so coming back from any
        // started screen repeats the permission check and can route onward.
        if (PermissionUtils.checkPermissions(this, 3, null)) {
            // Permission Granted
            openNextScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interface);

        // Request code 3 is the one onRequestPermissionsResult handles, so a grant that arrives
        // later leads to the same openNextScreen call.
        if (PermissionUtils.checkPermissions(this, 3, null)) {
            // Permission Granted
            openNextScreen();
        }
    }

    void openNextScreen() {
        dbHelper = new DatabaseHelper(getApplicationContext());

        //check user is login
        dbHelper.reopenDatabase();
        // The database is reopened just before the read and closed right after it, so no handle
        // stays open while the activity routes away.
        user = dbHelper.getUser();
        dbHelper.close();

        Intent intent = getIntent();
        String from = intent.getStringExtra("from");

        // The "from" extra takes priority, and the intent action is only the fallback route key.
        if(from == null){
            from = intent.getAction();
        }

        Log.e("from",from);

        Intent toIntent;
        // A non-null access token marks a logged-in user; without it, every route key leads to
        // HowitWorksActivity.
        if (user.getAccessToken() != null) {
            // Show alert dialog if user is not allowed to take quick call

            if (from.equals("quicktalk") && TelebuTalkApplication.getPreferences().getString("IsAllowQuickCall","0").equals("0")){
                ConfirmAlertDialog dialog = new ConfirmAlertDialog(this, 3, null)
                        .setTitle("Quick Talk is not available")
                        .setMessage("")
                        .setOkText("Ok")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                InterfaceActivity.this.finish();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                return;
            }else {
                // Any route key other than these three starts nothing, and the activity stays
                // open.
                switch (from) {
                    case "qrlogin":
                        toIntent = new Intent(this, HomeActivity.class);
                        toIntent.putExtra("from", from);
                        // CLEAR_TOP drops activities above an existing HomeActivity instead of
                        // stacking a new one on top of them.
                        toIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(toIntent);
                        finish();
                        break;

                    case "creategroup":
                        toIntent = new Intent(this, CreateGroupActivity.class);
                        toIntent.putExtra("from", "home");
                        startActivity(toIntent);
                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        finish();
                        break;

                    case "quicktalk":
                        // If contacts permission is not yet granted, nothing opens here, and the
                        // quick-talk screen is opened later by onRequestPermissionsResult case 4.
                        if (PermissionUtils.requestContactsPermission(this, 4, null)) {
                            // Permission Granted
                            toIntent = new Intent(this, QuickEditMembersActivity.class);
                            startActivity(toIntent);
                            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                            finish();
                        }

                        break;
                }
            }
        } else {
            toIntent = new Intent(this, HowitWorksActivity.class);
            startActivity(toIntent);
            finish();
        }

        // Runs after every route except the blocked quick-talk dialog, including the case of an
        // unknown route key.
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                if (PermissionUtils.checkPermissions(this, 3, null)) {
                    // Permission Granted
                    openNextScreen();
                }
                break;
            }

            case 4:{
                // Repeats the quick-talk branch of openNextScreen, so both places must open the
                // same screen.
                if (PermissionUtils.requestContactsPermission(this, 4, null)) {
                    // Permission Granted
                    Intent toIntent = new Intent(this, QuickEditMembersActivity.class);
                    startActivity(toIntent);
                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                    finish();
                }

                break;
            }
        }
    }
}
