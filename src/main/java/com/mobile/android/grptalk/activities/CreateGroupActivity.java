/*
 * Runs a three-page wizard for creating a group call: a group-name page, a contact-picking page
 * and a summary page, held in a non-swipeable pager whose scroll callbacks toggle the back and
 * save buttons and the isAllSelected flag. Pressing save with a non-empty name calls createGroup,
 * which builds the participant JSON and hands it to postGroupCall. On success that method parses
 * the returned group, saves it to the local database, and then either starts the call through
 * startCall and sendCallRequest or opens the group details screen. When the device is offline or a
 * request gets an unexpected error code, an error screen opens with request code 404 or 405, and
 * onActivityResult reruns createGroup or startCall when it returns. onCreate loads the user
 * profile and network checker before any request is possible, since both request paths read them.
 */
package com.mobile.android.grptalk.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.FragmentsPagerAdapter;
import com.mobile.android.grptalk.creategroup.AddContactsFragment;
import com.mobile.android.grptalk.creategroup.CreateGroupSummaryFragment;
import com.mobile.android.grptalk.creategroup.GroupNameFragment;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.GroupContact;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.ParcelableRecord;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.model.QuickCallGroup;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.NonSwipeableViewPager;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the click listener for the save button. bindViews also registers the back button here,
 * but setupPager replaces that listener with its own, so onClick only acts on the save button.
 */
