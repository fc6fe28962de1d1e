/*
 * Shows the details of one group call, taken from the "grpcall" intent extra, and lets the user
 * rename it, change its members, schedule, start, share or delete it. onCreate binds the views and
 * draws the cached header through showGroupDetails. It then calls fetchGroupDetails, whose success
 * path stores the members, web lists, left members and templates in fields and calls
 * refreshMembers to rebuild the list, recount members, save the group through SessionManager and
 * show only the controls the user's role allows. Each request method shows a progress dialog and
 * copies its ResponseParser's status and message into the shared response fields. On a failure
 * other than 401 or 403 it opens ErrorActivity with its own request code, and onActivityResult
 * maps that code back to the same call. Results from the add-members and advanced-settings screens
 * also come back through onActivityResult and replace the shared group state before it is redrawn.
 */
package com.zentador.grptalk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.MembersAdapter;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.CallTemplate;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.models.WebListContact;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.ContactNumberFinder;
import com.zentador.grptalk.utils.DividerItemDecoration;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Implements View.OnClickListener, so bindViews can register this activity as the listener for
 * each clickable view, and onClick chooses the action by view id.
 */
public class GrpCallDetailActivity extends AppCompatActivity implements View.OnClickListener {

    // screen reference objects
    public GroupCall groupCall;
    /**
     * Loaded from SessionManager in onCreate. Its authToken goes with every API request, and
     * refreshMembers matches its mobileNumber against participant numbers to detect the user's own
     * edit permission.
     */
    public UserAccount userInfo;
    MembersAdapter membersAdapter;
    /**
     * Shared by all API callbacks: each success handler writes status and message from its parser
     * before testing them, so the values seen belong to the most recent response that was parsed.
     */
    public String responseStatus, responseMessage, responseData, agenda;
    /**
     * fromScreen is the "from" intent extra; the value "create" sends back navigation to
     * HomeActivity. The pending fields keep the arguments of the last updateParticipant and
     * startCall so retry codes 406 and 407 can replay them.
     */
    String fromScreen, pendingAction, pendingMemberId, pendingValue, pendingDialId, pendingMuteFlag;
    /**
     * memberCount is computed in refreshMembers as participants plus one for the host plus each
     * web list's member count. Screens that want members other than the host receive memberCount -
     * 1.
     */
    int memberCount, pendingMemberCount;
    /**
     * The name currently substituted into template messages. renameGroup replaces its occurrences
     * with the new name, so it must stay in step with the last name the server accepted.
     */
    public String oldGroupName;
    /**
     * Set from the group details response and only forwarded to EditMembersActivity.
     */
    int maxConcurrency;
    /**
     * Replaced wholesale by fetchGroupDetails or by the JSON returned from EditMembersActivity;
     * refreshMembers renders it and updateParticipant edits it in place.
     */
    public ArrayList<ContactEntry> participants = new ArrayList<>();
    /**
     * Rows appended after active participants and web lists; they are drawn but not counted in
     * memberCount.
     */
    ArrayList<ContactEntry> leftContacts = new ArrayList<>();
    /**
     * Each web list is drawn as a single row whose number column shows its member count, and that
     * count is added to memberCount.
     */
    ArrayList<WebListContact> newContacts = new ArrayList<>();
    /**
     * Share message templates passed to ShareActivity; a successful rename rewrites the group name
     * inside each message.
     */
    ArrayList<CallTemplate> templates = new ArrayList<>();
    /**
     * Request codes for the two screens whose results are handled; the retry codes 404 to 409 are
     * written as literals in the error listeners.
     */
    private final int ADD_MEMBERS_REQUEST = 111, ADVANCE_SETTINGS_REQUEST = 112;
    /**
     * Set only by showGroupDetails and read by updateShareButton, so the header must be drawn
     * before the share button's visibility is decided.
     */
    boolean scheduleActive = false;
    /**
     * Opened and closed around each read or write rather than held open.
     */
    SessionManager database;
    FirebaseAnalytics firebaseAnalytics;  // references for Google firebase Analytics
    RequestQueue requestQueue; // request queue held by the application class
    /**
     * Consulted only when a response yields no status, to choose between a generic error toast and
     * a no-internet toast.
     */
    ConnectionChecker networkChecker;
    /**
     * Holds the "Currency" value from which refreshMembers derives the country code, and is passed
     * to AppUtils.formatNumber for number comparisons.
     */
    SharedPreferences preferences;

    // bind layout all layout objects
    public CoordinatorLayout rootLayout;
    RelativeLayout operationsLayout, pinCallLayout, membersLayout;
    /**
     * The buttons and layouts below are looked up in bindViews; the clickable ones all report to
     * onClick.
     */
    ImageButton backButton, editButton, callButton, shareButton, deleteButton;
    LinearLayout addMembersLayout, advanceSettingsLayout, analyticsLayout, historyLayout,
            memberLayout, footerLayout, topPanelLayout;
    TextView pinText, callTypeText, addEditText, membersCountText, createdOnText, nextCallText;
    RecyclerView membersRecycler;
    EditText groupNameEdit;

    /**
     * Looks up every view and wires click handling. It must run after setContentView and before
     * showGroupDetails, refreshMembers or updateOperationsVisibility, which all write into these
     * fields.
     */
    void bindViews() {
        topPanelLayout = (LinearLayout) findViewById(R.id.topPanelOfDetails);
        membersLayout = (RelativeLayout) findViewById(R.id.rlyMembers);
        memberLayout = (LinearLayout) findViewById(R.id.lytMember);
        AppUtils.fitMemberLayout(getApplicationContext(), memberLayout);
        pinCallLayout = (RelativeLayout) findViewById(R.id.rlytPinCall);
        pinText = (TextView) findViewById(R.id.txtPin);
        callTypeText = (TextView) findViewById(R.id.txtCallType);
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);

