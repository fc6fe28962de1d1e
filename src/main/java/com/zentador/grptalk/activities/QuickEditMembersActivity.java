/*
 * Lets the user choose device contacts, or type a number on a keypad, and then creates and starts
 * a group call with them. onCreate reads the member limits and the session user, then loadContacts
 * builds a sorted contact list and a filtered copy for the contact adapter. Taps in the list,
 * removals from the selected strip and the keypad's done button all change selectedContacts and
 * the contacts' selected flags, and updateSelectedView then redraws the strip. The call button
 * runs createQuickCall, and its success response leads into startQuickCall. When either request
 * fails, an error screen opens, and its OK result repeats that same step through onActivityResult.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.ContactAdapter;
import com.zentador.grptalk.adapters.SelectedContactsAdapter;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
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
 * The activity is its own click listener, so one onClick handles the search box, clear button,
 * keypad button, call button and the keypad's done view.
 */
public class QuickEditMembersActivity extends BaseActivity implements View.OnClickListener {
    CoordinatorLayout coordinatorLayout;
    public EditText phoneInput;
    FloatingActionButton keypadButton;
    ConnectionChecker networkChecker;
    FirebaseAnalytics analytics;
    SessionManager sessionManager;
    UserAccount sessionUser;
    ActionBar actionBar;
    Button callButton;
    BottomSheetBehavior bottomSheet;
    EditText searchInput;
    public RecyclerView contactList;
    public RecyclerView selectedList;
    LinearLayout selectedLayout;
    public TextView emptySelectedText;
    public TextView selectedCountText;
    public TextView noMatchText;
    /**
     * Holds the same ContactEntry objects as allContacts and is handed to the contact adapter when
     * it is created. Later changes go through contactAdapter.contacts.
     */
    ArrayList<ContactEntry> filteredContacts;
    /**
     * Holds the picked contacts, newest first, because every insert goes to index 0. It is created
     * in loadContacts, so containsNumber and updateSelectedView must not run before that.
     */
    public ArrayList<ContactEntry> selectedContacts;
    public ArrayList<ContactEntry> allContacts;
    ContactAdapter contactAdapter;
    SelectedContactsAdapter selectedAdapter;
    public GroupCall groupCall;
    /**
     * Only read in the keypad branch of onClick. While it is null or not "inprogress", the "upto"
     * limit message is shown.
     */
    String callStatus;
    /**
     * callFlag and callerId are saved by startQuickCall so that request 405 in onActivityResult
     * can repeat the call with the same arguments.
     */
    String callFlag;
    String callerId;
    /**
     * Shared by the response listeners of both requests.
     */
    String resultCode, resultMessage;
    /**
     * Makes sure the selected-contacts adapter is built only once, on the first update that has a
     * non-empty selection.
     */
    boolean firstLoad = true;
    ImageButton clearButton;
    /**
     * Stored as one less than the concurrency limit. For example, a limit of 20 allows 19 picks,
     * and the messages add 1 back so they read 20.
     */
    public int maxMembers = 0;
    public int minMembers = 2;
    /**
     * Copies selectedContacts.size() after each update or removal. The limit checks read this
     * value rather than the list.
     */
    public int selectedCount = 0;
    RequestQueue requestQueue;
    SharedPreferences prefs;
    /**
     * The keypad's done button accepts exactly this many characters. The value is fixed here and
     * does not change with the max-length preference passed to the keypad.
     */
    int maxDigits = 10;
    LinearLayout footerLayout;
    /**
     * Sorts by name without regard to case, then uses a case-sensitive comparison to break ties.
     * For example, "bob" and "Bob" compare equal at first, then compareTo puts "Bob" first because
     * uppercase letters have lower code points. Entries with a null name sort after named ones.
     */
    Comparator<ContactEntry> contactComparator = new Comparator<ContactEntry>() {
        @Override
        public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {
            // The starting value of -1 is kept only when the first name is set and the second is
            // null, which places the named entry first.
            int result = -1;
            if (contactEntry1.name != null && contactEntry2.name != null) {
                result = String.CASE_INSENSITIVE_ORDER.compare(contactEntry1.name, contactEntry2.name);
                if (result == 0) {
                    result = contactEntry1.name.compareTo(contactEntry2.name);
                }
            } else if (contactEntry1.name == null && contactEntry2.name == null) {
                result = 0;
            } else if (contactEntry1.name == null) {
                result = 1;
            }

            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_edit_members);
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        Intent intent = getIntent();
        networkChecker = new ConnectionChecker(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // An empty bundle, so these analytics events carry no parameters.
        Bundle bundle = new Bundle();
        analytics.logEvent("QuickCall_AddMembers", bundle);
        // The preferences are stored as strings and so need parseInt. A value that is not a number
        // throws NumberFormatException here, inside onCreate.
        minMembers = Integer.parseInt(prefs.getString("MinMemberCount", "2"));
        // The intent extra takes priority. The preference, default "20", is used only when the
        // extra is missing. With neither present, maxMembers becomes 20 - 1 = 19.
        maxMembers = intent.getIntExtra("MaxConcurrency", Integer.parseInt(prefs.getString("MaxConcurrency", "20"))) - 1;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.a("Add Members");
        actionBar.a(true);
        // The session store is opened only to read the user and is closed at once.
        // sessionUser.token is then sent with every API request.
        sessionManager = new SessionManager(getApplicationContext());
        sessionManager.open();
        sessionUser = sessionManager.getUser();
        sessionManager.close();
        // Views must exist before loadContacts, which adds a watcher to searchInput and updates
        // the selected views.
        initViews();
        loadContacts();
    }

    /**
     * Returns true when any chosen number of any selected contact matches the given number after
     * both pass through AppUtils.normalizeNumber. Numbers that are not chosen are ignored. The
     * pick listener and the keypad use this check to avoid adding a number twice.
     */
    boolean containsNumber(PhoneNumber number) {
        for (ContactEntry contact : selectedContacts) {
            for (PhoneNumber num : contact.numbers) {
                if (num.chosen && AppUtils.normalizeNumber(number.number).equals(AppUtils.normalizeNumber(num.number))) {
                    return true;
                }
            }
        }

        return false;
    }

    void initViews() {
        footerLayout = findViewById(R.id.lytFooter);
        AppUtils.setupFooter(getApplicationContext(), footerLayout);
        coordinatorLayout = findViewById(R.id.container);
        callButton = findViewById(R.id.btncall);
        ViewUtils.applyStyle(callButton);
        callButton.setOnClickListener(this);
        searchInput = findViewById(R.id.edtSearch);
        searchInput.setOnClickListener(this);
        contactList = findViewById(R.id.rcyContacts);
        contactList.setHasFixedSize(true);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.a(new DividerItemDecoration(getApplicationContext(), "addcontact"));
        selectedList = findViewById(R.id.rcySelectedContacts);
        selectedList.setHasFixedSize(true);
        // A horizontal list, so the selected contacts show as a strip.
        selectedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        emptySelectedText = findViewById(R.id.txtNoContactsSelected);
        selectedLayout = findViewById(R.id.lytSelected);
        selectedCountText = findViewById(R.id.txtSelectedCount);
        clearButton = findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);
        noMatchText = findViewById(R.id.txtNoContactsMatched);
        noMatchText.setText("No Contacts matched...");
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // Built once, using the minMembers value already read in onCreate.
        emptySelectedText.setText("Please select at least " + minMembers + " contact(s)");
        keypadButton = findViewById(R.id.btnkeypad);
        keypadButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When the keypad sheet check matches, the back key only collapses the sheet. Otherwise
        // the base class handles back as usual.
        if (bottomSheet.a() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    void loadContacts() {
        // The selection starts empty each time contacts are loaded.
        selectedContacts = new ArrayList<>();
        allContacts = new DeviceContactsReader(getApplicationContext(), sessionUser).readContacts();
        // Sorting comes before filteredContacts is copied, so the displayed list has the same
        // order.
        Collections.sort(allContacts, contactComparator);

        try {
            //removing contacts with no numbers
            ArrayList<ContactEntry> toRemove = new ArrayList<>();

            for (ContactEntry contact : allContacts) {
                if (contact.numbers.size() == 0) {
                    toRemove.add(contact);
                }
            }

            for (ContactEntry contact : toRemove) {
                allContacts.remove(contact);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // addAll copies references only, so both lists share the same entries and their selected
        // flags.
        filteredContacts = new ArrayList<>();
        filteredContacts.addAll(allContacts);
        // setup list adapter to provide contacts for display
        setupContactAdapter();
        //Search edit change listener
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                //Filter by number or name and toggle clear button
                if (searchInput.getText().toString().length() != 0) {
                    if (Character.isDigit(searchInput.getText().toString().charAt(0))) {
                        contactAdapter.filterByNumber(searchInput.getText().toString());
                    } else {
                        contactAdapter.filterByName(searchInput.getText().toString());
                    }

                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    contactAdapter.filterByName(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // On this first call the selection is empty, so only the "Please select at least" hint
        // shows.
        updateSelectedView();
    }

    void setupContactAdapter() {
        // Picks made in the list come back through contactPickListener.
        contactAdapter = new ContactAdapter(filteredContacts, contactPickListener, this);
        contactList.setAdapter(contactAdapter);
    }

    ContactAdapter.ContactPickListener contactPickListener = new ContactAdapter.ContactPickListener() {
        @Override
        public void onContactPicked(ContactEntry contactEntry) {
            if (contactEntry != null) {
                // A contact that is already selected is deselected: its flag is cleared, it is
                // removed from selectedContacts, and the strip is refreshed.
                if (contactEntry.selected) {
                    //contact is selected, so remove from selected list
                    contactAdapter.contacts.get(contactAdapter.contacts.indexOf(contactEntry)).selected = false;
                    allContacts.get(allContacts.indexOf(contactEntry)).selected = false;
                    contactAdapter.g();
                    selectedContacts.remove(contactEntry);
                    updateSelectedView();
                } else {
                    boolean inCall = false;

                    // The limit check reads selectedCount. For example, with maxMembers at 19 and
                    // 19 contacts picked, the toast says "upto 20".
                    if (selectedCount < maxMembers) {
                        // Starts as a blank number. If several numbers are chosen, the loop keeps
                        // the last one; if none is chosen, the blank placeholder is what gets
                        // checked.
                        PhoneNumber currentNumber = new PhoneNumber();

                        for (PhoneNumber number : contactEntry.numbers) {
                            if (number.chosen) {
                                currentNumber = number;
                            }
                        }

                        inCall = containsNumber(currentNumber);

                        if (!inCall) {
                            contactAdapter.contacts.get(contactAdapter.contacts.indexOf(contactEntry)).selected = true;
                            allContacts.get(allContacts.indexOf(contactEntry)).selected = true;
                            // Inserted at the front so the newest pick leads the strip.
                            // updateSelectedView also brings selectedCount up to date.
                            selectedContacts.add(0, contactEntry);
                            updateSelectedView();
                            contactAdapter.g();
                            // Clearing the search fires the TextWatcher, which hides the clear
                            // button and filters with "".
                            searchInput.setText("");
                        } else {
                            Toast.makeText(getApplicationContext(), currentNumber.number + " Already in call", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "You can add upto " +
                                (maxMembers + 1) + " member per one groupcall", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    void updateSelectedView() {
        // The adapter wraps the selectedContacts list itself. Since that list object is never
        // replaced after loadContacts, one adapter serves for the whole session.
        if (firstLoad && selectedContacts.size() > 0) {
            selectedAdapter = new SelectedContactsAdapter(selectedContacts, removeListener, getApplicationContext());
            firstLoad = false;
            selectedList.setAdapter(selectedAdapter);
        }

        if (selectedAdapter != null) {
            selectedAdapter.g();
        }

        // An empty selection hides the strip and shows the hint. Otherwise the count reads, for
        // example, "+3" for three contacts.
        if (selectedContacts.size() == 0) {
            selectedLayout.setVisibility(View.GONE);
            emptySelectedText.setVisibility(View.VISIBLE);
        } else {
            selectedList.d(0);
            selectedLayout.setVisibility(View.VISIBLE);
            emptySelectedText.setVisibility(View.GONE);
            selectedCountText.setText("+" + selectedContacts.size());
        }

        // Updated last so it matches the list after every change above.
        selectedCount = selectedContacts.size();
    }

    SelectedContactsAdapter.RemoveListener removeListener = new SelectedContactsAdapter.RemoveListener() {
        @Override
        public void onRemove(ContactEntry contactEntry) {
            // The position is captured before removal, because the adapter calls that follow take
            // it as an argument.
            int selectedIndex = selectedContacts.indexOf(contactEntry);

            if (selectedIndex >= 0) {
                selectedContacts.remove(contactEntry);
                selectedAdapter.c(selectedIndex);
                selectedAdapter.a(selectedIndex, selectedContacts.size());
            }

            // Does the same empty-state toggle as updateSelectedView without calling it.
            if (selectedContacts.size() == 0) {
                emptySelectedText.setVisibility(View.VISIBLE);
                selectedLayout.setVisibility(View.GONE);
            }

            selectedCountText.setText("+" + selectedContacts.size());
            // Negative indexes are skipped, so a contact missing from either list causes no
            // exception.
            int index = contactAdapter.contacts.indexOf(contactEntry);

            if (index >= 0) {
                contactAdapter.contacts.get(index).selected = false;
            }

            index = allContacts.indexOf(contactEntry);

            if (index >= 0) {
                allContacts.get(index).selected = false;
            }

            selectedCount = selectedContacts.size();
            contactAdapter.g();
        }
    };

    public void startQuickCall(final GroupCall groupCall, final String senderId, String flag) {
        // Saved so that request code 405 can repeat this call.
        this.callerId = senderId;
        this.callFlag = flag;
        // Dismissing first leaves a single progress dialog on screen.
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, "Initializing Quicktalk...");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                AppUtils.dismissProgressDialog();

                try {
                    ResponseParser parser = new ResponseParser();
                    parser.parseStartGroupCall(resp);
                    resultCode = parser.status;
                    resultMessage = parser.message;

                    // A null status leaves the screen as it is, and the progress dialog is already
                    // gone.
                    if (resultCode != null) {
                        // Status "1" marks the call as started. The call is then serialized with
                        // Gson as the "grpcall" extra, sent with from "Startnow" to
                        // InProgressActivity, and this activity finishes.
                        if (resultCode.equalsIgnoreCase("1")) {
                            groupCall.status = "1";
                            Intent videointent = new Intent(QuickEditMembersActivity.this, InProgressActivity.class);

                            if (AppUtils.getMemberCount(groupCall) > 20) {
                                videointent = new Intent(QuickEditMembersActivity.this, InProgressActivity.class);
                            }

                            Gson gson = new Gson();
                            videointent.putExtra("grpcall", gson.toJson(groupCall));
                            videointent.putExtra("from", "Startnow");
                            startActivity(videointent);
                            finish();
                            overridePendingTransition(R.anim.move_right_in_activity,
                                    R.anim.move_left_out_activity);
                        } else {
                            // Any other status shows the server message. Pressing OK returns to
                            // HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
                            new MessageDialog(QuickEditMembersActivity.this, 1,
                                    coordinatorLayout)
                                    .setMessage(resultMessage)
                                    .setButtonText("Ok")
                                    .setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(QuickEditMembersActivity.this, HomeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions thrown while parsing or navigating are only printed.
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                // A 401 goes to handleUnauthorized. A 403 goes to handleForbidden with the
                // StatusMessage header, and only when headers are present. Any other code, or no
                // response at all, opens ErrorActivity with request code 405.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(QuickEditMembersActivity.this, sessionManager, coordinatorLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;

                        if (responseHeaders != null) {
                            AppUtils.handleForbidden(QuickEditMembersActivity.this, coordinatorLayout,
                                    responseHeaders.get("StatusMessage"), sessionUser.token,
                                    getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(QuickEditMembersActivity.this,
                                ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(QuickEditMembersActivity.this,
                            ErrorActivity.class).putExtra("Name", "StartGroupCall"), 405);
                }
            }
        };
        // A new UUID is made on each attempt, so a retry sends a new request id.
        String clientRequestId = String.valueOf(UUID.randomUUID());
        String versionNumber = getResources().getString(R.string.version_name);

        // A flag of "0" sends "False" as the third argument and anything else sends "True".
        // createQuickCall always passes "0".
        if (flag.equalsIgnoreCase("0")) {
            ApiClient.startGroupCall(groupCall.groupCallId, "True", "False", sessionUser.token,
                    clientRequestId, "", senderId, versionNumber, requestQueue, listener, error);
        } else {
            ApiClient.startGroupCall(groupCall.groupCallId, "True", "True", sessionUser.token,
                    clientRequestId, "", senderId, versionNumber, requestQueue, listener, error);
        }
    }

    /**
     * Turns the selected contacts into a request body, posts it, and on success hands the created
     * call to startQuickCall.
     */
    public void createQuickCall() {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, "Initializing Quicktalk...");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                AppUtils.dismissProgressDialog();

                try {
                    // When resp is null the parser is skipped, and resultCode keeps the value the
                    // field already held.
                    if (resp != null) {
                        ResponseParser parser = new ResponseParser();
                        parser.parseQuickCall(resp);
                        groupCall = parser.groupCall;
                        resultCode = parser.status;
                        resultMessage = parser.message;
                    }

                    if (resultCode != null) {
                        // A status of "true" (any case) means the call was created. "CallCOunt" is
                        // set to "1" under that exact key. getCallerId then decides whether to
                        // start the call with the sender id it returns, or to show the caller-id
                        // error instead.
                        if (resultCode.equalsIgnoreCase("true")) {
                            SharedPreferences.Editor callCountEditor = prefs.edit();
                            callCountEditor.putString("CallCOunt", "1");
                            callCountEditor.apply();
                            Gson gson = new Gson();
                            Pair<Boolean, String> isZipfileCreatedOrExists = AppUtils.getCallerId(null, prefs, sessionUser);

                            if (isZipfileCreatedOrExists.first) {
                                startQuickCall(groupCall, isZipfileCreatedOrExists.second, "0");
                            } else {
                                AppUtils.showCallerIdError(QuickEditMembersActivity.this, coordinatorLayout);
                            }
                        } else {
                            // A status other than "true" shows the server message in a dialog that
                            // only closes.
                            new MessageDialog(QuickEditMembersActivity.this, 1, coordinatorLayout)
                                    .setMessage(resultMessage)
                                    .setButtonText("ok")
                                    .setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else if (resp != null) {
                        // With no parsed status, a raw "unauthorized" body goes to
                        // handleUnauthorized. Any other body gives a generic toast, or a
                        // no-internet toast when ConnectionChecker reports no connection.
                        if (resp.equalsIgnoreCase("unauthorized")) {
                            AppUtils.handleUnauthorized(QuickEditMembersActivity.this, sessionManager, coordinatorLayout);
                        } else {
                            if (networkChecker.isConnected()) {
                                Toast.makeText(QuickEditMembersActivity.this,
                                        getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(QuickEditMembersActivity.this, "You don't have internet.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();

                // Same status handling as in startQuickCall, but it uses request code 404, which
                // makes onActivityResult run createQuickCall again.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(QuickEditMembersActivity.this, sessionManager, coordinatorLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> responseHeaders = error.networkResponse.headers;

                        if (responseHeaders != null) {
                            AppUtils.handleForbidden(QuickEditMembersActivity.this, coordinatorLayout,
                                    responseHeaders.get("StatusMessage"), sessionUser.token,
                                    getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(QuickEditMembersActivity.this,
                                ErrorActivity.class).putExtra("Name", "CreateQuickCall"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(QuickEditMembersActivity.this,
                            ErrorActivity.class).putExtra("Name", "CreateQuickCall"), 404);
                }
            }
        };
        //Preparing contacts...
        ArrayList<ContactEntry> toSend = new ArrayList<>();

        // A copy of the ContactEntry is added once for each chosen number, taken after its
        // mobileNumber is set for that pass. Contacts with no chosen number are not sent.
        for (ContactEntry entry : selectedContacts) {
            // The selected contact's own mobileNumber is overwritten on each pass, so after the
            // loop it holds its last chosen number. The three replaceAll passes remove characters
            // in the bracket class (where "(-+" is the range '(' to '+'), then hyphens, then
            // whitespace. For example, "+91 98-76" becomes "91 98-76", then "91 9876", then
            // "919876".
            for (int i = 0; i < entry.numbers.size(); i++) {
                if (entry.numbers.get(i).chosen) {
                    entry.name = entry.name;
                    entry.mobileNumber = entry.numbers.get(i).number;
                    entry.mobileNumber = entry.mobileNumber.replaceAll("[(-+.^:,#*@!&$)]","");
                    entry.mobileNumber = entry.mobileNumber.replaceAll("-","");
                    entry.mobileNumber = entry.mobileNumber.replaceAll("\\s+","");
                    toSend.add(new Gson().fromJson(new Gson().toJson(entry), ContactEntry.class));
                }
            }
        }

        // Every copy is marked as included before preparation.
        for (ContactEntry entry : toSend) {
            entry.included = "true";
        }

        boolean permission = false;

        // The flag is true only when the check for READ_CALL_LOG returns PERMISSION_GRANTED. It is
        // then passed to prepareMembers.
        if (android.support.v4.content.c.b(this, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            permission = true;
        }

        // The list that prepareMembers returns is the one actually sent.
        toSend = AppUtils.prepareMembers(toSend, this, permission);
        String clientRequestId = String.valueOf(UUID.randomUUID());
        String versionNumber = getResources().getString(R.string.version_name);
        ApiClient.createQuickCall(toSend, sessionUser.token, clientRequestId, versionNumber,
                requestQueue, listener, error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Collapses the sheet and then takes the same path as the back key. The super call
            // then supplies the return value.
            case android.R.id.home:
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result repeats the request: 404 repeats createQuickCall, and 405 repeats
        // startQuickCall with the saved groupCall, callerId and callFlag. Any other result is
        // ignored.
        switch (requestCode) {
            case 404:
                if (resultCode == RESULT_OK) {
                    createQuickCall();
                }
                break;
            case 405:
                if (resultCode == RESULT_OK) {
                    startQuickCall(groupCall, callerId, callFlag);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Shared, empty bundle for the analytics events logged below.
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            // Tapping the search box collapses the keypad sheet so the list can be seen.
            case R.id.edtSearch:
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.imgBtnClear:
                searchInput.setText("");
                bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.btnkeypad:
                // Uses the same limit as the pick listener, checked only when the keypad opens.
                if (selectedCount < maxMembers) {
                    AppUtils.hideKeyboard(this);
                    bottomSheet.b(BottomSheetBehavior.STATE_EXPANDED);

                    // Looked up each time the keypad opens, so phoneInput stays null until then.
                    // The txtdone case relies on the keypad having opened first.
                    phoneInput = findViewById(R.id.phone_view);
                    phoneInput.setText("");
                    // TYPE_NULL stops the soft keyboard from appearing. The raw text type and the
                    // selectable flag still let the keypad write into the field and place the
                    // cursor.
                    phoneInput.setInputType(InputType.TYPE_NULL);
                    phoneInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    phoneInput.setTextIsSelectable(true);
                    // Receives this activity as a listener, along with the max length (default
                    // "10") and prefix (default "91") preferences. The txtdone case below handles
                    // the done view.
                    KeypadDialog.setup(this, phoneInput, this,
                            Integer.parseInt(prefs.getString("SHARED_USER_MAXLENGTH_NUMBER", "10")),
                            prefs.getString("SHARED_USER_PREFIX", "91"));
                } else {
                    String message = "";

                    if (callStatus != null && callStatus.equals("inprogress")) {
                        message = "You can't select more than " + maxMembers + " members";
                    } else {
                        message = "You can add upto " + (maxMembers + 1) + " member per one groupcall";
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.btncall:
                // The call needs at least minMembers picks. For example, with a minimum of 2 and
                // one contact picked, only the toast shows.
                if (selectedContacts.size() >= minMembers) {
                    analytics.logEvent("QuickCall_CallStart", bundle);
                    createQuickCall();
                } else {
                    Toast.makeText(getApplicationContext(), "Please select at least " + minMembers + " contact(s)", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.txtdone:
                // The length must equal maxDigits exactly. For example, 9 digits gives the "valid
                // mobile number" toast.
                if (phoneInput.getText().length() == maxDigits) {
                    // The typed number becomes a new contact named by the number itself, with that
                    // number chosen and the contact already selected.
                    ContactEntry entry = new ContactEntry();
                    entry.name = phoneInput.getText().toString();
                    entry.selected = true;
                    PhoneNumber number = new PhoneNumber();
                    number.chosen = true;
                    number.number = phoneInput.getText().toString();
                    entry.numbers.add(number);

                    // A duplicate after normalizing is dropped silently, but the sheet still
                    // collapses and the event is still logged.
                    if (!containsNumber(number)) {
                        // Added to the front of both allContacts and the adapter list and then
                        // selected. No limit check runs here; the last one ran when the keypad
                        // opened.
                        allContacts.add(0, entry);
                        contactAdapter.contacts.add(0, entry);
                        contactAdapter.g();
                        selectedContacts.add(0, entry);
                        updateSelectedView();
                    }

                    bottomSheet.b(BottomSheetBehavior.STATE_COLLAPSED);
                    analytics.logEvent("QuickCall_addMembers_numberpad", bundle);
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }
}
