/*
 * Shows the signed-in user's groups and the ways out of that list. onCreate reads the stored user,
 * binds the drawer, the list, the filter strip and the search box, handles any push or QR extras,
 * then loadGroups fetches the groups. A successful reply is written to the preferences and the
 * database, copied into allCalls, sorted by filterPosition and handed to HomeAdapter, and only
 * then does a held deeplink run. startNow and dial post a Dial request and open
 * InProgressActivity. A request that cannot be made goes to ErrorActivity, and onActivityResult
 * repeats it by request code; onRestart rebuilds the list and the header from the database.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.FilterAdapter;
import com.mobile.android.grptalk.adapters.HomeAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.GroupCall.GroupCallDetails;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.purchase.InAppPurchaseActivity;
import com.mobile.android.grptalk.scanner.WebLoginActivity;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The logged-in user's groups, fetched from the server, searchable and sortable. A row opens the
 * group, its call button starts the call, and the navigation drawer reaches the other screens.
 * Network failures go through ErrorActivity and are retried by request code.
 */
public class HomeActivity extends AppCompatActivity implements HomeAdapter.HomeItemListener,
        FilterAdapter.OnFilterSelectedListener, NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * The running home screen; SettingsActivity finishes it at logout.
     */
    public static HomeActivity instance;
    /**
     * Also passed to every ConfirmAlertDialog, AppUtils dialog and PermissionUtils request made on
     * this screen.
     */
    public DrawerLayout drawerLayout;
    /**
     * Every group of the user, in the chosen sort order; HomeAdapter.filter searches it.
     */
    public List<GroupCallDetails> allCalls = new ArrayList<>();
    /**
     * The stored user, read from the database in onCreate and again in onRestart. Its access token
     * goes with both requests, and storeAccount writes a new balance into it.
     */
    public LoginResponse userProfile;
    /**
     * Index of the chosen sort filter in FilterAdapter, -1 while the server's order is kept.
     */
    public int filterPosition = -1;
    /**
     * The rows shown; a separate list from allCalls, which HomeAdapter.filter refills it from.
     */
    List<GroupCallDetails> shownCalls = new ArrayList<>();
    /**
     * Built on the shownCalls list object itself, with this activity as both its context and its
     * item listener.
     */
    HomeAdapter homeAdapter;
    /**
     * Reports chip taps to onFilterSelected.
     */
    FilterAdapter filterAdapter;
    RecyclerView groupsList, filtersList;
    EditText searchText;
    TextView emptyView, userNameView, userNumberView, balanceView;
    /**
     * Checked before each request; when offline, the request is skipped and ErrorActivity opens
     * straight away.
     */
    NetworkChecker networkChecker;
    /**
     * Each use is bracketed by reopenDatabase and close.
     */
    DatabaseHelper dbHelper;
    /**
     * Set from the launch intent and consumed by openDeeplink after the first successful group
     * load.
     */
    String deeplink;
    /**
     * The call being started, kept so a 405 retry from ErrorActivity repeats it.
     */
    GroupCallDetails dialGroup;
    /**
     * Together with dialGroup, the arguments of the last startNow, passed back to it on a 405
     * retry.
     */
    String dialFromBonus, dialMute;
    /**
     * ErrorActivity retries: 404 reloads the groups, 405 repeats the dial. 4 and 5 are the
     * contacts (quick talk) and camera (web login) permission requests.
     */
    private final int groupsRequestCode = 404, dialRequestCode = 405, contactsRequestCode = 4, cameraRequestCode = 5;
    /**
     * Shared OK handler for the alert dialogs here; it only closes the dialog.
     */
    final ConfirmAlertDialog.ButtonListener dismissListener = new ConfirmAlertDialog.ButtonListener() {
        @Override
        public void onAction(ConfirmAlertDialog dialog) {
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        instance = this;
        networkChecker = new NetworkChecker(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.reopenDatabase();
        userProfile = dbHelper.getUser();
        // The database is closed as soon as the user is read; later reads reopen it.
        dbHelper.close();
        bindViews();
        // Needs both userProfile and the header views, so it must follow the read above and
        // bindViews.
        updateHeader();
        AppUtils.setupAppShortcuts(this);
        // Runs before the list loads, so a push can open its group while the list loads
        // underneath. It also stores the deeplink that requestGroups later consumes.
        openFromExtras(getIntent());
        loadGroups();
    }

    void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer's first header view holds the name, number and balance texts.
        View header = navigationView.getHeaderView(0);
        userNameView = (TextView) header.findViewById(R.id.txtUserName);
        userNumberView = (TextView) header.findViewById(R.id.txtUserNumber);
        balanceView = (TextView) header.findViewById(R.id.txtUserBalance);
        findViewById(R.id.btnMenu).setOnClickListener(this);
        findViewById(R.id.btnCreateGroup).setOnClickListener(this);
        emptyView = (TextView) findViewById(R.id.txtNoGroups);
        groupsList = (RecyclerView) findViewById(R.id.rcyGroups);
        groupsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this list and refills it when filtering.
        homeAdapter = new HomeAdapter(shownCalls, this, this);
        groupsList.setAdapter(homeAdapter);
        filtersList = (RecyclerView) findViewById(R.id.rcyFilters);
        filtersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        filterAdapter = new FilterAdapter(this, this);
        filtersList.setAdapter(filterAdapter);
        searchText = (EditText) findViewById(R.id.edtSearch);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches again, from allCalls in its current sort order.
                homeAdapter.filter(s.toString());
            }
        });
    }

    /**
     * The drawer header shows the stored user; the balance is in the stored currency.
     */
    void updateHeader() {
        userNameView.setText(userProfile.getUsername());
        userNumberView.setText(userProfile.getMobileNumber());
        // With no stored currency and a balance of 50, this reads "Balance: INR 50".
        balanceView.setText("Balance: " + TelebuTalkApplication.getPreferences().getString("Currency", "INR") + " " + userProfile.getUserBal());
    }

    /**
     * A push for a started call (key "1") opens that group's live call, or its details once the
     * call is over; from=qrlogin opens the web login. The deeplink waits for the group list,
     * which brings the IsAllowQuickCall setting it needs.
     */
    void openFromExtras(Intent intent) {
        deeplink = intent.getStringExtra("deeplink");
        String groupId = intent.getStringExtra("grpId");
        // The constant goes first, so a missing "key" extra is just a mismatch.
        if ("1".equals(intent.getStringExtra("key")) && groupId != null) {
            dbHelper.reopenDatabase();
            // The group comes from the local database, so a pushed group not yet saved by an
            // earlier load is ignored.
            GroupCallDetails group = dbHelper.getGroupCall(groupId);
            dbHelper.close();
            if (group == null) {
                return;
            }
            // isStarted "1" opens the running call with from "home"; otherwise the group details
            // screen opens.
            if ("1".equals(intent.getStringExtra("isStarted"))) {
                openLiveCall(group, "home");
            } else {
                onGroupSelected(group);
            }
        } else if ("qrlogin".equals(intent.getStringExtra("from"))) {
            openWebLogin();
        }
    }

    /**
     * Same steps as the splash screen takes for a logged-in user's dynamic link.
     */
    void openDeeplink() {
        String step = deeplink;
        // Cleared before use, so a later reload of the list (a 404 retry) does not repeat the
        // step.
        deeplink = null;
        if (step == null) {
            return;
        }
        // "CreateGroup" opens group creation whatever the account allows. Any other value goes to
        // QuickEditMembersActivity only when IsAllowQuickCall is "1"; otherwise it is dropped.
        if (step.equals("CreateGroup")) {
            startActivity(new Intent(this, CreateGroupActivity.class).putExtra("from", "home"));
        } else if (TelebuTalkApplication.getPreferences().getString("IsAllowQuickCall", "0").equals("1")) {
            startActivity(new Intent(this, QuickEditMembersActivity.class).putExtra("deeplink", step));
        }
    }

    /**
     * Called from onCreate and again after each successful 404 retry.
     */
    void loadGroups() {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");
        if (networkChecker.isConnected()) {
            requestGroups();
        } else {
            AppUtils.dismissProgress();
            // A RESULT_OK from ErrorActivity comes back as request code 404 and runs loadGroups
            // again.
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "Home"), groupsRequestCode);
        }
    }

    void requestGroups() {
        TelebuTalkApplication.getApiService().getWithSuffix(userProfile.getAccessToken(), "GetAllGroupCalls?")
                .enqueue(new Callback<GroupCall>() {
                    @Override
                    public void onResponse(Call<GroupCall> call, Response<GroupCall> response) {
                        AppUtils.dismissProgress();
                        // 401 and 403 show their own dialogs; any other error code offers the
                        // retry screen.
                        if (!response.isSuccessful()) {
                            if (!showRefusal(response)) {
                                startActivityForResult(new Intent(HomeActivity.this, ErrorActivity.class).putExtra("Name", "Home"), groupsRequestCode);
                            }
                            return;
                        }
                        GroupCall groupCall = response.body();
                        // A missing body or a Success that is not TRUE (including null) only shows
                        // a toast.
                        if (groupCall == null || !Boolean.TRUE.equals(groupCall.getSuccess())) {
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Order matters: storeAccount first, so openDeeplink below reads the new
                        // IsAllowQuickCall. The groups go into the database before they are shown,
                        // so onRestart can read them back.
                        storeAccount(groupCall);
                        dbHelper.reopenDatabase();
                        for (GroupCallDetails group : groupCall.getGroups()) {
                            dbHelper.saveGroupCall(group);
                        }
                        dbHelper.close();
                        showGroups(groupCall.getGroups());
                        offerUpdate(groupCall);
                        openDeeplink();
                    }

                    @Override
                    public void onFailure(Call<GroupCall> call, Throwable t) {
                        // A transport failure only shows a toast; no retry screen is offered.
                        AppUtils.dismissProgress();
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Keeps the account values the list carries: the balance gate, the price currency, the
     * quick-talk permission and the incoming-call receiver (CallerID, the numbers group calls come
     * from) read them from the preferences. Absent values keep the stored ones.
     */
    void storeAccount(GroupCall groupCall) {
        PrefsManager prefs = TelebuTalkApplication.getPreferences();
        // Key and value pairs. String.valueOf turns each getter's value into text for the
        // preferences.
        Object[][] values = {{"BillingMode", groupCall.getBillingMode()}, {"Currency", groupCall.getCurrency()},
                {"IsAllowQuickCall", groupCall.getIsAllowQuickCall()}, {"IsPremiumUser", groupCall.getIsPremiumUser()},
                {"BonusMinutes", groupCall.getBonusMinutes()}, {"UnblilledAmount", groupCall.getUnbilledAmount()},
                {"CreditLimit", groupCall.getCreditLimit()}, {"MinimumBalance", groupCall.getMinimumBalance()},
                {"CallerID", groupCall.getCallerIds()}};
        for (Object[] value : values) {
            // A null value is skipped, so a reply missing a field leaves the stored value in
            // place.
            if (value[1] != null) {
                prefs.putString((String) value[0], String.valueOf(value[1]));
            }
        }
        // The new balance is saved on the user row too, so onCreate and onRestart read it back.
        if (groupCall.getUserBal() != null) {
            userProfile.setUserBal(groupCall.getUserBal());
            dbHelper.reopenDatabase();
            dbHelper.updateUser(userProfile);
            dbHelper.close();
        }
        // Runs even without a balance, since the currency may have changed.
        updateHeader();
    }

    /**
     * A newer published version is offered, or forced when IsForcibleUpdate says so.
     */
    void offerUpdate(GroupCall groupCall) {
        String published = groupCall.getAndroidAppVersion();
        try {
            // Versions are compared as floats: a published "2.5" against a version_name of "2.4"
            // shows the dialog. A version that does not parse throws and is caught below, so no
            // dialog appears.
            if (published != null && Float.parseFloat(published) > Float.parseFloat(getResources().getString(R.string.version_name))) {
                AppUtils.showUpdateDialog(groupCall.getIsForcibleUpdate(), this, drawerLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showGroups(List<GroupCallDetails> groups) {
        // A copy, so sorting does not reorder the caller's list.
        allCalls = new ArrayList<>(groups);
        sortCalls();
        // Filters again with the current search text, so a search survives a reload.
        homeAdapter.filter(searchText.getText().toString());
        // Empty means the user has no groups, not that the search matched none.
        emptyView.setVisibility(allCalls.isEmpty() ? View.VISIBLE : View.GONE);
        groupsList.setVisibility(allCalls.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Orders allCalls by the chosen filter: name, next call (soonest first), creation (newest
     * first), last call (latest first) or member count (largest first).
     */
    void sortCalls() {
        // At -1 the list keeps the order it arrived in, from the server or, after onRestart, from
        // the database.
        if (filterPosition < 0) {
            return;
        }
        // Collections.sort is stable, so groups that compare equal keep their previous order.
        Collections.sort(allCalls, new Comparator<GroupCallDetails>() {
            @Override
            public int compare(GroupCallDetails a, GroupCallDetails b) {
                switch (filterPosition) {
                    case 0:
                        return a.getGroupName().compareToIgnoreCase(b.getGroupName());
                    case 1:
                        return Long.compare(nextCallTime(a), nextCallTime(b));
                    case 2:
                        // b is compared with a, not a with b, so the newest comes first; the same
                        // holds for case 3.
                        return AppUtils.parseDateTime(b.getCreatedTime()).compareTo(AppUtils.parseDateTime(a.getCreatedTime()));
                    case 3:
                        return AppUtils.parseDateTime(b.getLastGroupCall()).compareTo(AppUtils.parseDateTime(a.getLastGroupCall()));
                    default:
                        // Covers position 4 and anything higher. With 3 members in a and 7 in b, 7
                        // - 3 = 4 is positive, so b comes first.
                        return Integer.parseInt(b.getTotalMembers()) - Integer.parseInt(a.getTotalMembers());
                }
            }
        });
    }

    /**
     * Ad hoc groups (SchType 100) and one-time calls already past have no next call and sort last.
     */
    long nextCallTime(GroupCallDetails group) {
        Date start = AppUtils.parseDateTime(group.getStartDateTime());
        // For example, a SchType "0" call that started yesterday gets Long.MAX_VALUE and sorts
        // after every timed call.
        if ("100".equals(group.getSchType()) || ("0".equals(group.getSchType()) && start.before(new Date()))) {
            return Long.MAX_VALUE;
        }
        return start.getTime();
    }

    @Override
    public void onFilterSelected(int position) {
        filterPosition = position;
        // Every chip is redrawn after filterPosition changes.
        filterAdapter.notifyDataSetChanged();
        // Sort first, then filter, because the shown rows are copied from allCalls in its order.
        sortCalls();
        homeAdapter.filter(searchText.getText().toString());
    }

    @Override
    public void onGroupSelected(GroupCallDetails group) {
        Intent intent = new Intent(this, GroupDetailsActivity.class);
        // The group travels as JSON under "grpcall", the same key openLiveCall uses.
        intent.putExtra("grpcall", new Gson().toJson(group));
        intent.putExtra("from", "home");
        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * Dials the whole group, as the group details screen does, after HomeAdapter's balance gate
     * and mute choice. isMute is "1" or "0".
     */
    public void startNow(GroupCall.GroupCallDetails group, String isCallFromBonus, String isMute) {
        // Kept before the network check, so an offline retry through ErrorActivity can replay the
        // same call.
        dialGroup = group;
        dialFromBonus = isCallFromBonus;
        dialMute = isMute;
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, getResources().getString(R.string.strtnow));
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("ConferenceID", group.getGroupId());
        // All values are sent as strings: "true" dials every member, and no redial of everyone is
        // asked for.
        jsonBody.addProperty("IsAll", "true");
        jsonBody.addProperty("MobileNumber", userProfile.getMobileNumber());
        jsonBody.addProperty("IsCallFromBonus", isCallFromBonus);
        jsonBody.addProperty("IsMute", isMute);
        jsonBody.addProperty("IsRedialAll", "false");
        if (networkChecker.isConnected()) {
            dial(group, jsonBody);
        } else {
            AppUtils.dismissProgress();
            // A RESULT_OK from ErrorActivity comes back as request code 405 and calls startNow
            // again with the kept arguments.
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "Home"), dialRequestCode);
        }
    }

    void dial(final GroupCallDetails group, JsonObject jsonBody) {
        TelebuTalkApplication.getApiService().postWithSuffix(userProfile.getAccessToken(), jsonBody, "Dial")
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        AppUtils.dismissProgress();
                        if (!response.isSuccessful()) {
                            if (!showRefusal(response)) {
                                startActivityForResult(new Intent(HomeActivity.this, ErrorActivity.class).putExtra("Name", "Home"), dialRequestCode);
                            }
                            return;
                        }
                        try {
                            JsonObject result = response.body();
                            // A missing Message, Success or CallUUID throws here or below and ends
                            // in the toast of the catch.
                            String message = result.get("Message").getAsString();
                            if (result.get("Success").getAsBoolean()) {
                                // Saved as started with its CallUUID before the live call opens.
                                group.isStarted = "1";
                                group.setCallUuid(result.get("CallUUID").getAsString());
                                dbHelper.reopenDatabase();
                                dbHelper.saveGroupCall(group);
                                dbHelper.close();
                                // Redraws the rows now that this group is marked as started.
                                homeAdapter.notifyDataSetChanged();
                                openLiveCall(group, "home");
                            } else if (message.equalsIgnoreCase("Please Wait, Participants are already in call")) {
                                openLiveCall(group, "Startnow");
                            } else {
                                // Any other refusal shows the server's message as the dialog
                                // title.
                                new ConfirmAlertDialog(HomeActivity.this, 1, drawerLayout).setTitle(message)
                                        .setOkText("ok").setOnOkListener(dismissListener).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        AppUtils.dismissProgress();
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void openLiveCall(GroupCallDetails group, String from) {
        // The live call screen gets the group as JSON and the caller's tag in "from".
        startActivity(new Intent(this, InProgressActivity.class).putExtra("grpcall", new Gson().toJson(group)).putExtra("from", from));
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * 401: the account is deactivated; 403: the server's StatusMessage list. False for any other
     * failure.
     */
    boolean showRefusal(Response<?> response) {
        if (response.code() == 401) {
            AppUtils.showDeactivatedDialog(this, dbHelper, drawerLayout);
        } else if (response.code() == 403) {
            // Passes every StatusMessage header of the reply, with the access token and the app
            // version.
            AppUtils.showListAndRetry(this, drawerLayout, response.headers().values("StatusMessage"),
                    userProfile.getAccessToken(), getResources().getString(R.string.version_name));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Quick talk is offered only when the account allows it (IsAllowQuickCall), as on the
     * shortcut, and needs the contacts.
     */
    void openQuickTalk() {
        if (!TelebuTalkApplication.getPreferences().getString("IsAllowQuickCall", "0").equals("1")) {
            new ConfirmAlertDialog(this, 1, drawerLayout).setTitle("Quick Talk is not available")
                    .setOkText("Ok").setOnOkListener(dismissListener).show();
        } else if (PermissionUtils.requestContactsPermission(this, contactsRequestCode, drawerLayout)) {
            startActivity(new Intent(this, QuickEditMembersActivity.class));
        }
    }

    /**
     * The web login screen scans a QR code, so it needs the camera; it asks the server itself
     * whether a web session is open.
     */
    void openWebLogin() {
        // Same pattern as the contacts request, with code 5.
        if (PermissionUtils.requestCameraPermission(this, cameraRequestCode, drawerLayout)) {
            startActivity(new Intent(this, WebLoginActivity.class).putExtra("IsloggedIn", "0"));
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes whatever item was chosen.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_quick_talk:
                openQuickTalk();
                break;
            case R.id.nav_quick_talk_history:
                startActivity(new Intent(this, QuickTalkHistoryActivity.class));
                break;
            case R.id.nav_web_login:
                openWebLogin();
                break;
            case R.id.nav_recharge:
                startActivity(new Intent(this, InAppPurchaseActivity.class).putExtra("from", "home"));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_user_guide:
                startActivity(new Intent(this, UserGuideActivity.class));
                break;
            case R.id.nav_faqs:
                startActivity(new Intent(this, TermsOfUseActivity.class).putExtra("from", "faqs"));
                break;
            case R.id.nav_about_us:
                startActivity(new Intent(this, TermsOfUseActivity.class).putExtra("from", "aboutus"));
                break;
        }
        // Returning false leaves the tapped item unmarked in the drawer.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMenu:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.btnCreateGroup:
                startActivity(new Intent(this, CreateGroupActivity.class).putExtra("from", "home"));
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;
        }
    }

    /**
     * Other screens save or delete groups in the database (call started or ended, group edited,
     * deleted or left) and the balance may have changed: the list and header follow the database.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only groups already in allCalls are looked up. A group deleted or left elsewhere drops
        // out, but a group not yet listed is not added here.
        List<GroupCallDetails> stored = new ArrayList<>();
        dbHelper.reopenDatabase();
        // Read again, as the balance may have changed on another screen.
        userProfile = dbHelper.getUser();
        for (GroupCallDetails group : allCalls) {
            GroupCallDetails saved = dbHelper.getGroupCall(group.getGroupId());
            if (saved != null) {
                stored.add(saved);
            }
        }
        dbHelper.close();
        updateHeader();
        // showGroups keeps the chosen sort and the current search text.
        showGroups(stored);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving ErrorActivity without RESULT_OK leaves the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == groupsRequestCode) {
            loadGroups();
        } else if (requestCode == dialRequestCode) {
            // Repeats the dial with the arguments kept by the last startNow.
            startNow(dialGroup, dialFromBonus, dialMute);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from an interrupted request, opens nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == contactsRequestCode) {
            // The permission is now granted, so this call opens the screen.
            openQuickTalk();
        } else if (requestCode == cameraRequestCode) {
            openWebLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first and leaves the screen only when the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