        backButton = (ImageButton) findViewById(R.id.btnBack);
        ViewUtils.setClickEffect(backButton);
        backButton.setOnClickListener(this);

        // The edit button's tag records the rename mode: no tag or "0" means the name field is
        // read-only, and "1" means it is being edited.
        editButton = (ImageButton) findViewById(R.id.btnEdit);
        ViewUtils.setClickEffect(editButton);
        editButton.setOnClickListener(this);

        callButton = (ImageButton) findViewById(R.id.btnCall);
        ViewUtils.setClickEffect(callButton);
        callButton.setOnClickListener(this);

        deleteButton = (ImageButton) findViewById(R.id.btnDeleteGroup);
        ViewUtils.setClickEffect(deleteButton);
        deleteButton.setOnClickListener(this);

        // Starts disabled in practice. onClick enables it when rename mode begins, and a
        // successful rename or an unchanged name disables it again.
        groupNameEdit = (EditText) findViewById(R.id.txtGroupName);

        addEditText = (TextView) findViewById(R.id.txtAddEdit);
        ViewUtils.setClickEffect(addEditText);
        addEditText.setOnClickListener(this);

        createdOnText = (TextView) findViewById(R.id.txtCreatedOn);
        membersCountText = (TextView) findViewById(R.id.txtmembersCount);
        nextCallText = (TextView) findViewById(R.id.txtNextCall);

        addMembersLayout = (LinearLayout) findViewById(R.id.lytAddMembers);
        ViewUtils.setClickEffect(addMembersLayout);
        addMembersLayout.setOnClickListener(this);

        advanceSettingsLayout = (LinearLayout) findViewById(R.id.lytAdvanceSettings);
        ViewUtils.setClickEffect(advanceSettingsLayout);
        advanceSettingsLayout.setOnClickListener(this);

        analyticsLayout = (LinearLayout) findViewById(R.id.lytAnalytics);
        ViewUtils.setClickEffect(analyticsLayout);
        analyticsLayout.setOnClickListener(this);

        historyLayout = (LinearLayout) findViewById(R.id.lytHistory);
        ViewUtils.setClickEffect(historyLayout);
        historyLayout.setOnClickListener(this);

        // The member list is a vertical list rebuilt with a fresh adapter on each refreshMembers
        // call.
        membersRecycler = (RecyclerView) findViewById(R.id.rcyMembers);
        //setting recycler view
        membersRecycler.setHasFixedSize(true);
        membersRecycler.setLayoutManager(new LinearLayoutManager(this));
        membersRecycler.addItemDecoration(new DividerItemDecoration(getApplicationContext(), "details"));

