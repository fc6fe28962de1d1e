/*
 * Lets the user change four options of one group call (dial-in, mute dial, allow non-members and
 * open bridge), starting from the GroupCall in the "grpcall" intent extra. Done sends the checkbox
 * states to the server through ApiClient.updateGroupSettings. On a "true" status, the server's
 * returned values are written into the local record through SessionManager and handed back as the
 * activity result, together with the call templates. Server errors other than 401 and 403 open
 * ErrorActivity with request code 404, and an OK result from it repeats the save. Mute dial is
 * locked or explained depending on the call's status and schedule.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.CallTemplate;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AdavencedSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The String fields hold the last parsed server response and are read only inside the success
     * listener.
     */
    CheckBox dialInCheckBox,muteDialCheckBox,allowNonMemCheckBox,openBridgeCheckBox;
    Button doneButton;
    LinearLayout middleLayout,backgroundLayout,topLayout,dialInOnlyLayout,openBridgeLayout;
    TextView muteDialTextView,muteDescTextView;
    ImageView backImage;
    CoordinatorLayout rootLayout;
    ConnectionChecker networkChecker;
    /**
     * Set from the intent in populateSettings. Its groupId keys every save, and its fields are
     * overwritten with the server's values after a successful save.
     */
    GroupCall groupCall;
    UserAccount userProfile;
    SessionManager databaseHelper;
    FirebaseAnalytics analytics;
    SharedPreferences preferences;
    String responseStatus,responseMessage,bridgeSetting,allowNonMembers,muteDialSetting,dialInSetting,openBridgeSetting;
    RequestQueue requestQueue;
    /**
     * Templates from the last settings response, returned to the caller under "templateVos".
     */
    ArrayList<CallTemplate> templates =new ArrayList<>();
    /**
     * Loads the stored user account once, because every save sends its userId; the request queue
     * is the application-wide Volley queue. The views must exist before populateSettings sets
     * their checked state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adavenced_settings);
        databaseHelper=new SessionManager(getApplicationContext());
        databaseHelper.open();
        userProfile=databaseHelper.getUserAccount();
        databaseHelper.close();

        networkChecker=new ConnectionChecker(getApplicationContext());
        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();

        analytics=FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle=new Bundle();
        analytics.logEvent("GroupSettings",bundle);
        getIntent();
        initViews();
        populateSettings();

    }

    void initViews(){
        middleLayout=findViewById(R.id.lytMiddile);
        AppUtils.adjustLayout(getApplicationContext(),middleLayout);

        rootLayout=findViewById(R.id.container);

        backgroundLayout=findViewById(R.id.background);
        topLayout=findViewById(R.id.lyttop);
        dialInOnlyLayout=findViewById(R.id.lytdialinonly);
        openBridgeLayout=findViewById(R.id.lytopenbridge);

        dialInCheckBox=findViewById(R.id.chkdialin);
        dialInCheckBox.setOnCheckedChangeListener(dialInChangeListener);

        muteDialCheckBox=findViewById(R.id.chkmutedial);
        muteDialCheckBox.setOnClickListener(this);

        allowNonMemCheckBox= findViewById(R.id.chkallownonmem);
        openBridgeCheckBox=findViewById(R.id.chkopenbridge);

        doneButton=findViewById(R.id.btndone);
        ViewUtils.addClickEffect(doneButton);
        doneButton.setOnClickListener(this);

        backImage=findViewById(R.id.imgback);
        ViewUtils.addClickEffect(backImage);
        backImage.setOnClickListener(this);
        muteDialTextView=findViewById(R.id.txtMuteDial);
        muteDescTextView=findViewById(R.id.txtchkmutedesc);

    }

    /**
     * Shows the open-bridge row only while dial-in is checked, and clears open bridge on every
     * dial-in change, so open bridge cannot stay on after dial-in is switched off.
     */
    CompoundButton.OnCheckedChangeListener dialInChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()){
                case R.id.chkdialin:
                    if (b){
                        openBridgeLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        openBridgeLayout.setVisibility(View.GONE);
                    }
                    openBridgeCheckBox.setChecked(false);
                    break;
            }
        }
    };

    /**
     * Expects the "grpcall" extra with non-null flag strings. Each flag equal to "1" checks its
     * box, and any other value leaves the box unchanged.
     */
    void populateSettings(){
        groupCall=getIntent().getParcelableExtra("grpcall");
        if (groupCall.allowNonMembers.equals("1")){
            allowNonMemCheckBox.setChecked(true);
        }
        if (groupCall.muteDial.equals("1")){
            muteDialCheckBox.setChecked(true);
        }
        // Dial-in must be restored before open bridge: checking dial-in runs dialInChangeListener,
        // which unchecks open bridge, so the opposite order would lose a stored "1". When dialIn
        // is not "1" the box does not change state, so the listener does not run and the
        // open-bridge row keeps its visibility from the layout.
        if (groupCall.dialIn.equals("1")){
            dialInCheckBox.setChecked(true);
        }
        if (groupCall.openBridge.equals("1")){
            openBridgeCheckBox.setChecked(true);
        }
        // Status "100" locks mute dial in onClick, leaving it clickable for the hint; status "0"
        // locks it only once the scheduled time has passed.
        if (groupCall.callStatus.equals("100"))
        {
            muteDialTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
            muteDescTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
        }
        else if (groupCall.callStatus.equals("0"))
        {
            try {

                // Schedule times use a 12-hour clock with an AM/PM marker in the US locale. An
                // empty value counts as now, and a parse failure is swallowed, which leaves mute
                // dial enabled.
                SimpleDateFormat format=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                Date date;
                if (groupCall.scheduleDateTime.equalsIgnoreCase(""))
                {
                    date=new Date();
                }else {
                    date=format.parse(groupCall.scheduleDateTime);
                }
                Date todayDate = new Date();

                // Mute dial cannot be changed once the scheduled time has passed
                if (date.compareTo(todayDate) < 0) {

                    muteDialCheckBox.setEnabled(false);
                    muteDialTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
                    muteDescTextView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorGrey));
                }
            }
            catch (Exception e){}
    }

    }

    /**
     * Request code 404 comes back from ErrorActivity, which saveSettings' error listener starts.
     * RESULT_OK repeats the save with the current checkbox states, and any other result or code
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 404:
                if (resultCode == RESULT_OK) {
                    saveSettings(groupCall.groupId);
                }
                break;
            default:
            break;
        }
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.imgback:
                onBackPressed();
                break;
            // Example: with status "100", the tap checks an unchecked box and this handler
            // unchecks it again, so its state never changes.
            case R.id.chkmutedial:
                // Only status "100" gives a hint here and undoes the toggle; otherwise the checkbox toggles itself.
                if (groupCall.callStatus.equals("100")) {
                    muteDialCheckBox.setChecked(!muteDialCheckBox.isChecked());
                    Toast.makeText(getApplicationContext(), "To enable this feature ,at least once schedule a call", Toast.LENGTH_SHORT).show();
                }
                break;
            case  R.id.btndone:
                saveSettings(groupCall.groupId);
                break;
        }

    }


    /**
     * Sends all four checkbox states as "1" or "0", together with the user id and app version, and
     * shows a progress dialog until either listener runs. Any earlier dialog is dismissed first.
     */
    public void saveSettings(final String groupId) {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(AdavencedSettingsActivity.this, "Please wait...");
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                Log.d("Success Response: ", ""+response.toString());
                try {
                    if (response!=null){
                        ResponseParser parser=new ResponseParser();
                        parser.parseGroupSettings(response);
                        responseStatus=parser.status;
                        responseMessage=parser.message;
                        bridgeSetting=parser.bridgeSetting;
                        allowNonMembers=parser.allowNonMembers;
                        muteDialSetting=parser.muteDial;
                        dialInSetting=parser.dialIn;
                        openBridgeSetting=parser.openBridge;
                        templates=parser.templates;
                    }
                    // A status of "true" applies the settings, "false" shows the server's message,
                    // and any other non-null status does nothing. A null status ends in a toast
                    // that depends on the connection, unless the body is the text "unauthorized".
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {

                            try {
                                databaseHelper.open();
                                // The record takes the values the server returned rather than the
                                // checkbox states, so the stored call matches what the server
                                // accepted.
                                groupCall.openBridge=openBridgeSetting;
                                groupCall.dialIn=dialInSetting;
                                groupCall.muteDial=muteDialSetting;
                                groupCall.allowNonMembers=allowNonMembers;
                                groupCall.bridgeSetting=bridgeSetting;
                                databaseHelper.updateGroupCall(groupCall);
                                databaseHelper.close();
                                // The result intent carries the updated call under "grpcall" and
                                // the templates under "templateVos"; onBackPressed then leaves
                                // this screen.
                                setResult(RESULT_OK, new Intent(AdavencedSettingsActivity.this,GrpCallDetailActivity.class).putExtra("grpcall",groupCall).putExtra("templateVos",templates));
                                onBackPressed();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            new MessageDialog(AdavencedSettingsActivity.this, 1, rootLayout)
                                    .setMessage(responseMessage != null ? responseMessage : "Something went wrong.")
                                    .setPositiveButtonText("Ok").setPositiveButtonListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog messageDialog) {
                                    messageDialog.dismiss();
                                }
                            }).show();
                        }

                    } else {
                        if (response!=null && response.equalsIgnoreCase("unauthorized")){

                        }
                        else if (networkChecker.isConnected())
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.somtingwentworng),Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A 401 goes to AppUtils.handleUnauthorized, and a 403 goes to AppUtils.handleForbidden
        // with the response's StatusMessage header; a 403 without headers does nothing more. Every
        // other status, and any error with no network response such as a timeout, opens
        // ErrorActivity for request code 404, which onActivityResult can turn into a retry.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse!=null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(AdavencedSettingsActivity.this,databaseHelper,rootLayout);
                    }
                    else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> headers = error.networkResponse.headers;
                        if (headers != null) {
                            AppUtils.handleForbidden(AdavencedSettingsActivity.this,rootLayout, headers.get("StatusMessage"),userProfile.userId,getResources().getString(R.string.version_name),requestQueue);
                        }
                    }
                else {
                    AdavencedSettingsActivity.this.startActivityForResult(new Intent(AdavencedSettingsActivity.this,ErrorActivity.class).putExtra("Name","AdavencedSettings"),404);
                }
                }
                else {
                    AdavencedSettingsActivity.this.startActivityForResult(new Intent(AdavencedSettingsActivity.this,ErrorActivity.class).putExtra("Name","AdavencedSettings"),404);
                }

            }
        };

        // Each checkbox maps to "1" when checked and "0" otherwise, in the order dial-in, mute
        // dial, open bridge, allow non-members.
        ApiClient.updateGroupSettings(groupId,dialInCheckBox.isChecked()?"1":"0",muteDialCheckBox.isChecked()?"1":"0",openBridgeCheckBox.isChecked()?"1":"0",allowNonMemCheckBox.isChecked()?"1":"0",userProfile.userId, getResources().getString(R.string.version_name),requestQueue, successListener, errorListener);

    }

}