public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parsed in onCreate from the JSON in the QuickCallDetail extra; Gson yields null when that
     * extra is absent.
     */
    public QuickCallGroup quickCallDetail;
    ImageView backButton;
    /**
     * callStatus holds the server's Success value from the create request, as a string compared
     * case-insensitively against "true".
     */
    String callStatus, errorMessage;
    public LoginResponse userProfile;
    /**
     * The group built from the create response; a 405 retry in onActivityResult restarts the call
     * with this object.
     */
    GroupCall.GroupCallDetails groupCall;
    public AppEventsLogger appEvents;
    public FirebaseAnalytics analytics;
    public EditText groupNameInput;
    /**
     * callResult is the Dial response's Success flag normalised to "1" or "0"; callUuid is read
     * only when it is "1".
     */
    public String callResult, responseMessage, callUuid;
    public BottomSheetBehavior bottomSheet;
    public CreateGroupSummaryFragment membersFragment;
    public NonSwipeableViewPager viewPager;
    /**
     * Reset to an empty list after each successful create, which lets sendCallRequest go on to
     * open the in-progress screen and finish this activity.
     */
    ArrayList<Contact> selectedContacts;
    public TextView saveButton;
    public TextView headerText;
    public GroupNameFragment summaryFragment;
    public String fromScreen;
    /**
     * True while the name or contacts page is showing and false once the summary page is reached;
     * createGroup collects picked contacts only when it is false.
     */
    boolean isAllSelected = true;
    public AddContactsFragment nameFragment;
    /**
     * Parsed from the grpcall extra; its group id is sent as quickCallId on create, and "0" is
     * sent when it is null.
     */
    public GroupCall.GroupCallDetails existingGroupCall;
    public CoordinatorLayout rootLayout;
    public Bitmap groupBitmap;
    public String simCountry;
    /**
     * Replaced in onCreate by the members extra, so it holds whatever that extra carries rather
     * than this empty list.
     */
    public ArrayList<GroupContact> members = new ArrayList<>();
    public NetworkChecker networkChecker;
    /**
     * Stores the chosen group picture; getGroupBitmap returns the same reference.
     */
    public void setGroupBitmap(Bitmap groupBitmap) {
        this.groupBitmap = groupBitmap;
    }

    /**
     * Starts empty and is sent as the GroupImage field of the create request unless setGroupImage
     * has stored a path.
     */
    private String groupImageName = "";
     /**
      * Posts the Dial request with the user's access token and reacts to the reply. On success it
      * marks the group started, stores the returned call UUID in the database and opens
      * InProgressActivity. Other replies show a message dialog, the deactivated dialog, a retry
      * list or the error screen.
      */
     public void sendCallRequest(final GroupCall.GroupCallDetails groupDetails, JsonObject commonParamsObject, String endpoint)
     {
        // The call is enqueued asynchronously; Retrofit on Android delivers these callbacks on the
        // main thread by default, so the dialogs and activity starts below run directly.
        TelebuTalkApplication.getApiService().postWithSuffix(userProfile.getAccessToken(), commonParamsObject, endpoint).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Closes the progress dialog that startCall opened, before any branch runs.
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        // 401 from response.code() shows the deactivated dialog. 403 passes the
                        // StatusMessage list from errorHeader to showListAndRetry. Any other value
                        // opens ErrorActivity with request code 405, whose result re-runs
                        // startCall.
                        AppUtils.showDeactivatedDialog(CreateGroupActivity.this, callDatabase, rootLayout);
                    } else if (response.code() == 403) {
                        // The 403 reply carries its reasons in the StatusMessage header, whose
                        // values go to showListAndRetry as a list.
                        Map<String, List<String>> errorHeader = response.headers().toMultimap();
                        if (errorHeader != null) {
                            AppUtils.showListAndRetry(CreateGroupActivity.this, rootLayout, errorHeader.get("StatusMessage"), userProfile.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        // The 405 request code makes onActivityResult call startCall again with
                        // the stored group, bonus "1" and mute "0".
                        startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"), 405);
                    }
                } else {
                    // Any exception while reading the body, such as a missing field or a null
                    // body, is printed and swallowed; the progress dialog is already gone and
                    // nothing else is shown.
                    try {
                        JsonObject result = response.body();
                        // Success is read as a boolean and turned into text. For example,
                        // {"Success": true} gives "true", which the next step maps to "1"; false
                        // gives "0".
                        callResult = "" + result.get("Success").getAsBoolean();
                        if (callResult.equalsIgnoreCase("True")) {
                            callResult = "1";
                        } else if (callResult.equalsIgnoreCase("False")) {
                            callResult = "0";
                        }
                        if (callResult.equalsIgnoreCase("1")) {
                            responseMessage = result.get("Message").getAsString();
                            // CallUUID is read only on success; a failure reply needs only its
                            // Message.
                            callUuid = result.get("CallUUID").getAsString();
                        } else if (callResult.equalsIgnoreCase("0")) {
                            responseMessage = result.get("Message").getAsString();
                        }

                        if (callResult != null) {
                            if (callResult.equalsIgnoreCase("1")) {
                                // The group is saved with its started flag and call UUID before
                                // navigating, reopening and closing the database around the write
                                // as onCreate does.
                                groupDetails.setIsStarted("1");
                                groupDetails.setCallUuid(callUuid);
                                callDatabase.reopenDatabase();
                                callDatabase.saveGroupCall(groupDetails);
                                callDatabase.close();
                                // A non-empty list returns here without navigating. After
                                // postGroupCall the list is empty, so the in-progress screen opens
                                // and this activity finishes.
                                if (selectedContacts != null) {
                                    if (selectedContacts.size() > 0) {
                                        return;
                                    }
                                    Intent inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    if (AppUtils.getUserPlanCode(groupDetails) > 20) {
                                        inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    }
                                    // The in-progress screen gets the whole group as JSON in the
                                    // grpcall extra, with from set to "Startnow".
                                    inprogressActivity.putExtra("grpcall", new Gson().toJson(groupDetails));
                                    inprogressActivity.putExtra("from", "Startnow");
                                    CreateGroupActivity.this.startActivity(inprogressActivity);
                                    CreateGroupActivity.this.finish();
                                } else {
                                    // With no list at all, the in-progress screen opens but this
                                    // activity stays on the back stack.
                                    Intent inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    if (AppUtils.getUserPlanCode(groupDetails) > 20) {
                                        inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                    }
                                    inprogressActivity.putExtra("grpcall", new Gson().toJson(groupDetails));
                                    inprogressActivity.putExtra("from", "Startnow");
                                    startActivity(inprogressActivity);
                                }
                                // Applies the slide animation after whichever start ran above.
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                            }
                            else if (callResult.equalsIgnoreCase("0")) {
                                if (responseMessage != null) {
                                    // A reply whose message equals "Please Wait, Participants are
                                    // already in call" (case ignored) opens the in-progress screen
                                    // as if the call had started. Any other failure message shows
                                    // a dialog whose OK returns to HomeActivity.
                                    if (!responseMessage.equalsIgnoreCase("Please Wait, Participants are already in call")) {
                                        ConfirmAlertDialog confirmDialog = new ConfirmAlertDialog(CreateGroupActivity.this, 1, rootLayout).setTitle(responseMessage).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                            @Override
                                            public void onAction(ConfirmAlertDialog dialog) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(CreateGroupActivity.this, HomeActivity.class);
                                                // CLEAR_TOP removes any activities above an existing
                                                // HomeActivity in the task, so the OK button returns
                                                // to it rather than stacking another copy.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        confirmDialog.show();
                                    } else {
                                        Intent inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        if (AppUtils.getUserPlanCode(groupDetails) > 20) {
                                            inprogressActivity = new Intent(CreateGroupActivity.this, InProgressActivity.class);
                                        }
                                        inprogressActivity.putExtra("grpcall", new Gson().toJson(groupDetails));
                                        inprogressActivity.putExtra("from", "Startnow");
                                        startActivity(inprogressActivity);
                                        finish();
                                        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                    }
                                } else {
                                    // A failure reply without a message still shows the dialog,
                                    // just with no title text.
                                    ConfirmAlertDialog confirmDialog = new ConfirmAlertDialog(CreateGroupActivity.this, 1, rootLayout).setTitle(responseMessage).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(CreateGroupActivity.this, HomeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            if (networkChecker.isConnected()) {
                                Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "You don't have internet.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                // A transport failure, such as no connection or a timeout, shows the throwable's
                // message in a dialog whose OK only dismisses it; there is no retry from here.
                new ConfirmAlertDialog(CreateGroupActivity.this, 1, rootLayout).setTitle(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
         }
    /**
     * Builds and sends the Dial request for a saved group. The progress text reads add-participant
     * when the screen was opened from inprogress and start-now otherwise. bonusCallStatus and
     * muteDial are forwarded as given; IsAll is always "true" and IsRedialAll is always "false".
     */
    public void startCall(GroupCall.GroupCallDetails groupDetails, String bonusCallStatus, String muteDial) {
        AppUtils.showProgress(this, (fromScreen != null && fromScreen.equalsIgnoreCase("inprogress")) ? getResources().getString(R.string.addparticipent) : getResources().getString(R.string.strtnow));
        // "Dial" contains no whitespace, so the replacement leaves the endpoint as "Dial".
        final String endpoint = "Dial".replaceAll("\\s+", "%20");

        final JsonObject commonParamsObject = new JsonObject();
        // The group id returned by the create request identifies the conference to dial.
        commonParamsObject.addProperty("ConferenceID", groupDetails.getGroupId());
        commonParamsObject.addProperty("IsAll", "true");
        commonParamsObject.addProperty("MobileNumber", userProfile.getMobileNumber());
        commonParamsObject.addProperty("IsCallFromBonus", bonusCallStatus);
        commonParamsObject.addProperty("IsMute", muteDial);
        commonParamsObject.addProperty("IsRedialAll", "false");

        // When offline the request is not sent; the error screen opens with 405, and returning
        // from it retries startCall.
        if (networkChecker.isConnected()) {
            sendCallRequest(groupDetails, commonParamsObject, endpoint);
        } else {
            startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"), 405);
        }
    }

    /**
     * Stores the image path that createGroup later sends through getGroupImage.
     */
    public void setGroupImage(String groupImagePath) {
        groupImageName = groupImagePath;
    }
    /**
     * Builds the create-group request and sends it with postGroupCall. callStatus "Call" starts
     * the call once the group exists; any other value opens the group details screen instead. The
     * progress dialog is dismissed and shown again so that only one is on screen.
     */
    public void createGroup(final String bonusCall, String callStatus, String dialStatus) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, callStatus.equalsIgnoreCase("Call") ? getResources().getString(R.string.strtnow) : ("Creating Group..."));
        ArrayList<Contact> selectedContactsList = new ArrayList<>();
        ArrayList<ParcelableRecord> participantsList = new ArrayList<>();
        // When isAllSelected is true (the summary page was never reached), no contacts are
        // collected and the request carries an empty participant list.
        if (!isAllSelected) {
            for (Contact c : nameFragment.selectedContacts) {
                // A contact is added once for each of its selected numbers; unselected numbers are
                // skipped. With no number picked from the row's menu, its primary number is sent.
                boolean numberPicked = false;
                // numberPicked becomes true if any number of the contact is marked selected.
                for (PhoneNumber number : c.numbers) numberPicked |= number.selected;
                for (int i = 0; i < c.numbers.size(); i++) {
                    // For example, with numbers A (primary) and B (selected), only B is used; with
                    // neither selected, only A is used.
                    if (numberPicked ? c.numbers.get(i).selected : c.numbers.get(i).primary) {
                        c.name = c.name;
                        c.mobileNumber = c.numbers.get(i).number;
                        // Inside the brackets "(-+" is a character range from '(' to '+', so this
                        // removes ( ) * + and the other listed symbols but not the hyphen. That is
                        // why the next line strips hyphens on their own.
                        c.mobileNumber = c.mobileNumber.replaceAll("[(-+.^:,#*@!&$)]", "");
                        c.mobileNumber = c.mobileNumber.replaceAll("-", "");
                        // Traced example: "+1 (555) 123-4567" becomes "1 555 123-4567", then "1
                        // 555 1234567", then "15551234567".
                        c.mobileNumber = c.mobileNumber.replaceAll("\\s+", "");
                        selectedContactsList.add(c);
                    }
                }
            }
            // Every collected contact is marked with a dndFlag of "true" before the call-log
            // check.
            for (Contact c : selectedContactsList) {
                c.dndFlag = "true";
            }
        }
        // The READ_CALL_LOG grant is checked here and its result passed on, so the verification
        // step knows whether it may read call logs.
        boolean isLogGranted = ContextCompat.checkSelfPermission(CreateGroupActivity.this, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED;

        // Only the list returned by verifyContactsInLogs is turned into request participants.
        ArrayList<Contact> finalSelectedContacts = AppUtils.verifyContactsInLogs(selectedContactsList, CreateGroupActivity.this, isLogGranted);
        String participantsName = "";
        for (ParcelableRecord record : participantsList) {
            participantsName = participantsName + (record.label + ",");
        }
        if (participantsName.length() > 0) {
            participantsName.substring(0, participantsName.length() - 1);
        }
        UUID.randomUUID();
        // Each participant becomes its own object keyed by the contact's name with the cleaned
        // number as value, plus IsDndFlag and ListId "0". A contact named N with number
        // 15551234567 gives {"N":"15551234567","IsDndFlag":"true","ListId":"0"}.
        JsonArray mContactsArray = new JsonArray();
        for (int i = 0; i < finalSelectedContacts.size(); i++) {

            JsonObject participantObject = new JsonObject();

            participantObject.addProperty(finalSelectedContacts.get(i).name, finalSelectedContacts.get(i).mobileNumber);
            participantObject.addProperty("IsDndFlag", finalSelectedContacts.get(i).dndFlag);
            participantObject.addProperty("ListId", "0");

            mContactsArray.add(participantObject);
        }
        Date date = new Date();
        String date1 = "", time;
        try {
            // Both formats use Locale.US so month digits and the AM/PM marker do not change with
            // the device language; if formatting throws, the time is sent as an empty string.
            DateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            DateFormat df2 = new SimpleDateFormat("hh:mm aa", Locale.US);
            date1 = df.format(date);
            time = df2.format(date);
        } catch (Exception ex) {
            ex.printStackTrace();
            time = "";

        }
        // Apart from the name, image, date, time, quickCallId and participants, every field here
        // has a fixed value.
        JsonObject commonParamsObject = new JsonObject();
        // The name is read from the name page's input field; onClick has already rejected an empty
        // name.
        commonParamsObject.addProperty("GroupCallName", this.summaryFragment.groupNameInput.getText().toString());
        commonParamsObject.addProperty("GroupImage", getGroupImage());
        commonParamsObject.addProperty("SchType", "100");
        commonParamsObject.addProperty("SchduledTime", date1);// date
        commonParamsObject.addProperty("SchduledDate", time);// time
        commonParamsObject.addProperty("IsMuteDial", "0");
        commonParamsObject.addProperty("WeekDays", "");
        commonParamsObject.addProperty("Reminder", "30");
        commonParamsObject.addProperty("Agenda", "");
        commonParamsObject.addProperty("WebListIds", "");
        commonParamsObject.addProperty("IsOnlyDialIn", "0");
        commonParamsObject.addProperty("IsAllowNonMembers", "0");
        commonParamsObject.addProperty("OpenLineBefore", "0");
        commonParamsObject.addProperty("EndDate", "");
        commonParamsObject.addProperty("EndTime", "");
        commonParamsObject.addProperty("quickCallId", existingGroupCall != null ? existingGroupCall.getGroupId() : "0");
        commonParamsObject.add("Participants", mContactsArray);
        Log.e("obj....", "" + commonParamsObject.toString());
        commonParamsObject.toString();
        // The string has no whitespace, so the replacement leaves the endpoint unchanged, trailing
        // '?' included.
        final String endpoint = "CreateGroupCallNew?".replaceAll("\\s+", "%20");
        // Offline, the error screen opens with 404. On return, onActivityResult calls
        // createGroup("1", "Create", "0"), so the retry creates the group but does not start a
        // call, whatever callStatus was used here.
        if (networkChecker.isConnected()) {
            postGroupCall(bonusCall, callStatus, dialStatus, commonParamsObject, endpoint);
        } else {
            startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"), 404);
        }
    }
    /**
     * Sends the create request and handles the reply. On success it turns the returned
     * GroupCallDetails into a GroupCallDetails object, saves it locally, and, when there are no
     * DND contacts, either starts the call or opens the group details screen.
     */
    public void postGroupCall(final String bonusCall, String callStatus, String dialStatus, JsonObject commonParamsObject, String endpoint) {
        TelebuTalkApplication.getApiService().postWithSuffix(userProfile.getAccessToken(), commonParamsObject, endpoint).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        // Error replies are handled as in sendCallRequest, except that the error
                        // screen uses 404 so that returning retries createGroup.
                        AppUtils.showDeactivatedDialog(CreateGroupActivity.this, callDatabase, rootLayout);
                    } else if (response.code() == 403) {
                        Map<String, List<String>> errorHeader = response.headers().toMultimap();
                        if (errorHeader != null) {
                            AppUtils.showListAndRetry(CreateGroupActivity.this, rootLayout, errorHeader.get("StatusMessage"), userProfile.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        startActivityForResult(new Intent(CreateGroupActivity.this, ErrorActivity.class).putExtra("Name", "CreateGroup"), 404);
                    }
                } else {
                    try {
                        JsonObject result = response.body();
                        if (result != null) {
                            // Success is read as a string here, so a JSON true becomes "true" and
                            // a JSON false becomes "false".
                            CreateGroupActivity.this.callStatus = "" + result.get("Success").getAsString();
                            responseMessage = result.get("Message").getAsString();
                            if (CreateGroupActivity.this.callStatus != null) {
                                if (CreateGroupActivity.this.callStatus.equalsIgnoreCase("true")) {

                                    // The CallCOunt preference is set to "1" after each successful
                                    // create.
                                    TelebuTalkApplication.getPreferences().putString("CallCOunt", "1");
                                    // The empty list lets sendCallRequest, when startCall follows,
                                    // open the in-progress screen and finish this activity.
                                    selectedContacts = new ArrayList<>();
                                    if (response.body() != null) {
                                        // GroupCallDetails is an inner class, so it needs an
                                        // enclosing GroupCall instance.
                                        groupCall = new GroupCall().new GroupCallDetails();

                                        // Every field is read without a presence check. If the
                                        // server omits one, Gson returns null, the following getAs
                                        // call throws, and the catch below swallows it, so nothing
                                        // is saved and no screen opens.
                                        JsonObject jsonObject = response.body().getAsJsonObject("GroupCallDetails");
                                        groupCall.setGroupId(jsonObject.get("GroupID").getAsString());
                                        groupCall.setGroupName(jsonObject.get("GroupName").getAsString());
                                        groupCall.setTotalMembers(jsonObject.get("TotalMembers").getAsString());
                                        groupCall.setSchduledDate(jsonObject.get("SchduledDate").getAsString());
                                        groupCall.setSchduledTime(jsonObject.get("SchduledTime").getAsString());
                                        groupCall.setEndDate(jsonObject.get("EndDate").getAsString());
                                        groupCall.setEndTime(jsonObject.get("EndTime").getAsString());
                                        groupCall.setCreatedTime(jsonObject.get("CreatedTime").getAsString());
                                        groupCall.setCreatedTimeForApp(jsonObject.get("CreatedTimeForApp").getAsString());
                                        groupCall.setIsStarted(jsonObject.get("IsStarted").getAsString());
                                        groupCall.setLastDate(jsonObject.get("LastDate").getAsString());
                                        groupCall.setLastGroupCall(jsonObject.get("LastGroupCall").getAsString());
                                        groupCall.setLastGroupCallForApp(jsonObject.get("LastGroupCallForApp").getAsString());
                                        groupCall.setStartDateTime(jsonObject.get("StartDateTime").getAsString());
                                        // SchType arrives as a number and IsMuteDial as a boolean;
                                        // both are stored as text, for example 5 becomes "5" and
                                        // true becomes "true".
                                        groupCall.setSchType("" + jsonObject.get("SchType").getAsInt());
                                        groupCall.setIsMuteDial(String.valueOf(jsonObject.get("IsMuteDial").getAsBoolean()));
                                        groupCall.setIsOnlyDialIn(jsonObject.get("IsOnlyDialIn").getAsString());
                                        groupCall.setIsAllowNonMembers(jsonObject.get("IsAllowNonMembers").getAsString());
                                        groupCall.setOpenLineBefore(jsonObject.get("OpenLineBefore").getAsString());
                                        groupCall.setIsSecondaryModerator(jsonObject.get("IsSecondaryModerator").getAsString());
                                        groupCall.setSecondaryModerNumber(jsonObject.get("SecondaryModerNumber").getAsString());
                                        groupCall.setGroupCallPin(jsonObject.get("GroupCallPin").getAsString());
                                        groupCall.setGrpCallRoom(jsonObject.get("GrpCallRoom").getAsString());
                                        groupCall.setParticipantNames(jsonObject.get("ParticipantNames").getAsString());
                                        groupCall.setWeekDays(jsonObject.get("WeekDays").getAsString());
                                        groupCall.setIsCreated(jsonObject.get("IsCreated").getAsString());
                                        groupCall.setCreatedBy(jsonObject.get("CreatedBy").getAsString());
                                        groupCall.setCreatedByMobile(jsonObject.get("CreatedByMobile").getAsString());
                                        // Nested arrays are stored as their JSON text, so later
                                        // screens must parse them again.
                                        groupCall.setHistory(jsonObject.get("History").getAsJsonArray().toString());
                                        groupCall.setUpcoming(jsonObject.get("Upcoming").getAsJsonArray().toString());
                                        groupCall.setParticipants(jsonObject.get("Participants").getAsJsonArray().toString());
                                        groupCall.setGroupImagePath(jsonObject.get("GroupImage").getAsString());
                                        groupCall.setWeblists(jsonObject.get("WebLists").getAsJsonArray().toString());
                                        // DndContacts is read from the top level of the response
                                        // body, not from GroupCallDetails.
                                        groupCall.setDndContacts(response.body().getAsJsonArray("DndContacts").toString());

                                        // The group is saved before the next step is chosen, so it
                                        // stays stored even when DND contacts stop the flow.
                                        callDatabase.reopenDatabase();
                                        callDatabase.saveGroupCall(groupCall);
                                        callDatabase.close();
                                    }
                                    // Continue only when the server reported no DND contacts
                                    if (groupCall.getDndContacts() == null || groupCall.getDndContacts().length() <= 2) {
                                        // An empty DND array is stored as "[]", of length 2, so
                                        // the flow continues. For example, "[{...}]" is longer and
                                        // the screen stays as it is with the progress dialog
                                        // closed. "Call" goes on to startCall with the new group;
                                        // anything else opens GroupDetailsActivity.
                                        if (callStatus.equalsIgnoreCase("Call"))
                                            startCall(groupCall, bonusCall, dialStatus);
                                        else {
                                            // The details screen gets the new group as JSON with
                                            // from set to "create". finish is called before
                                            // startActivity, and both still take effect.
                                            Intent i = new Intent(CreateGroupActivity.this, GroupDetailsActivity.class);
                                            i.putExtra("grpcall", new Gson().toJson(groupCall, GroupCall.GroupCallDetails.class));
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            i.putExtra("from", "create");
                                            CreateGroupActivity.this.finish();
                                            startActivity(i);
                                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);

                                        }
                                    }

                                } else {
                                    // A reply that says the create failed shows the server's
                                    // message; the user stays on the summary page.
                                    new ConfirmAlertDialog(CreateGroupActivity.this, 1, rootLayout).setTitle(responseMessage).setOkText("ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            } else if (response != null) {
                                if (errorMessage.equalsIgnoreCase("unauthorized")) {
                                    AppUtils.showDeactivatedDialog(CreateGroupActivity.this, callDatabase, rootLayout);
                                } else {
                                    if (networkChecker.isConnected()) {
                                        Toast.makeText(CreateGroupActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(CreateGroupActivity.this, "You don't have internet.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure only closes the progress dialog and prints the trace; no
                // message is shown.
                AppUtils.dismissProgress();
                t.printStackTrace();
                t.getStackTrace();
            }
        });
    }

    FragmentsPagerAdapter pagerAdapter;
    /**
     * Opened and closed around each read or write rather than held open.
     */
    DatabaseHelper callDatabase;
    /**
     * Adds three pages in the order name, contacts, summary. It also wires the back button and a
     * scroll listener that sets button visibility and isAllSelected by page. from selects which
     * page numbering the scroll listener expects.
     */
    void setupPager(final String from) {

        // One empty title for each of the three pages.
        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add("");
        tabTitles.add("");
        tabTitles.add("");
        pagerAdapter = new FragmentsPagerAdapter(this.getSupportFragmentManager(), tabTitles, this);

        summaryFragment = new GroupNameFragment();
        pagerAdapter.addFragment(summaryFragment);
        viewPager.setAdapter(pagerAdapter);

        nameFragment = new AddContactsFragment();
        pagerAdapter.addFragment(nameFragment);

        membersFragment = new CreateGroupSummaryFragment();
        pagerAdapter.addFragment(membersFragment);

        // The adapter is set again after all three pages are added, so the pager sees the full
        // page count.
        viewPager.setAdapter(pagerAdapter);
        // Replaces the listener set in bindViews. Both branches step back one page and collapse
        // the bottom sheet.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!from.equals("home") && !from.equals("quickcallhistory")) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int pos, float percent, int offset) {

                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Page positions are shifted by one unless the screen was opened from home or quick call history
                if (!from.equals("home") && !from.equals("quickcallhistory")) {
                    // onPageScrolled fires repeatedly during a scroll with the leftmost visible
                    // page, so these updates run many times per page change. Position 0 matches no
                    // case in this branch and changes nothing.
                    switch (pos) {

                        case 1: {

                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            backButton.setVisibility(View.GONE);
                            saveButton.setVisibility(View.VISIBLE);
                            saveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            if (nameFragment.searchField != null) {
                                nameFragment.searchField.setText("");
                                // Returning to the first page clears the contact search and sets
                                // isAllSelected back to true, so createGroup skips contact
                                // collection until the summary page is reached again.
                                isAllSelected = true;
                            } else {
                                isAllSelected = true;

                            }
                        }
                        break;
                        case 2: {

                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.INVISIBLE);
                        }
                        break;
                        case 3: {

                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.VISIBLE);
                            saveButton.setTextColor(getResources().getColor(R.color.colorWhite));
                            // Reaching the summary page makes createGroup send the contacts picked
                            // on the previous page.
                            isAllSelected = false;
                        }
                        break;

                    }
                } else {
                    switch (pos) {
                        // The name page hides both buttons. The contacts page shows only back, and
                        // the summary page shows both with white save text.
                        case 0: {
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            backButton.setVisibility(View.INVISIBLE);
                            saveButton.setVisibility(View.INVISIBLE);
                            saveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            if (nameFragment.searchField != null) {
                                nameFragment.searchField.setText("");
                                isAllSelected = true;
                            } else {
                                isAllSelected = true;

                            }
                        }
                        break;

                        case 1: {
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.INVISIBLE);
                        }
                        break;
                        case 2: {
                            AppUtils.hideKeyboard(CreateGroupActivity.this);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            params.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
                            backButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.VISIBLE);
                            saveButton.setTextColor(getResources().getColor(R.color.colorWhite));
                            isAllSelected = false;

                        }
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int pagerState) {

            }
        });
    }

    /**
     * Read by createGroup for the GroupImage field.
     */
    public String getGroupImage() {

        return groupImageName;
    }

    public Bitmap getGroupBitmap() {

        return groupBitmap;
    }

    /**
     * Code 3 rechecks the contacts permission after a settings screen or dialog returns. 404 and
     * 405 are the error-screen retries for create and start, respectively.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (
                requestCode == 3
        ) {
            if (PermissionUtils.requestContactsPermission(this, 3, rootLayout)) {
                // The pager already holds its pages; only the contacts page loads again.
                if (nameFragment.getView() != null) nameFragment.loadContacts();

            }
        } else if (requestCode == 404) {
            // Uses the same fixed arguments as the save button, so the retry creates the group
            // without starting a call.
            createGroup("1", "Create", "0");
        } else if (requestCode == 405) {
            // Restarts the call for the group stored by the last successful create.
            startCall(groupCall, "1", "0");

        }
    }

    /**
     * Steps the pager back one page, or collapses the expanded bottom sheet on the contacts page
     * first. Opened from home, for example, back on page 1 with the sheet expanded only collapses
     * it, while on page 2 it moves to page 1. At the first page the default back runs only when a
     * from extra exists.
     */
    @Override
    public void onBackPressed() {
        if (!fromScreen.equals("home") && !fromScreen.equals("quickcallhistory")) {
            // Outside home and quickcallhistory, the lowest page that steps back is 1 and the
            // contacts page is 2, matching the shifted numbering used in setupPager.
            if (viewPager.getCurrentItem() > 1) {

                if (viewPager.getCurrentItem() == 2 && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            } else {
                if (getIntent().getStringExtra("from") != null) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }
            }

        } else {
            if (viewPager.getCurrentItem() > 0) {

                if (viewPager.getCurrentItem() == 1 && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {

                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            } else {
                if (getIntent().getStringExtra("from") != null) {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }

            }
        }


        // The sheet is collapsed after every back press, whichever branch ran.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

    }

    @Override
    public void onClick(View v) {

        // Only the save button is handled; other ids, including the back button's, fall through
        // with no action.
        switch (v.getId()) {
            case R.id.btnsave:
                try {
                    // A name of only spaces counts as empty after trim and puts an error on the
                    // name field instead of sending anything.
                    if (!summaryFragment.groupNameInput.getText().toString().trim().equals("")) {
                        Bundle bundle = new Bundle();
                        // The same event name is logged to both Firebase Analytics and the
                        // Facebook app-events logger.
                        analytics.logEvent("Creategrp_summery_save", bundle);
                        appEvents.logEvent("Creategrp_summery_save");
                        String bonuscall = "", callStatus = "", muteDial = "";

                        // Fixed values: bonus "1", status "Create" and mute "0", so save creates
                        // the group and opens its details rather than starting a call.
                        bonuscall = "1";
                        callStatus = "Create";
                        muteDial = "0";
                        createGroup(bonuscall, callStatus, muteDial);
                    } else {
                        summaryFragment.groupNameLayout.setError("Please enter group name");
                        summaryFragment.groupNameLayout.requestFocus();
                    }

                } catch (Exception e) {
                    // Any exception, such as a page view not yet created, is printed and the click
                    // does nothing more.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Order matters here. The user profile and network checker are loaded before anything can send
     * a request, and bindViews runs before setupPager, which uses the pager, back button and
     * bottom sheet it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The profile is read once; its access token and mobile number feed every request this
        // screen makes.
        callDatabase = new DatabaseHelper(getApplicationContext());
        callDatabase.reopenDatabase();
        userProfile = callDatabase.getUser();
        callDatabase.closeDatabase();
        networkChecker = new NetworkChecker(getApplicationContext());

        Intent intent = getIntent();
        fromScreen = intent.getStringExtra("from");
        // Gson returns null for a missing extra, so existingGroupCall and quickCallDetail are null
        // when not supplied.
        existingGroupCall = new Gson().fromJson(intent.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        quickCallDetail = new Gson().fromJson(intent.getStringExtra("QuickCallDetail"), QuickCallGroup.class);
        members = (ArrayList<GroupContact>) getIntent().getSerializableExtra("members");
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO code is upper-cased, so for example "in" becomes "IN".
        simCountry = tm.getSimCountryIso();
        simCountry = simCountry.toUpperCase();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        appEvents = AppEventsLogger.newLogger(getApplicationContext());
        Bundle bundle = new Bundle();
        analytics.logEvent("CreateGroup_Title", bundle);
        appEvents.logEvent("CreateGroup_Title");
        // The result is ignored; views and pager are built either way. onRequestPermissionsResult
        // or onActivityResult reloads the contacts page once the check passes.
        PermissionUtils.requestContactsPermission(CreateGroupActivity.this, 3, rootLayout);

        // Views are bound before setupPager, since the pager, back button and bottom sheet must
        // already be found.
        bindViews();
        setupPager(fromScreen);

    }
    /**
     * Handles the answer to the contacts-permission request made in onCreate with code 3,
     * rechecking the permission before reloading contacts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {

            if (PermissionUtils.requestContactsPermission(CreateGroupActivity.this, 3, rootLayout)) {
                // The pager already holds its pages; only the contacts page loads again.
                if (nameFragment.getView() != null) nameFragment.loadContacts();

            }
        }

    }
    /**
     * Finds the toolbar buttons, root layout, pager and bottom sheet. Both buttons route to
     * onClick and get press feedback, and the bottom sheet's behaviour is taken from its view so
     * the pager and back handling can collapse it.
     */
    void bindViews() {
        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);
        saveButton = (TextView) findViewById(R.id.btnsave);
        saveButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(saveButton);
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
    }

}
