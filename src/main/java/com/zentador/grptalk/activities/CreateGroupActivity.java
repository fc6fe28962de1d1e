/*
 * Drives the group-creation wizard: a pager of fragment steps (an optional call-type step, then
 * group name, participants and summary) with a step indicator, a back button and a save button
 * kept in sync. The "from" extra picks the layout: "home" and "quickcallhistory" get three steps
 * starting at index 0, and any other value gets four steps starting at index 1. Views and pager
 * are only built once the permission check with request code 3 passes. Saving calls createGroup,
 * which posts the name, the current date and time and the chosen contacts, then opens the group
 * detail screen or chains into startGroupCall. Failed requests open ErrorActivity for a result,
 * and onActivityResult repeats the matching request.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.badoualy.stepperindicator.StepperIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.StepsPagerAdapter;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.fragments.CallTypeFragment;
import com.zentador.grptalk.fragments.GroupNameFragment;
import com.zentador.grptalk.fragments.ParticipantsFragment;
import com.zentador.grptalk.fragments.SummaryFragment;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.PhoneEntry;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.NonSwipeableViewPager;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own click listener for the save button; the step indicator, back button and pager
 * use anonymous listeners created in setupViewPager.
 */
public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {

    public CoordinatorLayout container;
    public StepperIndicator stepperIndicator;
    public NonSwipeableViewPager pager;
    StepsPagerAdapter pagerAdapter;
    TextView titleText;
    /**
     * True while the name step is showing and false once the summary step is reached; createGroup
     * sends selected participants only when this is false, so saving from the name step posts an
     * empty contact list.
     */
    boolean isAtNameStep = true;
    public BottomSheetBehavior bottomSheet;
    ImageButton backButton;
    Button saveButton;
    /**
     * Copy of the "from" intent extra; setupViewPager, onBackPressed and startGroupCall compare it
     * against "home", "quickcallhistory" and "inprogress".
     */
    public String source;
    public ParticipantsFragment participantsFragment;
    public GroupNameFragment groupNameFragment;
    public SummaryFragment summaryFragment;

    /**
     * Shared by both network callbacks: each response overwrites these before they are checked, so
     * they only describe the most recent reply.
     */
    String resultCode, resultMessage;
    ConnectionChecker networkChecker;
    SessionManager databaseHelper;
    public FirebaseAnalytics analytics;
    /**
     * Filled from parseGroupCalls in createGroup's response; startGroupCall and createGroup move
     * to the next screen only when this list is empty (or, in startGroupCall, null).
     */
    ArrayList<ContactEntry> pendingMembers;
    /**
     * Group passed in under the "grpcall" extra; when present its groupId is sent to createGroup
     * in place of "0".
     */
    public GroupCall existingGrpCall;
    public ArrayList<ContactEntry> members=new ArrayList<>();
    public UserAccount userData;

    public EditText inputField;
    RequestQueue requestQueue;
    public SharedPreferences preferences;
    /**
     * Group returned by the last successful createGroup response; kept so a retry with request
     * code 405 can call startGroupCall again with the same group.
     */
    public GroupCall grpCall;

    //====================================================================================================
    // GENERAL / ONLOAD
    //----------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_call);
        databaseHelper = new SessionManager(getApplicationContext());
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        // Read before the permission check, because setupViewPager and onBackPressed depend on it
        // even when the views are bound later from a permission callback.
        source = getIntent().getStringExtra("from");
        existingGrpCall = getIntent().getParcelableExtra("grpcall");
        members=getIntent().<ContactEntry>getParcelableArrayListExtra("members");
        networkChecker = new ConnectionChecker(getApplicationContext());
        databaseHelper = new SessionManager(getApplicationContext());
        requestQueue= GrpTalkApplication.getInstance().getRequestQueue();
        // The session store is opened only long enough to read the signed-in account;
        // userData.mobileNumber is later sent with every request.
        databaseHelper.open();
        userData = databaseHelper.getUserAccount();
        databaseHelper.close();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        Bundle params = new Bundle();
        analytics.logEvent("CreateGroup_Title", params);
        container = (CoordinatorLayout) findViewById(R.id.container);
        // Request code 3 ties this check to onRequestPermissionsResult and onActivityResult, which
        // repeat the same check and build the UI once it passes; until then pager stays null.
        if (PermissionUtils.checkPermissions(this, 3, container)) {
            bindViews();
            setupViewPager(source);
        }
    }

    /**
     * Re-runs the check for request code 3 instead of reading grantResults, so the UI is built
     * only when the same helper now reports success.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (PermissionUtils.checkPermissions(this, 3, container)) {
                bindViews();
                setupViewPager(source);
            }
        }
    }

    /**
     * Builds the pager and wires every navigation listener; the "from" value decides whether index
     * 0 is the call-type step or the name step, so every index used below is offset by one between
     * the two modes.
     */
    void setupViewPager(final String from) {
        ArrayList<String> pageTitles = new ArrayList<>();
        pageTitles.add("");
        pageTitles.add("");
        pageTitles.add("");
        pagerAdapter = new StepsPagerAdapter(getSupportFragmentManager(), pageTitles, this);
        // Short mode: no call-type page, three steps, and the indicator is narrowed to 120 dp,
        // converted to pixels with the screen density (120 dp on a 2.0-density screen gives 240
        // px).
        if (from.equals("home") || from.equals("quickcallhistory")) {
            float dipValue = 120;
            float pixelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
                    .getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepperIndicator
                    .getLayoutParams();
            layoutParams.width = (int) pixelWidth;
            stepperIndicator.setLayoutParams(layoutParams);
            stepperIndicator.setStepCount(3);
        } else {
            // Full mode adds the call-type page first, so the name step sits at index 1 and the
            // summary at index 3.
            pagerAdapter.addFragment(new CallTypeFragment());
            stepperIndicator.setStepCount(4);
        }
        groupNameFragment = new GroupNameFragment();
        pagerAdapter.addFragment(groupNameFragment);
        participantsFragment = new ParticipantsFragment();
        pagerAdapter.addFragment(participantsFragment);
        summaryFragment = new SummaryFragment();
        pagerAdapter.addFragment(summaryFragment);
        pager.setAdapter(pagerAdapter);
        // The adapter must be set before the indicator is attached, since the indicator reads its
        // pages from the pager.
        stepperIndicator.setViewPager(pager, false);
        // Both the pager and the indicator are moved explicitly so they agree; full mode skips the
        // call-type page and opens on the name step at index 1.
        if (from.equals("home") || from.equals("quickcallhistory")) {
            pager.setCurrentItem(0);
            stepperIndicator.setCurrentStep(0);
        } else {
            pager.setCurrentItem(1);
            stepperIndicator.setCurrentStep(1);
        }
        // Tapping a step is gated: the name step can always be reached, later steps need a
        // non-blank group name, and the summary step also needs enough selected contacts.
        stepperIndicator.addOnStepClickListener(new StepperIndicator.OnStepClickListener() {
            @Override
            public void onStepClicked(int step) {
                if (from.equals("home") || from.equals("quickcallhistory")) {
                    switch (step) {
                        case 0:
                            pager.setCurrentItem(step);
                            stepperIndicator.setCurrentStep(step);
                            break;
                        case 1:
                            // A name of only spaces counts as empty because of trim(); the error
                            // is shown on the field and focus moves there instead of changing
                            // page.
                            if (!groupNameFragment.nameInput.getText().toString().trim().equals("")) {
                                pager.setCurrentItem(step);
                                stepperIndicator.setCurrentStep(step);
                            } else {
                                groupNameFragment.nameInput.setError("Please enter group name");
                                groupNameFragment.nameInput.requestFocus();
                            }
                            break;
                        case 2:
                            if (!groupNameFragment.nameInput.getText().toString().trim().equals("")) {
                                // With fewer selected contacts than
                                // participantsFragment.maxMembers the tap lands on the
                                // participants step instead; for example with maxMembers 2 and one
                                // contact chosen, tapping step 2 opens step 1. Otherwise the
                                // summary is refreshed so it reflects the current selection.
                                if (participantsFragment.selectedContacts.size() < participantsFragment.maxMembers) {
                                    pager.setCurrentItem(1);
                                    stepperIndicator.setCurrentStep(1);
                                } else {
                                    pager.setCurrentItem(step);
                                    stepperIndicator.setCurrentStep(step);
                                    summaryFragment.refresh();
                                }
                            } else {
                                groupNameFragment.nameInput.setError("Please enter group name");
                                groupNameFragment.nameInput.requestFocus();
                            }

                            break;
                    }
                } else {
                    // Same rules shifted by one for the four-step mode; a tap on step 0 (call
                    // type) matches no case and is ignored.
                    switch (step) {
                        case 1:
                            pager.setCurrentItem(step);
                            stepperIndicator.setCurrentStep(step);
                            break;
                        case 2:
                            if (!groupNameFragment.nameInput.getText().toString().trim().equals("")) {
                                pager.setCurrentItem(step);
                                stepperIndicator.setCurrentStep(step);
                            } else {
                                groupNameFragment.nameInput.setError("Please enter group name");
                                groupNameFragment.nameInput.requestFocus();
                            }
                            break;
                        case 3:
                            if (!groupNameFragment.nameInput.getText().toString().trim().equals("")) {
                                // The participants step here is index 2, so a short selection
                                // falls back to 2 rather than 1.
                                if (participantsFragment.selectedContacts.size() < participantsFragment.maxMembers) {
                                    pager.setCurrentItem(2);
                                    stepperIndicator.setCurrentStep(2);
                                } else {
                                    pager.setCurrentItem(step);
                                    stepperIndicator.setCurrentStep(step);
                                    summaryFragment.refresh();
                                }
                            } else {
                                groupNameFragment.nameInput.setError("Please enter group name");
                                groupNameFragment.nameInput.requestFocus();
                            }
                            break;
                    }
                }
            }
        });
        // Moves back one page and copies the pager's resulting index into the indicator so the two
        // never drift; both modes do the same thing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (from.equals("home") || from.equals("quickcallhistory")) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    stepperIndicator.setCurrentStep(pager.getCurrentItem());
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    stepperIndicator.setCurrentStep(pager.getCurrentItem());
                }
                // Collapses the bottom sheet on every back tap so it never stays open over the
                // previous step.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        // Title, button visibility and isAtNameStep are updated from onPageScrolled, which fires
        // repeatedly during a page change, so each case must be safe to run many times.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fresh layout params on every call, so rules set for one step never carry over to
                // another.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (from.equals("home") || from.equals("quickcallhistory")) {
                    switch (position) {
                        case 0:
                            // The keyboard is hidden on each step change so input from the name or
                            // search field does not stay open over the next page.
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Create a group");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.GONE);
                            saveButton.setVisibility(View.VISIBLE);
                            // Clears any participant search text when returning to the name step;
                            // searchInput is checked because the participants page may not have
                            // built its view yet.
                            if (participantsFragment.searchInput != null) participantsFragment.searchInput.setText("");
                            isAtNameStep = true;
                            break;
                        case 1:
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Back");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);layoutParams.addRule(RelativeLayout.RIGHT_OF,backButton.getId());
                            titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            break;
                        case 2:
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Back");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);layoutParams.addRule(RelativeLayout.RIGHT_OF,backButton.getId());
                            titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.VISIBLE);
                            // Reaching the summary clears the flag, which makes createGroup
                            // include the selected participants; the participants step leaves the
                            // flag unchanged.
                            isAtNameStep = false;
                            break;
                    }
                } else {
                    // Four-step equivalent: index 0 (call type) has no case, so title and buttons
                    // keep whatever the last handled step set.
                    switch (position) {
                        case 1:
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Create a group");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.GONE);
                            saveButton.setVisibility(View.VISIBLE);
                            if (participantsFragment.searchInput != null) participantsFragment.searchInput.setText("");
                            isAtNameStep = true;
                            break;
                        case 2:
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Back");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            layoutParams.addRule(RelativeLayout.RIGHT_OF,backButton.getId());
                            titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            break;
                        case 3:
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            titleText.setText("Back");
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);layoutParams.addRule(RelativeLayout.RIGHT_OF,backButton.getId());
                            titleText.setLayoutParams(layoutParams);
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.VISIBLE);
                            isAtNameStep = false;
                            break;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Must run before setupViewPager, which uses pager, stepperIndicator, titleText, backButton,
     * saveButton and bottomSheet without null checks.
     */
    void bindViews() {
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        stepperIndicator = (StepperIndicator) findViewById(R.id.stepperIndicator);
        titleText = (TextView) findViewById(R.id.txtTitel);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        ViewUtils.applyTypeface(backButton);
        saveButton = (Button) findViewById(R.id.btnSave);
        ViewUtils.applyTypeface(saveButton);
        saveButton.setOnClickListener(this);
        // The bottom sheet behaviour is taken from the bottom_sheet view; back handling collapses
        // it before it leaves a step.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
    }

    /**
     * Request code 3 builds the UI after returning from settings; 404 and 405 come from
     * ErrorActivity and repeat createGroup or startGroupCall, whatever result code the error
     * screen returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 3) {
            if (PermissionUtils.checkPermissions(this, 3, container)) {
                bindViews();
                setupViewPager(source);
            }
        } else if(requestCode==404){
            createGroup("1","Create","0");
        }else if(requestCode==405){
            startGroupCall(grpCall,"1","0");
        }
    }

    @Override
    public void onBackPressed() {
        // A null pager means the permission check has not passed yet, so there is no wizard to
        // step back through.
        if (pager == null) {
            super.onBackPressed();
            return;
        }
        // In short mode index 0 is the first page; on the participants page an expanded bottom
        // sheet is closed first and only a second back press changes page.
        if (source.equals("home") || source.equals("quickcallhistory")) {
            if (pager.getCurrentItem() > 0) {
                if (pager.getCurrentItem() == 1) {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                        stepperIndicator.setCurrentStep(pager.getCurrentItem());
                    }
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    stepperIndicator.setCurrentStep(pager.getCurrentItem());
                }
            } else {
                // Leaving the activity needs the "from" extra; without it a back press on the
                // first step does nothing.
                if (getIntent().getStringExtra("from") != null) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }
            }
        } else {
            // Four-step mode treats index 1 (the name step) as the first page, so back never
            // returns to the call-type page at index 0.
            if (pager.getCurrentItem() > 1) {
                if (pager.getCurrentItem() == 2) {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                        stepperIndicator.setCurrentStep(pager.getCurrentItem());
                    }
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    stepperIndicator.setCurrentStep(pager.getCurrentItem());
                }
            } else {
                if (getIntent().getStringExtra("from") != null) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }
            }
        }
        // Runs after every branch, including the one that finishes the activity, so the sheet is
        // always collapsed after a back press.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Only the save button is registered with this listener; any exception thrown while saving is
     * printed and swallowed so a tap cannot crash the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnSave:
                try {
                    // Saving needs a non-blank name; it logs an analytics event and creates the
                    // group without starting a call ("Create"), with the isTime and quick-call
                    // arguments "1" and "0".
                    if (!groupNameFragment.nameInput.getText().toString().trim().equals("")) {
                        Bundle params = new Bundle();
                        analytics.logEvent("Creategrp_name_save", params);
                        createGroup("1", "Create", "0");
                    } else {
                        groupNameFragment.nameInput.setError("Please enter group name");
                        groupNameFragment.nameInput.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Asks the server to start a call for a group already created and, on success, stores the
     * group with status "1" and opens the in-progress screen. isStartNow is passed through
     * unchanged, and isQuikCall chooses the flag sent to ApiClient.startCall.
     */
    public void startGroupCall(final GroupCall groupCall, final String isStartNow, final String isQuikCall ) {
        // The progress text depends on the caller: "inprogress" shows the add-participant string,
        // any other or a null source shows the start-now string.
        if(source!=null){
            if(source.equalsIgnoreCase("inprogress")){
                AppUtils.showProgressDialog(this,getResources().getString(R.string.addparticipent));
            }else{
                AppUtils.showProgressDialog(this,getResources().getString(R.string.strtnow));
            }
        }else{
            AppUtils.showProgressDialog(this,getResources().getString(R.string.strtnow));
        }
        // Runs on the Volley response; the dialog is hidden first so it closes whatever the
        // outcome, and any exception while handling the reply is printed and swallowed.
        final Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgressDialog();
                try {
                        ResponseParser responseParser = new ResponseParser();
                        responseParser.parse(response);
                        resultCode = responseParser.resultCode;
                        resultMessage = responseParser.resultMessage;
                        // A null result code means the reply could not be parsed into a result,
                        // handled by the toast branch at the end.
                        if(resultCode!=null){
                            // Code "1" is success: the group is saved locally with status "1"
                            // before navigating, so other screens see it as started.
                            if(resultCode.equalsIgnoreCase("1")) {
                                groupCall.status = "1";
                                databaseHelper.open();
                                databaseHelper.saveGroupCall(groupCall);
                                databaseHelper.close();
                                // With a non-null pending list, navigation happens only when it is
                                // empty; a null list also navigates but does not finish this
                                // activity.
                                if (pendingMembers!=null) {
                                    if (pendingMembers.size() <= 0) {
                                        Intent intent =new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        if (AppUtils.getMemberCount(groupCall) > 20) {
                                            intent = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        }
                                        // The group is passed to InProgressActivity as a Gson JSON
                                        // string, unlike GrpCallDetailActivity, which receives it
                                        // as a parcelable.
                                        intent.putExtra("grpcall", new Gson().toJson(groupCall));
                                        intent.putExtra("from", "Startnow");
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                    }
                                }else{
                                    Intent intent =new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    if (AppUtils.getMemberCount(groupCall) > 20) {
                                        intent = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    }
                                    intent.putExtra("grpcall", new Gson().toJson(groupCall));
                                    intent.putExtra("from", "Startnow");
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                }
                            }else if(resultCode.equalsIgnoreCase("0")){
                                if(resultMessage!=null) {
                                    // This exact message (compared ignoring case) is treated like
                                    // success and opens the in-progress screen, since the call is
                                    // already running.
                                    if(resultMessage.equalsIgnoreCase("Please Wait, Participants are already in call")) {
                                        Intent intent =new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        if (AppUtils.getMemberCount(groupCall) > 20) {
                                            intent = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        }
                                        intent.putExtra("grpcall", new Gson().toJson(groupCall));
                                        intent.putExtra("from", "Startnow");
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                    }else{
                                        // Any other failure message is shown in a dialog whose
                                        // button returns to HomeActivity with
                                        // FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
                                        new MessageDialog(CreateGroupActivity.this, 1, container)
                                                .setMessage(resultMessage)
                                                .setPositiveText("Ok")
                                                .setListener(new MessageDialog.DialogButtonListener() {
                                                    @Override
                                                    public void onClick(MessageDialog dialog) {
                                                        dialog.dismiss();
                                                        Intent homeIntent = new Intent(CreateGroupActivity.this, HomeActivity.class);
                                                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(homeIntent);
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    }
                                }else{
                                    new MessageDialog(CreateGroupActivity.this, 1, container)
                                            .setMessage(resultMessage)
                                            .setPositiveText("Ok")
                                            .setListener(new MessageDialog.DialogButtonListener() {
                                                @Override
                                                public void onClick(MessageDialog dialog) {
                                                    dialog.dismiss();
                                                    Intent homeIntent = new Intent(CreateGroupActivity.this, HomeActivity.class);
                                                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(homeIntent);
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }else{
                            // The toast text depends on current connectivity: a generic error when
                            // connected, otherwise a no-internet message.
                            if (networkChecker.isConnected()) {
                                Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(CreateGroupActivity.this, "You don't have internet.", Toast.LENGTH_LONG).show();
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Error path: 401 goes to the shared unauthorized handler, 403 shows the server's
        // StatusMessage header, and anything else, including no response at all, opens
        // ErrorActivity with request code 405 so onActivityResult can retry the call.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", ""+error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(CreateGroupActivity.this, databaseHelper, container);
                    }
                    else if(error.networkResponse.statusCode==403){
                        // The 403 message is shown only when headers exist; with no headers
                        // nothing is shown.
                        Map<String, String> headers = error.networkResponse.headers;

                        if (headers != null) {
                            AppUtils.showForbiddenMessage(CreateGroupActivity.this, container, headers.get("StatusMessage"),userData.mobileNumber,getResources().getString(R.string.version_name),requestQueue);
                        }
                    }else{
                        startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"),405);
                    }
                }else{
                    startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"),405);
                }
            }
        };
        // A new random UUID string is sent with each start request.
        UUID guid = UUID.randomUUID();
        String versionName = getResources().getString(R.string.version_name);
        // "0" means a regular call and sends "False" as the third argument; any other value sends
        // "True". The other fixed arguments are the same in both calls.
        if (isQuikCall.equalsIgnoreCase("0")) {
            ApiClient.startCall(groupCall.groupId, "True", "False", userData.mobileNumber, String.valueOf(guid),"",isStartNow,versionName, requestQueue, responseListener, errorListener);
        } else {
            ApiClient.startCall(groupCall.groupId, "True", "True", userData.mobileNumber, String.valueOf(guid),"",isStartNow,versionName, requestQueue, responseListener, errorListener);
        }
    }
    /**
     * Posts a new group built from the name field and, past the name step, the selected
     * participants. cfmText "Call" chains into startGroupCall once the group exists; any other
     * value opens GrpCallDetailActivity. isTime and isQuikcall are only forwarded to
     * startGroupCall.
     */
    public void createGroup(final String isTime, final String cfmText, final String isQuikcall) {
        // Hides any dialog still open, for example from a retry, before showing a new one so they
        // never stack.
        AppUtils.hideProgressDialog();
        if (cfmText.equalsIgnoreCase("Call")) {
            AppUtils.showProgressDialog(this,getResources().getString(R.string.strtnow));
        } else {
            AppUtils.showProgressDialog(this,"Creating Group...");
        }
        // Parses the reply into the group, pending members and result fields; any exception while
        // handling it is printed and swallowed.
        final Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgressDialog();
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // parseGroupCalls writes through the session store, so it is opened around
                        // the call; the finally block closes it even when parsing throws.
                        databaseHelper.open();
                        try {
                            pendingMembers = responseParser.parseGroupCalls(response, databaseHelper, true);
                        } finally {
                            databaseHelper.close();
                        }
                        grpCall=responseParser.groupCall;
                        resultCode=responseParser.resultCode;
                        resultMessage=responseParser.resultMessage;
                    }
                    if(resultCode!=null){
                        // This endpoint reports success as "true", unlike startGroupCall, which
                        // checks "1".
                        if (resultCode.equalsIgnoreCase("true")) {
                            // Records a "CallCOunt" value of "1" in default shared preferences
                            // after each successful creation.
                            SharedPreferences.Editor editor1 = preferences.edit();
                            editor1.putString("CallCOunt","1");
                            editor1.apply();
                            new Gson();
                            // The next screen opens only when no pending members were returned;
                            // otherwise the activity stays as it is.
                            if (pendingMembers.size() <= 0) {
                                if (cfmText.equalsIgnoreCase("Call")) {
                                    startGroupCall(grpCall, isTime, isQuikcall);
                                } else {
                                    // The group goes to GrpCallDetailActivity as a parcelable with
                                    // "from" set to "create"; this activity finishes before the
                                    // new one starts.
                                    Intent intent = new Intent(CreateGroupActivity.this, GrpCallDetailActivity.class);
                                    intent.putExtra("grpcall", grpCall);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("from", "create");
                                    finish();
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                                }
                            }
                        }else {
                            // Any result other than "true" is shown in a dialog that only
                            // dismisses, leaving the user on the current step to change input and
                            // save again.
                            new MessageDialog(CreateGroupActivity.this, 1, container)
                                    .setMessage(resultMessage)
                                    .setPositiveText("ok")
                                    .setListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }else if (response != null) {
                        // A null result code with the raw text "unauthorized" (any case) goes to
                        // the shared unauthorized handler; any other unparsed reply shows a
                        // connectivity-dependent toast.
                        if(response.equalsIgnoreCase("unauthorized")){
                            AppUtils.handleUnauthorized(CreateGroupActivity.this, databaseHelper, container);
                        }else {
                            if (networkChecker.isConnected()) {
                                Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(CreateGroupActivity.this, "You don't have internet.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Same status handling as startGroupCall's error path, but with request code 404 so
        // onActivityResult retries createGroup instead.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", ""+error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(CreateGroupActivity.this, databaseHelper, container);
                    }
                    else if(error.networkResponse.statusCode==403){
                        Map<String, String> headers = error.networkResponse.headers;

                        if (headers != null) {
                            AppUtils.showForbiddenMessage(CreateGroupActivity.this, container, headers.get("StatusMessage"),userData.mobileNumber,getResources().getString(R.string.version_name),requestQueue);
                        }
                    }else{
                        startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"),404);
                    }
                }else{
                    startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"),404);
                }
            }
        };
        // Both strings stay empty if formatting throws, and are sent that way.
        String strTimeZone = "",strTimehhmm = "";
        Date dateTime = new Date();
        try {
            // Locale.US keeps the digits and the AM/PM marker the same on any device locale; the
            // first pattern gives month-day-year with a four-digit year, the second a 12-hour time
            // such as 09:05 PM.
            DateFormat mdyFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            DateFormat timeformat = new SimpleDateFormat("hh:mm aa", Locale.US);
            strTimeZone = mdyFormat.format(dateTime);
            strTimehhmm = timeformat.format(dateTime);
        } catch (Exception ee) {

        }

        // Contacts are sent only past the name step; one entry is added for each selected phone of
        // each selected contact.
        ArrayList<ContactEntry> copyOfContacts=new ArrayList<>();
        ArrayList<PhoneEntry> selectedPhones = new ArrayList<>();
        if (!isAtNameStep) {
            for (ContactEntry c : participantsFragment.selectedContacts) {
                for (int j = 0; j < c.phones.size(); j++) {
                    if (c.phones.get(j).selected) {
                        c.displayName = c.displayName;
                        c.normalizedNumber = c.phones.get(j).number;
                        // Inside the brackets "(-+" is a range from '(' to '+', covering ( ) * +,
                        // so a literal hyphen is not in the class and the next line removes it.
                        // For example "(12) 345-67" becomes "12 345-67", then "12 34567", then
                        // "1234567".
                        c.normalizedNumber = c.normalizedNumber.replaceAll("[(-+.^:,#*@!&$)]", "");
                        c.normalizedNumber = c.normalizedNumber.replaceAll("-", "");
                        c.normalizedNumber = c.normalizedNumber.replaceAll("\\s+","");
                        copyOfContacts.add(c);
                    }
                }
            }
            // Each collected contact is marked with selectedFlag "true" before being passed on.
            for (ContactEntry copy : copyOfContacts) {
                copy.selectedFlag="true";
            }

        }

        // The contacts are passed through AppUtils.getContacts, together with whether
        // READ_CALL_LOG is currently granted, before they are sent.
        ArrayList<ContactEntry> mcontacts=AppUtils.getContacts(copyOfContacts, this, ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED);
        // Builds a comma-separated list of numbers and trims the trailing comma, so two numbers
        // give "a,b" and an empty list gives "".
        String phs = "";
        for (PhoneEntry p : selectedPhones) {
            phs += p.number + ",";
        }
        if (phs.length() > 0) {
            phs = phs.substring(0, phs.length() - 1);
        }

        // A new random UUID string accompanies each create request, as in startGroupCall.
        UUID guid = UUID.randomUUID();
        String versionName=getResources().getString(R.string.version_name);
        // The group name is sent untrimmed, while the save checks only trim it to test for blank
        // input; an existing group's id is sent when one was passed in, otherwise "0".
        ApiClient.createGroup(groupNameFragment.nameInput.getText().toString(), strTimeZone, strTimehhmm, "0", "100", "", "30", "", mcontacts, userData.mobileNumber, String.valueOf(guid),versionName, phs, "0", "0", "0", existingGrpCall != null ? existingGrpCall.groupId : "0",
                requestQueue,responseListener,errorListener,"","");
    }
}
