/*
 * Shows one group call's details screen. It reads the group from the "grpcall" JSON extra, paints
 * the header at once, then fetches members, departed members, share templates and limits from the
 * server and rebuilds the member list from them. Two background tasks fill that list in turn:
 * first active participants, optionally enriched from device contacts, then members who left, each
 * posting rows to the main thread. Buttons and the options popup start calls, edits, member
 * changes, sharing, deletion and leaving, each through an asynchronous API call. When offline or
 * on most HTTP errors, an error screen opens with a per-action request code, and onActivityResult
 * reruns that action on RESULT_OK from arguments saved in fields.
 */
package com.mobile.android.grptalk.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.FilterAdapter2;
import com.mobile.android.grptalk.adapters.GroupMembersAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.ConferenceResponse;
import com.mobile.android.grptalk.model.FilterItem;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.DividerDecoration;
import com.mobile.android.grptalk.utils.NameFormatter;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class GroupDetailsActivity extends AppCompatActivity implements View.OnClickListener,FilterAdapter2.FilterItemListener,GroupMembersAdapter.MemberClickListener {
    /**
     * Group being shown. It is parsed from the "grpcall" extra and replaced when settings return.
     * Callbacks change it in place (participants JSON, start flag, moderator flag, member count),
     * and it is re-serialized into each intent that opens a follow-up screen.
     */
    public GroupCall.GroupCallDetails groupCall;
    ImageView backButton,editButton,addMembersButton,groupPicView,menuButton,callButton;
    TextView groupNameView,membersView,createdView,callTypeView,lastCallView;
    RecyclerView membersList;
    ProgressBar progressBar;
    List<FilterItem> menuItems = new ArrayList<>();
    /**
     * Options of the last startCall, kept so the retry after the error screen (request code 407)
     * can resend the same request.
     */
    String isCallFromBonus,isMute;
    public String groupName;
    LinearLayout memberLayout;
    PopupWindow menuPopup;
    public String agenda;
    /**
     * Active and departed members from the latest server reply or the add-members result; the
     * background tasks turn them into adapter rows, so they must be set before updateMemberList
     * runs.
     */
    public List<ConferenceResponse.GroupParticipant> participants = new ArrayList<>();
    public List<ConferenceResponse.GroupContact> leftContacts= new ArrayList<>();
    GroupMembersAdapter membersAdapter;
    /**
     * Scratch state written by the network callbacks; statusCode holds "true" or "false" text
     * after loading details and "1" or "0" after a call request.
     */
    String statusCode, statusMessage,callUuid;
    public FirebaseAnalytics firebaseAnalytics;
    public AppEventsLogger facebookLogger;
    public LoginResponse userSession;
    NetworkChecker networkChecker;
    DatabaseHelper dbHelper;
    public List<ConferenceResponse.GroupShareItem> shareItems = new ArrayList<>();
    /**
     * Set by updateGroupInfo: true for recurring schedules and for a one-time call not yet in the
     * past; the Share Details menu entry checks it.
     */
    boolean hasShareContent = false;
    AlertDialog callDialog;
    public CoordinatorLayout container;
    /**
     * Arguments of the last member update, kept so the retry for request code 406 can repeat it.
     */
    String mode, mobileNumber, newNumber;
    /**
     * Request codes for the add-members and advanced settings screens. onActivityResult tells
     * results apart by these, alongside 3 for the permission flow and 405 to 409 for error-screen
     * retries.
     */
    private  final int addMembersRequestCode = 111;
    private  final int editRequestCode = 112;
    public int maxConcurrency;
    /**
     * totalMemberCount is the participant count plus one for the creator row, set by
     * ParticipantsLoadTask; screens that take a member count receive it minus one.
     */
    int totalMemberCount,webListContacts;
    String fromScreen;
    private FilterAdapter2 filterAdapter;
    /**
     * Latest detail reply; besides member data it carries the numbers list that
     * ParticipantsLoadTask uses as scratch space while matching device contacts.
     */
    public ConferenceResponse groupDetails;
    /**
     * Set once in onCreate from the contacts permission check; when false, every device contact
     * lookup in ParticipantsLoadTask is skipped.
     */
    public boolean hasContactPermission = false;
    /**
     * Rows backing the member adapter: creator first, then active participants, then departed
     * members; changed only on the main thread.
     */
    ArrayList<Contact> adapterItems = new ArrayList<>();

    /**
     * Logs a screen event and records whether contacts may be read. Only when the storage
     * permission check returns true does it read the signed-in user from the database, parse the
     * group and start loading. Otherwise nothing is bound or loaded here; onActivityResult runs
     * the check again for request code 3 and recreates the activity once it passes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        networkChecker = new NetworkChecker(getApplicationContext());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("GroupDetails", bundle);
        facebookLogger.logEvent("GroupDetails");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The result decides whether member rows may later be enriched from the device's contacts.
        if (PermissionUtils.requestContactsPermission(this, 3,container)) {
            hasContactPermission = true;
        }
        if (PermissionUtils.requestWriteStoragePermission(this, 3,container)) {
            // The database is opened just long enough to read the session, whose access token
            // every API call below needs.
            dbHelper = new DatabaseHelper(getApplicationContext());
            dbHelper.reopenDatabase();
            userSession = dbHelper.getUser();
            dbHelper.close();
            Intent intent = getIntent();
            // The intent must carry the group as JSON under "grpcall"; every later step reads from
            // this object.
            groupCall = new Gson().fromJson(intent.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
            fromScreen = intent.getStringExtra("from");
            // Views are bound before updateGroupInfo writes to them. The header shows intent data
            // until the server reply rebuilds the member list.
            bindViews();
            updateGroupInfo();
            loadGroupDetails(groupCall.getGroupId());
        }
    }

    /**
     * Dispatches taps on the five header buttons by view id; most paths also log an analytics
     * event.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.img_menu:
                firebaseAnalytics.logEvent("grp_option_clicked", bundle);
                facebookLogger.logEvent("grp_option_clicked");
                showOptionsMenu();
                break;
            case R.id.imgedit_grp:
                // Schedule editing is not started for a result, so this screen does not refresh
                // when it returns; the agenda comes from the last details reply.
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("from", "edit");
                intent.putExtra("grpcall", new Gson().toJson(groupCall));
                intent.putExtra("Agenda", agenda);
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                firebaseAnalytics.logEvent("edit_schedule_grp_clicked", bundle);
                facebookLogger.logEvent("edit_schedule_grp_clicked");
                break;
            case R.id.imgadd_members:
                // Opens member editing for result 111. TotalMemberCount gets totalMemberCount
                // minus one, the participant count: with four participants totalMemberCount is 5
                // and the extra is 4.
                Intent intent1 = new Intent(this, EditMembersActivity.class);
                intent1.putExtra("from", "edit");
                intent1.putExtra("members", (Serializable) participants);
                intent1.putExtra("MaxConcurrency", maxConcurrency);
                intent1.putExtra("TotalMemberCount", totalMemberCount-1);
                intent1.putExtra("webListcontactsVos", webListContacts);
                intent1.putExtra("grpcall", new Gson().toJson(groupCall));
                startActivityForResult(intent1, addMembersRequestCode);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                firebaseAnalytics.logEvent("grpCallDetails_AddMembers", bundle);
                facebookLogger.logEvent("grpCallDetails_AddMembers");
                break;
            case R.id.imgcall:
                firebaseAnalytics.logEvent("grpCallDetails_call_click", bundle);
                facebookLogger.logEvent("grpCallDetails_call_click");
                // pair.first says whether the call may start, and pair.second is later sent as
                // IsCallFromBonus; when the call may not start, only the funds dialog is shown.
                Pair<Boolean, String> pair = AppUtils.checkCallEligibility(groupCall, userSession);
                if (pair.first) {
                    showCallTypeDialog(groupCall, pair);
                } else {
                    AppUtils.showInsufficientFundsDialog(this, container);
                }
                break;
            case R.id.imgback:
                // A screen reached from the create flow returns to the home screen instead of the
                // previous one.
                if (fromScreen != null && fromScreen.equals("create")) {
                    Intent intent2 = new Intent(this, HomeActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                }
                finish();
                overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                break;
        }
    }

    /**
     * Same exit as the back button. When opened with from "create", HomeActivity is started with
     * FLAG_ACTIVITY_CLEAR_TOP, so a running home instance comes forward and the screens above it
     * close. This screen then finishes with the slide-back animation. Successful delete and leave
     * replies also exit through this method.
     */
    @Override
    public void onBackPressed() {
        if (fromScreen != null) {
            if (fromScreen.equals("create")) {
                Intent intent2 = new Intent(this, HomeActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }
        }
        finish();
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Looks up every view, wires the clickable images to onClick with press feedback, and fills
     * menuItems. The action numbers 0 to 3 given to the menu items are the case labels
     * onFilterSelected switches on, so the two must stay in step.
     */
    void bindViews(){
        backButton = (ImageView)findViewById(R.id.imgback);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);

        groupPicView = (ImageView)findViewById(R.id.imggroup_pic);
        editButton = (ImageView)findViewById(R.id.imgedit_grp);
        editButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(editButton);

        addMembersButton = (ImageView)findViewById(R.id.imgadd_members);
        addMembersButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(addMembersButton);
        callButton = (ImageView)findViewById(R.id.imgcall);
        callButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(callButton);
        groupNameView = (TextView)findViewById(R.id.txtgroup_name);
        membersView = (TextView)findViewById(R.id.txtmembers);
        createdView = (TextView)findViewById(R.id.txtcreated);
        callTypeView = (TextView)findViewById(R.id.txtCallType);
        lastCallView = (TextView)findViewById(R.id.txtlastcall);
        membersList = (RecyclerView)findViewById(R.id.rcymembers);
        // The list gets a vertical layout manager here; its adapter is set later by
        // updateMemberList.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        membersList.setLayoutManager(layoutManager);
        membersList.addItemDecoration(new DividerDecoration(getApplicationContext(),"grooupdetail"));
        container = (CoordinatorLayout)findViewById(R.id.container);
        memberLayout = (LinearLayout)findViewById(R.id.lytMember);
        menuButton = (ImageView)findViewById(R.id.img_menu);
        menuButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(menuButton);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        menuItems.add(new FilterItem("History", R.drawable.ic_quick_talk_history,0));
        menuItems.add(new FilterItem("Share Details", R.drawable.ic_share,1));
        menuItems.add(new FilterItem("Settings", R.drawable.ic_settings,2));
        menuItems.add(new FilterItem("Delete Group", R.drawable.ic_delete_group,3));
    }

    /**
     * Fills the header from groupCall alone, with no network access, so it can run at start-up and
     * again after settings or member changes. An exception anywhere in the outer try skips the
     * remaining steps, leaving the created date and picture unchanged.
     */
    void updateGroupInfo(){
        groupNameView.setText(groupCall.getGroupName());
        // getTotalMembers counts the creator too, so 1 means nobody else. This parse runs before
        // the try, so a non-numeric value throws out of the method.
        if (Integer.parseInt(groupCall.getTotalMembers()) == 1) {
            membersView.setText("No other members");
        } else {
            membersView.setText(groupCall.getTotalMembers() + " Members");
        }

        // The two flags pick the label. Dial-in only without non-members shows "Dial in only", and
        // non-members allowed shows the PIN whatever the dial-in flag is. Both "0", or any other
        // combination, hides the label.
        if(groupCall.getIsOnlyDialIn().equals("1") && groupCall.getIsAllowNonMembers().equals("0"))
        {
            callTypeView.setText("Dial in only");
            callTypeView.setVisibility(View.VISIBLE);
        } else if(groupCall.getIsOnlyDialIn().equals("0") && groupCall.getIsAllowNonMembers().equals("1") )
        {
            callTypeView.setText("Allow non-members | Pin-"+groupCall.getGroupCallPin());
            callTypeView.setVisibility(View.VISIBLE);
        } else if(groupCall.getIsOnlyDialIn().equals("1") && groupCall.getIsAllowNonMembers().equals("1"))
        {
            callTypeView.setText("Allow non-members | Pin-"+groupCall.getGroupCallPin());
            callTypeView.setVisibility(View.VISIBLE);
        }else
        {
            callTypeView.setVisibility(View.GONE);
        }
        try {
            Date startDate = AppUtils.parseDateTime(groupCall.getStartDateTime());
            lastCallView.setText(AppUtils.formatDateWithOrdinal(startDate) + " " + AppUtils.formatTime12h(startDate));

            // Schedule type "1" repeats on the listed weekdays and "2" repeats every day. Both
            // count as shareable and overwrite the date label set just above.
            if (groupCall.getSchType().equals("1")) {
                lastCallView.setText("Repeats every " + groupCall.getWeekDays() + " at " + AppUtils.formatTime12h(startDate));
                hasShareContent = true;
            } else if (groupCall.getSchType().equals("2")) {
                lastCallView.setText("Repeats every day at " + AppUtils.formatTime12h(startDate));
                hasShareContent = true;
            } else if (groupCall.getSchType().equals("100")) {
                hasShareContent = false;
                if (groupCall.getLastGroupCall().equalsIgnoreCase("1/1/1900 12:00:00 AM")) {
                    lastCallView.setVisibility(View.INVISIBLE);
                } else {
                    Date lastcallDate = AppUtils.parseDateTime(groupCall.getLastGroupCall());
                    lastCallView.setText("Last Call on " + AppUtils.formatDateWithOrdinal(lastcallDate) + " " + AppUtils.formatTime12h(lastcallDate));
                }
            } else if (groupCall.getSchType().equals("0")) {

                try {
                    // The pattern reads month/day/year with 12-hour time and an AM/PM marker in
                    // the US locale. A parse failure is caught here and keeps the label set above.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                    Date startDate1;
                    if(groupCall.getStartDateTime().equalsIgnoreCase(""))
                    {
                        startDate1 = new Date();
                    }else
                    {
                        startDate1 = sdf.parse(groupCall.getStartDateTime());
                    }
                    Date nowdate = new Date();
                    if(startDate1.compareTo(nowdate) < 0)
                    {
                        lastCallView.setText("Last Call on " + AppUtils.formatDateWithOrdinal(startDate) + " " + AppUtils.formatTime12h(startDate));
                    }else
                    {
                        lastCallView.setText("Next Call on " + AppUtils.formatDateWithOrdinal(startDate) + " " + AppUtils.formatTime12h(startDate));
                        hasShareContent = true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Selection and focus are what a TextView with marquee ellipsizing needs before it
            // scrolls text that does not fit.
            lastCallView.setSelected(true);
            lastCallView.setFocusable(true);
            Date createdDate = AppUtils.parseDateTime(groupCall.getCreatedTime());
            createdView.setText("Created on " + AppUtils.formatDateWithOrdinal(createdDate));
            // Picasso loads the picture asynchronously, cropped to a circle, with the placeholder
            // shown meanwhile; a null or empty path keeps the layout's default image.
            if (groupCall.getGroupImagePath() != null && !groupCall.getGroupImagePath().equals("")) {
                Picasso.get().load(groupCall.getGroupImagePath())
                        .placeholder(R.drawable.ic_profile_pre_loader)
                        .transform(new CircleTransform()).into(groupPicView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes results of screens this activity started. Codes 405 to 409 come from the error screen
     * opened when a request could not be sent or failed. RESULT_OK there means retry, and each
     * retry reuses the arguments its original call saved in fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == addMembersRequestCode && resultCode == Activity.RESULT_OK) {
            // The reload is asynchronous, so the lists parsed below apply at once and are replaced
            // again when the server reply arrives.
            loadGroupDetails(groupCall.getGroupId());
            // The result carries members as JSON under "paticipents" and departed members under
            // "leftcontactsVos". groupCall is updated so later intents carry the new member list.
            participants = (List<ConferenceResponse.GroupParticipant>) new Gson().fromJson(data.getStringExtra("paticipents"),
                    new com.google.gson.reflect.TypeToken<List<ConferenceResponse.GroupParticipant>>() {
                    }.getType());
            groupCall.setParticipants(new Gson().toJson(participants));
            leftContacts = (List<ConferenceResponse.GroupContact>) new Gson().fromJson(data.getStringExtra("leftcontactsVos"),
                    new com.google.gson.reflect.TypeToken<List<ConferenceResponse.GroupContact>>() {
                    }.getType());
            // MembersCount falls back to 0 when the extra is absent.
            int memberCount = data.getIntExtra("MembersCount",0);
            membersView.setText(memberCount + " Members");
        }
        // Checked whatever the result code. When the storage permission check now returns true,
        // recreate() runs onCreate again so the normal load path runs.
        if (requestCode == 3) {
            boolean result = PermissionUtils.requestWriteStoragePermission(this, 3,container);
            if (result == true) {
                recreate();
            }
        }
        if (requestCode == editRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The settings screen returns the whole group as JSON, which replaces groupCall
                // before the header is redrawn.
                groupCall = new Gson().fromJson(
                        data.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
                updateGroupInfo();
                refreshList();
            }
        } else if (requestCode == 405 && resultCode == Activity.RESULT_OK) {
            // 405 repeats the details request that could not complete.
            loadGroupDetails(groupCall.getGroupId());
        } else if (requestCode == 406 && resultCode == Activity.RESULT_OK) {
            // mode, mobileNumber and newNumber were stored by updateParticipantSettings before the
            // first attempt.
            updateParticipantSettings(mode, groupCall.getGroupId(), mobileNumber, newNumber);
        } else if (requestCode == 407 && resultCode == Activity.RESULT_OK) {
            // isCallFromBonus and isMute were stored by startCall before the first attempt.
            startCall(groupCall,isCallFromBonus,isMute);
        } else if (requestCode == 408 && resultCode == Activity.RESULT_OK) {
            deleteGroup(groupCall.getGroupId());
        } else if (requestCode == 409 && resultCode == Activity.RESULT_OK) {
            // The secondary-moderator flag may have been set to "1" by ParticipantsLoadTask when
            // the user's own row is a secondary moderator.
            leaveGroup(groupCall.getGroupId(),groupCall.isSecondaryModerator);
        }
    }

    /**
     * Inflates the toolbar menu resource; returning true lets the system show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_search);
        return true;
    }

    /**
     * Shows a progress dialog and requests the details when connected; the request callbacks close
     * that dialog. Offline it opens the error screen for result 405, whose OK reply calls this
     * method again.
     */
    private void loadGroupDetails(String conferenceId) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this,"Please wait...");
        if (networkChecker.isConnected()) {
            requestGroupDetails(conferenceId);
        } else {
            startActivityForResult(new Intent(this, ErrorActivity.class)
                    .putExtra("Name", "GrpCallDetail"), 405);
        }
    }

    /**
     * Fetches the group's members with the session token. Retrofit runs these callbacks on the
     * main thread, so they may touch views directly. HTTP 401 shows the deactivation dialog, and
     * 403 passes the StatusMessage header values to AppUtils.showListAndRetry. Any other HTTP
     * error opens the error screen for a 405 retry.
     */
    private void requestGroupDetails(String conferenceId) {
        TelebuTalkApplication.getApiService().getAllGroupMembers(userSession.getAccessToken(), conferenceId)
            .enqueue(new Callback<ConferenceResponse>() {
                @Override
                public void onResponse(Call<ConferenceResponse> call,
                        Response<ConferenceResponse> response) {
                    AppUtils.dismissProgress();
                    if (!response.isSuccessful()) {
                        if (response.code() == 401) {
                            AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                        } else if (response.code() == 403) {
                            Map<String, List<String>> headers = response.headers()
                                    .toMultimap();
                            if (headers != null) {
                                List<String> statusList = headers.get("StatusMessage");
                                AppUtils.showListAndRetry(GroupDetailsActivity.this, container,
                                        statusList, userSession.getAccessToken(),
                                        getResources().getString(R.string.version_name));
                            }
                        } else {
                            startActivityForResult(new Intent(GroupDetailsActivity.this,
                                    ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 405);
                        }
                    } else {
                        try {
                            // On success the reply replaces the member lists and share templates.
                            // The lists are also written back into groupCall as JSON so screens
                            // opened later receive them. Returning skips the toast below.
                            groupDetails = response.body();
                            Toast toast;
                            if (groupDetails != null) {
                                statusCode = groupDetails.getSuccess() + "";
                                statusMessage = groupDetails.getMessage();
                                if (groupDetails.getSuccess()) {
                                    groupName = groupDetails.getIsAllowAdmin();
                                    maxConcurrency = groupDetails.getMaxConcurrency();
                                    agenda = groupDetails.getAgenda();
                                    participants = groupDetails.getParticipantArray();
                                    leftContacts = groupDetails.getLeftParticipants();
                                    shareItems = groupDetails.getTemplates();
                                    groupCall.participants = new Gson().toJson(participants);
                                    groupCall.leavedParticipents = new Gson().toJson(leftContacts);
                                    updateMemberList();
                                    return;
                                } else if (statusCode.equalsIgnoreCase("false")) {
                                    progressBar.setVisibility(View.GONE);
                                    toast = Toast.makeText(getApplicationContext(),
                                            statusMessage + "", Toast.LENGTH_SHORT);
                                } else {
                                    return;
                                }
                            } else {
                                // An empty body shows the generic error toast.
                                toast = Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ConferenceResponse> call, Throwable t) {
                    AppUtils.dismissProgress();
                    // Transport failures, such as no connection or a timeout, show the exception
                    // message in a one-button dialog.
                    new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container).setMessage(t.getMessage())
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
     * Starts a call for the group. The options are saved first so a retry after the error screen
     * (request code 407) can call this again with the same values. isMute is "1" or "0" from the
     * call type dialog, and isCallFromBonus comes from the eligibility check.
     */
    public void startCall(GroupCall.GroupCallDetails groupCall, String isCallFromBonus,String isMute) {
        this.isCallFromBonus=isCallFromBonus;
        this.isMute=isMute;
        AppUtils.dismissProgress();
        AppUtils.showProgress(GroupDetailsActivity.this,getResources().getString(R.string.strtnow));
        // The action suffix is the fixed word "Dial"; it has no whitespace, so the replacement
        // leaves it unchanged.
        String action = "Dial".replaceAll("\\s+", "%20");
        // Request body: group id, the user's number from the session, the two options, and fixed
        // IsAll "true" and IsRedialAll "false".
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("ConferenceID", groupCall.getGroupId());
        jsonBody.addProperty("IsAll", "true");
        jsonBody.addProperty("MobileNumber", userSession.getMobileNumber());
        jsonBody.addProperty("IsCallFromBonus", isCallFromBonus);
        jsonBody.addProperty("IsMute", isMute);
        jsonBody.addProperty("IsRedialAll", "false");

        if (networkChecker.isConnected()) {
            sendCallRequest(groupCall, jsonBody,action);
        } else {
            startActivityForResult(new Intent(GroupDetailsActivity.this, ErrorActivity.class)
                    .putExtra("Name", "GrpCallDetail"), 407);
        }
    }

    /**
     * Posts the call request and acts on the reply. Success saves the group as started with its
     * call UUID, then moves to the in-progress screen and closes this one. Failure either joins a
     * call already running or shows the server message. HTTP errors get the same 401 and 403
     * handling as the details request, with 407 as the retry code.
     */
    public void sendCallRequest(final GroupCall.GroupCallDetails groupCall, JsonObject jsonBody,String action) {
        TelebuTalkApplication.getApiService().postWithSuffix(userSession.getAccessToken(), jsonBody,action)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response) {
                        AppUtils.dismissProgress();
                        if (!response.isSuccessful()) {
                            if (response.code() == 401) {
                                AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                            } else if (response.code() == 403) {
                                Map<String, List<String>> headers = response.headers()
                                        .toMultimap();
                                if (headers != null) {
                                    List<String> statusList = headers.get("StatusMessage");
                                    AppUtils.showListAndRetry(GroupDetailsActivity.this, container,
                                            statusList, userSession.getAccessToken(),
                                            getResources().getString(R.string.version_name));
                                }
                            } else {
                                startActivityForResult(new Intent(GroupDetailsActivity.this,
                                        ErrorActivity.class).putExtra("Name", "GrpCallDetail"),
                                        407);
                            }
                        } else {
                            try {
                                JsonObject callHistoryResponse = response.body();
                                // Success is read as a boolean and mapped to "1" or "0". A reply
                                // without Success or Message, or without CallUUID on success,
                                // throws inside the try and is only printed.
                                statusCode = callHistoryResponse.get("Success").getAsBoolean() + "";
                                if(statusCode.equalsIgnoreCase("True"))
                                {
                                    statusCode ="1";
                                }else if(statusCode.equalsIgnoreCase("False"))
                                {
                                    statusCode ="0";
                                }
                                if (statusCode.equalsIgnoreCase("1")) {
                                    statusMessage = callHistoryResponse.get("Message").getAsString();
                                    callUuid = callHistoryResponse.get("CallUUID").getAsString();
                                } else if (statusCode.equalsIgnoreCase("0")) {
                                    statusMessage = callHistoryResponse.get("Message").getAsString();
                                }
                                if (statusCode != null) {
                                    // The local copy is marked started, with its UUID, before
                                    // leaving, so screens reading the database see the running
                                    // call.
                                    if (statusCode.equalsIgnoreCase("1")) {
                                        groupCall.isStarted = "1";
                                        groupCall.setCallUuid(callUuid);
                                        dbHelper.reopenDatabase();
                                        dbHelper.saveGroupCall(groupCall);
                                        dbHelper.close();
                                        Intent intent = new Intent(GroupDetailsActivity.this,
                                                InProgressActivity.class);
                                        // Plans with a code above 20 also pass TotalMemberCount,
                                        // the participant count without the creator.
                                        if (AppUtils.getUserPlanCode(groupCall) > 20) {
                                            intent = new Intent(GroupDetailsActivity.this,
                                                    InProgressActivity.class)
                                                    .putExtra("TotalMemberCount", totalMemberCount - 1);
                                        }
                                        intent.putExtra("grpcall", new Gson().toJson(groupCall));
                                        intent.putExtra("from", "home");
                                        startActivity(intent);
                                        // This screen finishes only after a fresh start; the
                                        // already-in-call path below keeps it on the back stack.
                                        finish();
                                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                    } else if (statusCode.equalsIgnoreCase("0")) {
                                       ConfirmAlertDialog alertDialog;
                                            if (statusMessage != null) {
                                                // This exact server message means the call is
                                                // already running. The user is taken to the
                                                // in-progress screen with from "Startnow" instead of
                                                // seeing an error.
                                                if (statusMessage.equalsIgnoreCase("Please Wait, Participants are already in call")) {
                                                    Intent intent = new Intent(GroupDetailsActivity.this, InProgressActivity.class);
                                                    if (AppUtils.getUserPlanCode(groupCall) > 20) {
                                                        intent = new Intent(GroupDetailsActivity.this,
                                                                InProgressActivity.class);
                                                    }
                                                    intent.putExtra("grpcall", new Gson().toJson(groupCall));
                                                    intent.putExtra("from", "Startnow");
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                                } else {
                                                    alertDialog = new ConfirmAlertDialog(GroupDetailsActivity.this, 1, container)
                                                            .setTitle(statusMessage)
                                                            .setOkText("ok")
                                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                                @Override
                                                                public void onAction(ConfirmAlertDialog alertDialog) {
                                                                    alertDialog.dismiss();
                                                                }
                                                            });
                                                    alertDialog.show();
                                                }
                                            } else {
                                                alertDialog = new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
                                                        .setTitle(statusMessage)
                                                        .setOkText("ok")
                                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                            @Override
                                                            public void onAction(ConfirmAlertDialog alertDialog) {
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                alertDialog.show();
                                            }
                                    }
                                } else {
                                    Toast toast;
                                    if (networkChecker.isConnected()) {
                                        toast = Toast.makeText(GroupDetailsActivity.this,
                                                getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT);
                                    } else {
                                        toast = Toast.makeText(getApplicationContext(),
                                                "You don't have internet.", Toast.LENGTH_LONG);
                                    }
                                    toast.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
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
     * Builds a fresh popup holding the four menu entries each time and anchors it under the menu
     * button, offset by 20 and 10 pixels. Being focusable and outside-touchable, it closes on a
     * tap elsewhere. The reference kept in menuPopup lets onFilterSelected close it after a
     * choice.
     */
    private void showOptionsMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.list_item_rcy, null);
        menuPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.setTouchable(true);
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        RecyclerView rcyFilter = (RecyclerView) popupView.findViewById(R.id.rcy_filter);
        rcyFilter.setLayoutManager(new LinearLayoutManager(this));
        filterAdapter = new FilterAdapter2(menuItems, this,this);
        rcyFilter.setAdapter(filterAdapter);
        menuPopup.showAsDropDown(menuButton, 20, 10);
    }

    /**
     * Runs the chosen entry by the action number assigned in bindViews, then closes the popup in
     * every case.
     */
    @Override
    public void onFilterSelected(FilterItem item) {
        Bundle bundle = new Bundle();
        switch (item.getAction()) {
            case 0:
                // 0 opens call history, passing the group as JSON.
                startActivity(new Intent(this, GroupCallHistoryActivity.class)
                        .putExtra("from","edit")
                        .putExtra("grpcall", new Gson().toJson(groupCall)));
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;
            case 1:
                if (hasShareContent) {
                    // && binds tighter than ||, so this passes when non-members are allowed or
                    // there is at least one participant. When it fails despite share content,
                    // nothing happens, not even a toast.
                    if (groupCall.getIsAllowNonMembers().equals("1") || groupCall.getIsOnlyDialIn().equals("1") && participants.size() > 0 || participants.size() > 0) {
                        firebaseAnalytics.logEvent("share_details_clicked", bundle);
                        facebookLogger.logEvent("share_details_clicked");
                        startActivity(new Intent(this, ShareActivity.class)
                                .putExtra("groupDetaillVo", (Serializable) shareItems)
                                .putExtra("grpcall", new Gson().toJson(groupCall)));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No Share Content", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // 2 opens advanced settings for editRequestCode, so a returned group redraws the
                // header.
                startActivityForResult(new Intent(this, AdavancedSettingActivity.class)
                        .putExtra("from", "edit")
                        .putExtra("grpcall", new Gson().toJson(groupCall)), editRequestCode);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;
            case 3:
                firebaseAnalytics.logEvent("delete_grp", bundle);
                facebookLogger.logEvent("delete_grp");
                // 3 asks for confirmation first. Only the Delete button calls deleteGroup, and
                // each button logs which one was pressed.
                new ConfirmAlertDialog(this, 2,container)
                        .setTitle("All grptalk history of this group will be deleted")
                        .setOkText("Delete")
                        .setExtraButtonText("Cancel")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog alertDialog) {
                                alertDialog.dismiss();
                                deleteGroup(groupCall.getGroupId());
                                firebaseAnalytics.logEvent("delete_alert_delete_click", bundle);
                                facebookLogger.logEvent("delete_alert_delete_click");
                            }
                        })
                        .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog alertDialog) {
                                firebaseAnalytics.logEvent("delete_alert_cancel_click", bundle);
                                facebookLogger.logEvent("delete_alert_cancel_click");
                                alertDialog.dismiss();
                            }
                        })
                        .show();
                break;
        }
        menuPopup.dismiss();
    }

    @Override
    public void onMemberClick(Contact contact) {

    }

    /**
     * Lets the user pick a muted or a normal call from a custom layout, then calls startCall with
     * isMute "1" or "0". The groupCall parameter shadows the field, but the participant checks
     * read the field through GroupDetailsActivity.this. With no participants, a group whose
     * dial-in flag is "1" can start only a muted call and one with "0" only a normal call. The
     * blocked choice shows "No participant in group", and the dialog closes after either choice.
     */
    void showCallTypeDialog(final GroupCall.GroupCallDetails groupCall, final Pair<Boolean, String> pair) {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.call_alert, null);
        dialogBuilder.setView(view);
        callDialog = dialogBuilder.create();
        // The transparent window background lets the custom layout draw its own shape without the
        // default dialog frame.
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        callDialog.setCanceledOnTouchOutside(true);
        callDialog.show();
        // The views are looked up after show(), once the dialog has installed its content view.
        RelativeLayout lytMute = (RelativeLayout) callDialog.findViewById(R.id.lytmutecall);
        RelativeLayout lytNormal = (RelativeLayout) callDialog.findViewById(R.id.lytnormalcall);
        lytMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GroupDetailsActivity.this.groupCall.getIsOnlyDialIn().equals("1") || GroupDetailsActivity.this.participants.size() > 0) {
                    GroupDetailsActivity.this.startCall(groupCall,pair.second,"1");
                } else {
                    new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container).setTitle("No participant in group")
                            .setOkText("ok")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                }
                            })
                            .show();
                    callDialog.dismiss();
                }
                callDialog.dismiss();
            }
        });
        lytNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GroupDetailsActivity.this.groupCall.getIsOnlyDialIn().equals("0") || GroupDetailsActivity.this.participants.size() > 0) {
                    startCall(groupCall,pair.second,"0");
                } else {
                    new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container).setTitle("No participant in group")
                            .setOkText("ok")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                }
                            })
                            .show();
                    callDialog.dismiss();
                }
                callDialog.dismiss();
            }
        });
        callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes the group on the server through a GET suffix; group 42, for example, gives
     * "DeleteConference?ConferenceID=42". Offline it opens the error screen for request code 408,
     * whose OK reply calls this again.
     */
    void deleteGroup(String conferenceId){
        AppUtils.dismissProgress();
        AppUtils.showProgress(GroupDetailsActivity.this,getResources().getString(R.string.delting_grptalk_loader));
        String url = "DeleteConference?ConferenceID=" + conferenceId;
        if(networkChecker.isConnected()){
            requestDeleteGroup(url);
        }else{
            startActivityForResult(new Intent(this,ErrorActivity.class)
                    .putExtra("Name","GrpCallDetail"),408);
        }
    }

    /**
     * Sends the delete request. HTTP 401 shows the deactivation dialog, and other HTTP errors open
     * the error screen for a 408 retry. A successful reply removes the group's calls from the
     * local database and drops the calendar event when calendar sync was on. It then leaves the
     * screen through onBackPressed.
     */
    void requestDeleteGroup(String url){
        TelebuTalkApplication.getApiService().fetchWithSuffix(userSession.getAccessToken(),url)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response) {
                        AppUtils.dismissProgress();
                    if(!response.isSuccessful()){
                        if (response.code() == 401) {
                            AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                        } else {
                            startActivityForResult(new Intent(GroupDetailsActivity.this,ErrorActivity.class)
                                    .putExtra("Name","GrpCallDetail"),408);
                        }
                    } else{
                        JsonObject jsonObject = response.body();
                        try {
                            if(jsonObject != null) {
                                boolean status = jsonObject.get("Success").getAsBoolean();
                                String message = jsonObject.get("Message").getAsString();
                                if (status) {
                                    // The ConferenceID in the reply is read as an integer and
                                    // turned into text for the local delete.
                                    String conferenceId = jsonObject.get("ConferenceID").getAsInt() + "";
                                    dbHelper.reopenDatabase();
                                    dbHelper.deleteGroupCalls(conferenceId);
                                    dbHelper.close();
                                    // Remove the calendar entry of this group when one was added
                                    if (androidx.core.content.ContextCompat.checkSelfPermission(GroupDetailsActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                                            && groupCall.getCalanderSync() != null
                                            && groupCall.getCalanderSync().equals("1")
                                            && groupCall.getGroupId() != null) {
                                        // An empty group id is passed to the calendar removal as
                                        // 0.
                                        AppUtils.deleteCalendarEvent(!groupCall.getGroupId().equals("")
                                                ? Integer.parseInt(groupCall.getGroupId()) : 0, getApplicationContext());
                                    }
                                    onBackPressed();
                                } else if (!status) {
                                    // Success false shows the server message, or a fallback title
                                    // when the message is null.
                                    new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
                                            .setTitle(message != null ? message : "Something went wrong.")
                                            .setOkText("ok")
                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                @Override
                                                public void onAction(ConfirmAlertDialog alertDialog) {
                                                    alertDialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    if (jsonObject != null &&
                                            jsonObject.getAsString().equalsIgnoreCase("unauthorized")) {
                                        AppUtils.showDeactivatedDialog(GroupDetailsActivity.this,
                                                dbHelper,container);
                                    } else {
                                        Toast toast;
                                        if (networkChecker.isConnected()) {
                                            toast = Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.somtingwentworng),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            toast = Toast.makeText(getApplicationContext(),
                                                    "You don't have internet conncetion.",
                                                    Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();}
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t){
                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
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
     * Removes the user from the group on the server. The URL carries the group id and the user's
     * secondary-moderator flag, for example
     * "LeaveGroupCall?ConferenceID=42&isSecondaryModerator=1". Offline it opens the error screen
     * for request code 409.
     */
    public void leaveGroup(String conferenceId,String isSecondaryModerator){
        AppUtils.dismissProgress();
        AppUtils.showProgress(GroupDetailsActivity.this,getResources()
                .getString(R.string.delting_grptalk_loader));
        String url = "LeaveGroupCall?ConferenceID=" + conferenceId+"&isSecondaryModerator="+isSecondaryModerator;
        if(networkChecker.isConnected()){
            requestLeaveGroup(conferenceId,url);
        }else{
            startActivityForResult(new Intent(this,ErrorActivity.class)
                    .putExtra("Name","GrpCallDetail"),409);
        }
    }

    /**
     * Sends the leave request, with HTTP 401 and other HTTP errors handled as in
     * requestDeleteGroup and 409 as the retry code. Local data is dropped and the screen closed
     * after a successful reply, or when the server says the user is no longer an active
     * participant, so the local list follows the server. Any other Success false reply shows its
     * message.
     */
    public void requestLeaveGroup(final String conferenceId,String url){
        TelebuTalkApplication.getApiService().fetchWithSuffix(userSession.getAccessToken(),url)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response){
                        AppUtils.dismissProgress();
                        if(!response.isSuccessful())
                        {
                            if(response.code() == 401){
                                AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                            }else {
                                startActivityForResult(new Intent(GroupDetailsActivity.this,ErrorActivity.class)
                                        .putExtra("Name","GrpCallDetail"),409);
                            }
                        }else {
                            try {
                                JsonObject jsonObject = response.body();
                                String message = "";
                                if(jsonObject != null){
                                    boolean status = jsonObject.get("Success").getAsBoolean();
                                    message = jsonObject.get("Message").getAsString();

                                    if(status){
                                        String conferenceId = jsonObject.get("ConferenceID").getAsInt() + "";
                                        dbHelper.reopenDatabase();
                                        dbHelper.deleteGroupCalls(conferenceId);
                                        dbHelper.close();
                                        onBackPressed();
                                    } else if(!status){
                                        ConfirmAlertDialog alertDialog = null;

                                        if(message != null) {
                                            // The match ignores letter case only. This branch
                                            // deletes by the conferenceId argument, because it
                                            // does not read ConferenceID from the reply.
                                            if (message.equalsIgnoreCase("Sorry,You are not a active participant to this group")) {
                                                try {
                                                    dbHelper.reopenDatabase();
                                                    dbHelper.deleteGroupCalls(conferenceId);
                                                    dbHelper.closeDatabase();
                                                    onBackPressed();
                                                    return;
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }else
                                            {
                                                alertDialog = new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
                                                        .setTitle(message != null ? message : "Something went wrong.")
                                                        .setOkText("ok")
                                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                            @Override
                                                            public void onAction(ConfirmAlertDialog alertDialog) {
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                            }
                                        }else
                                        {
                                            alertDialog = new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
                                                    .setTitle(message != null ? message : "Something went wrong.")
                                                    .setOkText("ok")
                                                    .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                        @Override
                                                        public void onAction(ConfirmAlertDialog alertDialog) {
                                                            alertDialog.dismiss();
                                                        }
                                                    });
                                        }
                                        alertDialog.show();
                                    }
                                }else{
                                    Toast toast;
                                    if (jsonObject != null && jsonObject.getAsString().equalsIgnoreCase("unauthorized")) {
                                        AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                                    } else {
                                        if (networkChecker.isConnected()) {
                                            toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT);
                                        } else {
                                            toast = Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();}
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        AppUtils.dismissProgress();
                        t.printStackTrace();
                        t.getStackTrace();
                    }
                });
    }

    /**
     * Sends one change for a member identified by mobile number, with mode "1" to "4" selecting
     * the change. The arguments are stored first so a retry after the error screen (request code
     * 406) repeats the same change.
     */
    public void updateParticipantSettings(String mode, String conferenceId, String mobileNumber, String newNumber){
        this.mode = mode;
        this.mobileNumber = mobileNumber;
        this.newNumber = newNumber;
        JsonObject paramsObject = new JsonObject();
        paramsObject.addProperty("Mode",mode);
        paramsObject.addProperty("MobileNumber",mobileNumber);
        paramsObject.addProperty("ConferenceId",conferenceId);
        paramsObject.addProperty("NewNumber",newNumber);
        AppUtils.dismissProgress();
        AppUtils.showProgress(GroupDetailsActivity.this,"Please wait");
        if(networkChecker.isConnected()){
            updateParticipantStatus(mode, mobileNumber, newNumber,paramsObject);
        }else{
            startActivityForResult(new Intent(this,ErrorActivity.class)
                    .putExtra("Name","GrpCallDetail"),406);
        }
    }

    /**
     * On a successful reply it applies the same change to the local participants list and rebuilds
     * the member rows, so the screen updates without a new details request. HTTP 401, 403 and
     * other errors are handled as in requestGroupDetails, with 406 as the retry code.
     */
    public void updateParticipantStatus(final String mode, final String mobileNumber,final String newNumber,JsonObject paramsObject) {
        TelebuTalkApplication.getApiService().updateGroupMemberStatus(userSession.getAccessToken(),paramsObject)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response){
                        AppUtils.dismissProgress();
                        if(!response.isSuccessful()){
                            if(response.code() == 401)
                            {
                                AppUtils.showDeactivatedDialog(GroupDetailsActivity.this, dbHelper,container);
                            }else if (response.code() == 403) {
                                Map<String, List<String>> headers= response.headers().toMultimap();
                                if (headers != null) {
                                    List<String> statusList = headers.get("StatusMessage");
                                    AppUtils.showListAndRetry(GroupDetailsActivity.this, container, statusList, userSession.getAccessToken(), getResources().getString(R.string.version_name));
                                }
                            }else {
                                startActivityForResult(new Intent(GroupDetailsActivity.this,ErrorActivity.class).putExtra("Name","GrpCallDetail"),406);
                            }
                        }else{
                            try {
                                AppUtils.dismissProgress();
                                JsonObject jsonObject = response.body();
                                Toast toast = null;
                                if (jsonObject != null) {
                                    boolean status = jsonObject.get("Success").getAsBoolean();
                                    String message = jsonObject.get("Message").getAsString();
                                    if (status) {
                                        // Mode text maps to 0 to 3: "1" grants secondary
                                        // moderator, "2" replaces the number, "3" removes the
                                        // member, "4" revokes moderator. Any other mode leaves -1,
                                        // so no case matches and only the rebuild below runs.
                                        int intMode = -1;
                                        switch (mode) {
                                            case "1":
                                                intMode = 0;
                                                break;
                                            case "2":
                                                intMode = 1;
                                                break;
                                            case "3":
                                                intMode = 2;
                                                break;
                                            case "4":
                                                intMode = 3;
                                                break;
                                        }
                                        switch (intMode) {
                                            case 0:
                                                for (ConferenceResponse.GroupParticipant contactVo : participants) {
                                                    // Members are matched by exact string equality with
                                                    // the mobile number sent to the server.
                                                    if(contactVo.getMobileNumber().equals(mobileNumber)){
                                                        contactVo.setIsSecondaryModerator(1);
                                                    }
                                                }
                                                break;
                                            case 1:
                                                for (ConferenceResponse.GroupParticipant contactVo : participants) {
                                                    if (contactVo.getMobileNumber().equals(mobileNumber)) {
                                                        // The stored number is replaced by newNumber as
                                                        // formatted by AppUtils.formatPhoneWithCurrency.
                                                        contactVo.setMobileNumber(AppUtils.formatPhoneWithCurrency(newNumber));
                                                    }
                                                }
                                                break;
                                            case 2:
                                                ConferenceResponse.GroupParticipant toRemove = null;
                                                // If several members match, the last one is removed;
                                                // with no match the list stays unchanged.
                                                for(ConferenceResponse.GroupParticipant participant: participants){
                                                    if(participant.getMobileNumber().equals(mobileNumber)){
                                                        toRemove = participant;
                                                    }
                                                }

                                                if(toRemove != null){
                                                    participants.remove(toRemove);
                                                }

                                                try {
                                                    dbHelper.reopenDatabase();
                                                    // The stored count drops by one, so "5" becomes "4",
                                                    // and is saved so the database matches; a failure
                                                    // here is only printed.
                                                    groupCall.setTotalMembers((Integer.parseInt(groupCall.totalMembers)-1)+"");
                                                    dbHelper.saveGroupCall(groupCall);
                                                    dbHelper.closeDatabase();
                                                }catch (Exception e){ e.printStackTrace();}
                                                updateGroupInfo();
                                                groupCall.setParticipants(new Gson().toJson(participants));
                                                refreshList();
                                                break;
                                            case 3:
                                                for (ConferenceResponse.GroupParticipant contactVo : participants) {
                                                    if (contactVo.getMobileNumber().equals(mobileNumber)) {
                                                        contactVo.setIsSecondaryModerator(0);
                                                    }
                                                }
                                                break;
                                        }
                                        // Rebuilds every row from participants, which also
                                        // restarts both background tasks.
                                        updateMemberList();
                                        return;
                                    } else if (!status) {
                                        // Success false shows the server message as a short toast.
                                        toast = Toast.makeText(getApplicationContext(), message + "", Toast.LENGTH_SHORT);
                                    } else {
                                        return;
                                    }
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT);
                                }
                                toast.show();
                            } catch (Exception e) {
                                e.printStackTrace();}
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t){
                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(GroupDetailsActivity.this, 1,container)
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

    void refreshList(){

    }

    /**
     * Runs on the thread pool and turns participants into adapter rows. Each row reaches
     * adapterItems through runOnUiThread, because the list and its adapter belong to the main
     * thread. A parallel rows list holds the same objects in participant order, so alternate
     * numbers can later be attached by index. It also saves groupCall and its recomputed member
     * count.
     */
    public class ParticipantsLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            List<Contact> rows = new ArrayList<>();
            for (ConferenceResponse.GroupParticipant participant : participants){
                // When a participant's number contains the user's own number, formatted by
                // AppUtils.formatPhoneWithCurrency, and its secondary-moderator value is 1,
                // groupCall records the user as secondary moderator; leaveGroup sends this flag.
                if(participant.getMobileNumber().contains(AppUtils.formatPhoneWithCurrency(userSession.getMobileNumber()))){
                    if(participant.getIsSecondaryModerator().equals(1)) {
                        groupCall.setIsSecondaryModerator("1");
                    }
                }

                Contact activeMember = new Contact();
                activeMember.name = participant.getName();
                activeMember.mobileNumber = participant.getMobileNumber();
                activeMember.adminFlag = participant.getIsSecondaryModerator()+"";
                activeMember.imagePath = participant.getImagePath();
                // Status "0" marks an active member; departed rows use "1".
                activeMember.memberStatus = "0";
                if(hasContactPermission){
                    // A missing picture is filled with the thumbnail URI of the device contact
                    // whose number matches.
                    if(activeMember.imagePath == null || activeMember.imagePath.equals("")){
                        Cursor phones = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(participant.getMobileNumber())), new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
                        if (phones != null) {
                         if(phones.moveToFirst()){
                             activeMember.imagePath = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                         }
                            if(phones != null && !phones.isClosed()){
                                phones.close();
                            }
                        }
                    }
                    // When isCreated is "0", names come from the device's contacts instead of the
                    // server.
                    if (groupCall.getIsCreated().equalsIgnoreCase("0")) {
                        Cursor phonesLookup = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(activeMember.mobileNumber)), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
                        if (phonesLookup != null) {
                            if(phonesLookup.moveToFirst()){
                                activeMember.name = phonesLookup.getString(phonesLookup.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            }
                            if(phonesLookup != null && !phonesLookup.isClosed()){
                                phonesLookup.close();
                            }
                        }
                    }
                }
                // rows gets exactly one entry per participant in the same order, so an index into
                // participants is also an index into rows.
                rows.add(activeMember);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adding and notifying on the main thread lets the visible list grow as
                        // each row is built.
                        adapterItems.add(activeMember);
                        membersAdapter.notifyDataSetChanged();
                    }
                });
            }

            // This save stores the secondary-moderator flag set above.
            dbHelper.reopenDatabase();
            dbHelper.saveGroupCall(groupCall);
            dbHelper.closeDatabase();

            // Runs when the group was created here or dndContacts is "1". Each pass trims the
            // shared number list in groupDetails against one member and gives the result to that
            // member's row.
            if (groupCall.getIsCreated().equals("1") || groupCall.getDndContacts().equals("1")) {
                for (ConferenceResponse.GroupParticipant member : participants) {
                    // Number without the country code of the saved currency
                    final String number = member.getMobileNumber().substring(AppUtils.getCountryCodeForCurrency(TelebuTalkApplication.getPreferences().getString("Currency","")).length(), member.getMobileNumber().length());
                    if(hasContactPermission) {
                        // The search builds a CursorLoader, which needs the main thread's looper;
                        // this thread waits for the member's numbers before trimming them.
                        FutureTask<Object> search = new FutureTask<>(new Runnable() {
                             @Override
                             public void run() {
                                 groupDetails.setNumbers(new NameFormatter(GroupDetailsActivity.this).searchNumbers(number));
                             }
                        }, null);
                        runOnUiThread(search);
                        try {
                            // get() blocks this background thread until the main thread has run
                            // the search; an exception is printed and the previous numbers are
                            // used.
                            search.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayList<String> eligibleNumbers = new ArrayList<>();
                    // Numbers whose formatted form already occurs in the member's own number are
                    // dropped, so the member is not listed twice.
                    for(String numberAndName: groupDetails.getNumbers()){
                        if(!member.getMobileNumber().contains(AppUtils.formatPhoneWithCurrency(numberAndName))){
                            eligibleNumbers.add(numberAndName);
                        }
                    }

                    // If anything is left, the member's own number goes first: search results [A,
                    // B, own] become [member number, A, B]. With nothing left, the list stays
                    // empty.
                    if(eligibleNumbers.size() > 0) {
                        eligibleNumbers.add(0,member.getMobileNumber());
                    }
                    groupDetails.getNumbers().clear();
                    groupDetails.setNumbers(eligibleNumbers);
                    // Each row gets its own copy, so later clearing of the shared list does not
                    // reach it.
                    rows.get(participants.indexOf(member)).subItems = new ArrayList<>(eligibleNumbers);
                }
            }

            // One is added for the creator row: three participants give "4 Members", and none
            // gives "No other members".
            totalMemberCount = participants.size() + 1;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (totalMemberCount == 1) {
                        membersView.setText("No other members");
                    } else {
                        membersView.setText(totalMemberCount + " Members");
                    }
                }
            });

            // The stored group carries the recomputed count, so the next header drawn from it
            // agrees with this screen.
            dbHelper.reopenDatabase();
            groupCall.setTotalMembers(totalMemberCount+"");
            dbHelper.saveGroupCall(groupCall);
            dbHelper.closeDatabase();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            updateButtonVisibility();
            membersAdapter.notifyDataSetChanged();
            new ContactsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebuilds the member list from scratch: clears the rows, starts ParticipantsLoadTask, puts
     * the creator row first and installs a new adapter. Starting the task before the adapter
     * exists works because this runs on the main thread. The task's row additions are posted
     * there, so none of them runs before this method returns.
     */
    void updateMemberList() {
        adapterItems.clear();
        refreshList();
        new ParticipantsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Contact me = new Contact();
        // The creator row shows the user's own name when isCreated is "1" and dndContacts is "0",
        // otherwise the creator name stored with the group.
        me.name = groupCall.getIsCreated().equals("1") && groupCall.getDndContacts().equalsIgnoreCase("0") ? userSession.getUsername() : groupCall.getCreatedBy();
        me.mobileNumber = groupCall.getCreatedByMobile();
        me.memberStatus = "0";
        // The creator row is active and not flagged as a moderator.
        me.adminFlag="0";
        adapterItems.add(0,me);

        membersAdapter = new GroupMembersAdapter(adapterItems, null,  this);
        membersList.setAdapter(membersAdapter);
        membersAdapter.notifyDataSetChanged();
        updateButtonVisibility();
    }

    /**
     * Appends departed members after the active rows, each with status "1", its leave time and no
     * alternate numbers, posting every addition to the main thread.
     */
    public class ContactsLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            for (ConferenceResponse.GroupContact grpContact : leftContacts) {
                Contact contact = new Contact();
                contact.name = grpContact.getName();
                contact.mobileNumber = grpContact.getMobileNumber();
                contact.adminFlag = "0";
                contact.memberStatus = "1";
                contact.leftOn=grpContact.getLeftOn();
                contact.subItems = new ArrayList<>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapterItems.add(contact);
                        membersAdapter.notifyDataSetChanged();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            membersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A plan status of "0" hides the call, edit, add-members and menu buttons, so no action can
     * start from this screen; any other status shows them.
     */
    void updateButtonVisibility(){
        if (AppUtils.getPlanStatus(groupCall).equals("0")) {
            callButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            addMembersButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            addMembersButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
    }
}
