/*
 * Lets the user pick phone numbers, from device contacts or typed on a dial pad, and add them
 * either to a group ("edit" flow) or to a call already running ("inprogress" flow). onCreate reads
 * limits and the user session, builds the views, loads and sorts contacts, and then initFromIntent
 * picks the flow, builds the sticky headers and binds the contact list. Taps go through
 * contactSelectListener into selectedContacts, and the matching selected flags in the adapter
 * items and allContacts are kept in step. The add button sends the primary numbers of the picks
 * through addParticipants. In the in-progress flow a successful add then dials the added numbers
 * through dialNumbers; in the edit flow the new participant lists go back to the caller. Errors
 * and offline cases open an error screen whose OK result, under codes 404 and 405, retries the add
 * or the dial.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.ContactsAdapter2;
import com.mobile.android.grptalk.adapters.EditMembersAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.CallStatusResponse;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.ConferenceResponse;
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

public class EditMembersActivity extends BaseActivity implements View.OnClickListener, EditMembersAdapter.OnMemberClickListener {

    /**
     * Opened only in onCreate to read the user and then closed; it is also handed to the
     * deactivated-account dialog on a 401.
     */
    DatabaseHelper dbHelper;
    /**
     * Its access token authenticates both the add request and the dial request.
     */
    LoginResponse userSession;
    public RecyclerView contactsRecycler;
    public RecyclerView selectedRecycler;
    /**
     * fromScreen picks the flow by comparison with "inprogress" or "edit". callUuid is read from
     * the intent only in the in-progress flow and is passed unchanged to the add and dial
     * requests.
     */
    String fromScreen,callUuid;
    /**
     * Every loaded contact plus dial-pad and existing-member entries. Its selected flags are set
     * and cleared in step with the adapter's items.
     */
    public ArrayList<Contact> allContacts;
    /**
     * The list given to EditMembersAdapter and searched by getSectionPosition. It holds the same
     * Contact objects as allContacts, not copies.
     */
    ArrayList<Contact> sortedContacts;
    CoordinatorLayout rootLayout;
    ListView alphabetList;
    /**
     * Contact names sorted with letterComparator. These feed the sticky section headers through
     * buildSectionProvider.
     */
    ArrayList<String> sectionTitles;
    /**
     * Current picks, newest at index 0. In the edit flow this becomes initialMembers, so existing
     * members count as picks.
     */
    public ArrayList<Contact> selectedContacts;
    public int totalMemberCount;
    BottomSheetBehavior bottomSheet;
    LinearLayout footerLayout;
    String successFlag, message,addStatus;
    EditMembersAdapter contactsAdapter;
    public EditText searchEdit, phoneView;
    TextView addButton, bubbleText,deleteAllButton,backButton;
    ContactsAdapter2 selectedAdapter;
    ImageButton clearButton;
    NetworkChecker networkChecker;
    ImageView keypadButton;
    FirebaseAnalytics analytics;
    AppEventsLogger eventLogger;
    /**
     * Pick limit: the intent extra, or the "MaxConcurrency" preference with default "20", minus
     * one. For example, 20 gives 19. The in-progress flow lowers it further in initFromIntent.
     */
    public int maxConcurrency = 0;
    /**
     * The add button needs at least this many picks. It comes from the "MinMemberCount"
     * preference, default "2".
     */
    public int minMemberCount = 2;
    public GroupCall.GroupCallDetails groupCall;
    /**
     * Existing group participants from the intent. Only the edit flow reads them.
     */
    ArrayList<? extends ConferenceResponse.GroupParticipant> members;
    ArrayList<Contact> initialMembers;

    /**
     * Members of the running call, used by isInProgressParticipant to refuse numbers already in
     * it. It stays empty outside the in-progress flow.
     */
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> inProgressParticipants = new ArrayList<>();

    /**
     * Orders by name, case-insensitively, and breaks ties case-sensitively. For example, "Bob" vs
     * "bob" compare equal at first, then 'B' (66) < 'b' (98) puts "Bob" first. A null name sorts
     * before any non-null name, and two null names compare as 0.
     */
    Comparator<Contact> contactComparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact c1, Contact c2) {

            int compValue = -1;
            if (null != c1.name && null != c2.name) {
                compValue = String.CASE_INSENSITIVE_ORDER.compare(c1.name, c2.name);
                if (compValue == 0) {
                    compValue = c1.name.compareTo(c2.name);
                }
            } else if (null != c1.name) {
                compValue = 1;
            } else if (null == c2.name) {
                compValue = 0;
            }
            return compValue;
        }
    };
    /**
     * Same ordering as contactComparator, applied to raw strings such as section titles, with null
     * strings first.
     */
    Comparator<String> letterComparator = new Comparator<String>() {
        @Override
        public int compare(String c1, String c2) {

            int compValue = -1;
            if (null != c1 && null != c2) {
                compValue = String.CASE_INSENSITIVE_ORDER.compare(c1, c2);
                if (compValue == 0) {
                    compValue = c1.compareTo(c2);
                }
            } else if (null != c1) {
                compValue = 1;
            } else if (null == c2) {
                compValue = 0;
            }
            return compValue;
        }
    };
    /**
     * Lets updateSelectedList build selectedAdapter once, on the first call where picks exist.
     */
    boolean needsAdapter = true;
    /**
     * Mirrors selectedContacts.size() and is compared against maxConcurrency before a pick or
     * before opening the dial pad.
     */
    public int selectedCount = 0;
    /**
     * Exact digit count a dial-pad number must have. It is re-read from preferences, default "10",
     * each time the pad opens.
     */
    int phoneLength = 10;

    /**
     * Filled from the AddedParticipants array of a successful mode "1" add response, then dialed
     * by dialNumbers.
     */
    public ArrayList<Contact> addedParticipants = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_members);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        networkChecker = new NetworkChecker(getApplicationContext());
        // Integer.parseInt throws NumberFormatException if the stored preference is not a plain
        // integer.
        minMemberCount = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MinMemberCount", "2"));

        Intent i = getIntent();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        eventLogger = AppEventsLogger.newLogger(getApplicationContext());

        totalMemberCount = i.getIntExtra("TotalMemberCount", 0);
        // The minus one makes the limit strict for picks; for example, an extra of 20 allows
        // selectedCount to reach 19 before further picks are refused.
        maxConcurrency = i.getIntExtra("MaxConcurrency", Integer.parseInt(TelebuTalkApplication.getPreferences().getString("MaxConcurrency","20")))-1;

        dbHelper = new DatabaseHelper(getApplicationContext());
        // The database is opened only to read the signed-in user, then closed straight away.
        dbHelper.reopenDatabase();
        userSession = dbHelper.getUser();
        dbHelper.close();
        fromScreen = i.getStringExtra("from");
        String event;
        Bundle bundle = new Bundle();
        // Analytics fire only when a "from" extra is present; "inprogress" also supplies the call
        // id.
        if (fromScreen != null) {
            if (fromScreen.equalsIgnoreCase("inprogress")) {
                callUuid = i.getStringExtra("CallUUID");
                event = "InProgress_AddMembers";
            } else {
                event = "GroupEdit_AddMembers";
            }
            analytics.logEvent(event, bundle);
            eventLogger.logEvent(event);
        }

        // Order matters: initViews must run first, because loadContacts uses searchEdit,
        // alphabetList and the recyclers it finds. loadContacts must run before initFromIntent,
        // which reads sortedContacts and allContacts and creates the contactsAdapter that the
        // search watcher calls.
        initViews();

        loadContacts();

        initFromIntent();
    }

    /**
     * Returns the index of the first sorted contact whose name starts with the letter. Callers
     * treat the result as a code: above 1 is a scroll target, 1 (or 0) means jump to the top, and -1
     * means no match. "#" returns 1 unless the first contact itself starts with "#". An empty list
     * returns -1.
     */
    private int getSectionPosition(String currentAlphabet) {

        for (Contact contact : sortedContacts) {

            // Compares the letter with the contact's first character, ignoring case, so "a"
            // matches a name starting with "A".
            if (currentAlphabet.equalsIgnoreCase(String.valueOf(contact.name.charAt(0)))) {
                Log.i("View: ", (currentAlphabet + contact.name));
                // indexOf returns the position of the first element equal to this contact, which
                // the loop has just reached.
                int pos = sortedContacts.indexOf(contact);

                return pos;
            }
            if (currentAlphabet.equalsIgnoreCase("#")) {
                return 1;

            }


        }

        return -1;
    }

    /**
     * Supplies the sticky-header decoration with where each section starts and what its title is,
     * both read from the given name list.
     */
    private StickyHeaderDecoration.SectionCallback buildSectionProvider(final List<String> items) {

        return new StickyHeaderDecoration.SectionCallback() {

            @Override
            public boolean isSectionStart(int itemPosition) {
                // The bounds check uses the sectionTitles field; both call sites pass that same
                // list as items.
                if (itemPosition >= sectionTitles.size())
                    return false;

                // first item always a section
                if (itemPosition == 0)
                    return true;

                // a new section starts where the first letter changes, in either case
                return Character.toUpperCase(items.get(itemPosition).charAt(0)) != Character.toUpperCase(items.get(itemPosition - 1).charAt(0));
            }

            @Override
            public CharSequence getSectionTitle(int itemPosition) {

                // The title is the first character as written, not upper-cased, so "alice" shows
                // "a" even though the section comparison ignores case.
                return items.get(itemPosition).subSequence(0, 1);
            }
        };

    }

    /**
     * Maps each upper-cased first letter to the index of its first occurrence. LinkedHashMap keeps
     * the letters in first-seen order. For example, ["#", "A", "B"] gives {#=0, A=1, B=2}; later
     * words starting with a letter already present are skipped.
     */
    private HashMap<String, Integer> buildLetterIndex(ArrayList<String> keys) {

        HashMap<String, Integer> index = new LinkedHashMap<>();


        for (int x = 0; x < keys.size(); x++) {
            String word = keys.get(x);
            String letter = word.substring(0, 1).toUpperCase();
            // add the letter to the index if it is not there yet
            if (!index.containsKey(letter)) {
                index.put(letter, x);
            }
        }

        return index;
    }

    /**
     * Posts the add body to the given API suffix with the user's token. The callback runs on the
     * main thread, so it can touch views and start activities. mode tells it how to read the
     * response: "1" for the in-progress flow, anything else for the edit flow.
     */
    private void postAddParticipantsRequest(JsonObject obj, String API, String mode, String call_uuid) {
        Call<JsonObject> addPartipants = TelebuTalkApplication.getApiService().postBodyWithSuffix(userSession.getAccessToken(), API, obj);
        addPartipants.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                // The progress shown by addParticipants is dismissed first on every response path.
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    // 401 shows the deactivated-account dialog; 403 shows the StatusMessage header
                    // values with a retry; any other error code opens the error screen under 404,
                    // whose OK result re-runs addParticipants.
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(EditMembersActivity.this, dbHelper, rootLayout);
                        return;
                    } else if (response.code() == 403) {
                        Map<String, List<String>> map = response.headers().toMultimap();
                        if (map != null) {

                            AppUtils.showListAndRetry(EditMembersActivity.this, rootLayout, map.get("StatusMessage"), userSession.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                        return;
                    } else {
                        startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 404);
                        return;
                    }
                }

                // Any missing key or parse error inside this block lands in the catch, which only
                // prints the stack trace. The progress is already gone and no message is shown.
                try {


                    List<ConferenceResponse.GroupParticipant> reponselist = new ArrayList<>();
                    List<ConferenceResponse.GroupContact> leftContacts = new ArrayList<>();
                    JsonObject responseObject = response.body();

                    ArrayList<Contact> contactsVos = new ArrayList<>();

                    // In mode "1" the Success value arrives as a string, and "True"/"False" is
                    // normalized to "1"/"0" so the later check can test for "1".
                    if (mode.equals("1")) {
                        successFlag = "" + responseObject.get("Success").getAsString();
                        message = responseObject.get("Message").getAsString();
                        if (successFlag.equalsIgnoreCase("True")) {
                            successFlag = "1";
                        } else if (successFlag.equalsIgnoreCase("False")) {
                            successFlag = "0";
                        }
                        if (successFlag.equalsIgnoreCase("1")) {


                            message = responseObject.get("Message").getAsString();
                            // Numbers the server reports under DndContacts are collected here. If
                            // any exist, the dial step below is skipped.
                            JsonArray dndArray = responseObject.getAsJsonArray("DndContacts");

                            for (int i = 0; i < dndArray.size(); i++) {

                                JsonObject DNDobj = dndArray.get(i).getAsJsonObject();
                                Contact dndContact = new Contact();
                                dndContact.name = DNDobj.get("Name").getAsString();
                                dndContact.mobileNumber = DNDobj.get("Mobile").getAsString();
                                dndContact.imagePath = "";

                                contactsVos.add(dndContact);
                            }

                            JsonArray addedPart = responseObject.getAsJsonArray("AddedParticipants");
                            // Cleared before refilling, so a repeated add never dials numbers from
                            // an earlier response.
                            addedParticipants.clear();

                            // Refills the activity-wide list, which dialNumbers later reads,
                            // including when the 405 retry path runs.
                            for (int i = 0; i < addedPart.size(); i++) {

                                JsonObject addedObj = addedPart.get(i).getAsJsonObject();
                                Contact addedContact = new Contact();
                                addedContact.name = addedObj.get("Name").getAsString();
                                addedContact.mobileNumber = addedObj.get("Mobile").getAsString();
                                addedContact.imagePath = "";

                                addedParticipants.add(addedContact);
                            }
                        }


                    } else {
                        // In the edit flow Success is not normalized. On "True" the whole body is
                        // parsed again with Gson into ConferenceResponse to get the current and
                        // left participant lists.
                        successFlag = "" + responseObject.get("Success").getAsString();
                        message = responseObject.get("Message").getAsString();
                        if (successFlag.equalsIgnoreCase("True")) {

                            Gson gson = new Gson();
                            ConferenceResponse result = gson.fromJson(response.body().toString(), ConferenceResponse.class);

                            reponselist = result.getParticipantArray();
                            leftContacts = result.getLeftParticipants();

                        }
                    }
                    if (successFlag != null) {

                        // Accepts "1" from the mode "1" normalization or "true" from the edit
                        // flow, where no normalization happens.
                        if (successFlag.equalsIgnoreCase("1") || successFlag.equalsIgnoreCase("true")) {

                            if (fromScreen.equalsIgnoreCase("inprogress")) {
                                // Dials only when the DndContacts array was empty. For example,
                                // one DND entry gives contactsVos.size() == 1, so nothing is
                                // dialed and the screen stays open.
                                if (contactsVos.size() <= 0) {
                                    dialNumbers(addedParticipants, call_uuid);
                                }
                            } else if (fromScreen.equalsIgnoreCase("edit")) {
                                // The edit flow hands both participant lists back to the caller as
                                // JSON strings under the extra keys spelled as shown, with
                                // MembersCount 0.
                                Intent intent = new Intent(EditMembersActivity.this, GroupDetailsActivity.class);


                                Gson gson = new Gson();
                                intent.putExtra("paticipents", gson.toJson(reponselist));
                                intent.putExtra("leftcontactsVos", gson.toJson(leftContacts));
                                intent.putExtra("MembersCount", 0);

                                // The result is set before finishing so the calling activity
                                // receives it.
                                setResult(RESULT_OK, intent);
                                EditMembersActivity.this.finish();
                                EditMembersActivity.this.onBackPressed();
                            }
                        } else {
                            // A false Success shows the server's Message as the dialog title, and
                            // the screen stays open.
                            ConfirmAlertDialog alertDialog = new ConfirmAlertDialog(EditMembersActivity.this, 1, rootLayout);
                            alertDialog.setTitle(message).setOkText("OK").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                ConfirmAlertDialog alertDialog = new ConfirmAlertDialog(EditMembersActivity.this, 1, rootLayout);
                alertDialog.setMessage(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Turns the picks into the add request body and sends it, or opens the error screen (404) when
     * offline so its result can retry this same call.
     */
    private void addParticipants(String mode, String callUUID) {
        // Dismissing before showing means only one progress dialog is on screen if a previous one
        // is still up.
        AppUtils.dismissProgress();
        AppUtils.showProgress(EditMembersActivity.this, getResources().getString(R.string.addparticipent));
        String API = ("AddParticipantInConference?").replaceAll("\\s+", "%20");

        ArrayList<Contact> contactsData2 = new ArrayList<>();

        JsonObject parameters = new JsonObject();

        // Each primary number of a pick becomes its own entry. A contact with two primary numbers
        // yields two entries; one with no primary number contributes none.
        for (Contact contact : selectedContacts) {

            for (PhoneNumber phoneNumber : contact.numbers) {
                if (phoneNumber.primary) {
                    Contact contact1 = new Contact();
                    contact1.mobileNumber = phoneNumber.number;
                    contact1.name = contact.name;

                    contactsData2.add(contact1);
                }
            }
        }

        for (Contact contact : contactsData2) {
            contact.addFlag = "true";
        }

        // Whether the call log may be read is passed to verifyContactsInLogs, which returns the
        // list actually sent.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)

                == PackageManager.PERMISSION_GRANTED;

        ArrayList<Contact> contactsData = AppUtils.verifyContactsInLogs(contactsData2, this, permissionGranted);

        JsonArray array = new JsonArray();
        for (int i = 0; i < contactsData.size(); i++) {
            JsonObject obj = new JsonObject();
            // Each participant object uses the contact's name as the key and the number as the
            // value, plus ListId "0". For example, a contact named "Office" with 9000000000 gives
            // {"Office":"9000000000","ListId":"0"}.
            obj.addProperty(contactsData.get(i).name, contactsData.get(i).mobileNumber);
            obj.addProperty("ListId", "0");

            array.add(obj);
        }
        // ConferenceID comes from groupCall, which initFromIntent sets. This method must not run
        // before onCreate finishes.
        parameters.addProperty("ConferenceID", groupCall.getGroupId());
        parameters.addProperty("Mode", mode);
        parameters.add("Participants", array);
        parameters.addProperty("WebListIds", "");
        Log.e("obj....", "" + parameters.toString());
        // Offline sends straight to the error screen with code 404. onActivityResult then re-runs
        // addParticipants with the mode for the current flow.
        if (networkChecker.isConnected()) {
            postAddParticipantsRequest(parameters, API, mode, callUUID);
        } else {
            startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 404);
        }
    }

    /**
     * Posts the dial body for the in-progress flow. Error codes other than 401 open the error
     * screen under 405, whose OK result calls dialNumbers again with the same addedParticipants.
     */
    public void postDialRequest(JsonObject obj, String API) {
        Call<JsonObject> dialRequest = TelebuTalkApplication.getApiService().postWithSuffix(userSession.getAccessToken(), obj, API);
        dialRequest.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(EditMembersActivity.this, dbHelper, rootLayout);
                        return;
                    } else {
                        startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 405);
                        return;
                    }
                }

                try {
                    JsonObject responseObject = response.body();
                    // Success is read as a boolean, and the concatenation turns it into "true" or
                    // "false" before it is normalized to "1"/"0".
                    addStatus = "" + responseObject.get("Success").getAsBoolean();
                    if (addStatus.equalsIgnoreCase("True")) {
                        addStatus = "1";
                    } else if (addStatus.equalsIgnoreCase("False")) {
                        addStatus = "0";
                    }
                    if (addStatus.equalsIgnoreCase("1")) {
                        message = responseObject.get("Message").getAsString();
                    } else if (addStatus.equalsIgnoreCase("0")) {
                        message = responseObject.get("Message").getAsString();
                    }
                    if (addStatus != null) {
                        Intent intent = new Intent(EditMembersActivity.this, InProgressActivity.class);
                        // On success the screen closes with RESULT_OK and the from extra
                        // "addmembers". FLAG_ACTIVITY_CLEAR_TOP is set on the returned intent
                        // only, not used to start an activity.
                        if (addStatus.equalsIgnoreCase("1")) {
                            intent.putExtra("from", "addmembers");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(RESULT_OK, intent);
                            EditMembersActivity.this.finish();
                        } else if (message == null) {
                            return;
                        } else if (message.equalsIgnoreCase("No country access") || message.equalsIgnoreCase("Please Wait, Participants are already in call")) {

                            intent.putExtra("from", "addmembers");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(RESULT_OK, intent);
                            EditMembersActivity.this.finish();
                        } else {
                            ConfirmAlertDialog alertDialog = new ConfirmAlertDialog(EditMembersActivity.this, 1, rootLayout);
                            alertDialog.setTitle(message).setOkText("ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog alertDialog) {
                                    alertDialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }




            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.dismissProgress();
                ConfirmAlertDialog alertDialog = new ConfirmAlertDialog(EditMembersActivity.this, 1, rootLayout);
                alertDialog.setMessage(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Finds the views and attaches the click handlers that onClick switches on. The add,
     * delete-all and back buttons also get press feedback.
     */
    void initViews() {
        footerLayout = findViewById(R.id.lytFooter);

        addButton = (TextView) findViewById(R.id.btnadd);
        ViewPressEffect.attachPressFeedback((View) addButton);
        addButton.setOnClickListener(this);


        searchEdit = (EditText) findViewById(R.id.edtSearch);
        searchEdit.setOnClickListener(this);
        contactsRecycler = (RecyclerView) findViewById(R.id.rcyContacts);
        contactsRecycler.setHasFixedSize(true);
        contactsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        selectedRecycler = (RecyclerView) findViewById(R.id.rcySelectedContacts);
        selectedRecycler.setHasFixedSize(true);
        // The picks strip scrolls horizontally, newest first, because new picks are inserted at
        // index 0.
        selectedRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        clearButton = (ImageButton) findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);
        keypadButton = findViewById(R.id.btnkeypad);
        keypadButton.setOnClickListener(this);

        alphabetList = findViewById(R.id.contactalaphbet);

        bubbleText = findViewById(R.id.txtbubble);
        // The bottom sheet holds the dial pad. Keypad opens it; search, clear, dial-pad entry and
        // the home button collapse it.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        deleteAllButton = (TextView) findViewById(R.id.tv_delete_all);
        deleteAllButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(deleteAllButton);
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);
    }

    /**
     * Resets the picks and loads device contacts, sorted by name. If contact permission is not yet
     * granted, both lists start empty, and onRequestPermissionsResult recreates the screen later.
     */
    void loadContacts() {
        selectedContacts = new ArrayList<>();

        // Request code 3 is shared with onActivityResult and onRequestPermissionsResult, which
        // both recreate the screen when it comes back granted.
        boolean permissionRequested = PermissionUtils.requestContactsPermission(this, 3, rootLayout);
        if (permissionRequested) {


            ContactLoader contactsLoader = new ContactLoader(getApplicationContext(), userSession);
            allContacts = contactsLoader.loadContacts();
            // Sorting allContacts first and then copying keeps sortedContacts in the same order.
            // The copy holds the same Contact objects, so a selected flag set through one list
            // shows in the other.
            Collections.sort(allContacts, contactComparator);

            sortedContacts = new ArrayList<>();
            sortedContacts.addAll(allContacts);


        } else {
            sortedContacts = new ArrayList<>();
            allContacts = new ArrayList<>();
        }

        // The letter strip is set up in both branches, even with an empty list; taps then just
        // show "No Contact Found".
        setupAlphabetIndex();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text starting with a digit goes to filterByNameAndMembers; other text goes to
                // filterByName. Empty text hides the clear button and calls filterByName with "".
                if (searchEdit.getText().toString().length() != 0) {

                    if (Character.isDigit(searchEdit.getText().toString().charAt(0))) {
                        // contactsAdapter is created later in initFromIntent, so this watcher
                        // relies on onCreate having finished before any typing.
                        contactsAdapter.filterByNameAndMembers(searchEdit.getText().toString());

                    } else {
                        contactsAdapter.filterByName(searchEdit.getText().toString());

                    }
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    contactsAdapter.filterByName(searchEdit.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // With selectedContacts still empty, this hides the picks strip and the delete-all button
        // and sets selectedCount to 0.
        updateSelectedList();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 404 retries the add, with mode "2" for edit and "1" otherwise. 405 retries the dial. 3
        // re-checks contact permission and recreates the screen, so the list binds the contacts.
        switch (requestCode) {
            case 404:

                if (resultCode == RESULT_OK) {
                    String mode;
                    String call_uuid;
                    // The "edit" flow retries with mode "2" and any other flow with "1"; both pass
                    // callUuid unchanged.
                    if (fromScreen.equals("edit")) {
                        mode = "2";
                        call_uuid = callUuid;
                    } else {
                        mode = "1";
                        call_uuid = callUuid;
                    }
                    addParticipants(mode, call_uuid);
                }
                break;
            case 405:

                if (resultCode == RESULT_OK) {

                    dialNumbers(addedParticipants, callUuid);

                }
                break;
            case 3:
                if (requestCode == 3) {
                    boolean permissionRequested = PermissionUtils.requestContactsPermission(this, 3, rootLayout);
                    if (permissionRequested) {
                        recreate();
                    }
                }
                break;
        }


    }

    /**
     * Handles the views wired in initViews plus the dial pad's done key (txtdone), whose handler
     * uses phoneView as set when the pad opens.
     */
    @Override
    public void onClick(View v) {

        String toast = "";
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btnkeypad:
                String event = "btnkeypad";
                analytics.logEvent(event, bundle);
                eventLogger.logEvent(event);

                // The pad opens only while below the pick limit. Otherwise the toast shows the
                // limit: the in-progress text uses maxConcurrency itself, the edit text adds one
                // back. For example, 19 is shown as 20.
                if (selectedCount < maxConcurrency) {


                    AppUtils.hideKeyboard(EditMembersActivity.this);

                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    phoneView = findViewById(R.id.phone_view);
                    phoneView.setText("");
                    // TYPE_NULL keeps the soft keyboard from opening for the number field. The raw
                    // text class and selectable text still allow a cursor and selection while
                    // digits come from the pad.
                    phoneView.setInputType(InputType.TYPE_NULL);
                    phoneView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    phoneView.setTextIsSelectable(true);
                    phoneLength = Integer.parseInt(TelebuTalkApplication.getPreferences().getString("SHARED_USER_MAXLENGTH_NUMBER", "10"));
                    // The pad gets the required length and the stored dialing prefix, default
                    // "91", from preferences.
                    DialPadHelper.setupDialPad(EditMembersActivity.this, phoneView, EditMembersActivity.this,
                            phoneLength, TelebuTalkApplication.getPreferences().getString("SHARED_USER_PREFIX", "91"));

                } else {
                    if (fromScreen != null && fromScreen.equals("inprogress")) {
                        toast = "You can't select more than " + maxConcurrency + " members";
                    } else {
                        toast = "You can add upto " + (maxConcurrency + 1) + " member per one groupcall";
                    }

                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.edtSearch:

                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                break;
            case R.id.imgBtnClear:
                searchEdit.setText("");
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                break;
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.tv_delete_all:
                // Clears every selected flag, resorts the adapter items by name, and empties the
                // picks. This undoes existing-member preselection too.
                for (Contact contact : sortedContacts) {
                    contact.selected = false;
                }

                Collections.sort(contactsAdapter.items, contactComparator);

                contactsAdapter.notifyDataSetChanged();
                selectedContacts.clear();
                selectedCount = 0;
                if (selectedAdapter != null)
                    selectedAdapter.notifyDataSetChanged();
                selectedRecycler.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);
                break;
            case R.id.txtdone:

                if (fromScreen.equalsIgnoreCase("inprogress")) {
                    analytics.logEvent("InProgress_AddMembers_NumberPad", bundle);
                    eventLogger.logEvent("InProgress_AddMembers_NumberPad");
                } else {
                    analytics.logEvent("grpCallDeatails_addmembers_NumberPad", bundle);
                    eventLogger.logEvent("grpCallDeatails_addmembers_NumberPad");
                }

                // The entry must be exactly phoneLength characters. For example, with 10, a
                // 9-digit entry shows a toast and returns with the pad still open.
                if (phoneView.getText().length() == phoneLength) {

                    // A typed number becomes a contact named by the number itself, already
                    // selected, with that number as its only primary number.
                    Contact dialPadContact = new Contact();
                    dialPadContact.name = phoneView.getText().toString();
                    dialPadContact.selected = true;

                    PhoneNumber phoneNumber = new PhoneNumber();
                    phoneNumber.primary = true;
                    phoneNumber.number = phoneView.getText().toString();

                    dialPadContact.numbers.add(phoneNumber);

                    // A number already among the picks is ignored without a message and the pad
                    // still collapses. The pick limit was checked when the pad opened, not here.
                    if (!isAlreadyInCall(phoneNumber)) {
                        // The new contact goes to the front of allContacts and the adapter items,
                        // and the items are then resorted so it appears in name order.
                        allContacts.add(0, dialPadContact);

                        contactsAdapter.items.add(0, dialPadContact);
                        Collections.sort(contactsAdapter.items, contactComparator);
                        contactsAdapter.notifyDataSetChanged();

                        selectedContacts.add(0, dialPadContact);
                        updateSelectedList();

                        analytics.logEvent("dial_pad_mem_added_grp_create", bundle);
                        eventLogger.logEvent("dial_pad_mem_added_grp_create");
                    }
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                } else {
                    Toast.makeText(getApplicationContext(), "Please enter valid mobile number", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case R.id.btnadd:
                // Needs at least minMemberCount picks. In the edit flow the preselected existing
                // members count toward this. "edit" sends mode "2"; anything else sends mode "1".
                if (selectedContacts.size() >= minMemberCount) {
                    if (fromScreen.equals("edit")) {
                        analytics.logEvent("grpCallDetails_Addmembers_Add", bundle);
                        eventLogger.logEvent("grpCallDetails_Addmembers_Add");
                        addParticipants("2", callUuid);

                    } else {
                        analytics.logEvent("InProgressCall_AddMembers_Add", bundle);
                        eventLogger.logEvent("InProgressCall_AddMembers_Add");
                        addParticipants("1", callUuid);

                    }
                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "Please select at least " + minMemberCount + " contact(s)", Toast.LENGTH_SHORT).show();
                }
                break;

        }


    }

    /**
     * Called after the contact permission prompt. The screen is recreated, so the contacts load
     * and the list and members are set up again, only if permission is now in place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                // The permission helper is asked again. If access is now in place, recreate
                // rebuilds the activity so contacts load from the start.
                boolean permissionRequested = PermissionUtils.requestContactsPermission(this, 3, rootLayout);
                if (permissionRequested) {
                    recreate();
                }

                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The sheet is collapsed before leaving so it is not left expanded.
            case android.R.id.home:
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clicks on contacts reach contactSelectListener, which is the listener handed to
     * EditMembersAdapter; this override has no body.
     */
    @Override
    public void onMemberClick(Contact contact) {
    }

    /**
     * Builds the side letter strip: "#" followed by A to Z (char codes 65 to 90), 27 entries. A
     * tap or drag on a letter scrolls the contact list to that letter's first contact.
     */
    void setupAlphabetIndex() {


        final ArrayList letters = new ArrayList<>();
        letters.add("#");
        for (int i = 0; i < 26; i++) {
            letters.add(Character.toString((char) (i + 65)));
        }


        // The built index is not kept; scrolling uses getSectionPosition instead.
        buildLetterIndex(letters);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_contactlettres, letters);

        alphabetList.setAdapter(adapter);

        alphabetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {

                int sectionPosition = getSectionPosition((String) letters.get(position));

                // The codes returned by getSectionPosition: above 1 scroll to that row, 1 or 0 go to
                // the top, and -1 means no contact starts with the letter.
                if (sectionPosition > 1) {

                    contactsRecycler.scrollToPosition(sectionPosition);
                } else if (sectionPosition >= 0) {
                    contactsRecycler.scrollToPosition(0);
                } else {
                    Toast.makeText(getApplicationContext(), "No Contact Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Dragging shows the letter under the finger in the bubble and scrolls along; lifting
        // hides it. Returning false leaves the ListView's own handling, including item clicks, in
        // place.
        alphabetList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_UP:

                        bubbleText.setVisibility(View.GONE);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        bubbleText.setVisibility(View.VISIBLE);
                        int n = alphabetList.pointToPosition((int) event.getX(), (int) event.getY());

                        if (n == -1) { // outside of list
                            break;
                        }

                        bubbleText.setText((CharSequence) letters.get(n));


                        // Uses the same position codes as the tap handler, but a miss (-1) is
                        // silent while dragging.
                        int sPosition = getSectionPosition((String) letters.get(n));
                        if (sPosition > 1) {
                            contactsRecycler.scrollToPosition(sPosition);
                        } else if (sPosition >= 0) {
                            contactsRecycler.scrollToPosition(0);
                        }
                        break;


                }


                return false;
            }
        });

    }

    /**
     * Syncs the picks strip with selectedContacts. The adapter is built once, on the first call
     * with picks, around the current selectedContacts list; later calls only refresh it. The strip
     * and delete-all button are hidden when there are no picks. selectedCount is updated at the
     * end.
     */
    void updateSelectedList() {

        // In the edit flow selectedContacts is replaced by initialMembers before the call that
        // first builds the adapter, so the adapter is built around that list.
        if (needsAdapter && selectedContacts.size() > 0) {
            selectedAdapter = new ContactsAdapter2(selectedContacts, selectedListener, getApplicationContext());
            needsAdapter = false;
            selectedRecycler.setAdapter(selectedAdapter);
        }

        if (selectedAdapter != null)
            selectedAdapter.notifyDataSetChanged();

        if (selectedContacts.size() == 0) {
            selectedRecycler.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
        } else {
            selectedRecycler.smoothScrollToPosition(0);
            selectedRecycler.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
        }

        selectedCount = selectedContacts.size();


    }

    /**
     * Tapping a chip in the picks strip removes that pick and clears its selected flag in the
     * adapter items and allContacts, found by indexOf.
     */
    ContactsAdapter2.ContactClickListener selectedListener = new ContactsAdapter2.ContactClickListener() {

        @Override
        public void onContactSelected(Contact contact) {

            int index = selectedContacts.indexOf(contact);
            if (index >= 0) {
                selectedContacts.remove(contact);

                // The removal is notified at the old index, then the rows after it are refreshed
                // so their positions update.
                selectedAdapter.notifyItemRemoved(index);
                selectedAdapter.notifyItemRangeChanged(index, selectedContacts.size());
            }

            if (selectedContacts.size() == 0) {
                selectedRecycler.setVisibility(View.GONE);
                deleteAllButton.setVisibility(View.GONE);

            }
            index = contactsAdapter.items.indexOf(contact);
            if (index >= 0) {
                contactsAdapter.items.get(index).selected = false;
            }

            index = allContacts.indexOf(contact);
            if (index >= 0) {
                allContacts.get(index).selected = false;
            }

            // Kept in step here directly, since this path does not go through updateSelectedList.
            selectedCount = selectedContacts.size();

            contactsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles a contact from the main list. A selected contact is unpicked everywhere. An
     * unselected one is picked only while below the limit and only if its primary number is not
     * already picked or in the running call.
     */
    EditMembersAdapter.OnMemberClickListener contactSelectListener = new EditMembersAdapter.OnMemberClickListener() {
        @Override
        public void onMemberClick(Contact contact) {
            if (contact == null) {
                return;
            }

            String message;
            // Deselect path: clears the flag in both lists, removes the pick if present, and lets
            // updateSelectedList refresh the strip and count.
            if (contact.selected) {
                int index = contactsAdapter.items.indexOf(contact);
                contactsAdapter.items.get(index).selected = false;


                index = allContacts.indexOf(contact);
                allContacts.get(index).selected = false;
                contactsAdapter.notifyDataSetChanged();

                int position = selectedContacts.indexOf(contact);
                if (position >= 0) {
                    selectedContacts.remove(contact);
                }
                updateSelectedList();


            } else {


                if (selectedCount < maxConcurrency) {
                    PhoneNumber phNo = new PhoneNumber();
                    // If a contact has several primary numbers the last one wins. With none, phNo
                    // stays an empty PhoneNumber.
                    for (PhoneNumber phoneNumber : contact.numbers) {
                        if (phoneNumber.primary) {
                            phNo = phoneNumber;
                        }
                    }

                    // Refused numbers show "<number> Already in call" and nothing changes.
                    if (isAlreadyInCall(phNo) || isInProgressParticipant(phNo)) {

                        message = phNo.number + " Already in call";
                    } else {
                        int index = contactsAdapter.items.indexOf(contact);
                        contactsAdapter.items.get(index).selected = true;


                        index = allContacts.indexOf(contact);
                        allContacts.get(index).selected = true;

                        // Clearing the search text fires the watcher with empty text, so the full
                        // list shows again after a pick. The early return skips the toast below.
                        selectedContacts.add(0, contact);
                        updateSelectedList();

                        contactsAdapter.notifyDataSetChanged();

                        searchEdit.setText("");
                        return;

                    }

                } else {
                    // The edit-style limit text adds one back, so a maxConcurrency of 19 reads as
                    // 20.
                    message = "You can add upto " + (maxConcurrency + 1) + " member per one groupcall";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Joins the numbers of the added participants with commas and posts a dial request for the
     * conference, or opens the error screen under 405 when offline.
     */
    public void dialNumbers(ArrayList<Contact> addedParticipants, String call_uuid) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(EditMembersActivity.this, getResources().getString(R.string.addparticipent));
        String API = ("Dial").replaceAll("\\s+", "%20");
        String selectdnumbers = "";

        // For example, 9000000001 and 9000000002 become "9000000001,9000000002" once the trailing
        // comma is cut. An empty list sends "".
        for (Contact contact : addedParticipants) {
            selectdnumbers += contact.mobileNumber + ",";
        }
        if (selectdnumbers.length() > 0) {
            selectdnumbers = selectdnumbers.substring(0, selectdnumbers.length() - 1);
        }
        JsonObject object1 = new JsonObject();

        object1.addProperty("ConferenceID", groupCall.getGroupId());
        object1.addProperty("IsAll", "False");
        object1.addProperty("MobileNumber", selectdnumbers);
        object1.addProperty("IsCallFromBonus", "");
        // The mute flag follows groupCall.isMuteDial: "1" sends "True" and anything else sends
        // "False".
        object1.addProperty("IsMute", groupCall.isMuteDial.equals("1") ? "True" : "False");
        object1.addProperty("CallUUID", call_uuid);
        object1.addProperty("IsRedialAll", "false");
        if (networkChecker.isConnected()) {
            postDialRequest(object1, API);
        } else {
            startActivityForResult(new Intent(EditMembersActivity.this, ErrorActivity.class).putExtra("Name", "EditMembers"), 405);
        }
    }

    /**
     * True when the number, after AppUtils.normalizePhoneNumber, equals a primary number of any
     * current pick. Any exception inside the loop is printed and the method answers false.
     */
    boolean isAlreadyInCall(PhoneNumber phone) {
        try {


            for (Contact contact : selectedContacts) {
                for (PhoneNumber phoneNumber : contact.numbers) {
                    if (phoneNumber.primary && AppUtils.normalizePhoneNumber(phone.number).equals(AppUtils.normalizePhoneNumber(phoneNumber.number))) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only in the in-progress flow: true when a call member's text contains the number as
     * formatted by AppUtils.formatPhoneWithCurrency. This is a substring test, not an equality
     * test.
     */
    boolean isInProgressParticipant(PhoneNumber phone) {
        if (fromScreen.equalsIgnoreCase("inprogress")) {
            for (CallStatusResponse.CallStatusResult.CallMember callMember : inProgressParticipants) {
                String phoneNumber = phone.number;
                if (callMember.getMember().contains(AppUtils.formatPhoneWithCurrency(phoneNumber)))
                    return true;
            }
        }
        return false;
    }


    /**
     * Reads the flow, the group and the participants from the intent, then builds section headers
     * and binds the contact adapter. In the edit flow it preselects the existing members; in the
     * in-progress flow it lowers the pick limit by the call's current size.
     */
    void initFromIntent() {
        Intent i = getIntent();

        fromScreen = i.getStringExtra("from");

        Gson gson = new Gson();
        // groupCall comes from a JSON string extra "grpcall". Both requests later read its group
        // id, so a missing extra leaves groupCall null.
        groupCall = gson.fromJson(i.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        members = i.getParcelableArrayListExtra("members");
        initialMembers = new ArrayList<>();
        if (fromScreen.equals("inprogress")) {
            // The extra is cast straight to a list of CallMember. A missing extra is replaced with
            // an empty list just below.
            inProgressParticipants = (ArrayList<CallStatusResponse.CallStatusResult.CallMember>) i.getExtras().get("InproParticipents");

            if (inProgressParticipants == null) {
                inProgressParticipants = new ArrayList<>();
            }

            try {

                ArrayList<Contact> contactsToRemove = new ArrayList<>();
                sectionTitles = new ArrayList<String>();
                // Contacts without any number are collected here and removed after the header
                // decoration is built. Their names are also removed from sectionTitles; remove
                // drops the first equal string.
                for (Contact contact : sortedContacts) {
                    if (contact.numbers.size() == 0) {
                        contactsToRemove.add(contact);
                    }
                    sectionTitles.add(contact.name);
                }
                Collections.sort(sectionTitles, letterComparator);
                int headerHeight = getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);

                StickyHeaderDecoration decoration = new StickyHeaderDecoration(sectionTitles.size(), headerHeight, true,
                        buildSectionProvider(sectionTitles));

                contactsRecycler.addItemDecoration(decoration);

                for (Contact contact : contactsToRemove) {
                    sortedContacts.remove(contact);
                    sectionTitles.remove(contact.name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("contactsVos_size==222", "" + sortedContacts.size());

            contactsAdapter = new EditMembersAdapter(sortedContacts, contactSelectListener, EditMembersActivity.this);

            // Example for the limit step that follows: from a setting of 20, maxConcurrency starts
            // at 19. With 4 members in the call it becomes 19 - 3 = 16.
            contactsRecycler.setAdapter(contactsAdapter);
            // members already in the call count against the limit
            maxConcurrency = maxConcurrency - (inProgressParticipants.size() - 1);

        } else {
            // Each existing member becomes a preselected contact with one primary number. It is
            // added to allContacts and, through initialMembers, to sortedContacts and the picks.
            for (ConferenceResponse.GroupParticipant member : members) {
                Contact contact = new Contact();
                contact.name = member.getName();
                contact.selected = true;
                PhoneNumber phNo = new PhoneNumber();
                phNo.primary = true;
                phNo.number = member.getMobileNumber();
                contact.numbers.add(phNo);
                initialMembers.add(contact);
                allContacts.add(contact);
            }

            sortedContacts.addAll(initialMembers);
            // Resorting places the existing members among the device contacts in name order.
            Collections.sort(sortedContacts, contactComparator);
            try {

                ArrayList<Contact> contactsToRemove = new ArrayList<>();
                sectionTitles = new ArrayList<String>();
                for (Contact contact : sortedContacts) {
                    if (contact.numbers.size() == 0) {
                        contactsToRemove.add(contact);
                    }
                    sectionTitles.add(contact.name);
                }
                Collections.sort(sectionTitles, letterComparator);
                int headerHeight = getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);

                StickyHeaderDecoration decoration = new StickyHeaderDecoration(sectionTitles.size(), headerHeight, true,
                        buildSectionProvider(sectionTitles));

                contactsRecycler.addItemDecoration(decoration);

                for (Contact contact : contactsToRemove) {
                    sortedContacts.remove(contact);
                    sectionTitles.remove(contact.name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            contactsAdapter = new EditMembersAdapter(sortedContacts, contactSelectListener, this);
            contactsRecycler.setAdapter(contactsAdapter);
            // The picks list becomes the same object as initialMembers, so existing members count
            // toward selectedCount, the pick limit and minMemberCount.
            selectedContacts = initialMembers;
            updateSelectedList();
        }

    }

}
