/*
 * Runs the settings screen: a back button, a row that opens SyncWithWebActivity and a row that
 * opens TermsOfUseActivity with from set to "faqs". It also has a contacts sync path. When
 * PermissionUtils.checkPermission passes for request code 3, in either the permission callback or
 * onActivityResult, syncContacts starts ContactsSyncService with a Messenger for messageHandler,
 * which hides the progress dialog and shows the service's reply as a toast.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.services.ContactsSyncService;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton;
    RelativeLayout middleLayout,syncLayout,faqLayout;

    CoordinatorLayout coordinatorLayout;
    FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // A "Settings" event with empty parameters is logged each time the screen is created.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle params = new Bundle();
        analytics.logEvent("Settings", params);

        initViews();
    }

    void initViews() {
        middleLayout = (RelativeLayout) findViewById(R.id.lytMiddile);
        AppUtils.adjustLayout(getApplicationContext(),middleLayout);
        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        syncLayout = (RelativeLayout) findViewById(R.id.rlytsync);
        ViewUtils.applyClickEffect(syncLayout);
        syncLayout.setOnClickListener(this);
        faqLayout = (RelativeLayout) findViewById(R.id.rlytfaq);
        ViewUtils.applyClickEffect(faqLayout);
        faqLayout.setOnClickListener(this);
    }

    void syncContacts() {
        // No second service start or progress dialog is made while AppUtils reports a sync already
        // running.
        if(!AppUtils.isContactsSyncRunning(getApplicationContext())) {
            AppUtils.dismissProgress();
            AppUtils.showProgress(this,"Syncing Contacts...");
            Intent intent = new Intent(getApplicationContext(), ContactsSyncService.class);
            // The Messenger wraps messageHandler so the service can send its result back to this
            // activity.
            intent.putExtra("syncComplete","1");
            intent.putExtra("messenger", new Messenger(messageHandler));
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the returning-activity path and the permission-result path use request code 3 and
        // recheck the permission before syncing.
        if(requestCode == 3) {
            if(PermissionUtils.checkPermission(this, requestCode, coordinatorLayout)) {
                syncContacts();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 3) {
            if(PermissionUtils.checkPermission(this, requestCode, coordinatorLayout)) {
                syncContacts();
            }
        }
    }

    /**
     * Created as a field during activity construction on the main thread, so its messages are
     * handled on the UI thread. It expects the reply text under the "response" key of the message
     * data.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            Bundle bundle = msg.getData();
            Toast.makeText(getApplicationContext(),bundle.getString("response"),Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack : {
                // The back icon does the same thing as the system back key.
                onBackPressed();
            }break;
            case R.id.rlytsync : {
                startActivity(new Intent(SettingsActivity.this, SyncWithWebActivity.class));
                // The new screen slides in using the paired enter and exit animations.
                overridePendingTransition(R.anim.move_right_in_activity,R.anim.move_left_out_activity);
            }break;
            case R.id.rlytfaq : {
                Intent intent = new Intent(SettingsActivity.this, TermsOfUseActivity.class);
                intent.putExtra("from","faqs");
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity,R.anim.move_left_out_activity);
            }break;
            default : break;
        }
    }
}