        operationsLayout = (RelativeLayout) findViewById(R.id.rlyGroupOperations);
        footerLayout = (LinearLayout) findViewById(R.id.lytFooter);
        AppUtils.fitFooterLayout(getApplicationContext(), footerLayout);
        // Unlike the other buttons it gets no click effect; its visibility is managed only by
        // updateShareButton.
        shareButton = (ImageButton) findViewById(R.id.btnshare);
        shareButton.setOnClickListener(this);
    }

    /**
     * Fills the header from the groupCall fields alone, without a request. It runs on create,
     * after advanced settings return and after a member is removed, and it sets scheduleActive as
     * a side effect.
     */
    void showGroupDetails() {
        // Reset here so a later rename replaces the name that is now shown and stored.
        oldGroupName = groupCall.groupName;
        groupNameEdit.setText(groupCall.groupName);
        // A count of "1" means only the host is in the group, so the text reads "No other members"
        // rather than "1 Members".
        if (Integer.parseInt(groupCall.memberCount) == 1) {
            membersCountText.setText("No other members");
        } else
            membersCountText.setText(groupCall.memberCount + " Members");

        // The pin is never shown on its own line; when it appears it is part of the call type text
        // below.
        pinText.setVisibility(View.GONE);
        //CallType property values are 0 and 1
        //Dial out only is default
        //C.     If  A is 1 AND B is 0 then “Dial in only”
        //D.    If A is 0 AND B is 1 OR If A is 1 AND B is 1 then  “Allow non-members | Pin-XXXXXX”
        if (groupCall.dialInAllowed.equals("1") && groupCall.allowNonMembers.equals("0")) {
            callTypeText.setText("Dial in only");
            pinCallLayout.setVisibility(View.VISIBLE);
        } else if (groupCall.dialInAllowed.equals("0") && groupCall.allowNonMembers.equals("1")
                || groupCall.dialInAllowed.equals("1") && groupCall.allowNonMembers.equals("1")) {
            callTypeText.setText("Allow non-members | Pin-" + groupCall.pin);
            pinCallLayout.setVisibility(View.VISIBLE);
        } else {
            pinCallLayout.setVisibility(View.GONE);
        }

        // Any parse failure inside this block skips the remaining updates, including the
        // created-on text, and leaves earlier texts as they were set.
        try {
            //next call on value display part
            Date nextCallDate = AppUtils.parseDate(groupCall.scheduledDate);
            // Default text. Each schedule-type branch below overwrites it, and an unrecognised
            // type keeps this plain date and time.
            nextCallText.setText(AppUtils.formatDate(nextCallDate) + " " + AppUtils.formatTime(nextCallDate));
            //schedule type is reccurring weekly
            if (groupCall.scheduleType.equals("1")) {
                // The weekDays value is inserted exactly as stored, with only the time formatted.
                nextCallText.setText("Repeats every " + groupCall.weekDays + " at " + AppUtils.formatTime(nextCallDate));
                addEditText.setText("Edit schedule");
                scheduleActive = true;
            }
            //schedule type is reccurring daily(for every day)
            else if (groupCall.scheduleType.equals("2")) {
                nextCallText.setText("Repeats every day at " + AppUtils.formatTime(nextCallDate));
                addEditText.setText("Edit schedule");
                scheduleActive = true;
            }
            //schedule type is Dial Now(start now)
            else if (groupCall.scheduleType.equals("100")) {
                //next call date will be 1/1/1900 12:00:00 AM means this call was executed already
                addEditText.setText("Add schedule");
                scheduleActive = false;
                // Only this exact sentinel text, ignoring case, hides the line; any other value is
                // parsed and shown as the last call time.
                if (groupCall.lastCallDate.equalsIgnoreCase("1/1/1900 12:00:00 AM")) {
                    nextCallText.setVisibility(View.INVISIBLE);
                } else {
                    Date lastcallDate = AppUtils.parseDate(groupCall.lastCallDate);
                    nextCallText.setText("Last Call on " + AppUtils.formatDate(lastcallDate) + " " + AppUtils.formatTime(lastcallDate));
                }
            }
            //schedule type is Schedule later(one time schedule)
            else if (groupCall.scheduleType.equals("0")) {
                // A separate try, so a failed parse of a one-time schedule is caught here and the
                // scroll and created-on steps after this block still run.
                try {
                    Date nextScheduledDate;
                    SimpleDateFormat inputDateFor;
                    // Month/day/year with a 12-hour clock and an AM/PM marker. The US locale keeps
                    // the marker parsing independent of the device language.
                    inputDateFor = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                    // An empty schedule date is treated as the current moment. Because the
                    // comparison below creates its own later Date, this usually lands in the
                    // Reschedule branch unless both fall in the same millisecond.
                    if (groupCall.scheduledDate.equalsIgnoreCase("")) {
                        nextScheduledDate = new Date();
                    } else {
                        nextScheduledDate = inputDateFor.parse(groupCall.scheduledDate); // convert from string into date format
                    }
                    // A schedule time earlier than now means the one-time call has already run, so
                    // the link offers Reschedule and the schedule counts as inactive; a time now
                    // or later keeps it active.
                    if (nextScheduledDate.compareTo(new Date()) < 0) {//lastest date so this call was executed already
                        addEditText.setText("Reschedule");
                        nextCallText.setText("Last Call on " + AppUtils.formatDate(nextCallDate) + " " + AppUtils.formatTime(nextCallDate));
                        scheduleActive = false;
                    } else {
                        addEditText.setText("Edit schedule");
                        nextCallText.setText("Next Call on " + AppUtils.formatDate(nextCallDate) + " " + AppUtils.formatTime(nextCallDate));
                        scheduleActive = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //to scroll the text for running the text from leftside to rightside
            nextCallText.setSelected(true);
            nextCallText.setFocusable(true);
            // The created-on text begins with a separator because it sits beside the member count
            // text.
            Date createdDate = AppUtils.parseDate(groupCall.createdOn);
            createdOnText.setText(" | Created on " + AppUtils.formatDate(createdDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only owners and editors are affected; for anyone else the button keeps whatever visibility
     * it already had. Taken together, the first two inner branches show the button whenever
     * allowNonMembers is "1" or at least one participant exists. For example, an owner with an
     * active schedule, allowNonMembers "0" and two participants gets a visible button.
     */
    void updateShareButton() {
        // share is offered only to owners or editors of an active schedule that has someone to share with
        if (groupCall.isOwner.equals("1") || groupCall.hasEditRights.equals("1")) {
            // Visibility of share option for this group member in this group:
            shareButton.setVisibility(View.GONE);
            if (scheduleActive) {
                if (groupCall.allowNonMembers.equals("1") || (groupCall.dialInAllowed.equals("1") && participants.size() > 0)) {
                    shareButton.setVisibility(View.VISIBLE);
                } else if (participants.size() > 0) {
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the member list with the host row first, then participants, then one row per web
     * list, then left members. Along the way it detects the user's own edit permission, expands
     * alternate numbers, recounts members, saves the group twice and reapplies role-based
     * visibility. participants, newContacts and leftContacts must already hold the data to show.
     */
    void refreshMembers() {
        updateShareButton();
        // The list handed to the adapter; participants is not modified by adding rows here.
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        for (ContactEntry participant : participants) {
            // Matches by substring of the formatted own number. This loop can only raise
            // hasEditRights to "1"; it never sets it back to "0".
            if (participant.number.contains(AppUtils.formatNumber(userInfo.mobileNumber, preferences))) {//If I have permissions
                if (participant.permission.equals("1"))//If I have permissions
                    groupCall.hasEditRights = "1";
            }
        }

        // The first save stores any edit right just detected, before the count is recomputed.
        database.openDatabase();
        database.saveGroupCall(groupCall);
        database.closeDatabase();

        // Only owners and editors get each participant's alternate numbers looked up.
        if (groupCall.isOwner.equals("1") || groupCall.hasEditRights.equals("1")) {
            for (ContactEntry participant : participants) {
                // Drops as many leading characters as the country code string has, so participant
                // numbers are expected to begin with that code and be at least that long.
                String number = participant.number.substring(AppUtils.getCountryCode(preferences.getString("Currency", "")).length(), participant.number.length());
                ContactNumberFinder transfer = new ContactNumberFinder(GrpCallDetailActivity.this);
                // findNumbers returns the numbers for this participant; the list is filtered and
                // then replaced below.
                participant.numbers = transfer.findNumbers(number);

                ArrayList<String> callees = new ArrayList<String>();
                // Keeps only the numbers that are not already part of the participant's primary
                // number, after formatting.
                for (String callee : participant.numbers) {
                    if (!participant.number.contains(AppUtils.formatNumber(callee, preferences)))
                        callees.add(callee);
                }
                // The primary number is put first only when at least one alternate survives. For
                // example, found numbers [primary, other] become [primary, other], while [primary]
                // alone leaves an empty list.
                if (callees.size() > 0)
                    callees.add(0, participant.number);

                // Empties the list returned by findNumbers before the field is pointed at the
                // filtered list.
                participant.numbers.clear();
                participant.numbers = callees;
            }
        }

        // The extra one is the host, who is drawn as a row but is not in participants.
        memberCount = participants.size() + 1;
        contacts.addAll(participants);
        // For example, three participants and web lists of 10 and 5 members give 4 + 10 + 5 = 19,
        // shown as "19 Members".
        for (WebListContact newContact : newContacts) {
            ContactEntry contact = new ContactEntry();
            contact.name = newContact.name;
            contact.number = newContact.memberCount + " Members";
            memberCount = memberCount + newContact.memberCount;
            contact.permission = "0";
            contact.memberType = "2";//adding temp member for usability
            contact.numbers = new ArrayList<>();
            contacts.add(contact);
        }

        // A total of 1 means the host is alone.
        if (memberCount == 1) {
            membersCountText.setText("No other members");
        } else
            membersCountText.setText(memberCount + " Members");

        // The second save stores the recomputed count as a string, so the cached group matches the
        // list just built.
        database.openDatabase();
        groupCall.memberCount = memberCount + "";
        database.saveGroupCall(groupCall);
        database.closeDatabase();

        // Left members are added after counting, so they appear in the list without changing
        // memberCount.
        contacts.addAll(leftContacts);

        ContactEntry owner = new ContactEntry();
        // The edit-right loop above may already have set hasEditRights to "1"; in that case even
        // an owner's row shows hostName.
        if (groupCall.isOwner.equals("1") && groupCall.hasEditRights.equalsIgnoreCase("0")) //If both are true then contact has to be signed in user
            owner.name = userInfo.name;
        else
            owner.name = groupCall.hostName;

        owner.number = groupCall.hostNumber;
        owner.memberType = "0";
        owner.permission = "0";
        // The host row always goes first, with memberType "0" and permission "0".
        contacts.add(0, owner);

        // A new adapter is created on each refresh instead of updating the old one.
        membersAdapter = new MembersAdapter(contacts, null, GrpCallDetailActivity.this);
        membersRecycler.setAdapter(membersAdapter);
        membersAdapter.g();

        // Role-based controls are reapplied after every refresh because a refresh can change
        // hasEditRights.
        updateOperationsVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The member editor returns participants and left members as JSON lists under the keys
        // "paticipents" and "leftcontactsVos", and these are drawn at once. fetchGroupDetails
        // starts first, and when its response arrives it replaces these lists again with the
        // server's copy.
        if (requestCode == ADD_MEMBERS_REQUEST && resultCode == Activity.RESULT_OK) {
            fetchGroupDetails(groupCall.callId);
            String participantsJson = data.getStringExtra("paticipents");
            participants = new Gson().fromJson(participantsJson, new TypeToken<List<ContactEntry>>() {
            }.getType());
            // The cached JSON is updated before refreshMembers saves the group, so the stored copy
            // matches the returned list.
            groupCall.participantsJson = new Gson().toJson(participants);
            String leftMembersJson = data.getStringExtra("leftcontactsVos");
            leftContacts = new Gson().fromJson(leftMembersJson, new TypeToken<List<ContactEntry>>() {
            }.getType());
            refreshMembers();
            // The "MembersCount" extra, defaulting to 0, overwrites the count text that
            // refreshMembers just set.
            int webMemberCount = data.getIntExtra("MembersCount", 0);
            membersCountText.setText(webMemberCount + " Members");
        }
        // Request code 3 is the one onCreate passes to PermissionUtils.checkPermissions. If the
        // check now passes, the activity is recreated so onCreate runs its full setup. This test
        // is not tied to any result code.
        if (requestCode == 3) {
            if (PermissionUtils.checkPermissions(GrpCallDetailActivity.this, 3, rootLayout)) {
                recreate();
            }
        }

        // Each retry branch below checks requestCode 404 to 409 and ErrorActivity's RESULT_OK (its
        // Try Again; Back replays nothing). Those are the request codes the failing calls pass to
        // ErrorActivity, and each branch replays its call with the arguments saved when it was
        // first made. The branches are chained to the ADVANCE_SETTINGS_REQUEST
        // test, so they only run when requestCode is something else.
        if (requestCode == ADVANCE_SETTINGS_REQUEST) {
            // Advanced settings return a new group object and templates. The header and share
            // button are redrawn from them, but the member list is not.
            if (resultCode == Activity.RESULT_OK) {
                groupCall = data.getParcelableExtra("grpcall");
                templates = data.getParcelableArrayListExtra("templateVos");
                showGroupDetails();
                updateShareButton();
            }
        } else if (requestCode == 404 && resultCode == Activity.RESULT_OK) {
            // The rename retry reads the name from the edit field as it is at replay time.
            renameGroup(groupCall.callId, groupNameEdit.getText().toString());
        } else if (requestCode == 405 && resultCode == Activity.RESULT_OK) {
            fetchGroupDetails(groupCall.callId);
        } else if (requestCode == 406 && resultCode == Activity.RESULT_OK) {
            updateParticipant(pendingAction, groupCall.callId, pendingMemberId, pendingValue);
        } else if (requestCode == 407 && resultCode == Activity.RESULT_OK) {
            // Replays with the groupCall field; onClick always passed that same object when the
            // call was first made.
            startCall(groupCall, pendingDialId, pendingMuteFlag);
        } else if (requestCode == 408 && resultCode == Activity.RESULT_OK) {
            deleteGroup(groupCall.callId);
        } else if (requestCode == 409 && resultCode == Activity.RESULT_OK) {
            // The user's edit-right flag is passed as the second argument of removeParticipant.
            removeParticipant(groupCall.callId, groupCall.hasEditRights);
        }
    }

    // Rename group API call
    public void renameGroup(final String callid, final String groupName) {
        // Any progress dialog still showing is hidden before a new one is shown; every request
        // method except startCall does this.
        AppUtils.hideProgress();
        AppUtils.showProgress(GrpCallDetailActivity.this, "Please wait...");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                Log.d("Success Response: ", "" + response.toString());
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // The parser also receives the database; only its status and message are
                        // read back here.
                        responseParser.parseRenameGroup(response, database);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {

                            // Every literal occurrence of oldGroupName in each message is replaced
                            // with the trimmed new name. For example, with "Team" renamed to
                            // "Sales", "Join Team call" becomes "Join Sales call".
                            for (CallTemplate template : templates) {
                                String oldMessage = template.message;
                                String newMessage = oldMessage.replace(oldGroupName, groupNameEdit.getText().toString().trim());
                                templates.get(templates.indexOf(template)).message = newMessage;
                            }

                            Toast.makeText(getApplicationContext(), groupNameEdit.getText().toString() + " updated sucessfully.", Toast.LENGTH_SHORT).show();
                            // callStatus is reset to "0" on each successful rename before the
                            // group is saved.
                            groupCall.callStatus = "0";
                            // groupName keeps the field text untrimmed, while oldGroupName stores
                            // the trimmed form used for later template replacements.
                            groupCall.groupName = groupNameEdit.getText().toString();
                            oldGroupName = groupNameEdit.getText().toString().trim();

                            database.openDatabase();
                            database.saveGroupCall(groupCall);
                            database.closeDatabase();

                            // Leaves rename mode the same way onClick does for an unchanged name:
                            // edit icon, tag "0" and a disabled field.
                            editButton.setImageResource(R.drawable.edit);
                            editButton.setTag("0");
                            groupNameEdit.setEnabled(false);
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            Toast.makeText(getApplicationContext(), "" + responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // This pattern repeats in each request method. A 401 expires the session. A 403 passes the
        // StatusMessage header to AppUtils.handleForbidden and does nothing when headers are
        // missing. Any other status, or no HTTP response at all, opens ErrorActivity with this
        // call's retry code.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                // Volley leaves networkResponse null when no HTTP response arrived, for example on
                // a timeout or with no connection.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null) {
                            String headerValue = responseHeaders.get("StatusMessage");
                            AppUtils.handleForbidden(GrpCallDetailActivity.this, rootLayout, headerValue, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 404);
                }
            }
        };
        // Only queues the request; one of the two listeners above runs when it completes.
        ApiClient.renameGroup(callid, groupName, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);
    }

    // Fetch Group Details API Call
    public void fetchGroupDetails(final String callid) {
        AppUtils.hideProgress();
        AppUtils.showProgress(GrpCallDetailActivity.this, "Please wait...");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                Log.d("Success Response: ", "" + response.toString());
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        // The database stays open while the parser runs, because the parser is
                        // given both the database and the current groupCall.
                        database.openDatabase();
                        responseParser.parseGroupDetails(response, database, groupCall, GrpCallDetailActivity.this);
                        database.closeDatabase();
                        // This call reads detailsStatus from the parser, whereas the other calls
                        // read status.
                        responseStatus = responseParser.detailsStatus;
                        responseMessage = responseParser.message;
                        responseData = responseParser.data;
                        maxConcurrency = responseParser.maxConcurrency;
                        agenda = responseParser.agenda;
                        // The parser's lists replace the fields wholesale, so local edits not yet
                        // on the server are dropped.
                        participants = responseParser.participants;
                        leftContacts = responseParser.leftContacts;
                        newContacts = responseParser.webListContacts;
                        templates = responseParser.templates;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            // Serialised before refreshMembers saves the group, so the cached JSON
                            // and the drawn list agree.
                            groupCall.participantsJson = new Gson().toJson(participants);
                            refreshMembers();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            Toast.makeText(getApplicationContext(), "" + responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null) {
                            String headerValue = responseHeaders.get("StatusMessage");
                            AppUtils.handleForbidden(GrpCallDetailActivity.this, rootLayout, headerValue, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 405);
                }
            }
        };
        ApiClient.getGroupDetails(callid, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);
    }

    // Update participant API call
    public void updateParticipant(final String operation, final String callId, final String mobile, final String name) {
        pendingAction = operation;
        pendingMemberId = mobile;
        pendingValue = name;
        AppUtils.hideProgress();
        AppUtils.showProgress(GrpCallDetailActivity.this, "Please wait...");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                Log.d("Success Response: ", "" + response.toString());
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        responseParser.parseUpdateParticipant(response);
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            ContactEntry contactEntry = null;
                            // Members are matched by exact equality of number, unlike the
                            // substring match used in refreshMembers.
                            switch (operation) {
                                case "1":
                                    for (ContactEntry member : participants) {
                                        if (member.number.equals(mobile)) {
                                            member.permission = "1";
                                        }
                                    }
                                    break;
                                case "2":
                                    for (ContactEntry member : participants) {
                                        if (member.number.equals(mobile)) {
                                            member.number = AppUtils.formatNumber(name, preferences);
                                        }
                                    }
                                    break;
                                case "3":
                                    for (ContactEntry member : participants) {
                                        if (member.number.equals(mobile)) {
                                            // If several members match, the last one found is
                                            // removed.
                                            contactEntry = member;
                                        }
                                    }
                                    if (contactEntry != null)
                                    participants.remove(contactEntry);
                                    try {
                                        database.openDatabase();
                                        // The stored count drops by one so showGroupDetails draws
                                        // the reduced header right away. For example, "5" becomes
                                        // "4", which agrees with the later refresh when four
                                        // participants have become three.
                                        groupCall.memberCount = (Integer.parseInt(groupCall.memberCount) - 1) + "";
                                        database.saveGroupCall(groupCall);
                                        database.closeDatabase();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showGroupDetails();
                                    // The cached JSON is updated after the removal so the next
                                    // save stores the shorter list.
                                    groupCall.participantsJson = new Gson().toJson(participants);
                                    updateShareButton();
                                    break;
                                case "4":
                                    for (ContactEntry member : participants) {
                                        if (member.number.equals(mobile)) {
                                            member.permission = "0";
                                        }
                                    }
                                    break;
                            }
                            // Each successful operation ends here, which redraws the list,
                            // recounts members and saves the group again.
                            refreshMembers();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            Toast.makeText(getApplicationContext(), "" + responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null) {
                            String headerValue = responseHeaders.get("StatusMessage");
                            AppUtils.handleForbidden(GrpCallDetailActivity.this, rootLayout, headerValue, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 406);
                }
            }
        };
        // The arguments go to ApiClient in a different order than this method takes them: mobile,
        // name, operation, then call id.
        ApiClient.updateParticipant(mobile, name, operation, callId, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);
    }

    // Delete Group API call for admins
    public void deleteGroup(final String callid) {
        AppUtils.hideProgress();
        AppUtils.showProgress(GrpCallDetailActivity.this, getResources().getString(R.string.delting_grptalk_loader));
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        database.openDatabase();
                        responseParser.parseDeleteGroup(response, database);
                        database.closeDatabase();
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            // The calendar event is removed only when READ_CALENDAR is granted and
                            // the group is marked as added to the calendar. The event id is the
                            // call id parsed as an int, for example "1234" gives 1234, and an
                            // empty id gives 0.
                            if (ContextCompat.checkSelfPermission(GrpCallDetailActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                if (groupCall.addedToCalendar != null && groupCall.addedToCalendar.equals("1")) {
                                    if (groupCall.callId != null) {
                                        int eventID = !groupCall.callId.equals("") ? Integer.parseInt(groupCall.callId) : 0;
                                        AppUtils.deleteCalendarEvent(eventID, getApplicationContext());
                                    }
                                }
                            }
                            // Leaves through the same path as the back key, so a group opened from
                            // the create flow returns to HomeActivity.
                            onBackPressed();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                                    .message(responseMessage != null ? responseMessage : "Something went wrong.")
                                    .positiveText("ok")
                                    .onPositive(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else if (response != null && response.equalsIgnoreCase("unauthorized")) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (networkChecker.isConnected()) { // Network available
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.somtingwentworng),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // This error listener has no 403 branch, so a 403 also opens ErrorActivity with retry code
        // 408.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 408);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 408);
                }
            }
        };
        ApiClient.deleteGroup(callid, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);
    }

    // API call for remove admin/dialin members
    public void removeParticipant(final String callid, final String isAdmin) {
        AppUtils.hideProgress();
        AppUtils.showProgress(GrpCallDetailActivity.this, getResources().getString(R.string.delting_grptalk_loader));
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                Log.d("Success Response: ", "" + response.toString());
                try {
                    if (response != null) {
                        ResponseParser responseParser = new ResponseParser();
                        database.openDatabase();
                        responseParser.parseDeleteGroup(response, database);
                        database.closeDatabase();
                        responseStatus = responseParser.status;
                        responseMessage = responseParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {
                            onBackPressed();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            if (responseMessage != null) {
                                // This exact server message, ignoring case, means the user is no
                                // longer in the group. The local copy is deleted and the screen
                                // closes; any other message is shown in a dialog.
                                if (responseMessage.equalsIgnoreCase("Sorry,You are not a active participant to this group")) {
                                    try {
                                        database.openDatabase();
                                        database.deleteGroupCall(callid);
                                        database.closeDatabase();
                                        onBackPressed();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                                            .message(responseMessage != null ? responseMessage : "Something went wrong.")
                                            .positiveText("ok")
                                            .onPositive(new MessageDialog.DialogButtonListener() {
                                                @Override
                                                public void onClick(MessageDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            } else {
                                new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                                        .message(responseMessage != null ? responseMessage : "Something went wrong.")
                                        .positiveText("ok")
                                        .onPositive(new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    } else if (response != null && response.equalsIgnoreCase("unauthorized")) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (networkChecker.isConnected()) { // Network available
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.somtingwentworng),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 409);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 409);
                }
            }
        };
        ApiClient.exitGroup(callid, isAdmin, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue, responseListener, errorListener);
    }

    /**
     * Starts the call on the server. Unlike the other calls, success is status "1" and failure is
     * "0". The dial id and mute flag are saved first so retry code 407 can replay them.
     */
    public void startCall(final GroupCall grpCall, final String dialId, final String muteFlag) {
        pendingDialId = dialId;
        pendingMuteFlag = muteFlag;
        // No earlier progress dialog is hidden before this one is shown.
        AppUtils.showProgress(GrpCallDetailActivity.this, getResources().getString(R.string.strtnow));
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                try {
                    ResponseParser responseParser = new ResponseParser();
                    responseParser.parseStartCall(response);
                    responseStatus = responseParser.status;
                    responseMessage = responseParser.message;
                    if (responseStatus != null) {
                        // On success the group is marked in progress, saved and passed as JSON to
                        // InProgressActivity with "from" set to "home", and this screen finishes.
                        if (responseStatus.equalsIgnoreCase("1")) {
                            grpCall.callStatus = "1";
                            database.openDatabase();
                            database.saveGroupCall(grpCall);
                            database.close();
                            Intent moveInProgressActivity = new Intent(GrpCallDetailActivity.this, InProgressActivity.class);
                            // When AppUtils.getMemberCount reports more than 20, the in-progress
                            // screen also gets the member count without the host. For example,
                            // memberCount 25 is sent as 24.
                            if (AppUtils.getMemberCount(grpCall) > 20) {
                                moveInProgressActivity = new Intent(GrpCallDetailActivity.this, InProgressActivity.class).putExtra("TotalMemberCount", memberCount - 1);
                            }
                            moveInProgressActivity.putExtra("grpcall", new Gson().toJson(grpCall)).putExtra("from", "home");
                            startActivity(moveInProgressActivity);
                            finish();
                            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                        } else if (responseStatus.equalsIgnoreCase("0")) {
                            if (responseMessage != null) {
                                // If the call is already running, the in-progress screen opens
                                // with "from" set to "Startnow" but this screen is not finished,
                                // so back returns here.
                                if (responseMessage.equalsIgnoreCase("Please Wait, Participants are already in call")) {
                                    Intent movetoInProgressActivity = new Intent(GrpCallDetailActivity.this, InProgressActivity.class);
                                    if (AppUtils.getMemberCount(grpCall) > 20) {
                                        movetoInProgressActivity = new Intent(GrpCallDetailActivity.this, InProgressActivity.class).putExtra("TotalMemberCount", memberCount - 1);
                                    }
                                    movetoInProgressActivity.putExtra("grpcall", new Gson().toJson(grpCall)).putExtra("from", "Startnow");
                                    startActivity(movetoInProgressActivity);
                                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                } else {
                                    new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                                            .message(responseMessage)
                                            .positiveText("ok")
                                            .onPositive(new MessageDialog.DialogButtonListener() {
                                                @Override
                                                public void onClick(MessageDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            } else {
                                new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                                        .message(responseMessage)
                                        .positiveText("ok")
                                        .onPositive(new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    } else {
                        if (networkChecker.isConnected()) { // Network available
                            Toast.makeText(GrpCallDetailActivity.this,
                                    getResources().getString(R.string.somtingwentworng),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "You don't have internet.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.hideProgress();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleSessionExpired(GrpCallDetailActivity.this, database, rootLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null) {
                            String headerValue = responseHeaders.get("StatusMessage");
                            AppUtils.handleForbidden(GrpCallDetailActivity.this, rootLayout, headerValue, userInfo.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 407);
                    }
                } else {
                    startActivityForResult(new Intent(GrpCallDetailActivity.this, ErrorActivity.class).putExtra("Name", "GrpCallDetail"), 407);
                }
            }
        };
        // A new random UUID string is sent as the device id on every start.
        UUID deviceId = UUID.randomUUID();
        String revisionNo = getResources().getString(R.string.version_name);
        // A mute flag of "0" sends "False" as the third request argument; any other value sends
        // "True". The second argument is always "True". onClick passes "0" for Dial and "1" for
        // Mute Dial.
        if (muteFlag.equalsIgnoreCase("0")) {
            ApiClient.startCall(grpCall.callId, "True", "False", userInfo.authToken, String.valueOf(deviceId), "", dialId, revisionNo, requestQueue, responseListener, errorListener);
        } else {
            ApiClient.startCall(grpCall.callId, "True", "True", userInfo.authToken, String.valueOf(deviceId), "", dialId, revisionNo, requestQueue, responseListener, errorListener);
        }
    }

    /**
     * Matches the back button in onClick. A group opened with "from" = "create" goes to
     * HomeActivity, and any other origin just finishes.
     */
    @Override
    public void onBackPressed() {
        if (fromScreen != null && fromScreen.equals("create")) {
            Intent homeIntent = new Intent(GrpCallDetailActivity.this, HomeActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing HomeActivity
            // instead of stacking a new copy on top of them.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        } else {
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        }
    }

    /**
     * The empty params bundle is only used for the analytics events logged by the call and share
     * buttons.
     */
    @Override
    public void onClick(View v) {
        Bundle params = new Bundle();
        switch (v.getId()) {
            case R.id.btnBack:
                if (fromScreen != null && fromScreen.equals("create")) {
                    Intent homeIntent = new Intent(GrpCallDetailActivity.this, HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                    finish();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                } else {
                    finish();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }
                break;
            case R.id.btnEdit:
                // With tag "1" (editing), a name equal to the stored one leaves edit mode without
                // a request, an empty name shows an error, and anything else is sent to
                // renameGroup, whose success handler leaves edit mode. The comparison is not
                // trimmed, so added spaces count as a change.
                if (editButton.getTag() != null) {
                    if (editButton.getTag().equals("1")) {
                        if (groupCall.groupName.equals(groupNameEdit.getText().toString())) {
                            editButton.setImageResource(R.drawable.edit);
                            editButton.setTag("0");
                            groupNameEdit.setEnabled(false);
                        } else if (groupNameEdit.getText().toString().equals("")) {
                            groupNameEdit.setError("Please enter group name");
                            groupNameEdit.requestFocus();
                        } else {
                            renameGroup(groupCall.callId, groupNameEdit.getText().toString());
                        }
                    } else {
                        // Enters edit mode: tick icon, enabled field, cursor at the end and the
                        // keyboard shown.
                        editButton.setTag("1");
                        groupNameEdit.setEnabled(true);
                        groupNameEdit.requestFocus();
                        groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
                        editButton.setImageResource(R.drawable.white_tick);
                        AppUtils.showKeyboard(getApplicationContext(), groupNameEdit);
                    }
                } else {
                    editButton.setTag("1");
                    groupNameEdit.setEnabled(true);
                    groupNameEdit.requestFocus();
                    groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
                    editButton.setImageResource(R.drawable.white_tick);
                    AppUtils.showKeyboard(getApplicationContext(), groupNameEdit);
                }
                break;
            case R.id.lytAddMembers:
                // The editor receives the current participants, the number of web lists, the
                // concurrency limit and the member count without the host. Its result returns
                // under ADD_MEMBERS_REQUEST.
                pendingMemberCount = newContacts.size();
                Intent addMembersIntent = new Intent(GrpCallDetailActivity.this, EditMembersActivity.class);
                addMembersIntent.putExtra("from", "edit");
                addMembersIntent.putExtra("members", participants);
                addMembersIntent.putExtra("MaxConcurrency", maxConcurrency);
                addMembersIntent.putExtra("TotalMemberCount", memberCount - 1);
                addMembersIntent.putExtra("webListcontactsVos", pendingMemberCount);
                addMembersIntent.putExtra("grpcall", groupCall);
                startActivityForResult(addMembersIntent, ADD_MEMBERS_REQUEST);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;
            case R.id.lytAdvanceSettings:
                // The settings screen returns the updated group and templates, which
                // onActivityResult applies under ADVANCE_SETTINGS_REQUEST.
                startActivityForResult(new Intent(GrpCallDetailActivity.this, AdavencedSettingsActivity.class).putExtra("from", "edit").putExtra("grpcall", groupCall), ADVANCE_SETTINGS_REQUEST);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;

            case R.id.txtAddEdit:
                // Started without a result code, so nothing is redrawn here when the schedule
                // screen returns. The agenda comes from the last group details response.
                startActivity(new Intent(GrpCallDetailActivity.this, ScheduleActivity.class).putExtra("from", "edit").putExtra("grpcall", groupCall).putExtra("Agenda", agenda));
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;

            case R.id.lytHistory:
                startActivity(new Intent(GrpCallDetailActivity.this, CallHistoryActivity.class).putExtra("from", "edit").putExtra("grpcall", groupCall));
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;

            case R.id.lytAnalytics:
                // Analytics only shows a single-button notice dialog.
                new MessageDialog(GrpCallDetailActivity.this, 1, rootLayout)
                        .message("Coming soon..!").onPositive(new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                }).positiveText("Ok").show();
                break;

            case R.id.btnCall:
                firebaseAnalytics.logEvent("grpCallDetails_AddMembers", params);
                // pair.first is the Boolean that decides whether a call may start, and pair.second
                // is the dial id string passed on to startCall.
                final Pair pair = AppUtils.checkCallAllowed(groupCall, preferences, userInfo);
                boolean callAllow = (Boolean) pair.first;
                if (callAllow) {
                    // A two-button dialog: the positive Dial button starts with mute flag "0", and
                    // the negative Mute Dial button starts with "1".
                    new MessageDialog(GrpCallDetailActivity.this, 2, rootLayout)
                            .message("Start grptalk?")
                            .positiveText("Dial")
                            .negativeText("Mute Dial")
                            .onPositive(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                    startCall(groupCall, (String) pair.second, "0");
                                }
                            }).onNegative(new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog) {
                            dialog.dismiss();
                            startCall(groupCall, (String) pair.second, "1");
                        }
                    }).show();
                } else {
                    AppUtils.showCallNotAllowed(GrpCallDetailActivity.this, rootLayout);
                }
                break;

            case R.id.btnDeleteGroup:
                // The group is deleted only after the user confirms; Cancel just closes the
                // dialog.
                new MessageDialog(GrpCallDetailActivity.this, 2, rootLayout)
                        .message("All grptalk history of this group will be deleted")
                        .positiveText("Delete")
                        .negativeText("Cancel")
                        .onPositive(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                                deleteGroup(groupCall.callId);
                            }
                        }).onNegative(new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
                break;

            case R.id.btnshare:
                firebaseAnalytics.logEvent("GrpDetails_shareCallDetails", params);
                // ShareActivity receives the current templates, already updated by any rename,
                // together with the group object.
                startActivity(new Intent(GrpCallDetailActivity.this, ShareActivity.class).putParcelableArrayListExtra("templateVos", templates).putExtra("groupCallVo", groupCall));
                break;

        }

    }

    /**
     * Sets up the request queue, preferences and analytics, then runs the rest only if the
     * permission check with request code 3 passes. When the check fails, no views are bound, and
     * onActivityResult recreates the activity for code 3 once a later check passes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grp_call_detail);
        // Final initialization objects
        this.networkChecker = new ConnectionChecker(getApplicationContext());
        this.requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent("GroupDetails", params);
        if (PermissionUtils.checkPermissions(GrpCallDetailActivity.this, 3, rootLayout)) {
            database = new SessionManager(getApplicationContext());
            database.openDatabase();
            // The signed-in user is read once here; every later request uses its authToken.
            userInfo = database.getUser();
            database.close();
            // The "grpcall" extra is required: showGroupDetails and fetchGroupDetails read it
            // straight away.
            groupCall = (GroupCall) getIntent().getParcelableExtra("grpcall");
            // Get the ActionBar here to configure the way it behaves.
            Toolbar myToolbar = (Toolbar) findViewById(R.id.tool_bar);
            fromScreen = getIntent().getStringExtra("from");
            setSupportActionBar(myToolbar);
            // The order matters: views are bound, the cached header is drawn, and only then are
            // fresh details requested, whose success path draws the member list.
            bindViews();
            showGroupDetails();
            fetchGroupDetails(groupCall.callId);

            // Calling the action when user click the done button in key board

            groupNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Enter or the keyboard's Done action runs the same path as tapping the tick
                    // button. Returning false leaves the event unconsumed, so default handling
                    // still runs.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        editButton.performClick();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The role comes from AppUtils.getUserRole. Role "0" hides every editing control and lets the
     * member list fill the screen. Any other role shows the controls, with delete shown only for
     * role "1".
     */
    void updateOperationsVisibility() {
        if (AppUtils.getUserRole(groupCall).equals("0")) {
            operationsLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            addEditText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // Both member containers are stretched to fill their parent, because the operations
            // panel is hidden.
            ViewGroup.LayoutParams layoutParm = memberLayout.getLayoutParams();
            layoutParm.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParm.height = ViewGroup.LayoutParams.MATCH_PARENT;
            memberLayout.setLayoutParams(layoutParm);

            ViewGroup.LayoutParams relativeParms = membersLayout.getLayoutParams();
            relativeParms.width = ViewGroup.LayoutParams.MATCH_PARENT;
            relativeParms.height = ViewGroup.LayoutParams.MATCH_PARENT;
            membersLayout.setLayoutParams(relativeParms);
        } else {
            // The member container wraps its content so the operations panel shown below it keeps
            // its space.
            ViewGroup.LayoutParams layoutParm = memberLayout.getLayoutParams();
            layoutParm.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            memberLayout.setLayoutParams(layoutParm);
            operationsLayout.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            addEditText.setVisibility(View.VISIBLE);
            if (AppUtils.getUserRole(groupCall).equals("1")) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }
}
