/*
 * Lets the user pick phone numbers from device contacts, existing group members or a keypad entry,
 * then sends them to the server. The numbers are either added to a group (fromScreen "edit") or to
 * a running call (fromScreen "inprogress"). onCreate reads the member limits and the user, then
 * runs initViews, loadContacts and readIntent in that order, because each step needs views or
 * lists built by the one before it. Selection state is kept in step across allContacts,
 * contactsAdapter.contacts, selectedContacts and the selectedCount mirror. The next button calls
 * addMembers; an action "1" success with an empty addList chains into addMembersInProgress.
 */
package com.zentador.grptalk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.ContactsAdapter;
import com.zentador.grptalk.adapters.SelectedContactsAdapter;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.InProgressParticipant;
import com.zentador.grptalk.models.PhoneNumber;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.DeviceContactsReader;
import com.zentador.grptalk.utils.DividerItemDecoration;
import com.zentador.grptalk.utils.KeypadDialog;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

/**
 * onClick switches on view id for the search box, its clear button, the keypad button, the
 * keypad's done control and the next button.
 */
public class EditMembersActivity extends BaseActivity implements View.OnClickListener {

    SessionManager sessionManager;
    RequestQueue requestQueue;
    /**
     * Number of members the group already has, from the TotalMemberCount extra; it is subtracted
     * from maxMembers only when the webListcontactsVos extra is non-zero.
     */
    public int totalMemberCount;
    /**
     * maxMembers caps how many contacts can be picked by tapping or by the keypad, and is set in
     * onCreate and readIntent. minMembers is the fewest selected contacts the next button accepts,
     * replaced in onCreate by the MinMemberCount preference.
     */
    public int maxMembers = 0, minMembers = 2;
    SharedPreferences preferences;
    /**
     * Compared against "edit" and "inprogress"; read from the "from" extra and used by many
     * branches to choose analytics events, API actions and limits.
     */
    String fromScreen;
    /**
     * addList holds the contacts parsed from an action "1" response. members is the existing group
     * passed in, and newMembers holds their preselected copies built in readIntent.
     */
    ArrayList<ContactEntry> members, newMembers, addList;
    ArrayList<InProgressParticipant> inProgressParticipants;
    /**
     * Contacts that an action "1" response leaves pending; these are what addMembersInProgress
     * sends, including on a 405 retry.
     */
    ArrayList<ContactEntry> pendingList;
    GroupCall groupCall;
    /**
     * Shared by both request flows, so each response handler reads the status its own parser has
     * just written.
     */
    String responseStatus, responseMessage;
    ConnectionChecker connectionChecker;
    BottomSheetBehavior bottomSheet;
    public EditText phoneView;
    CoordinatorLayout rootLayout;
    LinearLayout footerLayout;
    FloatingActionButton keypadButton;
    Intent launchIntent;
    FirebaseAnalytics analytics;
    Button nextButton;
    public RecyclerView contactsRecycler, selectedRecycler;
    EditText searchEdit;
    public ArrayList<ContactEntry> allContacts;
    ArrayList<ContactEntry> filteredContacts;
    /**
     * Contacts currently chosen, with new picks added at the front; in edit mode readIntent
     * replaces this list with newMembers.
     */
    public ArrayList<ContactEntry> selectedContacts;
    ContactsAdapter contactsAdapter;
    SelectedContactsAdapter selectedAdapter ;
    public TextView noSelectedText, selectedCountText, noMatchedText;
    LinearLayout selectedLayout;
    ImageButton clearButton;
    ActionBar actionBar;
    UserAccount userAccount;
    /**
     * Orders contacts by name, with null names last, compared case-insensitively and with ties
     * broken case-sensitively. For example, a null name against "Ann" gives 1 - 0 = 1, so the null
     * one sorts after.
     */
    Comparator<ContactEntry> contactComparator = new Comparator<ContactEntry>() {
        @Override
        public int compare(ContactEntry contact1, ContactEntry contact2) {
            int order = (contact1.name == null ? 1 : 0) - (contact2.name == null ? 1 : 0);
            if ((contact1.name != null) && (contact2.name != null)) {
                order = String.CASE_INSENSITIVE_ORDER.compare(contact1.name, contact2.name);
                // For names equal when case is ignored, such as "bob" and "Bob", compareTo returns
                // 'b' - 'B' = 32, so "Bob" comes first and the order stays deterministic.
                if (order == 0)
                    order = contact1.name.compareTo(contact2.name);
            }
            return order;
        }
    };
    /**
     * Stays true until updateSelectedList first sees a non-empty selection, so the selected
     * adapter is built over whichever list selectedContacts refers to at that moment; readIntent
     * relies on this when it swaps in newMembers.
     */
    boolean firstLoad = true ;
    /**
     * A non-zero value of the webListcontactsVos extra switches on subtracting totalMemberCount
     * from maxMembers.
     */
    public int maxConcurrencyLimit = 0 ;
    /**
     * Mirror of selectedContacts.size(), set by updateSelectedList and by the remove listener. The
     * limit checks read this value rather than the list, so every change to selectedContacts must
     * be followed by one of them.
     */
    public int selectedCount = 0 ;
    int maxPhoneLength = 10 ;

