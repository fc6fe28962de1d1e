/*
 * Lets the user pick call members from the device contacts or a dial pad, then creates a quick
 * group call on the server and starts dialling it. loadContacts fills the contact lists after
 * initViews has bound the views. Taps and the dial pad add contacts to selectedContacts, and
 * refreshSelectedList keeps selectedCount and the horizontal strip in step with it. The call
 * button runs submitQuickCall, then createQuickCall, which saves the returned call and hands it to
 * startGroupCall and then startGroupCallOnServer. When offline or on a server error, an
 * ErrorActivity opens with request 404 or 405, and onActivityResult retries the same step from the
 * stored groupCall, callFromBonus and muteFlag fields.
 */
package com.mobile.android.grptalk.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.ContactsAdapter2;
import com.mobile.android.grptalk.adapters.QuickEditMembersAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.PhoneNumber;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.ContactLoader;
import com.mobile.android.grptalk.utils.DialPadHelper;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.StickyHeaderDecoration;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles its own button clicks through onClick and also takes dial-pad clicks when it passes
 * itself as the listener to DialPadHelper.
 */
public class QuickEditMembersActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Vertical list of every selectable contact, with sticky letter headers and the alphabet
     * scroller.
     */
    public RecyclerView contactsList;
    /**
     * Sorted contacts that have at least one number; numbers typed on the dial pad are also
     * inserted at index 0 here.
     */
    public ArrayList<Contact> contacts;
    public RecyclerView selectedList;
    /**
     * Members chosen for the call, newest first because every add uses index 0; this list becomes
     * the Participants payload.
     */
    public ArrayList<Contact> selectedContacts;
    /**
     * Highest number of contacts that may be selected, set in onCreate as MaxConcurrency minus
     * one. With the default "20" it is 19, so selection stops at 19 while the toast reports 20.
     */
    public int maxCallMembers = 0;
    /**
     * Copy of contacts taken after contacts without numbers are removed; it holds the same Contact
     * objects, so a selected flag set through either list shows in both. It feeds the adapter and
     * the alphabet jump.
     */
    ArrayList<Contact> allContacts;
    /**
     * Names of the sorted contacts that have numbers, in list order, used to place the sticky
     * section headers.
     */
    ArrayList<String> contactNames;
    public EditText searchBox;
    QuickEditMembersAdapter contactsAdapter;
    ContactsAdapter2 selectedAdapter;
    ImageButton clearButton;
    LinearLayout footer;
    TextView callButton;
    ListView alphabetList;
    TextView bubbleText;
    BottomSheetBehavior bottomSheet;
    CoordinatorLayout rootLayout;
    FirebaseAnalytics analytics;
    AppEventsLogger eventLogger;
    NetworkChecker connectivity;
    ImageView keypadButton;
    public EditText phoneView;
    TextView deleteAllButton;
    TextView backButton;
    LoginResponse userProfile;
    /**
     * Fewest members the call button accepts; onCreate replaces this default with the
     * MinMemberCount preference.
     */
    public int minMembers = 2;
    /**
     * Sorts case-insensitively and breaks ties case-sensitively, so "bob", "Bob", "alice" sort to
     * alice, Bob, bob, because 'B' sorts before 'b'.
     */
    Comparator<Contact> nameComparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            // Check if the name is null
            if (lhs.name != null && rhs.name != null) {
                // First compare IgnoreCase
                int result = String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name);
                // If they are case-insensitive equal then compare case-sensitive
                return result == 0 ? lhs.name.compareTo(rhs.name) : result;
            } else {
                // A null name sorts before any non-null name, and two nulls are equal.
                return lhs.name == null ? (rhs.name == null ? 0 : -1) : 1;
            }
        }
    };
    /**
     * True until the first non-empty selection creates the selected-contacts adapter in
     * refreshSelectedList; after that the same adapter is reused.
     */
    boolean adapterPending = true;

    /**
     * Mirrors selectedContacts.size() and is refreshed by refreshSelectedList, the remove listener
     * and delete-all. The limit checks read this field, so the size and this value must be kept
     * equal.
     */
    public int selectedCount = 0;
    /**
     * Set by createQuickCall and reused by the 405 retry path in onActivityResult.
     */
    GroupCall.GroupCallDetails groupCall;
    /**
     * callFromBonus and muteFlag keep the last arguments to startGroupCall so that a retry after
     * the error screen sends the same values.
     */
    String successFlag, responseMessage, startStatus, callUuid, callFromBonus, muteFlag;
    String callStatus;
    DatabaseHelper database;
    /**
     * Exact digit count a dial-pad number must have; it is refreshed from
     * SHARED_USER_MAXLENGTH_NUMBER each time the keypad opens.
     */
    int numberLength=10;
    /**
     * Toggles a contact's selection from the main list, changing its selected flag in both the
     * adapter items and contacts before the strip is refreshed.
     */
    QuickEditMembersAdapter.OnMemberClickListener contactClickListener = new QuickEditMembersAdapter.OnMemberClickListener() {
        @Override
        public void onMemberClick(Contact contact) {
            if (contact != null) {
                // A selected contact is unselected, and refreshSelectedList then lowers
                // selectedCount.
                if (contact.selected) {
                    contactsAdapter.items.get(contactsAdapter.items.indexOf(contact)).selected = false;
                    contacts.get(contacts.indexOf(contact)).selected = false;
                    contactsAdapter.notifyDataSetChanged();
                    selectedContacts.remove(contact);
                    refreshSelectedList();
                } else {
                    // Only the last primary number of the contact is checked for duplicates. If no
                    // number is primary, a new empty PhoneNumber is compared instead.
                    if (selectedCount < maxCallMembers) {
                        PhoneNumber selectedPhone = new PhoneNumber();
                        for (PhoneNumber phone : contact.numbers) {
                            if (phone.primary) {
                                selectedPhone = phone;
                            }
                        }
                        if (!isNumberInCall(selectedPhone)) {
                            contactsAdapter.items.get(contactsAdapter.items.indexOf(contact)).selected = true;
                            contacts.get(contacts.indexOf(contact)).selected = true;
                            // The new member goes first, and clearing the search box fires the
                            // TextWatcher, which resets the filter to the full list.
                            selectedContacts.add(0, contact);
                            refreshSelectedList();
                            contactsAdapter.notifyDataSetChanged();
                            searchBox.setText("");
                        } else {
                            Toast.makeText(getApplicationContext(), selectedPhone.number + " Already in call", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The figure shown is maxCallMembers plus one, which is the MaxConcurrency
                        // preference value.
                        Toast.makeText(getApplicationContext(), "You can add upto " + (maxCallMembers + 1) + " member per one groupcall", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    /**
     * Runs when a contact is removed from the selected strip. It updates the strip with item-level
     * notifications instead of refreshSelectedList, then clears the selected flag in the main
     * lists.
     */
    ContactsAdapter2.ContactClickListener removeListener = new ContactsAdapter2.ContactClickListener() {
        @Override
        public void onContactSelected(Contact selected) {
            int position = selectedContacts.indexOf(selected);
            // An index of -1 means the contact is no longer in the selection, so no removal is
            // signalled to the strip adapter.
            if (position >= 0) {
                selectedContacts.remove(selected);
                selectedAdapter.notifyItemRemoved(position);
                selectedAdapter.notifyItemRangeChanged(position, selectedContacts.size());
            }
            // Hides the strip and the delete-all button once the last member is removed, matching
            // what refreshSelectedList does for an empty list.
            if (selectedContacts.size() == 0) {
                selectedList.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);
            }
            //notify the view change
            int contactPosition = contactsAdapter.items.indexOf(selected);
            if (contactPosition >= 0) {
                contactsAdapter.items.get(contactPosition).selected = false;
            }
            int position2 = contacts.indexOf(selected);
            if (position2 >= 0) {
                contacts.get(position2).selected = false;
            }
            // selectedCount is set from the list after the removal, so the limit check in the
            // contact listener sees the lower value.
            selectedCount = selectedContacts.size();
            contactsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the index of the first contact whose name starts with label, ignoring case. It
     * returns 1 for "#" and -1 when nothing matches. The caller scrolls to the top on 0 or 1 and
     * shows "No Contact Found" on -1.
     */
    private int findSectionPosition(String label) {
        // The loop stops at the first contact. For "#" it returns 0 if that contact's name starts
        // with '#' and otherwise 1; for a letter it scans until a first character matches.
        int pos = -1;
        for (Contact item : allContacts) {
            if (label.equalsIgnoreCase(String.valueOf(item.name.charAt(0)))) {
                Log.i("View: ", label + item.name);
                // indexOf returns the first equal element, which is this contact because the loop
                // breaks on the first match.
                pos = allContacts.indexOf(item);
                break;
            } else if (label.equalsIgnoreCase("#")) {
                pos = 1;
                break;
            }
        }
        return pos;

    }

    /**
     * Builds the callback that StickyHeaderDecoration uses to draw a header above each new first
     * letter.
     */
    private StickyHeaderDecoration.SectionCallback buildSectionProvider(final List<String> titles) {
        return new StickyHeaderDecoration.SectionCallback() {
            @Override
            public boolean isSectionStart(int position) {
                // Positions past the end of the name list never start a section, which covers rows
                // added after the decoration was built.
                if (position >= contactNames.size())
                    return false;
                // The first characters are compared ignoring case, as the sort does, so names
                // starting "A" and "a" share a section.
                return position == 0
                        || Character.toUpperCase(titles.get(position).charAt(0)) !=
                        Character.toUpperCase(titles.get(position - 1).charAt(0));

            }

            @Override
            public CharSequence getSectionTitle(int position) {
                // The header text is the first character of the name at that position, as written,
                // so "adam" shows "a" even when it shares a section with "Amy".
                return titles.get(position).subSequence(0, 1);
            }
        };
    }

    /**
     * Maps each upper-cased first letter to the index where it first appears; the LinkedHashMap
     * keeps letters in order of first appearance. For ["Amy", "adam", "Ben"] the result is {A=0,
     * B=2}.
     */
    private HashMap<String, Integer> buildSectionIndex(ArrayList<String> titles) {
        HashMap<String, Integer> sections = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i).substring(0, 1).toUpperCase();
            if (!sections.containsKey(title)) {
                sections.put(title, i);
            }
        }
        return sections;
    }

    /**
     * Sends the participants to the server to create the quick call. On success it stores the
     * returned details and starts dialling, and on failure it shows a dialog or the error screen.
     */
    void createQuickCall(JsonObject obj) {
        TelebuTalkApplication.getApiService().createQuickCall(userProfile.getAccessToken(), obj).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    // 401 shows the deactivated-account dialog, and 403 passes the StatusMessage
                    // response header values to the retry list.
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(QuickEditMembersActivity.this, database, rootLayout);
                    } else if (response.code() == 403) {
                        Map<String, List<String>> headerdatas = response.headers().toMultimap();
                        if (headerdatas != null) {
                            AppUtils.showListAndRetry(QuickEditMembersActivity.this, rootLayout, headerdatas.get("StatusMessage"), userProfile.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        // Request code 404 brings the user back to onActivityResult, which calls
                        // submitQuickCall again when the error screen returns RESULT_OK.
                        startActivityForResult(new Intent(QuickEditMembersActivity.this, ErrorActivity.class).putExtra("Name", "CreateQuickCall"), 404);
                    }

                } else {
                    JsonObject jo = response.body();

                    if (jo != null) {
                        try {
                            // Gson returns null for an absent member, so a missing Success,
                            // Message or GroupCallDetails field throws here or below and ends in
                            // the catch with the generic toast.
                            successFlag = "" + jo.get("Success").getAsString();
                            responseMessage = jo.get("Message").getAsString();
                            if (successFlag != null) {
                                if (successFlag.equalsIgnoreCase("true")) {
                                    // Stores "1" under the CallCOunt preference whenever creation
                                    // succeeds.
                                    TelebuTalkApplication.getPreferences().putString("CallCOunt", "1");
                                    if (response.body() != null) {
                                        // Copies each field of GroupCallDetails into the model.
                                        // Arrays are kept as JSON text, and DndContacts is read
                                        // from the top level of the response, not from the details
                                        // object.
                                        groupCall = new GroupCall().new GroupCallDetails();
                                        JsonObject latestgrpCall = response.body().getAsJsonObject("GroupCallDetails");
                                        groupCall.setGroupId(latestgrpCall.get("GroupID").getAsString());
                                        groupCall.setGroupName(latestgrpCall.get("GroupName").getAsString());
                                        groupCall.setTotalMembers(latestgrpCall.get("TotalMembers").getAsString());
                                        groupCall.setSchduledDate(latestgrpCall.get("SchduledDate").getAsString());
                                        groupCall.setSchduledTime(latestgrpCall.get("SchduledTime").getAsString());
                                        groupCall.setEndDate(latestgrpCall.get("EndDate").getAsString());
                                        groupCall.setEndTime(latestgrpCall.get("EndTime").getAsString());
                                        groupCall.setCreatedTime(latestgrpCall.get("CreatedTime").getAsString());
                                        groupCall.setCreatedTimeForApp(latestgrpCall.get("CreatedTimeForApp").getAsString());
                                        groupCall.setIsStarted(latestgrpCall.get("IsStarted").getAsString());
                                        groupCall.setLastDate(latestgrpCall.get("LastDate").getAsString());
                                        groupCall.setLastGroupCall(latestgrpCall.get("LastGroupCall").getAsString());
                                        groupCall.setLastGroupCallForApp(latestgrpCall.get("LastGroupCallForApp").getAsString());
                                        groupCall.setStartDateTime(latestgrpCall.get("StartDateTime").getAsString());
                                        groupCall.setSchType("" + latestgrpCall.get("SchType").getAsInt());
                                        groupCall.setIsMuteDial(String.valueOf(latestgrpCall.get("IsMuteDial").getAsBoolean()));
                                        groupCall.setIsOnlyDialIn(latestgrpCall.get("IsOnlyDialIn").getAsString());
                                        groupCall.setIsAllowNonMembers(latestgrpCall.get("IsAllowNonMembers").getAsString());
                                        groupCall.setOpenLineBefore(latestgrpCall.get("OpenLineBefore").getAsString());
                                        groupCall.setIsSecondaryModerator(latestgrpCall.get("IsSecondaryModerator").getAsString());
                                        groupCall.setSecondaryModerNumber(latestgrpCall.get("SecondaryModerNumber").getAsString());
                                        groupCall.setGroupCallPin(latestgrpCall.get("GroupCallPin").getAsString());
                                        groupCall.setGrpCallRoom(latestgrpCall.get("GrpCallRoom").getAsString());
                                        groupCall.setParticipantNames(latestgrpCall.get("ParticipantNames").getAsString());
                                        groupCall.setWeekDays(latestgrpCall.get("WeekDays").getAsString());
                                        groupCall.setIsCreated(latestgrpCall.get("IsCreated").getAsString());
                                        groupCall.setCreatedBy(latestgrpCall.get("CreatedBy").getAsString());
                                        groupCall.setCreatedByMobile(latestgrpCall.get("CreatedByMobile").getAsString());
                                        groupCall.setHistory(latestgrpCall.get("History").getAsJsonArray().toString());
                                        groupCall.setUpcoming(latestgrpCall.get("Upcoming").getAsJsonArray().toString());
                                        groupCall.setParticipants(latestgrpCall.get("Participants").getAsJsonArray().toString());
                                        groupCall.setGroupImagePath(latestgrpCall.get("GroupImage").getAsString());
                                        groupCall.setWeblists(latestgrpCall.get("WebLists").getAsJsonArray().toString());
                                        groupCall.setDndContacts(response.body().getAsJsonArray("DndContacts").toString());
                                        // The database is reopened only for the save and closed
                                        // again, as onCreate does around getUser.
                                        database.reopenDatabase();
                                        database.saveGroupCall(groupCall);
                                        database.close();
                                    }

                                    // The eligibility check returns a pair. first decides whether
                                    // the call may start, and second is sent as IsCallFromBonus;
                                    // mute is always "0" on this path.
                                    Pair<Boolean, String> creditEligible = AppUtils.checkCallEligibility(null, userProfile);
                                    if (creditEligible.first) {
                                        startGroupCall(groupCall, creditEligible.second, "0");
                                    } else {
                                        AppUtils.showInsufficientFundsDialog(QuickEditMembersActivity.this, rootLayout);
                                    }
                                } else {
                                    // When Success is not "true", the server's Message becomes the
                                    // dialog title, and the user stays on this screen with the
                                    // current selection.
                                    new ConfirmAlertDialog(QuickEditMembersActivity.this, 1, rootLayout)
                                            .setTitle(responseMessage)
                                            .setOkText("ok")
                                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                @Override
                                                public void onAction(ConfirmAlertDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                if (response != null) {
                                    if (responseMessage.equalsIgnoreCase("unauthorized")) {
                                        AppUtils.showDeactivatedDialog(QuickEditMembersActivity.this, database, rootLayout);
                                    } else {
                                        (connectivity.isConnected() ? Toast.makeText(QuickEditMembersActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT) : Toast.makeText(QuickEditMembersActivity.this, "You don't have internet.", Toast.LENGTH_LONG)).show();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(QuickEditMembersActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                // A transport failure shows the exception message in a dialog; nothing is retried
                // automatically.
                new ConfirmAlertDialog(QuickEditMembersActivity.this, 1, rootLayout)
                        .setMessage(t.getMessage())
                        .setOkText("Ok")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Posts the start request, using callType as the suffix argument. On success it opens the
     * in-progress screen and closes this one; on a refusal it sends the user home.
     */
    public void startGroupCallOnServer(final GroupCall.GroupCallDetails details, JsonObject params, final String callType) {
        TelebuTalkApplication.getApiService().postWithSuffix(userProfile.getAccessToken(), params, callType).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(QuickEditMembersActivity.this, database, rootLayout);
                    } else if (response.code() == 403) {
                        Map<String, List<String>> headerdatas = response.headers().toMultimap();
                        if (headerdatas != null) {
                            AppUtils.showListAndRetry(QuickEditMembersActivity.this, rootLayout, headerdatas.get("StatusMessage"), userProfile.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        // Request code 405 leads onActivityResult to call startGroupCall again
                        // with the stored groupCall and flags.
                        startActivityForResult(new Intent(QuickEditMembersActivity.this, ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
                    }
                } else {

                    try {
                        JsonObject jo = response.body();
                        // The boolean Success is turned into "true" or "false" text and then into
                        // "1" or "0", and only "1" counts as started.
                        startStatus = "" + jo.get("Success").getAsBoolean();
                        if (startStatus.equalsIgnoreCase("True")) {
                            startStatus = "1";
                        } else if (startStatus.equalsIgnoreCase("False")) {
                            startStatus = "0";
                        }
                        if (startStatus.equalsIgnoreCase("1")) {
                            responseMessage = jo.get("Message").getAsString();
                        } else if (startStatus.equalsIgnoreCase("0")) {
                            responseMessage = jo.get("Message").getAsString();
                        }
                        // CallUUID is read whatever the status, so a response without it ends in
                        // the catch even when Success is true.
                        callUuid = jo.get("CallUUID").getAsString();
                        if (startStatus.equalsIgnoreCase("1")) {
                            if (startStatus.equalsIgnoreCase("1")) {

                                // The details are marked started and given the call UUID before
                                // being serialised to JSON for the next screen.
                                details.isStarted = "1";
                                details.setCallUuid(callUuid);
                                Intent intent = new Intent(QuickEditMembersActivity.this, InProgressActivity.class);
                                if (AppUtils.getUserPlanCode(details) > 20) {
                                    intent = new Intent(QuickEditMembersActivity.this, InProgressActivity.class);
                                }
                                intent.putExtra("grpcall", new Gson().toJson(details));
                                intent.putExtra("from", "Startnow");
                                startActivity(intent);
                                // finish is called before overridePendingTransition, so the custom
                                // slide animation applies to the switch to the in-progress screen.
                                finish();
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                            }
                        } else {
                            // A refused start shows the server message. OK clears the back stack
                            // down to HomeActivity and closes this screen, because the call has
                            // already been created.
                            new ConfirmAlertDialog(QuickEditMembersActivity.this, 1, rootLayout)
                                    .setTitle(responseMessage)
                                    .setOkText("Ok")
                                    .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {
                                            dialog.dismiss();
                                            Intent upcoming = new Intent(QuickEditMembersActivity.this, HomeActivity.class);
                                            upcoming.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(upcoming);
                                            finish();
                                        }
                                    }).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(QuickEditMembersActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                new ConfirmAlertDialog(QuickEditMembersActivity.this, 1, rootLayout)
                        .setMessage(t.getMessage())
                        .setOkText("Ok")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Builds the start request for an already created call and sends it, or opens the error screen
     * with request 405 when offline. The two flag arguments are stored first so the retry can
     * reuse them.
     */
    public void startGroupCall(GroupCall.GroupCallDetails details, String isCallFromBonus, String isMuteDial) {
        callFromBonus = isCallFromBonus;
        muteFlag = isMuteDial;

        AppUtils.dismissProgress();
        // Any progress dialog still showing is dismissed first, so only one is shown; the server
        // callbacks dismiss this one.
        AppUtils.showProgress(QuickEditMembersActivity.this, getResources().getString(R.string.strtnow));
        String CallType = "Dial";
        // Runs of whitespace in the call type become %20 before it is used as the suffix. "Dial"
        // has none, so it is sent unchanged.
        CallType = CallType.replaceAll("\\s+", "%20");
        JsonObject params = new JsonObject();
        params.addProperty("ConferenceID", details.getGroupId());
        // IsAll "true" with an empty MobileNumber asks for the whole group to be dialled, not a
        // single number.
        params.addProperty("IsAll", "true");
        params.addProperty("MobileNumber", "");
        params.addProperty("IsCallFromBonus", isCallFromBonus);
        params.addProperty("IsMute", isMuteDial);
        params.addProperty("IsRedialAll", "false");
        if (connectivity.isConnected()) {
            startGroupCallOnServer(details, params, CallType);
        } else {
            startActivityForResult(new Intent(QuickEditMembersActivity.this, ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
        }
    }

    /**
     * Returns true when any selected contact's primary number, after normalising, equals the given
     * number. An exception during the scan is logged and the number counts as not in the call.
     */
    boolean isNumberInCall(PhoneNumber number) {
        try {
            for (Contact contact : selectedContacts) {
                for (PhoneNumber phone : contact.numbers) {
                    if (phone.primary) {
                        //compare the normalized numbers
                        if (AppUtils.normalizePhoneNumber(number.number).equals(AppUtils.normalizePhoneNumber(phone.number))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Binds the views and click listeners. It must run before loadContacts, which uses rootLayout,
     * contactsList and searchBox.
     */
    void initViews() {
        footer = (LinearLayout) findViewById(R.id.lytFooter);
        callButton = (TextView) findViewById(R.id.btncall);
        ViewPressEffect.attachPressFeedback(callButton);
        callButton.setOnClickListener(this);

        searchBox = (EditText) findViewById(R.id.edtSearch);
        searchBox.setOnClickListener(this);

        contactsList = (RecyclerView) findViewById(R.id.rcyContacts);
        contactsList.setHasFixedSize(true);
        contactsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        selectedList = (RecyclerView) findViewById(R.id.rcySelectedContacts);
        selectedList.setHasFixedSize(true);
        // The selected strip scrolls sideways, and refreshSelectedList scrolls it to index 0,
        // where the newest member is.
        selectedList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        clearButton = (ImageButton) findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);

        keypadButton = (ImageView) findViewById(R.id.btnkeypad);
        keypadButton.setOnClickListener(this);

        alphabetList = (ListView) findViewById(R.id.contactalaphbet);
        bubbleText = (TextView) findViewById(R.id.txtbubble);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        rootLayout = (CoordinatorLayout) findViewById(R.id.container);

        deleteAllButton = (TextView) findViewById(R.id.tv_delete_all);
        deleteAllButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(deleteAllButton);
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);

    }

    /**
     * Resets the selection and fills contacts and allContacts. Without contacts permission both
     * stay empty, and the permission callbacks run this method again once access is granted.
     */
    void loadContacts() {
        selectedContacts = new ArrayList<>();
        // Request code 3 is the one onRequestPermissionsResult and onActivityResult check before
        // reloading.
        if (!PermissionUtils.requestContactsPermission(this, 3, rootLayout)) {
            //havent permissions
            allContacts = new ArrayList<>();

            contacts = new ArrayList<>();
        } else {
            contacts = new ContactLoader(getApplicationContext(), userProfile).loadContacts();
            // Sorting comes before the sticky-header names are collected, so header positions
            // follow the displayed order.
            Collections.sort(contacts, nameComparator);

            try {
                ArrayList<Contact> contactsToRemove = new ArrayList<>();
                //prepare sticky header
                contactNames = new ArrayList<>();
                // Names are collected only for sorted contacts that have numbers, matching the
                // list left after the removal below.
                for (Contact contact : contacts) {
                    if (contact.numbers.size() == 0) {
                        contactsToRemove.add(contact);
                    } else {
                        contactNames.add(contact.name);
                    }
                }

                // The decoration is given the count and names of the contacts that have numbers,
                // which are exactly the rows left after the removal loop.
                StickyHeaderDecoration decor = new StickyHeaderDecoration(contactNames.size(), getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, buildSectionProvider(contactNames));
                contactsList.addItemDecoration(decor);

                //remove contacts with no numbers
                for (Contact contactToRemove : contactsToRemove) {
                    // Contacts are removed after the loop over contacts, because removing inside a
                    // for-each over the same list would throw ConcurrentModificationException.
                    contacts.remove(contactToRemove);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // allContacts is filled after the removal, so it and the adapter never show a contact
            // without a number.
            allContacts = new ArrayList<>();
            allContacts.addAll(contacts);
        }
        setupContactList();

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text starting with a digit is sent to filterByNameAndMembers, and any other text
                // to filterByName. An empty box hides the clear button and filters with "" to
                // restore the list.
                if (searchBox.getText().toString().length() != 0) {
                    if (Character.isDigit(searchBox.getText().toString().charAt(0))) {
                        contactsAdapter.filterByNameAndMembers(searchBox.getText().toString());
                    } else {
                        contactsAdapter.filterByName(searchBox.getText().toString());
                    }
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    contactsAdapter.filterByName(searchBox.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        refreshSelectedList();
    }

    /**
     * Handles returns from the error screen (404 retries the create, 405 retries the start) and
     * code 3, which reloads contacts if permission is now held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 404:
                if (resultCode == RESULT_OK) {
                    submitQuickCall();
                }
                break;

            case 405:
                if (resultCode == RESULT_OK) {
                    startGroupCall(groupCall, callFromBonus, muteFlag);
                }
                break;
            case 3:
                if (requestCode == 3) {
                    if (PermissionUtils.requestContactsPermission(QuickEditMembersActivity.this, 3, rootLayout)) {
                        loadContacts();

                    }
                }
                break;
        }
    }

    /**
     * Routes clicks from the call, search, keypad, delete-all and back views, and from the dial
     * pad's done key.
     */
    @Override
    public void onClick(View view) {
        Bundle addmember;
        switch (view.getId()) {
            case R.id.btncall:
                // The call is only submitted when at least minMembers are selected; with the
                // default 2, a single contact gets the toast.
                if (selectedContacts.size() >= minMembers) {
                    Bundle callstartdata = new Bundle();
                    analytics.logEvent("QuickCall_CallStart", callstartdata);
                    eventLogger.logEvent("QuickCall_CallStart");
                    submitQuickCall();
                } else {
                    Toast.makeText(getApplicationContext(), "Please select at least " + minMembers + " contact(s)", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgBtnClear:
                // No break follows, so clearing the search also collapses the dial-pad bottom
                // sheet, as tapping the search box does.
                searchBox.setText("");
            case R.id.edtSearch: {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            }
            case R.id.btnkeypad:
                // The keypad opens only while there is room for another member; the done key does
                // not check the limit again.
                if (selectedCount < maxCallMembers) {
                    AppUtils.hideKeyboard(QuickEditMembersActivity.this);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    phoneView = (EditText) findViewById(R.id.phone_view);
                    phoneView.setText("");
                    // Setting TYPE_NULL and then the raw text type, with selectable text, means
                    // digits arrive through the dial pad rather than the soft keyboard, while the
                    // field still shows a cursor and selection.
                    phoneView.setInputType(InputType.TYPE_NULL);
                    phoneView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    phoneView.setTextIsSelectable(true);
                    // The length preference defaults to "10" and the country prefix to "91"; a
                    // non-numeric length would make parseInt throw.
                    int digitlength = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("SHARED_USER_MAXLENGTH_NUMBER", "10"));
                    numberLength = digitlength;
                    String countryCode = TelebuTalkApplication.getPreferences().getString("SHARED_USER_PREFIX", "91");
                    DialPadHelper.setupDialPad(QuickEditMembersActivity.this, phoneView, this, digitlength, countryCode);
                } else {
                    if (callStatus != null && callStatus.equals("inprogress")) {
                        Toast.makeText(getApplicationContext(), "You can't select more than " + maxCallMembers + " members", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "You can add upto " + (maxCallMembers + 1) + " member per one groupcall", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.txtdone:
                // A typed number must be exactly numberLength characters long, as set when the dial pad opens.
                if (phoneView.getText().length() == numberLength) {
                    Contact newMember = new Contact();
                    newMember.name = phoneView.getText().toString();
                    newMember.selected = true;
                    PhoneNumber number = new PhoneNumber();
                    number.primary = true;
                    number.number = phoneView.getText().toString();
                    newMember.numbers.add(number);
                    // A typed number already among the selected members is not added, but the
                    // sheet still collapses and the event is still logged.
                    if (!isNumberInCall(number)) {
                        // The typed member is inserted into both contacts and the adapter items so
                        // it appears at the top of the main list already selected.
                        contacts.add(0, newMember);
                        contactsAdapter.items.add(0, newMember);
                        contactsAdapter.notifyDataSetChanged();
                        selectedContacts.add(0, newMember);
                        refreshSelectedList();
                    }
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    addmember = new Bundle();
                    analytics.logEvent("QuickCall_addMembers_numberpad", addmember);
                    eventLogger.logEvent("QuickCall_addMembers_numberpad");
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                }
                break;
            // Clears the selected flag on every contact in allContacts, empties the selection and
            // hides the strip, setting selectedCount to 0 directly.
            case R.id.tv_delete_all:
                for (Contact item : allContacts) {
                    item.selected = false;
                }
                contactsAdapter.notifyDataSetChanged();
                selectedContacts.clear();
                selectedCount = 0;
                if (selectedAdapter != null) {
                    selectedAdapter.notifyDataSetChanged();
                }
                selectedList.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);
                break;
            case R.id.tv_back:
                onBackPressed();
                break;

            default:

        }
    }

    /**
     * Sets up the window, analytics, limits and user before the views, then loads contacts;
     * loadContacts needs both the views and userProfile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_edit_members);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        connectivity = new NetworkChecker(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        eventLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle addmember = new Bundle();
        analytics.logEvent("QuickCall_AddMembers", addmember);
        eventLogger.logEvent("QuickCall_AddMembers");
        getIntent();

        minMembers = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MinMemberCount", "2"));
        // MaxConcurrency counts the whole call, and one is subtracted to get the number of
        // contacts that may be selected; "20" gives 19.
        maxCallMembers = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MaxConcurrency", "20")) - 1;
        database = new DatabaseHelper(getApplicationContext());
        database.reopenDatabase();
        // userProfile supplies the access token for every server request and is passed to the
        // contact loader.
        userProfile = database.getUser();
        database.close();
        initViews();
        loadContacts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The toolbar home button collapses the dial pad before going back.
        if (id == android.R.id.home) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When request 3 returns, permission is checked again through PermissionUtils, and contacts
     * are reloaded only if it is now held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (PermissionUtils.requestContactsPermission(QuickEditMembersActivity.this, 3, rootLayout)) {
                loadContacts();
            }
        }
    }

    /**
     * Sets up the alphabet scroller ("#" followed by A to Z) and the main adapter over
     * allContacts, then wires tapping and dragging on the scroller to jump the list.
     */
    void setupContactList() {
        //alphabets list
        final ArrayList<String> sections = new ArrayList<String>();
        sections.add("#");
        for (int i = 0; i < 26; i++) {
            // 65 is 'A', so the loop adds the letters A through Z after "#", 27 entries in all.
            sections.add(Character.toString((char) (65 + i)));
        }
        buildSectionIndex(sections);

        ArrayAdapter adp = new ArrayAdapter(this, R.layout.list_item_contactlettres, sections);
        alphabetList.setAdapter(adp);
        contactsAdapter = new QuickEditMembersAdapter(allContacts, contactClickListener, QuickEditMembersActivity.this);
        contactsList.setAdapter(contactsAdapter);
        alphabetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                int pos = findSectionPosition(sections.get(position));
                // This uses the section rule from findSectionPosition: 0 or 1 means go to the top
                // and -1 means no match.
                if (pos > 1) {
                    contactsList.scrollToPosition(pos);
                } else if (pos >= 0) {
                    contactsList.scrollToPosition(0);
                } else {
                    Toast.makeText(getApplicationContext(), "No Contact Found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Dragging over the letters shows the letter under the finger in a bubble and jumps the
        // list to it, and lifting the finger hides the bubble.
        alphabetList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        bubbleText.setVisibility(View.VISIBLE);
                        // pointToPosition gives -1 between or outside the rows, and such moves are
                        // ignored.
                        int index = alphabetList.pointToPosition((int) event.getX(), (int) event.getY());
                        if (index != -1) {
                            String text = sections.get(index);
                            bubbleText.setText(text);
                            int pos = findSectionPosition(sections.get(index));
                            if (pos > 1) {
                                contactsList.scrollToPosition(pos);
                            } else if (pos >= 0) {
                                contactsList.scrollToPosition(0);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        bubbleText.setVisibility(View.GONE);
                        break;
                }
                // Returning false leaves the event to the ListView, so a plain tap still reaches
                // the item click listener.
                return false;
            }
        });

    }

    /**
     * Brings the selected strip up to date after selectedContacts changes: the adapter is created
     * on the first non-empty selection, and visibility and selectedCount follow the list size.
     */
    void refreshSelectedList() {
        if (adapterPending) {
            if (selectedContacts.size() > 0) {
                // The adapter wraps the selectedContacts list itself, so later adds and removes
                // only need a notify call.
                selectedAdapter = new ContactsAdapter2(selectedContacts, removeListener, getApplicationContext());
                adapterPending = false;
                selectedList.setAdapter(selectedAdapter);
            }
        }
        if (selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
        if (selectedContacts.size() == 0) {
            selectedList.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            selectedList.smoothScrollToPosition(0);
            selectedList.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }
        selectedCount = selectedContacts.size();
    }

    /**
     * Turns the selection into the Participants JSON and sends it with createQuickCall, or opens
     * the error screen with request 404 when offline.
     */
    void submitQuickCall() {
        AppUtils.dismissProgress();
        AppUtils.showProgress(QuickEditMembersActivity.this, "Initializing Quicktalk...");
        ArrayList<Contact> flattenList = new ArrayList<>();
        for (Contact item : selectedContacts) {
            for (int i = 0; i < item.numbers.size(); i++) {
                if (item.numbers.get(i).primary) {
                    // flatData is the same object as item, not a copy. mobileNumber and, below,
                    // dndFlag are written onto the selected contacts themselves. A contact with
                    // several primary numbers is added once per primary number and keeps the last
                    // one.
                    Contact flatData = item;
                    flatData.name = item.name;
                    flatData.mobileNumber = item.numbers.get(i).number;
                    // In this character class, "(-+" is a range covering ( ) * +, so a literal
                    // hyphen is not included. The next line removes hyphens, and the one after
                    // removes whitespace; for example "+91 98-76" becomes "919876".
                    flatData.mobileNumber = flatData.mobileNumber.replaceAll("[(-+.^:,#*@!&$)]", "");
                    flatData.mobileNumber = flatData.mobileNumber.replaceAll("-", "");
                    flatData.mobileNumber = flatData.mobileNumber.replaceAll("\\s+", "");
                    flattenList.add(flatData);
                }
            }
        }
        // Each flattened contact starts with dndFlag "true" before the list goes to
        // verifyContactsInLogs. The second argument tells it whether call-log read permission is
        // granted.
        for (Contact flatData : flattenList) {
            flatData.dndFlag = "true";
        }

        ArrayList<Contact> data = AppUtils.verifyContactsInLogs(flattenList, QuickEditMembersActivity.this, androidx.core.content.ContextCompat.checkSelfPermission(QuickEditMembersActivity.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        UUID.randomUUID();

        com.google.gson.JsonArray membersArray = new com.google.gson.JsonArray();
        for (int i = 0; i < data.size(); i++) {
            JsonObject member = new JsonObject();
            // Each participant object uses the contact's name as the key and the cleaned number as
            // the value, and also carries IsDndFlag and ListId "0".
            member.addProperty(data.get(i).name, data.get(i).mobileNumber);
            member.addProperty("IsDndFlag", data.get(i).dndFlag);
            member.addProperty("ListId", "0");
            membersArray.add(member);
        }

        JsonObject obj = new JsonObject();
        obj.add("Participants", membersArray);
        Log.e("obj....", "" + obj.toString());

        if (connectivity.isConnected()) {
            createQuickCall(obj);
        } else {
            startActivityForResult(new Intent(QuickEditMembersActivity.this, ErrorActivity.class).putExtra("Name", "CreateQuickCall"), 404);
        }
    }
}