    /**
     * Sends every selected phone number to the server. Action "2" comes from the edit screen and
     * "1" from anything else, and the action also decides which parser method reads the reply.
     */
    public void addMembers(final String action){

        AppUtils.hideProgress();
        AppUtils.showProgress(EditMembersActivity.this, getResources().getString(R.string.addparticipent));
        final Response.Listener<String> responseLister = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                int membersCount=0;
                try {
                    ArrayList<ContactEntry> tempPartcpentList = new ArrayList<>();
                    ArrayList<ContactEntry> tempLeftParticpentList = new ArrayList<>();
                    if (response != null) {
                        ResponseParser parser = new ResponseParser();
                        // Action "1" replies carry addList, status and pendingList. Other replies
                        // carry the member count, the status in parser.data, and the current and
                        // left participant lists that the edit path hands back.
                        if(action.equals("1")){
                            addList = parser.parseContacts(response);
                            responseStatus = parser.status;
                            responseMessage = parser.message ;
                            pendingList = parser.pendingList ;
                        }
                        else{
                            parser.parse(response, sessionManager, groupCall,EditMembersActivity.this);
                            membersCount = parser.membersCount;
                            responseStatus = parser.data;
                            responseMessage = parser.message;
                            tempPartcpentList = parser.participantList;
                            tempLeftParticpentList = parser.leftContacts;
                        }
                    }
                    if (responseStatus != null) {
                        // A status of "1" or "true", in any letter case, counts as success; any
                        // other non-null status shows the server message in a dialog.
                        if (responseStatus.equalsIgnoreCase("1") || responseStatus.equalsIgnoreCase("true")) {
                            if (fromScreen.equalsIgnoreCase("inprogress")) {
                                // In the in-progress flow the second request is made only when the
                                // server returned no contacts in addList, and pendingList then
                                // supplies the numbers; otherwise nothing further happens here.
                                if (addList.size() <= 0) {
                                    addMembersInProgress(pendingList);
                                }
                            } else if (fromScreen.equalsIgnoreCase("edit")) {
                                // Returns the updated participants and the left contacts, both as
                                // JSON, plus the member count, to the caller as an OK result.
                                Intent intent = new Intent(EditMembersActivity.this, GrpCallDetailActivity.class);
                                Gson gson= new Gson();
                                String jsonParcipents = gson.toJson(tempPartcpentList);
                                intent.putExtra("paticipents", jsonParcipents);
                                String jsonLefts=    gson.toJson(tempLeftParticpentList);
                                intent.putExtra("leftcontactsVos", jsonLefts);
                                intent.putExtra("MembersCount",membersCount);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                onBackPressed();

                            }
                        } else {
                            new MessageDialog(EditMembersActivity.this, 1, rootLayout).setMessage(responseMessage).setButtonText("OK").setButtonListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show() ;
                        }
                    } else {
                        // Reached when responseStatus is null; a parse that throws goes to the
                        // catch below, which shows the same toast.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                AppUtils.hideProgress() ;
                volleyError.printStackTrace();
                volleyError.getStackTrace();
                // When no HTTP reply arrived at all, the error screen opens directly.
                if (volleyError.networkResponse != null){
                    Log.d("Error Response code: ", "" + volleyError.networkResponse.statusCode);
                    // A 401 goes to AppUtils.handleUnauthorized and a 403 to the forbidden dialog
                    // built from the StatusMessage header; a 403 without headers shows nothing.
                    if (volleyError.networkResponse.statusCode == 401){
                        AppUtils.handleUnauthorized(EditMembersActivity.this, sessionManager, rootLayout);
                    }else if (volleyError.networkResponse.statusCode == 403){
                        Map<String, String> responseHeaders = volleyError.networkResponse.headers;
                        if (responseHeaders != null){
                            AppUtils.showForbiddenDialog(EditMembersActivity.this, rootLayout, responseHeaders.get("StatusMessage"), userAccount.authToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    }else {
                        // Request code 404 makes onActivityResult repeat addMembers, choosing the
                        // action from fromScreen again, when ErrorActivity returns OK.
                        startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 404);
                    }
                }else {
                    startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 404);
                }
            }
        };

        // Each selected number becomes its own entry, so a contact with two selected numbers
        // yields two entries with the same name; numbers that are not selected are dropped.
        ArrayList<ContactEntry> contactList = new ArrayList<>();

        for (ContactEntry contact : selectedContacts) {
            for (PhoneNumber phone : contact.phoneNumbers) {
                if (phone.isSelected) {
                    ContactEntry contactForApi = new ContactEntry();
                    contactForApi.mobile = phone.number ;
                    contactForApi.name = contact.name ;
                    contactList.add(contactForApi) ;
                }
            }
        }
        // Every outgoing entry is flagged as new before the call-log merge.
        for (ContactEntry contactEntry : contactList) {
            contactEntry.isNew ="true";
        }
        // Passes whether READ_CALL_LOG is granted, checked at the moment of sending.
        contactList = AppUtils.mergeCallLog(contactList,EditMembersActivity.this,ContextCompat.checkSelfPermission(EditMembersActivity.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) ;
        // Both listeners begin by hiding the progress shown at the top of this method.
        ApiClient.addParticipants(groupCall.groupId, userAccount.authToken, contactList, getResources().getString(R.string.version_name), "", requestQueue, responseLister, errorListener,action);
    }

    /**
     * Adds the given contacts to the running call in one request that carries their mobile numbers
     * joined by commas.
     */
    public void addMembersInProgress(ArrayList<ContactEntry> contactList) {

        AppUtils.hideProgress();
        AppUtils.showProgress(EditMembersActivity.this, getResources().getString(R.string.addparticipent));
        final Response.Listener<String> responseLister = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.hideProgress();
                try {
                    if (response != null) {
                        ResponseParser parser = new ResponseParser();
                        parser.parseInProgress(response);
                        responseStatus = parser.status;
                        responseMessage = parser.message ;
                    }
                    // A null status shows a toast. Status "1" returns an OK result whose intent
                    // has "from" set to "addmembers" plus FLAG_ACTIVITY_CLEAR_TOP, then closes the
                    // screen.
                    if (responseStatus != null) {
                        Intent intent = new Intent(EditMembersActivity.this, InProgressActivity.class);
                        if (responseStatus.equalsIgnoreCase("1")) {
                            intent.putExtra("from", "addmembers");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            if (responseMessage != null) {
                                // These two exact server messages end the screen with the same OK
                                // result as status "1". Any other message appears in a dialog, and
                                // a null message does nothing.
                                if(responseMessage.equalsIgnoreCase("No country access") || responseMessage.equalsIgnoreCase("Please Wait, Participants are already in call")){
                                    intent.putExtra("from", "addmembers");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }else {
                                    new MessageDialog(EditMembersActivity.this, 1, rootLayout).setMessage(responseMessage).setButtonText("ok").setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e) {
                    // Unlike in addMembers, a failure here is only printed, with no toast.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                AppUtils.hideProgress() ;
                volleyError.printStackTrace();
                volleyError.getStackTrace();
                if (volleyError.networkResponse != null){
                    Log.d("Error Response code: ", "" + volleyError.networkResponse.statusCode);
                    if (volleyError.networkResponse.statusCode == 401){
                        AppUtils.handleUnauthorized(EditMembersActivity.this, sessionManager, rootLayout);
                    }else {
                        // Any status other than 401, including 403, opens the error screen under
                        // code 405, which retries with pendingList on OK.
                        startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 405);
                    }
                }else {
                    startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 405);
                }
            }
        };

        String phoneString = "";

        for(ContactEntry temp : contactList){
            phoneString+= temp.mobile +",";
        }
        // For example, mobiles "111" and "222" build "111,222," and the trailing comma is cut,
        // giving "111,222"; an empty list leaves "".
        phoneString = phoneString.length() > 0 ? phoneString.substring(0, phoneString.length() - 1) : phoneString;
        // A modeFlag of "1" sends "True" and anything else sends "False". A fresh random UUID
        // string goes with each request, retries included.
        ApiClient.addParticipantsWithType(groupCall.groupId, "False", groupCall.modeFlag.equals("1") ? "True" : "False", userAccount.authToken, String.valueOf(UUID.randomUUID()), phoneString, "", getResources().getString(R.string.version_name), requestQueue, responseLister, errorListener);
    }

    /**
     * Compares normalized numbers only against numbers marked selected in selectedContacts, so
     * other, unselected numbers of a chosen contact do not count.
     */
    boolean isAlreadySelected(PhoneNumber phone) {

        for (ContactEntry alreadySelected : selectedContacts) {
            for (PhoneNumber newPhone : alreadySelected.phoneNumbers) {
                if (newPhone.isSelected && AppUtils.normalize(phone.number).equals(AppUtils.normalize(newPhone.number)))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the in-progress flow checks the live participant list; on any other screen this returns
     * false.
     */
    boolean isInProgressMember(PhoneNumber phone) {

        if (fromScreen.equalsIgnoreCase("inprogress")) {

            for (InProgressParticipant inProgressMember : inProgressParticipants) {
                // This is a substring match: the number with the saved prefix added must appear
                // somewhere within the participant's mobileNumber.
                if (inProgressMember.mobileNumber.contains(AppUtils.addPrefix(phone.number, preferences)))
                    return true ;
            }

        }

        return false ;
    }

    @Override
    public void onBackPressed(){
        // When bottomSheet.a() equals STATE_EXPANDED, back passes STATE_COLLAPSED to b and stays
        // on this screen; any other value falls through to the normal back handling.
        if (bottomSheet.a() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed() ;
        }
    }

    @Override
    public void onClick(View view) {

        // Empty bundle shared by the analytics events below, which therefore carry no parameters.
        Bundle bundle = new Bundle();
        switch (view.getId()) {

            case R.id.imgBtnClear:
                searchEdit.setText("");
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case R.id.edtSearch:
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case R.id.btnkeypad:
                // The keypad opens only while selectedCount is below maxMembers; with maxMembers
                // 19 it stays available up to 18 selections. The edit-mode toast shows maxMembers
                // + 1.
                if (selectedCount < maxMembers) {
                    AppUtils.showKeyboardHide(this);
                    bottomSheet.b(BottomSheetBehavior.STATE_EXPANDED);
                    // phoneView is looked up here and reused by the txtdone case, which expects
                    // this case to have run first.
                    phoneView = (EditText) findViewById(R.id.phone_view);
                    phoneView.setText("");
                    phoneView.setInputType(InputType.TYPE_NULL);
                    phoneView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    phoneView.setTextIsSelectable(true);

                    // The keypad gets its length limit and prefix from preferences, defaulting to
                    // "10" and "91"; txtdone checks the same length preference.
                    KeypadDialog.showKeypad(this, phoneView, EditMembersActivity.this, Integer.parseInt(preferences.getString("SHARED_USER_MAXLENGTH_NUMBER", "10")), preferences.getString("SHARED_USER_PREFIX", "91"));
                } else {
                    Toast.makeText(getApplicationContext(), fromScreen != null && fromScreen.equals("inprogress") ?
                                    "You can't select more than " + maxMembers + " members" :
                                    "You can add upto " +  (maxMembers + 1) + " member per one groupcall",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.txtdone:
                if (fromScreen.equalsIgnoreCase("inprogress")) {
                    analytics.logEvent("InProgress_AddMembers_NumberPad", bundle);
                } else {
                    analytics.logEvent("grpCallDeatails_addmembers_NumberPad", bundle);
                }

                // Acceptance needs exactly the length preference passed to the keypad, default
                // 10 characters.
                if (phoneView.getText().length() == Integer.parseInt(preferences.getString("SHARED_USER_MAXLENGTH_NUMBER", "10"))) {
                    // The typed number becomes both the name and the single selected number of a
                    // new contact, so it shows in the list under its own digits.
                    ContactEntry contact = new ContactEntry();
                    contact.name = phoneView.getText().toString();
                    contact.isSelected = true;
                    PhoneNumber phone = new PhoneNumber();
                    phone.isSelected = true;
                    phone.number = phoneView.getText().toString();
                    contact.phoneNumbers.add(phone);
                    // A number that is already selected is ignored without a message, and the
                    // sheet still collapses.
                    if (!isAlreadySelected(phone)) {
                        // Inserted at the front of allContacts, of the adapter's list and of
                        // selectedContacts, so the new entry sits at the top of both views.
                        allContacts.add(0, contact);
                        contactsAdapter.contacts.add(0, contact);
                        contactsAdapter.g();
                        selectedContacts.add(0, contact);
                        updateSelectedList();
                    }
                    bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btnnext:
                // The minimum counts selected contacts, not numbers: with minMembers 2, a single
                // contact with two selected numbers is rejected.
                if (selectedContacts.size() >= minMembers) {
                    // This comparison is case-sensitive, and any value other than "edit" sends
                    // action "1".
                    if (fromScreen.equals("edit")) {
                        analytics.logEvent("grpCallDetails_Addmembers_Add", bundle);
                        addMembers("2");
                    } else {
                        analytics.logEvent("InProgressCall_AddMembers_Add", bundle);
                        addMembers("1");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please select at least " + minMembers + " contact(s)", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_members);
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        launchIntent = getIntent() ;
        connectionChecker = new ConnectionChecker(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        // Set before initViews because the hint text built there quotes minMembers.
        minMembers = Integer.parseInt(preferences.getString("MinMemberCount", "2"));
        totalMemberCount = launchIntent.getIntExtra("TotalMemberCount",0);
        // One is subtracted from the concurrency limit: the default "20" gives maxMembers 19.
        maxMembers = launchIntent.getIntExtra("MaxConcurrency", Integer.parseInt(preferences.getString("MaxConcurrency", "20"))) - 1;
        maxConcurrencyLimit = launchIntent.getIntExtra("webListcontactsVos",0);
        // Example: a limit of 20, TotalMemberCount 5 and a non-zero webListcontactsVos give 19 - 5
        // = 14.
        if(maxConcurrencyLimit!=0){
            maxMembers = maxMembers - totalMemberCount;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.a("Add Members");
        actionBar.a(true);
        // The database is opened only long enough to read the signed-in user, whose authToken
        // every request uses.
        sessionManager = new SessionManager(getApplicationContext());
        sessionManager.openDatabase();
        userAccount = sessionManager.getUser();
        sessionManager.closeDatabase();
        // readIntent reads this same extra again.
        fromScreen = getIntent().getStringExtra("from");
       if(fromScreen!=null){
           if (fromScreen.equalsIgnoreCase("inprogress")) {
               analytics.logEvent("InProgress_AddMembers", bundle);;
           } else {
               analytics.logEvent("GroupEdit_AddMembers", bundle);;
           }
       }
        // Order matters: initViews creates searchEdit and the recyclers that loadContacts uses,
        // and loadContacts builds allContacts, selectedContacts and contactsAdapter, which
        // readIntent then fills with existing members.
        initViews();
        loadContacts() ;
        readIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first requests the collapsed sheet state, then goes through onBackPressed.
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED) ;
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void initViews() {
        footerLayout = findViewById(R.id.lytFooter);
        AppUtils.applyFooterPadding(getApplicationContext(), footerLayout);
        // rootLayout is the container passed to the message, unauthorized and forbidden dialogs of
        // the request flows.
        rootLayout = findViewById(R.id.container);

        nextButton = findViewById(R.id.btnnext);
        ViewUtils.styleButton(nextButton);
        nextButton.setOnClickListener(this);

        searchEdit = findViewById(R.id.edtSearch);
        searchEdit.setOnClickListener(this);

        contactsRecycler = findViewById(R.id.rcyContacts);
        contactsRecycler.setHasFixedSize(true);
        contactsRecycler.setLayoutManager(new LinearLayoutManager(this));
        contactsRecycler.a(new DividerItemDecoration(getApplicationContext(), "addcontact"));

        selectedRecycler = findViewById(R.id.rcySelectedContacts);
        selectedRecycler.setHasFixedSize(true);
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        noSelectedText = findViewById(R.id.txtNoContactsSelected);
        selectedLayout = findViewById(R.id.lytSelected);
        selectedCountText = findViewById(R.id.txtSelectedCount);

        clearButton = findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);

        noMatchedText = findViewById(R.id.txtNoContactsMatched);
        noMatchedText.setText("No Contacts matched...");

        bottomSheet = BottomSheetBehavior.b(findViewById(R.id.bottom_sheet));
        // Reads minMembers, so it depends on onCreate having loaded that preference first.
        noSelectedText.setText("Please select at least " + minMembers + " contact(s)");

        keypadButton = findViewById(R.id.btnkeypad);
        keypadButton.setOnClickListener(this);

    }

    void readIntent() {

        Intent intent = getIntent();
        fromScreen = intent.getStringExtra("from");

        // groupCall supplies the groupId and modeFlag sent by both request methods.
        groupCall = intent.getParcelableExtra("grpcall");

        members = intent.getParcelableArrayListExtra("members");
        newMembers = new ArrayList<>() ;
        if (fromScreen.equals("inprogress")) {
            // The current call participants, used by isInProgressMember and to shrink the limit.
            inProgressParticipants = intent.getParcelableArrayListExtra("InproParticipents");
            if (inProgressParticipants == null) {
                inProgressParticipants = new ArrayList<>();
            }
            // Every participant but one lowers the limit: maxMembers 14 with 4 participants
            // becomes 14 - 3 = 11, and an empty list raises it by one.
            maxMembers = maxMembers - (inProgressParticipants.size() - 1);
        } else {
            // existing group members start out selected
            for (ContactEntry contact : members) {
                // Each existing member becomes a fresh preselected contact with one selected
                // number, inserted at the top of the contact list.
                ContactEntry newContact = new ContactEntry() ;
                newContact.name = contact.name ;
                newContact.isSelected = true ;

                PhoneNumber phone = new PhoneNumber() ;
                phone.isSelected = true ;
                phone.number = contact.mobile ;
                newContact.phoneNumbers.add(phone) ;

                newMembers.add(newContact);
                allContacts.add(0,newContact);
                contactsAdapter.contacts.add(0,newContact);
            }
            contactsAdapter.g();
            // selectedContacts is replaced, not appended to. Because loadContacts left it empty,
            // no selected adapter exists yet, so when members is non-empty updateSelectedList
            // builds it over newMembers.
            selectedContacts = newMembers ;
            // Existing members count toward selectedCount, and so toward both maxMembers and
            // minMembers.
            updateSelectedList();
        }
    }

    void loadContacts() {
        selectedContacts = new ArrayList<>();
        // Device contacts are read for the current user and sorted with contactComparator before
        // entries without numbers are dropped.
        allContacts = new DeviceContactsReader(getApplicationContext(), userAccount).readContacts();
        Collections.sort(allContacts, contactComparator);
        try {
            // drop contacts without any phone number
            ArrayList<ContactEntry> list = new ArrayList<>();
            // Entries are collected first and removed in a second loop, because removing inside
            // the for-each over allContacts would throw ConcurrentModificationException.
            for (ContactEntry con : allContacts) {
                if(con.phoneNumbers.size()==0){
                    list.add(con);
                }
            }
            for (ContactEntry con : list) {
                allContacts.remove(con);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        filteredContacts = new ArrayList<>();
        // The adapter is given this separate list rather than allContacts itself.
        filteredContacts.addAll(allContacts);
        setupAdapter();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text starting with a digit filters by number, anything else by name: "98" goes
                // to filterByNumber, while "+91" or "Ann" go to filterByName.
                if (searchEdit.getText().toString().length() != 0) {
                    if (Character.isDigit(searchEdit.getText().toString().charAt(0))) {
                        contactsAdapter.filterByNumber(searchEdit.getText().toString());
                    } else {
                        contactsAdapter.filterByName(searchEdit.getText().toString());
                    }
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    // Empty text hides the clear button and calls filterByName with the empty
                    // string.
                    clearButton.setVisibility(View.GONE);
                    contactsAdapter.filterByName(searchEdit.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs with the still-empty selection, so the no-selection hint shows and selectedCount
        // becomes 0.
        updateSelectedList();
    }

    void setupAdapter() {
        contactsAdapter = new ContactsAdapter(filteredContacts, contactSelectListener, EditMembersActivity.this);
        contactsRecycler.setAdapter(contactsAdapter);
    }

    /**
     * Toggles a tapped contact. A selected one is unmarked in both lists and removed; an
     * unselected one is added at the front only while below the limit, and only if its number is
     * neither already selected nor in the call.
     */
    ContactsAdapter.ContactSelectListener contactSelectListener = new ContactsAdapter.ContactSelectListener() {
        @Override
        public void onContactClicked(ContactEntry entry) {
            if (entry != null) {
                if (entry.isSelected) {
                    // Flags are set through indexOf on each list, which finds the entry by equals.
                    contactsAdapter.contacts.get(contactsAdapter.contacts.indexOf(entry)).isSelected = false ;
                    allContacts.get(allContacts.indexOf(entry)).isSelected = false ;
                    contactsAdapter.g() ;
                    selectedContacts.remove(entry);
                    updateSelectedList();
                } else if (selectedCount < maxMembers) {
                    PhoneNumber newPhone = new PhoneNumber() ;
                    // The last number flagged as selected wins; if none is flagged, the empty
                    // PhoneNumber created above is checked instead.
                    for (PhoneNumber phone :entry.phoneNumbers) {
                        if (phone.isSelected) {
                            newPhone = phone ;
                        }
                    }
                    if (!isAlreadySelected(newPhone) && !isInProgressMember(newPhone)) {
                        contactsAdapter.contacts.get(contactsAdapter.contacts.indexOf(entry)).isSelected = true ;
                        allContacts.get(allContacts.indexOf(entry)).isSelected = true ;
                        selectedContacts.add(0, entry);
                        updateSelectedList();
                        contactsAdapter.g() ;
                        // Clearing the search after a pick also resets the filter, since setText
                        // fires the text watcher.
                        searchEdit.setText("");
                    } else {
                        Toast.makeText(getApplicationContext(), newPhone.number + " Already in call", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The edit-mode message quotes the raw concurrency limit from the intent or
                    // preference, not maxMembers.
                    Toast.makeText(getApplicationContext(), fromScreen != null && fromScreen.equals("inprogress") ?
                                    "You can't select more than " + maxMembers + " members" :
                                    "You can add upto " + launchIntent.getIntExtra("MaxConcurrency", Integer.parseInt(preferences.getString("MaxConcurrency", "20"))) + " member per one groupcall",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Refreshes the selection strip and its count from selectedContacts and copies the size into
     * selectedCount. It is called after every selection change except removals from the strip,
     * which the remove listener handles itself.
     */
    void updateSelectedList() {
        // The adapter is created only once, on the first non-empty selection; later calls reuse
        // it.
        if (firstLoad && selectedContacts.size() > 0) {
            selectedAdapter = new SelectedContactsAdapter(selectedContacts, removeListener, getApplicationContext()) ;
            firstLoad = false ;
            selectedRecycler.setAdapter(selectedAdapter);
        }
        if(selectedAdapter!=null){
            selectedAdapter.g();
        }

        if (selectedContacts.size() == 0) {
            selectedLayout.setVisibility(View.GONE);
            noSelectedText.setVisibility(View.VISIBLE);
        } else {
            selectedRecycler.d(0);
            selectedLayout.setVisibility(View.VISIBLE);
            noSelectedText.setVisibility(View.GONE);
            // The count shows with a plus sign, for example "+3" for three selected contacts.
            selectedCountText.setText("+" + selectedContacts.size());
        }
        selectedCount = selectedContacts.size();
    }

    /**
     * Handles removal from the selection strip: drops the contact, clears its flag in the adapter
     * list and in allContacts where present, and updates the hint, count and selectedCount
     * directly without calling updateSelectedList.
     */
    SelectedContactsAdapter.RemoveListener removeListener = new SelectedContactsAdapter.RemoveListener() {
        @Override
        public void onRemove(ContactEntry contactEntry) {
            // The index is taken before removal, so the two calls below receive the position the
            // contact held.
            int index = selectedContacts.indexOf(contactEntry) ;
            if (index >= 0) {
                selectedContacts.remove(contactEntry);
                selectedAdapter.c(index);
                selectedAdapter.a(index, selectedContacts.size());
            }
            // Only the empty case changes visibility here; the count text is still written, as
            // "+0", while its layout is hidden.
            if (selectedContacts.size() == 0) {
                noSelectedText.setVisibility(View.VISIBLE);
                selectedLayout.setVisibility(View.GONE);
            }

            selectedCountText.setText("+"+selectedContacts.size());

            index = contactsAdapter.contacts.indexOf(contactEntry) ;
            if (index >= 0) {
                contactsAdapter.contacts.get(index).isSelected = false ;
            }

            index = allContacts.indexOf(contactEntry) ;
            if (index >= 0) {
                allContacts.get(index).isSelected = false ;
            }
            selectedCount = selectedContacts.size();
            contactsAdapter.g();
        }
    };

    /**
     * Retries after ErrorActivity returns OK: 404 repeats addMembers with the action chosen by
     * fromScreen, and 405 repeats addMembersInProgress with the last pendingList. Other results do
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 404:
                if(resultCode == Activity.RESULT_OK){
                    if (fromScreen.equals("edit")) {
                        addMembers("2");
                    } else {
                        addMembers("1");
                    }
                }
                break;

            case 405:
                if(resultCode == Activity.RESULT_OK){
                    addMembersInProgress(pendingList);
                }
                break;
        }
    }
}
