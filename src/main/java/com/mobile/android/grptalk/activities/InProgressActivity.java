/*
 * Runs the live screen of a group call. It fetches the member roster, shows it in five filtered
 * tabs with count badges, keeps an elapsed-time clock and sends host actions such as hang up, mute
 * all and dial all. onCreate loads the user and intent data, starts the live listener and makes
 * the first fetchCallRoom, which refills participants, badges, header and timer. onMessage routes
 * live messages to applyCallStatus or applyCallActions, which overwrite counts in callResponse and
 * patch participants under the open tab's filter. callType is the shared tab code that steers
 * requests, live branches and button roles, and live updates need a callResponse that a fetch has
 * already filled.
 */
package com.mobile.android.grptalk.activities;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.OnCallMembersAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.CallInfo;
import com.mobile.android.grptalk.model.CallStatusResponse;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginLogger;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.LoginTask;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Besides handling its own button clicks, the activity is the LoginTask listener, so live room
 * messages reach it through onMessage and closures through onClose. All mutable call state sits in
 * the fields below and is shared by the network callbacks, the live handlers and the timer task.
 */
public class InProgressActivity extends BaseActivity implements View.OnClickListener, LoginTask.Listener {
    boolean isCallActive = false;
    /**
     * Deserialized from the intent's grpcall extra in onCreate. Its group id goes through
     * Integer.parseInt at every fetchCallRoom call site, so a non-numeric id throws wherever the
     * roster is requested.
     */
    public GroupCall.GroupCallDetails groupCall;
    /**
     * Set when a roster fetch first succeeds. The timer moves callStartDate forward a minute at
     * each whole-minute tick only while this is true.
     */
    boolean isCallStarted = false;
    /**
     * Loaded from the local database in onCreate. Its access token authorizes every API call made
     * here, its mobile number goes into the hangup and mute-all bodies, and showCallEndedDialog
     * compares it with the call creator's number.
     */
    public LoginResponse user;
    /**
     * Lets showCallEndedDialog launch the rating screen at most once for this activity instance.
     */
    boolean ratingShown = false;
    String selectedSequences;
    /**
     * Sent as PageSize in every roster request; the live handlers stop appending new members once
     * the local list reaches the same figure of 100.
     */
    public int pageSize = 100;
    public int pageNumber = 1;
    /**
     * Number of pages for the open tab, recomputed in fetchCallRoom from that tab's count using
     * pages of 10 members.
     */
    public int pageCount = 1;
    String imageUrl;
    /**
     * Latest roster response. Live messages overwrite its count fields, and updateCountBadges,
     * countOnCallMembers, the add-member click and the end dialog read from it. Until a fetch has
     * stored a result here, live updates throw inside their handler's try block and are dropped.
     */
    public CallStatusResponse callResponse;
    int callCount = 0;
    String selectedNumbers;
    /**
     * The list the member adapter is given in bindViews. fetchCallRoom clears and refills it, the
     * live handlers update, append or remove entries, and the mute helpers change flags on its
     * entries, each working on this same list object rather than a new one.
     */
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> participants = new ArrayList<>();
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> pendingParticipants = new ArrayList<>();
    LinearLayout pictureLayout;
    ConstraintLayout topLayout;

    /**
     * pendingMembers, disconnectedMembers, unmutedMembers and handRaisedMembers are recreated
     * empty by setupGroupHeader on each successful fetch.
     */
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> pendingMembers;
    /**
     * The mute helpers update mute and hand-raise flags on this list as well as on participants
     * whenever it is non-null.
     */
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> otherMembers;
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> disconnectedMembers;
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> unmutedMembers;
    public ArrayList<CallStatusResponse.CallStatusResult.CallMember> handRaisedMembers;
    private TextView hangupButton;
    OnCallMembersAdapter membersAdapter;
    ConstraintLayout containerLayout;
    private TextView membersCountText;
    private TextView addMemberText;
    private TextView muteAllText;
    private TextView timerText;
    private TextView backText;
    private TextView groupNameText;
    private ImageView groupIcon;
    private ImageView backImage;

    private RelativeLayout onCallLayout;
    private RelativeLayout searchLayout;
    private EditText searchEditText;
    private ImageButton clearButton;
    /**
     * Mirrors the last value passed to onWindowFocusChanged.
     */
    boolean hasWindowFocus;
    private RelativeLayout membersLayout;
    private TextView onCallCountText;
    private RecyclerView onCallMembersList;
    private Button muteAllButton;
    /**
     * Seconds since the call started. startElapsedTimer seeds it from the server's start and
     * current times, and each tick adds one while any member is on call. A value of -1 stops the
     * display from advancing.
     */
    private long elapsedSeconds = 0L;
    /**
     * Records the action string last passed to hangupCall, muteOrUnmuteAll or muteMembers.
     */
    String lastAction;
    private BottomNavigationView navigationView;
    /**
     * Shared scratch flag for the live handlers. It is reset at the start of each tab branch and
     * set when an existing participant's number contains the incoming number, which decides
     * between updating in place and appending a new entry.
     */
    boolean memberFound = false;
    View countLayoutView2;
    View countLayoutView3;
    View countLayoutView4;
    TextView badgeCount0;
    /**
     * Badge text views indexed by position in the bottom navigation: 0 all members, 1 unmuted, 2
     * on call, 3 hand raised, 4 disconnected. updateCountBadges writes the matching counts into
     * them.
     */
    TextView badgeCount1, badgeCount2, badgeCount3, badgeCount4, handRaisedText;
    BottomNavigationView bottomNav;
    BottomNavigationMenuView bottomNavMenuView;

    BottomNavigationItemView navTab0;
    BottomNavigationItemView navTab1;
    BottomNavigationItemView navTab2;
    BottomNavigationItemView navTab3;
    BottomNavigationItemView navTab4;
    View badgeLayout0;
    View badgeLayout1;
    View badgeLayout2;
    View badgeLayout3;
    View badgeLayout4;
    View navItem0, navItem1;
    NetworkChecker networkChecker;
    DatabaseHelper dbHelper;
    /**
     * Tab code shared by the whole screen: 1 all members, 2 on call, 3 disconnected, 4 unmuted, 5
     * hand raised. It is sent as Type in roster requests, picks the branch in both live handlers,
     * and sets the header text and the role of the multi-purpose button in updateCountBadges.
     */
    int callType;
    String callMobile;
    /**
     * Parsed from the server time of each successful fetch and used by computeDurations as the
     * point members' join minutes are measured to. The timer moves it forward a minute at each
     * whole-minute tick.
     */
    Date callStartDate;
    String serverTime;
    private TextView searchIcon;

    ProgressBar progressBar;
    FirebaseAnalytics analytics;
    /**
     * Read from the MaxConcurrency preference, which defaults to "20", and reduced by one, so the
     * default gives 19. It is passed on to the add-members screen.
     */
    int maxConcurrency;
    /**
     * Values copied out of the last live message or action response. The live handlers fill the
     * member fields before their tab branch reads them, and each action callback rewrites
     * successFlag and responseMessage.
     */
    String memberName, mobileNumber, callStatus, muteStatus, onHoldStatus, joinTime, callDirection, memberType, sequenceNumber, successFlag, responseMessage;
    String startTime;
    AppEventsLogger eventLogger;
    /**
     * showCallEndedDialog builds its dialog only while both of these are null. Once successDialog
     * is set, later end signals do not show another one.
     */
    ConfirmAlertDialog successDialog;
    AlertDialog dialog;
    LoginTask signalClient;
    /**
     * Replaced by each startElapsedTimer call, which first cancels the previous task and timer.
     * The live handlers and hangupCall cancel timerTask when the call ends, and onDestroy cancels
     * elapsedTimer.
     */
    TimerTask timerTask;
    Timer elapsedTimer;
    /**
     * Worked out from the share of unmuted members whenever counts change, and set again on a
     * successful mute-all response. A click on the header mic sends unmuteall when this is true
     * and muteall otherwise.
     */
    boolean allMuted = false;
    /**
     * Cleared before leaving or sending an action (back, home, hang up, mute) and set again in
     * onResume. onWindowFocusChanged does nothing while it is false, so focus changes in between
     * neither switch to picture-in-picture nor restore the full layout.
     */
    public boolean isForeground = true;
    /**
     * The intent's from extra. exitToHome compares it with "home" to choose between going back and
     * starting HomeActivity.
     */
    String origin;
    Handler handler;
    /**
     * Views of the compact layout shown in picture-in-picture. The fetch callback and both live
     * handlers write the group, host and count text into them.
     */
    TextView pipGroupName;
    TextView pipHostName;
    TextView pipOnCallCount;
    TextView pipHandRaisedCount;
    TextView pipOnNotCallCount;
    /**
     * Every resume, including returns from the add-members and rating screens, refetches the open
     * tab with an empty search, so the roster reflects changes made while the activity was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        isResumed = true;
        fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the timer stops its task from posting updates to the views of a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Request code 3 is used for the add-members screen and 412 for the rating screen. Code 408
     * sends the user home when its result is not OK, and the other listed codes are accepted and
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 3:
                break;

            case 408:
                if(resultCode != RESULT_OK) {
                    // FLAG_ACTIVITY_CLEAR_TOP reuses a HomeActivity already in the task and
                    // removes the activities above it. Finishing first takes this screen off the
                    // stack before the transition animation runs.
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("from", "loader");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                }
                break;
            case 412:
                // An OK return from the rating screen marks the call as no longer started in the
                // database and goes home.
                if (resultCode == RESULT_OK) {
                    exitToHome(true);
                }
                break;

            case 404:
                if(lastAction != null) {
                    lastAction.equalsIgnoreCase("");
                }
                break;

            case 405:
            case 410:
                break;
        }
    }
    /**
     * A plan status of "0" hides the host controls. INVISIBLE keeps the layout space of the three
     * header controls, while GONE removes the mute-all button from layout. fetchCallRoom calls
     * this after its badge update on each successful fetch.
     */
    void hideAdminControls() {
        if (AppUtils.getPlanStatus(groupCall).equals("0")) {
            addMemberText.setVisibility(View.INVISIBLE);
            muteAllText.setVisibility(View.INVISIBLE);
            hangupButton.setVisibility(View.INVISIBLE);
            muteAllButton.setVisibility(View.GONE);
        }
    }
    /**
     * Clearing isForeground before the back navigation keeps onWindowFocusChanged from switching
     * to picture-in-picture while the activity is leaving.
     */
    @Override
    public void onBackPressed() {
        isForeground = false;
        super.onBackPressed();

    }


    /**
     * Display size in pixels, captured in onCreate. moveIndicator sizes and places the tab
     * indicator from screenWidth.
     */
    int screenHeight;
    int screenWidth;
    View indicatorView;
    /**
     * Selecting a tab sets callType, refetches that tab, hides its badge, moves the indicator and
     * clears the search box. The menu's item order maps positions to tab codes 1, 4, 2, 5, 3, so
     * indicator positions and badge indexes differ from the codes. Clearing the box runs its
     * TextWatcher, whose empty-text branch calls reloadCurrentTab and fetches the tab again.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each case ends by returning true, so the tapped item is shown as selected.
            switch (item.getItemId()) {
                case R.id.on_call_members:
                    callType = 1;
                    muteAllButton.setVisibility(View.GONE);
                    fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                    badgeCount0.setVisibility(View.GONE);
                    searchEditText.setText("");
                    moveIndicator(1);
                    return true;

                case R.id.muted_members:
                    callType = 4;
                    // The unmuted tab shows the multi-purpose button unless the plan status is
                    // "0". After a successful fetch, updateCountBadges hides it again if the
                    // unmuted count is zero.
                    if (AppUtils.getPlanStatus(groupCall).equals("0")) {

                        muteAllButton.setVisibility(View.GONE);
                    }else {
                        muteAllButton.setVisibility(View.VISIBLE);
                    }
                    fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                    badgeCount1.setVisibility(View.GONE);
                    moveIndicator(2);
                    searchEditText.setText("");
                    break;

                case R.id.call_lifted_members:
                    callType = 2;
                    muteAllButton.setVisibility(View.GONE);
                    fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                    badgeCount2.setVisibility(View.GONE);
                    moveIndicator(3);
                    searchEditText.setText("");
                    break;

                case R.id.hand_rise_members:
                    callType = 5;
                    muteAllButton.setVisibility(View.GONE);
                    fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                    badgeCount3.setVisibility(View.GONE);
                    moveIndicator(4);
                    searchEditText.setText("");
                    break;

                case R.id.call_hangup_members:
                    callType = 3;
                    muteAllButton.setVisibility(View.GONE);
                    fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                    badgeCount4.setVisibility(View.GONE);
                    moveIndicator(5);
                    searchEditText.setText("");
                    break;

                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Requests one page of the call room for tab code type and rebuilds the screen from it. The
     * relative URL carries the group id, tab code, page size and number, search text and call
     * UUID, and is sent with the user's token through getQrLoginWithSuffix. isRefresh only picks
     * which progress view is shown first; by the time the request is queued the modal progress has
     * been dismissed again, so the inline progressBar stays visible until a callback path hides
     * it.
     */
    private void fetchCallRoom(final boolean isRefresh, int groupCallID, final int type, String searchText, String callUUID) {
        // The all-members tab does not offer the multi-purpose button, so it is hidden before the
        // request goes out.
        if(type == 1) {
            muteAllButton.setVisibility(View.GONE);

        }

        if(isRefresh) {
            AppUtils.dismissProgress();
            AppUtils.showProgress(this, "Please wait...");
        } else {
            progressBar.setVisibility(View.VISIBLE);

        }
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");
        // With group 42, tab 1, the default paging and call UUID u, this yields
        // GetGroupCallRoom?GroupCallID=42&Type=1&PageSize=100&PageNumber=1&SearchText=&CallUUID=u.
        String url = "GetGroupCallRoom?GroupCallID="+groupCallID+"&Type="+type+"&PageSize="+pageSize+"&PageNumber="+pageNumber+"&SearchText="+searchText+"&CallUUID="+callUUID;
        // The replaced text is discarded; the request uses the URL as built
        url.replaceAll("\\s+", "%20");
        AppUtils.dismissProgress();

        progressBar.setVisibility(View.VISIBLE);
        // user must already be loaded, which onCreate does before its first fetch. The same token
        // is sent with every request from this screen.
        Call<CallStatusResponse> apiCall = TelebuTalkApplication.getApiService().getQrLoginWithSuffix(user.getAccessToken(), url);
        apiCall.enqueue(new Callback<CallStatusResponse>() {
            @Override
            public void onResponse(Call<CallStatusResponse> call, Response<CallStatusResponse> response) {
                AppUtils.dismissProgress();

                if(response != null) {
                    try {
                        callResponse = response.body();
                        // callMobile holds the response's success string here ("true" or "false").
                        // An empty body, or one without a status, throws and is handled by the
                        // catch below.
                        callMobile = callResponse.getResponse().getStatus();
                        // responseMessage is the text shown in the toast when the status comes
                        // back "false".
                        responseMessage = callResponse.getResponse().getMsg();
                        if(callMobile != null) {
                            isLoaded = true;

                            // A "true" status rebuilds the screen, and the order of steps matters.
                            // callStartDate must be set before computeDurations measures join
                            // minutes, and callResponse must be stored before the header and
                            // badges read its counts.
                            if(callMobile.equalsIgnoreCase("true")) {
                                progressBar.setVisibility(View.GONE);
                                isCallStarted = true;
                                groupCall.setIsMuteDial("" + callCount);

                                // callStartDate takes the server's current time rather than the
                                // call start, so join durations are measured up to the moment of
                                // this response. startTime and serverTime seed the timer in
                                // startElapsedTimer.
                                callStartDate = AppUtils.parseDateTime(callResponse.getResult().getServerTime());
                                serverTime = callResponse.getResult().getServerTime();
                                startTime = callResponse.getResult().getStartTime();

                                // With contacts permission, each member that has a number gets its
                                // name replaced by the display name of the first matching device
                                // contact. Members with no match keep the name from the server.
                                for (int i = 0; i < callResponse.getResult().getMembers().size(); i++) {
                                    if (hasContactsPermission && callResponse.getResult().getMembers().get(i).getToNum() != null && !callResponse.getResult().getMembers().get(i).getToNum().equalsIgnoreCase("")) {
                                        ContentResolver contentResolver = getContentResolver();

                                        String contactNumbers = callResponse.getResult().getMembers().get(i).getToNum();

                                        // PhoneLookup's filter URI takes the number as a path
                                        // segment, so Uri.encode escapes characters such as + and
                                        // spaces.
                                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumbers));

                                        Cursor cursor = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

                                        if (cursor != null) {
                                            if (cursor.moveToFirst()) {
                                                callResponse.getResult().getMembers().get(i).setMember((cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))));
                                            }
                                            // The cursor is closed whether or not a row matched,
                                            // so each member's lookup releases its query before
                                            // the next one.
                                            if (cursor != null && !cursor.isClosed()) {
                                                cursor.close();
                                            }
                                        }
                                    }
                                    if (callResponse.getResult().getModerator().equalsIgnoreCase("moderator")) {
                                        pipHostName.setText(callResponse.getResult().getMembers().get(i).getMember());
                                    }
                                }

                                // Process all members here
                                participants.clear();
                                participants.addAll(callResponse.getResult().getMembers());
                                // computeDurations updates the entries in place and returns the
                                // list it was given, so participants still refers to the list
                                // object handed to the adapter.
                                participants = computeDurations(participants);
                                // Each member typed moderator is swapped into index 0, trading
                                // places with the member there. With one moderator at index 3 of
                                // [a,b,c,m], the result is [m,b,c,a]. With several moderators, the
                                // last one found ends up first.
                                for (int members = 0; members < participants.size(); members++) {
                                    if (participants.get(members).getType().equalsIgnoreCase("moderator")) {
                                        Collections.swap(participants, members, 0);
                                    }
                                }
                                // Page count is the ceiling of the open tab's count divided by 10.
                                // For 23 members, 23/10 is 2 and 23%10 is 3, which adds 1, giving
                                // 3; a count of 20 gives 2. A null count fails on intValue and
                                // ends in the catch below.
                                switch (type) {
                                    case 1:
                                        pageCount = (callResponse.getResult().getAllMembersCount().intValue() / 10) + ((callResponse.getResult().getAllMembersCount().intValue() % 10 > 0) ? 1 : 0);
                                        break;
                                    case 2:
                                        pageCount = (callResponse.getResult().getOnCallCount().intValue() / 10) + ((callResponse.getResult().getOnCallCount().intValue() % 10 > 0) ? 1 : 0);
                                        break;
                                    case 3:
                                        pageCount = (callResponse.getResult().getHangUpCount().intValue() / 10) + ((callResponse.getResult().getHangUpCount().intValue() % 10 > 0) ? 1 : 0);
                                        break;
                                    case 4:
                                        pageCount = (callResponse.getResult().getUnMuteCount().intValue() / 10) + ((callResponse.getResult().getUnMuteCount().intValue() % 10 > 0) ? 1 : 0);
                                        break;
                                    case 5:
                                        pageCount = (callResponse.getResult().getHandRaiseCount().intValue() / 10) + ((callResponse.getResult().getHandRaiseCount().intValue() % 10 > 0) ? 1 : 0);
                                        break;
                                }

                                // These read the callResponse just stored. refreshMemberList comes
                                // after them so the adapter learns the tab code before it redraws
                                // the rebuilt list.
                                setupGroupHeader();
                                updateCountBadges();

                                refreshMemberList(type);

                                // The host line ends up showing the group's creator. The on-call
                                // figure here is counted from this page's members with status
                                // inprogress, while live messages later replace it with the
                                // server's in-progress count.
                                pipGroupName.setText(groupCall.getGroupName());
                                pipHostName.setText(groupCall.getCreatedBy());
                                pipOnNotCallCount.setText(callResponse.getResult().getHangUpCount()+"");
                                pipOnCallCount.setText(countOnCallMembers()+"");
                                pipHandRaisedCount.setText(callResponse.getResult().getHandRaiseCount()+"");

                                hideAdminControls();
                                // The clock is restarted and re-seeded from the server times after
                                // each successful fetch, so every refresh resynchronises the
                                // displayed duration.
                                startElapsedTimer();
                                AppUtils.dismissProgress();
                            }
                            else if(callMobile.equalsIgnoreCase("false")){
                                // A "false" status empties the list and shows the server's
                                // message. Counts, badges and the timer keep their previous
                                // values.
                                participants.clear();
                                membersAdapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                                onCallCountText.setText("");
                                muteAllButton.setVisibility(View.GONE);

                                Toast.makeText(getApplicationContext(), ""+responseMessage, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A missing status string leaves the list as it was and shows the
                            // generic error text.
                            AppUtils.dismissProgress();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<CallStatusResponse> call, Throwable e) {
                // On a network failure only the progress views are hidden. No message is shown and
                // the previous roster stays on screen.
                AppUtils.dismissProgress();
                isLoaded = true;

                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Sizes the indicator to a tenth of the screen width and places it under tab position pos (1
     * to 5), with a left margin of (screenWidth/20)*(4*pos-3). On a 1080-pixel screen the
     * indicator is 108 wide: pos 1 gives margin 54 and centre 108, and pos 2 gives margin 270 and
     * centre 324, the centres of the first two fifths of the width.
     */
    private void moveIndicator(int pos) {
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(screenWidth / 10, screenWidth / 30);
        relParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        relParams.setMargins(((screenWidth / 20) * ((pos * 4) - 3)), 0, 0, 0);
        indicatorView.setLayoutParams(relParams);
        indicatorView.setVisibility(View.VISIBLE);
    }

    // MEMBER STATUS CHANGES Listener
    private void applyCallStatus(String statuses) {
        // Parses a call_status or conf_digits message and applies it on the main thread, whatever
        // thread delivered it. Counts are copied into callResponse first. Then the open tab's
        // branch updates, removes or appends the matching participant under that tab's filter, and
        // finally the end-of-call check and the mic icon are worked out. Any exception, such as a
        // message arriving before the first successful fetch, is caught at the bottom and drops
        // the rest of the update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result member is a JSON string that holds JSON. toString keeps its
                    // quotes and escapes, and removing the backslashes restores the inner quotes.
                    // For {"result":"{\"mute\":1}"} this gives {"mute":1} wrapped in one pair of
                    // quotes, which parseMemberStatus cuts off. Backslashes inside any value are
                    // removed as well.
                    final String json = new Gson().fromJson(statuses, JsonObject.class).get("result").toString().replace("\\r\\n", "").replace("\\", "");
                    final CallInfo callInfo = parseMemberStatus(json);
                    // A fresh member object is built for each message, so an appended entry never
                    // shares state with earlier ones. The inner classes need their enclosing
                    // instances, hence the chain through newCall and newResult.
                    final CallStatusResponse newCall = new CallStatusResponse();
                    final CallStatusResponse.CallStatusResult newResult = newCall.new CallStatusResult();
                    final CallStatusResponse.CallStatusResult.CallMember newMember = newResult.new CallMember();

                    memberName = callInfo.member;
                    mobileNumber = callInfo.number;
                    callStatus = callInfo.callStatus;
                    muteStatus = callInfo.mute;
                    imageUrl = callInfo.imageUrl;
                    onHoldStatus = callInfo.onHold;
                    joinTime = callInfo.memberJoinTime;
                    callDirection = callInfo.direction;
                    memberType = callInfo.memberType;
                    sequenceNumber = callInfo.seqNo;

                    // Update all the counts
                    callResponse.getResult().setAllMembersCount(callInfo.allMembersCount);
                    callResponse.getResult().setUnMuteCount(callInfo.unmuteCount);
                    callResponse.getResult().setOnCallCount(callInfo.inproCount);
                    callResponse.getResult().setHandRaiseCount(callInfo.handriseCount);
                    callResponse.getResult().setHangUpCount(callInfo.hangupCount);

                    membersCountText.setText(callInfo.inproCount + " member(s) on call");
                    pipOnNotCallCount.setText(callInfo.hangupCount+"");
                    pipOnCallCount.setText(callInfo.inproCount+"");
                    pipHandRaisedCount.setText(callInfo.handriseCount+"");


                    updateCountBadges();

                    // Each branch applies the filter of the open tab. The all-members tab keeps
                    // every reported member, and the other tabs drop a matched member whose new
                    // state no longer belongs in the tab.
                    switch (callType) {
                        case 1: // All Members
                            // All-members tab: every participant whose number contains the
                            // incoming one is overwritten with the message's values. An unknown
                            // member is appended while the list holds fewer than 100 entries.
                            onCallCountText.setText(callInfo.allMembersCount + " member(s)");
                            memberFound = false;
                            for (int i = 0; i < participants.size(); i++) {
                                // Matching is by substring, so a stored 9912345 matches an
                                // incoming 12345, and an incoming empty number matches every
                                // entry.
                                if (participants.get(i).getToNum().contains(callInfo.number)) {
                                    memberFound = true;
                                    participants.get(i).setMember(memberName);
                                    participants.get(i).setCallStatus(callStatus);
                                    participants.get(i).setMemberJoinTime(joinTime);
                                    participants.get(i).setDirection(callDirection);
                                    participants.get(i).setImageUrl(imageUrl);
                                    // mute and onhold arrive as the text of an integer: "1"
                                    // becomes "true" and any other value becomes "false".
                                    if (muteStatus.equalsIgnoreCase("1")) {
                                        participants.get(i).setMute("true");
                                    } else {
                                        participants.get(i).setMute("false");
                                    }

                                    if (onHoldStatus.equalsIgnoreCase("1")) {
                                        participants.get(i).setOnHold("true");
                                    } else {
                                        participants.get(i).setOnHold("false");
                                    }

                                    participants.get(i).setType("");
                                    participants.get(i).setType(memberType);

                                    // The adapter is redrawn once for each matching entry, after
                                    // that entry's fields are set.
                                    refreshMemberList(callType);
                                }
                            }
                            if (!memberFound) {
                                // Once the list holds 100 entries, a new member is not shown until
                                // the next fetch; 100 equals the page size requested.
                                if (participants.size() < 100) {
                                    newMember.setMember(memberName);
                                    newMember.setToNum(mobileNumber);
                                    newMember.setDirection(callDirection);
                                    newMember.setCallStatus(callStatus);
                                    newMember.setMemberJoinTime(joinTime);
                                    newMember.setImageUrl(imageUrl);
                                    if (muteStatus.equalsIgnoreCase("1")) {
                                        newMember.setMute("true");
                                    } else {
                                        newMember.setMute("false");
                                    }

                                    if (onHoldStatus.equalsIgnoreCase("1")) {
                                        newMember.setOnHold("true");
                                    } else {
                                        newMember.setOnHold("false");
                                    }

                                    newMember.setType("");
                                    newMember.setType(memberType);
                                    newMember.setSeqNo(sequenceNumber);

                                    participants.add(newMember);

                                    refreshMemberList(callType);
                                }
                            }
                            break;

                        // Unmuted tab: a matched member is kept and updated only while in progress
                        // with mute "0", and a muted or disconnected member is removed. Unknown
                        // members are appended under the same condition.
                        case 4: // Muted Members
                            onCallCountText.setText(callInfo.unmuteCount + " member(s) on unmute");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("inprogress")) {
                                        if (muteStatus.equalsIgnoreCase("0")) {

                                            participants.get(mems).setMember(memberName);
                                            participants.get(mems).setCallStatus(callStatus);
                                            participants.get(mems).setMemberJoinTime(joinTime);
                                            participants.get(mems).setDirection(callDirection);
                                            participants.get(mems).setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setMute("true");
                                            } else {
                                                participants.get(mems).setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setOnHold("true");
                                            } else {
                                                participants.get(mems).setOnHold("false");
                                            }

                                            participants.get(mems).setType(memberType);

                                            membersAdapter.notifyDataSetChanged();
                                        } else {

                                            // Removing at the loop index shifts the following
                                            // entries down by one, so the entry that moves into
                                            // this slot is not examined for the same message.
                                            participants.remove(mems);
                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    } else {

                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {
                                        if (muteStatus.equalsIgnoreCase("0")) {


                                            newMember.setMember(memberName);
                                            newMember.setToNum(mobileNumber);
                                            newMember.setDirection(callDirection);
                                            newMember.setCallStatus(callStatus);
                                            newMember.setMemberJoinTime(joinTime);
                                            newMember.setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                newMember.setMute("true");
                                            } else {
                                                newMember.setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                newMember.setOnHold("true");
                                            } else {
                                                newMember.setOnHold("false");
                                            }

                                            newMember.setType(memberType);
                                            newMember.setSeqNo(sequenceNumber);

                                            participants.add(newMember);

                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;

                        // On-call tab: a matched member is kept and updated while its status is
                        // inprogress and removed otherwise. Unknown in-progress members are
                        // appended.
                        case 2: // On Call Members
                            onCallCountText.setText(callInfo.inproCount + " member(s) on call");
                            memberFound = false;
                            for (int users = 0; users < participants.size(); users++) {
                                if (participants.get(users).getToNum().contains(callInfo.number)) {

                                    memberFound = true;

                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        participants.get(users).setMember(memberName);
                                        participants.get(users).setCallStatus(callStatus);
                                        participants.get(users).setMemberJoinTime(joinTime);
                                        participants.get(users).setDirection(callDirection);
                                        participants.get(users).setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            participants.get(users).setMute("true");
                                        } else {
                                            participants.get(users).setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            participants.get(users).setOnHold("true");
                                        } else {
                                            participants.get(users).setOnHold("false");
                                        }

                                        participants.get(users).setType(memberType);

                                        membersAdapter.notifyDataSetChanged();
                                    } else {

                                        participants.remove(users);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        newMember.setMember(memberName);
                                        newMember.setToNum(mobileNumber);
                                        newMember.setDirection(callDirection);
                                        newMember.setCallStatus(callStatus);
                                        newMember.setMemberJoinTime(joinTime);
                                        newMember.setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMute("true");
                                        } else {
                                            newMember.setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            newMember.setOnHold("true");
                                        } else {
                                            newMember.setOnHold("false");
                                        }

                                        newMember.setType(memberType);
                                        newMember.setSeqNo(sequenceNumber);

                                        participants.add(newMember);

                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Disconnected tab: the filter is status completed, so a member who
                        // reconnects leaves this tab and one who hangs up joins it.
                        case 3: // Hangup Members
                            onCallCountText.setText(callInfo.hangupCount + " member(s) disconnected");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("completed")) {

                                        participants.get(mems).setMember(memberName);
                                        participants.get(mems).setCallStatus(callStatus);
                                        participants.get(mems).setMemberJoinTime(joinTime);
                                        participants.get(mems).setDirection(callDirection);
                                        participants.get(mems).setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            participants.get(mems).setMute("true");
                                        } else {
                                            participants.get(mems).setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            participants.get(mems).setOnHold("true");
                                        } else {
                                            participants.get(mems).setOnHold("false");
                                        }

                                        participants.get(mems).setType(memberType);

                                        membersAdapter.notifyDataSetChanged();
                                    } else {

                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("completed")) {


                                        newMember.setMember(memberName);
                                        newMember.setToNum(mobileNumber);
                                        newMember.setDirection(callDirection);
                                        newMember.setCallStatus(callStatus);
                                        newMember.setMemberJoinTime(joinTime);
                                        newMember.setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMute("true");
                                        } else {
                                            newMember.setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            newMember.setOnHold("true");
                                        } else {
                                            newMember.setOnHold("false");
                                        }

                                        newMember.setType(memberType);
                                        newMember.setSeqNo(sequenceNumber);

                                        participants.add(newMember);

                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Hand-raised tab: the filter is an in-progress member with mute "1", so
                        // unmuting a member removes them from this tab.
                        case 5: // Handraise Members
                            onCallCountText.setText(callInfo.handriseCount + " member(s) handraised");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        if (muteStatus.equalsIgnoreCase("1")) {

                                            participants.get(mems).setMember(memberName);
                                            participants.get(mems).setCallStatus(callStatus);
                                            participants.get(mems).setMemberJoinTime(joinTime);
                                            participants.get(mems).setDirection(callDirection);
                                            participants.get(mems).setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setMute("true");
                                            } else {
                                                participants.get(mems).setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setOnHold("true");
                                            } else {
                                                participants.get(mems).setOnHold("false");
                                            }
                                            participants.get(mems).setType(memberType);

                                            membersAdapter.notifyDataSetChanged();
                                        } else {
                                            participants.remove(mems);
                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMember(memberName);
                                            newMember.setToNum(mobileNumber);
                                            newMember.setDirection(callDirection);
                                            newMember.setCallStatus(callStatus);
                                            newMember.setMemberJoinTime(joinTime);
                                            newMember.setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                newMember.setMute("true");
                                            } else {
                                                newMember.setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                newMember.setOnHold("true");
                                            } else {
                                                newMember.setOnHold("false");
                                            }

                                            newMember.setType(memberType);
                                            newMember.setSeqNo(sequenceNumber);

                                            participants.add(newMember);

                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // The end-of-call dialog opens only when the message reports no member in
                    // progress and none dialing, and the member's direction is outbound. The timer
                    // task is then cancelled so the clock stops.
                    if (callInfo.inproCount == 0) {
                        if (callInfo.dialingCount == 0) {
                            if (callDirection.equalsIgnoreCase("outbound")) {

                                showCallEndedDialog();
                                if (timerTask != null) {
                                    timerTask.cancel();
                                }
                            }
                        }
                    }

                    try {
                        int percentageCount = 0;
                        // The mic icon reflects the share of unmuted members among all members but
                        // one. With 11 members and 5 unmuted, 500/10 is 50, so the open mic shows
                        // and allMuted is false; with 4 unmuted it is 40 and the muted icon shows.
                        // A total of 1 divides by zero and lands in the catch, which shows the
                        // open mic.
                        percentageCount = callInfo.unmuteCount * 100 / (callInfo.allMembersCount - 1);
                        if (percentageCount >= 50) {
                            muteAllText.setBackgroundResource(R.drawable.ic_mic);
                            allMuted = false;
                        } else {
                            muteAllText.setBackgroundResource(R.drawable.ic_mic_mute);
                            allMuted = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        muteAllText.setBackgroundResource(R.drawable.ic_mic);
                        allMuted = false;
                    }

                } catch (Exception e) {
                    // Parse errors and a missing callResponse end here. Fields already written
                    // above keep their new values.
                    e.printStackTrace();
                }
            }
        });
    }

    // MEMBER ACTIONS Listener
    private void applyCallActions(String actions) {
        // Applies a call_actions message the same way as applyCallStatus, with the same per-tab
        // filters, but parses it with parseMemberActions. When is_all is "1", the local patch is
        // followed by a full refetch of the open tab.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result string is unwrapped the same way as for status messages.
                    final String json = new Gson().fromJson(actions, JsonObject.class).get("result").toString().replace("\\r\\n", "").replace("\\", "");

                    final CallInfo callInfo = parseMemberActions(json);
                    final CallStatusResponse newCall = new CallStatusResponse();
                    final CallStatusResponse.CallStatusResult newResult = newCall.new CallStatusResult();
                    final CallStatusResponse.CallStatusResult.CallMember newMember = newResult.new CallMember();

                    memberName = callInfo.member;
                    mobileNumber = callInfo.number;
                    callStatus = callInfo.callStatus;
                    muteStatus = callInfo.mute;
                    imageUrl = callInfo.imageUrl;
                    onHoldStatus = callInfo.onHold;
                    joinTime = callInfo.memberJoinTime;
                    callDirection = callInfo.direction;
                    memberType = callInfo.memberType;
                    sequenceNumber = callInfo.seqNo;

                    // Update all the counts
                    callResponse.getResult().setAllMembersCount(callInfo.allMembersCount);
                    callResponse.getResult().setUnMuteCount(callInfo.unmuteCount);
                    callResponse.getResult().setOnCallCount(callInfo.inproCount);
                    callResponse.getResult().setHandRaiseCount(callInfo.handriseCount);
                    callResponse.getResult().setHangUpCount(callInfo.hangupCount);

                    membersCountText.setText(callInfo.inproCount + " member(s) on call");
                    pipOnNotCallCount.setText(callInfo.hangupCount+"");
                    pipOnCallCount.setText(callInfo.inproCount+"");
                    pipHandRaisedCount.setText(callInfo.handriseCount+"");
                    updateCountBadges();


                    String action = callInfo.confAction;

                    switch (callType) {
                        // Same all-members rule as for status messages: every containing match is
                        // overwritten, and unknown members are appended below 100 entries.
                        case 1: // All Members
                            onCallCountText.setText(callInfo.allMembersCount + " member(s)");
                            memberFound = false;
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).getToNum().contains(callInfo.number)) {
                                    memberFound = true;
                                    participants.get(i).setMember(memberName);
                                    participants.get(i).setCallStatus(callStatus);
                                    participants.get(i).setMemberJoinTime(joinTime);
                                    participants.get(i).setDirection(callDirection);
                                    participants.get(i).setImageUrl(imageUrl);
                                    if (muteStatus.equalsIgnoreCase("1")) {
                                        participants.get(i).setMute("true");
                                    } else {
                                        participants.get(i).setMute("false");
                                    }

                                    if (onHoldStatus.equalsIgnoreCase("1")) {
                                        participants.get(i).setOnHold("true");
                                    } else {
                                        participants.get(i).setOnHold("false");
                                    }

                                    participants.get(i).setType(memberType);
                                    refreshMemberList(callType);
                                }
                            }
                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    newMember.setMember(memberName);
                                    newMember.setToNum(mobileNumber);
                                    newMember.setDirection(callDirection);
                                    newMember.setCallStatus(callStatus);
                                    newMember.setMemberJoinTime(joinTime);
                                    newMember.setImageUrl(imageUrl);
                                    if (muteStatus.equalsIgnoreCase("1")) {
                                        newMember.setMute("true");
                                    } else {
                                        newMember.setMute("false");
                                    }

                                    if (onHoldStatus.equalsIgnoreCase("1")) {
                                        newMember.setOnHold("true");
                                    } else {
                                        newMember.setOnHold("false");
                                    }

                                    newMember.setType(memberType);
                                    newMember.setSeqNo(sequenceNumber);
                                    participants.add(newMember);

                                    refreshMemberList(callType);
                                }
                            }
                            break;

                        // Unmuted tab, as for status messages: an entry is kept only while in
                        // progress with mute "0" and removed otherwise.
                        case 4: // Muted Members
                            onCallCountText.setText(callInfo.unmuteCount + " member(s) on unmute");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("inprogress")) {
                                        if (muteStatus.equalsIgnoreCase("0")) {

                                            participants.get(mems).setMember(memberName);
                                            participants.get(mems).setCallStatus(callStatus);
                                            participants.get(mems).setMemberJoinTime(joinTime);
                                            participants.get(mems).setDirection(callDirection);
                                            participants.get(mems).setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setMute("true");
                                            } else {
                                                participants.get(mems).setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setOnHold("true");
                                            } else {
                                                participants.get(mems).setOnHold("false");
                                            }

                                            participants.get(mems).setType(memberType);

                                            membersAdapter.notifyDataSetChanged();
                                        } else {

                                            participants.remove(mems);
                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    } else {

                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {
                                        if (muteStatus.equalsIgnoreCase("0")) {

                                            newMember.setMember(memberName);
                                            newMember.setToNum(mobileNumber);
                                            newMember.setDirection(callDirection);
                                            newMember.setCallStatus(callStatus);
                                            newMember.setMemberJoinTime(joinTime);
                                            newMember.setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                newMember.setMute("true");
                                            } else {
                                                newMember.setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                newMember.setOnHold("true");
                                            } else {
                                                newMember.setOnHold("false");
                                            }

                                            newMember.setType(memberType);
                                            newMember.setSeqNo(sequenceNumber);

                                            participants.add(newMember);

                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;

                        // On-call tab: an entry is kept while inprogress and removed otherwise.
                        case 2: // On Call Members
                            onCallCountText.setText(callInfo.inproCount + " member(s) on call");
                            memberFound = false;
                            for (int users = 0; users < participants.size(); users++) {
                                if (participants.get(users).getToNum().contains(callInfo.number)) {

                                    memberFound = true;

                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        participants.get(users).setMember(memberName);
                                        participants.get(users).setCallStatus(callStatus);
                                        participants.get(users).setMemberJoinTime(joinTime);
                                        participants.get(users).setDirection(callDirection);
                                        participants.get(users).setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            participants.get(users).setMute("true");
                                        } else {
                                            participants.get(users).setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            participants.get(users).setOnHold("true");
                                        } else {
                                            participants.get(users).setOnHold("false");
                                        }

                                        participants.get(users).setType(memberType);
                                        membersAdapter.notifyDataSetChanged();
                                    } else {

                                        participants.remove(users);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        newMember.setMember(memberName);
                                        newMember.setToNum(mobileNumber);
                                        newMember.setDirection(callDirection);
                                        newMember.setCallStatus(callStatus);
                                        newMember.setMemberJoinTime(joinTime);
                                        newMember.setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMute("true");
                                        } else {
                                            newMember.setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            newMember.setOnHold("true");
                                        } else {
                                            newMember.setOnHold("false");
                                        }

                                        newMember.setType(memberType);
                                        newMember.setSeqNo(sequenceNumber);
                                        participants.add(newMember);

                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Disconnected tab: entries are kept and appended while their status is
                        // completed.
                        case 3: // Hangup Members
                            onCallCountText.setText(callInfo.hangupCount + " member(s) disconnected");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("completed")) {

                                        participants.get(mems).setMember(memberName);
                                        participants.get(mems).setCallStatus(callStatus);
                                        participants.get(mems).setMemberJoinTime(joinTime);
                                        participants.get(mems).setDirection(callDirection);
                                        participants.get(mems).setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            participants.get(mems).setMute("true");
                                        } else {
                                            participants.get(mems).setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            participants.get(mems).setOnHold("true");
                                        } else {
                                            participants.get(mems).setOnHold("false");
                                        }

                                        participants.get(mems).setType(memberType);

                                        membersAdapter.notifyDataSetChanged();
                                    } else {

                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("completed")) {


                                        newMember.setMember(memberName);
                                        newMember.setToNum(mobileNumber);
                                        newMember.setDirection(callDirection);
                                        newMember.setCallStatus(callStatus);
                                        newMember.setMemberJoinTime(joinTime);
                                        newMember.setImageUrl(imageUrl);
                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMute("true");
                                        } else {
                                            newMember.setMute("false");
                                        }

                                        if (onHoldStatus.equalsIgnoreCase("1")) {
                                            newMember.setOnHold("true");
                                        } else {
                                            newMember.setOnHold("false");
                                        }

                                        newMember.setType(memberType);
                                        newMember.setSeqNo(sequenceNumber);

                                        participants.add(newMember);

                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Hand-raised tab: entries are kept and appended while in progress with
                        // mute "1".
                        case 5: // Handraise Members
                            onCallCountText.setText(callInfo.handriseCount + " member(s) handraised");
                            memberFound = false;
                            for (int mems = 0; mems < participants.size(); mems++) {
                                if (participants.get(mems).getToNum().contains(callInfo.number)) {

                                    memberFound = true;
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        if (muteStatus.equalsIgnoreCase("1")) {

                                            participants.get(mems).setMember(memberName);
                                            participants.get(mems).setCallStatus(callStatus);
                                            participants.get(mems).setMemberJoinTime(joinTime);
                                            participants.get(mems).setDirection(callDirection);
                                            participants.get(mems).setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setMute("true");
                                            } else {
                                                participants.get(mems).setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                participants.get(mems).setOnHold("true");
                                            } else {
                                                participants.get(mems).setOnHold("false");
                                            }
                                            participants.get(mems).setType(memberType);

                                            membersAdapter.notifyDataSetChanged();
                                        } else {
                                            participants.remove(mems);
                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        participants.remove(mems);
                                        membersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            if (!memberFound) {
                                if (participants.size() < 100) {
                                    if (callStatus.equalsIgnoreCase("inprogress")) {

                                        if (muteStatus.equalsIgnoreCase("1")) {
                                            newMember.setMember(memberName);
                                            newMember.setToNum(mobileNumber);
                                            newMember.setDirection(callDirection);
                                            newMember.setCallStatus(callStatus);
                                            newMember.setMemberJoinTime(joinTime);
                                            newMember.setImageUrl(imageUrl);
                                            if (muteStatus.equalsIgnoreCase("1")) {
                                                newMember.setMute("true");
                                            } else {
                                                newMember.setMute("false");
                                            }

                                            if (onHoldStatus.equalsIgnoreCase("1")) {
                                                newMember.setOnHold("true");
                                            } else {
                                                newMember.setOnHold("false");
                                            }

                                            newMember.setType(memberType);
                                            newMember.setSeqNo(sequenceNumber);

                                            participants.add(newMember);

                                            membersAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // Same end condition as for status messages: nobody in progress or dialing, on
                    // a message for an outbound member.
                    if (callInfo.inproCount == 0) {
                        if (callInfo.dialingCount == 0) {
                            if (callDirection.equalsIgnoreCase("outbound")) {

                                showCallEndedDialog();
                                if (timerTask != null) {
                                    timerTask.cancel();
                                }
                            }
                        }
                    }

                    // For is_all "1" the whole tab is refetched with an empty search. When the
                    // fetch returns, it replaces the list patched above.
                    if (callInfo.isAll.equalsIgnoreCase("1")) {

                        fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());

                    }

                    try {
                        int percentageCount = 0;
                        percentageCount = callInfo.unmuteCount * 100 / (callInfo.allMembersCount - 1);
                        if (percentageCount >= 50) {
                            muteAllText.setBackgroundResource(R.drawable.ic_mic);
                            allMuted = false;
                        } else {
                            muteAllText.setBackgroundResource(R.drawable.ic_mic_mute);
                            allMuted = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        muteAllText.setBackgroundResource(R.drawable.ic_mic);
                        allMuted = false;
                    }

                } catch (Exception e) {
                    // Any failure while parsing or applying the action drops the rest of the
                    // update; values already written stay.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds views and wires the click listeners. It must run after onCreate has set
     * bottomNavMenuView, because the badge layouts are inflated against it and its first five
     * children receive them. The adapter is created here over participants, with the activity and
     * the container layout.
     */
    private void bindViews() {
        this.hangupButton = (TextView) findViewById(R.id.tv_call_hangup);
        this.hangupButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.hangupButton);
        this.membersCountText = (TextView) findViewById(R.id.tv_members_count);
        this.addMemberText = (TextView) findViewById(R.id.tv_add_member);
        this.addMemberText.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.addMemberText);
        this.muteAllText = (TextView) findViewById(R.id.tv_muteall);
        this.muteAllText.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.muteAllText);
        this.timerText = (TextView) findViewById(R.id.tv_timer);
        this.backText = (TextView) findViewById(R.id.tv_back);
        this.groupIcon = (ImageView) findViewById(R.id.img_group_icon);
        this.groupNameText = (TextView) findViewById(R.id.tv_group_name);
        this.onCallLayout = (RelativeLayout) findViewById(R.id.rl_on_call);
        this.searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        this.searchEditText = (EditText) findViewById(R.id.et_search_member);
        this.membersLayout = (RelativeLayout) findViewById(R.id.rl_members);
        this.onCallCountText = (TextView) findViewById(R.id.tv_on_call_members_count);
        this.muteAllButton = (Button) findViewById(R.id.btn_mute_all);
        this.muteAllButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.muteAllButton);
        this.navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        this.clearButton = (ImageButton) findViewById(R.id.imgBtnClear);
        this.clearButton.setOnClickListener(this);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.backImage = (ImageView) findViewById(R.id.img_back);
        this.backImage.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.backImage);
        this.containerLayout = (ConstraintLayout) findViewById(R.id.container);
        this.searchIcon = (TextView) findViewById(R.id.search_icon);
        this.pictureLayout = (LinearLayout) findViewById(R.id.lytpicture);
        this.handRaisedText = (TextView) findViewById(R.id.txthandraised);
        this.topLayout = (ConstraintLayout) findViewById(R.id.top);
        pipGroupName = (TextView) findViewById(R.id.txtpipgroupname);
        pipHostName = (TextView) findViewById(R.id.txtpiphostname);
        pipOnNotCallCount = (TextView) findViewById(R.id.txtpiponnotcallcount);
        pipOnCallCount = (TextView) findViewById(R.id.txtpiponcallcount);
        pipHandRaisedCount = (TextView) findViewById(R.id.txtpiphandraisedcount);

        onCallMembersList = (RecyclerView) findViewById(R.id.rv_on_call_members);
        indicatorView = findViewById(R.id.view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        this.onCallMembersList.setLayoutManager(layoutManager);

        this.onCallMembersList.setItemAnimator(new DefaultItemAnimator());
        this.onCallMembersList.setLayoutManager(new LinearLayoutManager(this));
        this.membersAdapter = new OnCallMembersAdapter(this.participants, this, containerLayout);
        this.onCallMembersList.setAdapter(this.membersAdapter);

        // Inflating with attachToRoot false applies the menu view's layout parameters without
        // attaching the badge. Each badge is added to its item view below.
        this.badgeLayout0 = LayoutInflater.from(this).inflate(R.layout.count_layout0, this.bottomNavMenuView, false);
        this.badgeLayout1 = LayoutInflater.from(this).inflate(R.layout.count_layout1, this.bottomNavMenuView, false);
        this.badgeLayout2 = LayoutInflater.from(this).inflate(R.layout.count_layout2, this.bottomNavMenuView, false);
        this.badgeLayout3 = LayoutInflater.from(this).inflate(R.layout.count_layout3, this.bottomNavMenuView, false);
        this.badgeLayout4 = LayoutInflater.from(this).inflate(R.layout.count_layout4, this.bottomNavMenuView, false);

        this.badgeCount0 = (TextView) this.badgeLayout0.findViewById(R.id.tv_unread_count0);
        this.badgeCount1 = (TextView) this.badgeLayout1.findViewById(R.id.tv_unread_count1);
        this.badgeCount2 = (TextView) this.badgeLayout2.findViewById(R.id.tv_unread_count2);
        this.badgeCount3 = (TextView) this.badgeLayout3.findViewById(R.id.tv_unread_count3);
        this.badgeCount4 = (TextView) this.badgeLayout4.findViewById(R.id.tv_unread_count4);

        // Attach a count badge to each navigation item
        this.navItem0 = this.bottomNavMenuView.getChildAt(0);
        this.navItem1 = this.bottomNavMenuView.getChildAt(1);
        this.countLayoutView2 = this.bottomNavMenuView.getChildAt(2);
        this.countLayoutView3 = this.bottomNavMenuView.getChildAt(3);
        this.countLayoutView4 = this.bottomNavMenuView.getChildAt(4);
        // The menu needs at least five items. In order, they are the tabs with codes 1, 4, 2, 5
        // and 3, matching badges 0 to 4 and indicator positions 1 to 5.
        this.navTab0 = (BottomNavigationItemView) this.navItem0;
        this.navTab1 = (BottomNavigationItemView) this.navItem1;
        this.navTab2 = (BottomNavigationItemView) this.countLayoutView2;
        this.navTab3 = (BottomNavigationItemView) this.countLayoutView3;
        this.navTab4 = (BottomNavigationItemView) this.countLayoutView4;
        this.navTab0.addView(this.badgeLayout0);
        this.navTab1.addView(this.badgeLayout1);
        this.navTab2.addView(this.badgeLayout2);
        this.navTab3.addView(this.badgeLayout3);
        this.navTab4.addView(this.badgeLayout4);
        // The badges and the multi-purpose button start hidden until the first counts arrive.
        this.muteAllButton.setVisibility(View.GONE);
        this.badgeCount0.setVisibility(View.GONE);
        this.badgeCount1.setVisibility(View.GONE);
        this.badgeCount2.setVisibility(View.GONE);
        this.badgeCount3.setVisibility(View.GONE);
        this.badgeCount4.setVisibility(View.GONE);
    }

    /**
     * Resets the helper lists and fills the header with the on-call count and the group name.
     * Picasso loads the group image with a circular crop, or loads the pre-loader drawable itself
     * when the group has no image path.
     */
    private void setupGroupHeader() {
        pendingMembers = new ArrayList<>();
        disconnectedMembers = new ArrayList<>();
        unmutedMembers = new ArrayList<>();
        handRaisedMembers = new ArrayList<>();

        membersCountText.setText(callResponse.getResult().getOnCallCount() + " member(s) on call");
        groupNameText.setText(groupCall.getGroupName());
        if (groupCall.getGroupImagePath() != null && !groupCall.getGroupImagePath().equals("")) {
            Picasso.get().load(groupCall.getGroupImagePath()).placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(groupIcon);

        } else {
            Picasso.get().load(R.drawable.ic_profile_pre_loader).placeholder(R.drawable.ic_profile_pre_loader).transform(new CircleTransform()).into(groupIcon);

        }
    }

    /**
     * Shows a badge for each count above zero, then hides the open tab's badge and sets the mic
     * icon from the unmuted share. It then sets the tab header and the multi-purpose button: the
     * disconnected tab offers Dial All, the unmuted tab Mute All and the hand-raised tab Unmute
     * All. Each appears only when the plan status is not "0" and the tab's count is above zero,
     * and onClick acts on that label. A null count throws out to the caller's catch.
     */
    private void updateCountBadges() {

        if (callResponse.getResult().getAllMembersCount() > 0) {
            this.badgeCount0.setVisibility(View.VISIBLE);
            badgeCount0.setText(callResponse.getResult().getAllMembersCount()+"");
        } else {
            this.badgeCount0.setVisibility(View.GONE);
        }
        if (callResponse.getResult().getUnMuteCount() > 0) {
            this.badgeCount1.setVisibility(View.VISIBLE);
            badgeCount1.setText(callResponse.getResult().getUnMuteCount()+"");
        } else {
            this.badgeCount1.setVisibility(View.GONE);
        }
        if (callResponse.getResult().getOnCallCount() > 0) {
            this.badgeCount2.setVisibility(View.VISIBLE);
            badgeCount2.setText(callResponse.getResult().getOnCallCount()+"");
        } else {
            this.badgeCount2.setVisibility(View.GONE);
        }
        if (callResponse.getResult().getHandRaiseCount() > 0) {
            this.badgeCount3.setVisibility(View.VISIBLE);
            badgeCount3.setText(callResponse.getResult().getHandRaiseCount()+"");
        } else {
            this.badgeCount3.setVisibility(View.GONE);
        }
        if (callResponse.getResult().getHangUpCount() > 0) {
            this.badgeCount4.setVisibility(View.VISIBLE);
            badgeCount4.setText(callResponse.getResult().getHangUpCount()+"");
        } else {
            this.badgeCount4.setVisibility(View.GONE);
        }
        try {
            int percentageCount = 0;
            // With 9 members and 2 unmuted, 200/8 is 25, below 50, so the muted icon shows and
            // allMuted becomes true. The next header mic click then sends unmuteall.
            percentageCount = callResponse.getResult().getUnMuteCount() * 100 / (callResponse.getResult().getAllMembersCount() - 1);
            if(percentageCount >= 50) {
                muteAllText.setBackgroundResource(R.drawable.ic_mic);
                allMuted = false;
            } else {
                muteAllText.setBackgroundResource(R.drawable.ic_mic_mute);
                allMuted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            muteAllText.setBackgroundResource(R.drawable.ic_mic);
            allMuted = false;
        }

        switch (callType) {
            case 1:
                onCallCountText.setText(callResponse.getResult().getAllMembersCount() + " member(s)");
                this.badgeCount0.setVisibility(View.GONE);
                muteAllButton.setVisibility(View.GONE);
                break;
            case 2:
                onCallCountText.setText(callResponse.getResult().getOnCallCount() + " member(s) on call");
                this.badgeCount2.setVisibility(View.GONE);
                muteAllButton.setVisibility(View.GONE);

                break;
            case 3:
                onCallCountText.setText(callResponse.getResult().getHangUpCount() + " member(s) disconnected");
                this.badgeCount4.setVisibility(View.GONE);
                if(!AppUtils.getPlanStatus(groupCall).equals("0") && callResponse.getResult().getHangUpCount() > 0) {
                    muteAllButton.setVisibility(View.VISIBLE);
                    muteAllButton.setText("Dial All");
                } else {
                    muteAllButton.setVisibility(View.GONE);
                }
                break;
            case 4:
                onCallCountText.setText(callResponse.getResult().getUnMuteCount() + " member(s) on unmute");
                this.badgeCount1.setVisibility(View.GONE);
                if(!AppUtils.getPlanStatus(groupCall).equals("0") && callResponse.getResult().getUnMuteCount() > 0) {
                    muteAllButton.setVisibility(View.VISIBLE);
                    muteAllButton.setText("Mute All");
                } else {
                    muteAllButton.setVisibility(View.GONE);
                }
                break;
            case 5:
                onCallCountText.setText(callResponse.getResult().getHandRaiseCount() + " member(s) handraised");
                this.badgeCount3.setVisibility(View.GONE);
                if(!AppUtils.getPlanStatus(groupCall).equals("0") && callResponse.getResult().getHandRaiseCount() > 0) {
                    muteAllButton.setVisibility(View.VISIBLE);
                    muteAllButton.setText("Unmute All");
                } else {
                    muteAllButton.setVisibility(View.GONE);
                }
                break;

        }
    }
    /**
     * Sets each member's joined minutes to AppUtils.minutesBetween from the member's join time to
     * callStartDate, cast to int. An empty join time, or the one fixed join-time string compared
     * here, gives 0. The list is changed in place and returned, and a null list is returned as is.
     */
    ArrayList<CallStatusResponse.CallStatusResult.CallMember> computeDurations(ArrayList<CallStatusResponse.CallStatusResult.CallMember> members) {
        if (members != null) {
            for (CallStatusResponse.CallStatusResult.CallMember member : members) {
                if (!member.getMemberJoinTime().equals("") && !member.getMemberJoinTime().equals("1/1/1900 12:00:00 AM")) {

                    Date joinedDate = AppUtils.parseDateTime(member.getMemberJoinTime());
                    long fullMinutes = AppUtils.minutesBetween(joinedDate, callStartDate);
                    member.setJoinedMinutes((int) fullMinutes);

                } else {
                    member.setJoinedMinutes(0);
                }
            }
        }
        return members;
    }
    /**
     * Posts a Hangup request for the whole conference with the user's number and the call UUID.
     * For "hangupall" a progress dialog is shown, and the response, success or failure alike,
     * cancels the timer task and opens the end-of-call dialog. Other actions return without
     * changing the screen.
     */
    public void hangupCall(final String action) {
        lastAction = action;

        isForeground = false;
        String message = "";

        if(action.equalsIgnoreCase("hangupall")) {
            message = "Hangup All";
            AppUtils.showProgress(this, message);
        }
        String url = "Hangup?";
        url = url.replaceAll("\\s+", "%20");
        JsonObject params = new JsonObject();
        params.addProperty("ConferenceID", groupCall.getGroupId());
        params.addProperty("IsAll", "True");
        params.addProperty("MobileNumber", user.getMobileNumber());
        params.addProperty("CallUUID", groupCall.getCallUuid());

        Call<JsonObject> apiCall = TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), params, url);

        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Progress is dismissed first in both callbacks, so the dialog closes whatever the
                // outcome.
                AppUtils.dismissProgress();
                try {
                    final JsonObject result = response.body();

                    // Success is read as JSON text. A boolean true becomes "true" and maps to "1",
                    // and false maps to "0". A string value keeps its quotes, as in "\"True\"",
                    // and matches neither; a missing key becomes "null". Message is read only for
                    // the two mapped values.
                    successFlag = result.get("Success")+"";
                    if(successFlag.equalsIgnoreCase("True")) {
                        successFlag = "1";
                    } else if(successFlag.equalsIgnoreCase("False")) {
                        successFlag = "0";
                    }
                    if (successFlag.equalsIgnoreCase("1")) {

                        responseMessage = result.get("Message").getAsString();
                    } else if (successFlag.equalsIgnoreCase("0")) {

                        responseMessage = result.get("Message").getAsString();

                    }

                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("0")) {

                            if (action.equalsIgnoreCase("hangupall")) {
                                if(timerTask != null) {
                                    timerTask.cancel();
                                }

                                showCallEndedDialog();
                            } else {
                                return;
                            }

                        } else {
                            if (action.equalsIgnoreCase("hangupall")) {
                                if(action.equalsIgnoreCase("hangupall")) {
                                    if(timerTask != null) {
                                        timerTask.cancel();
                                    }

                                    showCallEndedDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), ""+responseMessage, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                AppUtils.dismissProgress();
            }
        });
    }

    /**
     * With refresh true, the group call is saved with its started flag set to "0" before leaving.
     * Without refresh, a screen opened from home is simply closed with a backward animation;
     * otherwise HomeActivity is started with CLEAR_TOP and the from extra "loader".
     */
    public void exitToHome(boolean refresh) {
        if(refresh) {
            // The database is reopened for the save and closed after it, the same open, use, close
            // pattern onCreate follows when loading the user.
            dbHelper.reopenDatabase();
            groupCall.setIsStarted("0");
            dbHelper.saveGroupCall(groupCall);
            dbHelper.close();
        }
        if(origin != null & origin.equalsIgnoreCase("home") && !refresh) {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        } else {

            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("from", "loader");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
        }
    }
    /**
     * Backs the header mic control. It posts MuteUnMute for the whole conference, with IsMute
     * False for unmuteall and True for any other action. On success it sets the mic icon and
     * allMuted and updates the mute flag of every non-moderator in participants and otherMembers;
     * unmuteall also clears their raised hands. A failure response changes nothing and shows no
     * message.
     */
    void muteOrUnmuteAll(final String action) {
        lastAction = action;
        isForeground = false;
        String message = "";

        if(action.equalsIgnoreCase("muteall")) {
            message = "Muting All";
            AppUtils.showProgress(this, message);
        } else if(action.equalsIgnoreCase("unmuteall")) {
            message = "Unmuting All";
            AppUtils.showProgress(this, message);
        }
        String url = "MuteUnMute?";
        url = url.replaceAll("\\s+", "%20");
        JsonObject params = new JsonObject();
        params.addProperty("ConferenceID", groupCall.getGroupId());
        params.addProperty("IsAll", "True");
        params.addProperty("MobileNumber", user.getMobileNumber());
        params.addProperty("CallUUID", groupCall.getCallUuid());
        if(action.equalsIgnoreCase("unmuteall")) {
            params.addProperty("IsMute", "False");
        } else {
            params.addProperty("IsMute", "True");
        }

        // The body goes to the MuteUnMute suffix with the user's token. Both callbacks dismiss the
        // progress dialog before anything else.
        Call<JsonObject> apiCall = TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), params, url);

        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                AppUtils.dismissProgress();
                try {
                    final JsonObject result = response.body();

                    successFlag = result.get("Success")+"";
                    if(successFlag.equalsIgnoreCase("True")) {
                        successFlag = "1";
                    } else if(successFlag.equalsIgnoreCase("False")) {
                        successFlag = "0";
                    }
                    if (successFlag.equalsIgnoreCase("1")) {

                        responseMessage = result.get("Message").getAsString();
                    } else if (successFlag.equalsIgnoreCase("0")) {

                        responseMessage = result.get("Message").getAsString();

                    }

                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("1")) {
                            if (action.equalsIgnoreCase("muteall")) {
                                muteAllText.setBackgroundResource(R.drawable.ic_mic_mute);

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.handrisealerttext), Toast.LENGTH_SHORT).show();
                                allMuted = true;

                                for (CallStatusResponse.CallStatusResult.CallMember mems : participants) {
                                    if (!mems.getType().equalsIgnoreCase("moderator")) {

                                        mems.setMute("true");
                                    }
                                }
                                if (otherMembers != null) {
                                    for (CallStatusResponse.CallStatusResult.CallMember others : otherMembers) {
                                        if (!others.getType().equalsIgnoreCase("moderator")) {

                                            others.setMute("true");
                                        }
                                    }
                                }

                            } else if (action.equalsIgnoreCase("unmuteall")) {
                                muteAllText.setBackgroundResource(R.drawable.ic_mic);

                                for (CallStatusResponse.CallStatusResult.CallMember mems1 : participants) {
                                    if (!mems1.getType().equalsIgnoreCase("moderator")) {

                                        mems1.setMute("false");
                                        mems1.setHandRaise("");
                                    }
                                }
                                if (otherMembers != null) {
                                    for (CallStatusResponse.CallStatusResult.CallMember others : otherMembers) {
                                        if (!others.getType().equalsIgnoreCase("moderator")) {

                                            others.setMute("false");
                                            others.setHandRaise("");
                                        }
                                    }
                                }
                                allMuted = false;

                            }
                        }
                    } else {

                        Toast.makeText(getApplicationContext(), "Something went worng.", Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                AppUtils.dismissProgress();
            }
        });
    }
    /**
     * Backs the tab's multi-purpose button. It posts MuteUnMute with IsAll False and the numbers
     * and sequence numbers of the loaded participants, so only members listed in the open tab are
     * targeted. The action strings are the button labels, and any label other than "Unmute All"
     * sends IsMute True. On success, non-moderators' flags change locally as in muteOrUnmuteAll,
     * but the mic icon and allMuted are left unchanged.
     */
    void muteMembers(final String action) {
        lastAction = action;
        isForeground = false;
        String message = "";
        if(action.equalsIgnoreCase("Mute All")) {
            message = "Muting All";
            AppUtils.showProgress(this, message);
        } else if(action.equalsIgnoreCase("Unmute All")) {
            message = "Unmuting All";
            AppUtils.showProgress(this, message);
        }
        String url = "MuteUnMute?";
        url = url.replaceAll("\\s+", "%20");
        JsonObject params = new JsonObject();
        params.addProperty("ConferenceID", groupCall.getGroupId());
        selectedNumbers = "";
        // Numbers are joined with commas and the trailing comma is removed. Members 111 and 222
        // with sequence numbers 3 and 7 give "111,222" and "3,7", and an empty list sends two
        // empty strings.
        for(CallStatusResponse.CallStatusResult.CallMember mem : participants) {
            selectedNumbers = selectedNumbers + mem.getToNum() + ",";
        }
        if(selectedNumbers.length() > 0) {
            selectedNumbers = selectedNumbers.substring(0, selectedNumbers.length() - 1);
        }

        selectedSequences = "";
        for(CallStatusResponse.CallStatusResult.CallMember mem : participants) {
            selectedSequences = selectedSequences + mem.getSeqNo() + ",";
        }
        if(selectedSequences.length() > 0) {
            selectedSequences = selectedSequences.substring(0, selectedSequences.length() - 1);
        }

        params.addProperty("IsAll", "False");
        params.addProperty("MobileNumber", selectedNumbers);
        params.addProperty("CallUUID", groupCall.getCallUuid());
        params.addProperty("SequenceNumber", selectedSequences);

        if(action.equalsIgnoreCase("Unmute All")) {
            params.addProperty("IsMute", "False");
        } else {
            params.addProperty("IsMute", "True");
        }

        // The member list and sequence list travel in the same request. The response mapping
        // matches the other action callbacks.
        Call<JsonObject> apiCall = TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), params, url);

        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                AppUtils.dismissProgress();
                try {
                    final JsonObject result = response.body();

                    successFlag = result.get("Success")+"";
                    if(successFlag.equalsIgnoreCase("True")) {
                        successFlag = "1";
                    } else if(successFlag.equalsIgnoreCase("False")) {
                        successFlag = "0";
                    }
                    if (successFlag.equalsIgnoreCase("1")) {

                        responseMessage = result.get("Message").getAsString();
                    } else if (successFlag.equalsIgnoreCase("0")) {

                        responseMessage = result.get("Message").getAsString();

                    }

                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("1")) {
                            if (action.equalsIgnoreCase("Mute All")) {

                                for (CallStatusResponse.CallStatusResult.CallMember mems : participants) {
                                    if (!mems.getType().equalsIgnoreCase("moderator")) {

                                        mems.setMute("true");
                                    }
                                }
                                if (otherMembers != null) {
                                    for (CallStatusResponse.CallStatusResult.CallMember others : otherMembers) {
                                        if (!others.getType().equalsIgnoreCase("moderator")) {

                                            others.setMute("true");
                                        }
                                    }
                                }

                            } else if (action.equalsIgnoreCase("Unmute All")) {

                                for (CallStatusResponse.CallStatusResult.CallMember mems1 : participants) {
                                    if (!mems1.getType().equalsIgnoreCase("moderator")) {

                                        mems1.setMute("false");
                                        mems1.setHandRaise("");
                                    }
                                }
                                if (otherMembers != null) {
                                    for (CallStatusResponse.CallStatusResult.CallMember others : otherMembers) {
                                        if (!others.getType().equalsIgnoreCase("moderator")) {

                                            others.setMute("false");
                                            others.setHandRaise("");
                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        Toast.makeText(getApplicationContext(), "Something went worng.", Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                AppUtils.dismissProgress();
            }
        });
    }
    /**
     * Turns the unwrapped text of a status message into a CallInfo. The outer quotes are cut with
     * substring, and the required keys are read with getString or getInt, so a missing or mistyped
     * key throws, is caught, and the partly filled object is returned. conf_id and
     * member_join_time use optInt and optString, which give 0 and "" when absent. The pending
     * fields are reset to "" and isMuted to "false".
     */
    public CallInfo parseMemberStatus(String result) {
        CallInfo operation = new CallInfo();

        try {
            JSONObject jObj = new JSONObject(result.substring(1, result.length()-1));

            // Reading channel_name first lets onMessage route a message even when later keys are
            // missing.
            operation.channelName = jObj.getString("channel_name");
            operation.direction = jObj.getString("direction");
            // Inbound members are identified by from_num and others by to_num; this number is what
            // the live handlers match participants against.
            if (operation.direction.equalsIgnoreCase("inbound")) {

                operation.number = jObj.getString("from_num");
                operation.member = jObj.getString("member");

            } else {


                operation.member = jObj.getString("member");
                operation.number = jObj.getString("to_num");
            }

            // mute and onhold are stored as the decimal text of their integers, the form the live
            // handlers compare with "1" and "0".
            operation.mute = jObj.getInt("mute") + "";
            operation.isMuted = "false";
            operation.callStatus = jObj.getString("call_status");
            operation.confRoom = jObj.getString("conf_room");
            operation.member = jObj.getString("member");
            operation.pendingAction = "";
            operation.confAction = "";
            operation.pendingStatus = "";

            //Conference Stats
            operation.inproCount = jObj.getInt("inpro_count");
            operation.dialingCount = jObj.getInt("dialing_count");
            operation.unmuteCount = jObj.getInt("unmute_count");
            operation.muteCount = jObj.getInt("mute_count");
            operation.handriseCount = jObj.getInt("handrise_count");
            operation.allMembersCount = jObj.getInt("all_members_count");
            operation.hangupCount =  jObj.getInt("hangup_count");
            operation.privateCount = jObj.getInt("private_count");

            // Member details
            operation.imageUrl = jObj.getString("image_url");
            operation.isHandrise = jObj.getInt("is_handrise");
            operation.onHold = jObj.getInt("onhold")+"";
            operation.memberType  =jObj.getString("member_type");
            operation.confId = jObj.optInt("conf_id");
            operation.memberJoinTime = jObj.optString("member_join_time");
            Log.e("inpro.IsMember", ""+operation.isMember);
            Log.e("mute,daaf", operation.mute + "," + operation.isMuted);
            // The sequence number is kept as text; it is set on appended members and later sent by
            // muteMembers.
            operation.seqNo = ""+jObj.getInt("seqno");
            return operation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operation;
    }

    /**
     * Scrolls to scrollPosition when it indexes an existing row, then tells the adapter the tab
     * code and redraws. With an empty list nothing is scrolled.
     */
    void refreshMemberList (int type) {

            if(scrollPosition >= 0 && scrollPosition < participants.size()) {
                onCallMembersList.scrollToPosition(scrollPosition);
            }
        membersAdapter.setCallState(type);
        membersAdapter.notifyDataSetChanged();

    }

    /**
     * Turns a call_actions message into a CallInfo. It reads is_all and conf_action right after
     * channel_name and also requires IsModerator, so an action message lacking any of these stops
     * parsing at that key. The result keeps channelName and any fields read before the failing
     * key; the ones after it are not set.
     */
    public CallInfo parseMemberActions(String result) {
        CallInfo operation = new CallInfo();

        try {
            JSONObject jObj = new JSONObject(result.substring(1, result.length()-1));
            operation.channelName = jObj.getString("channel_name");
            operation.isAll = jObj.getInt("is_all")+"";
            operation.direction = jObj.getString("direction");
            operation.confAction = jObj.getString("conf_action");
            // Inbound calls take the number from from_num, other directions from to_num.
            // is_all and conf_action are read only by this parser.
            if (operation.direction.equalsIgnoreCase("inbound")) {

                operation.number = jObj.getString("from_num");
                operation.member = jObj.getString("member");
            } else {


                operation.member = jObj.getString("member");
                operation.number = jObj.getString("to_num");
            }

            operation.mute = jObj.getInt("mute") + "";
            operation.callStatus = jObj.getString("call_status");
            operation.isModerator = jObj.getInt("IsModerator") + "";
            operation.confId = jObj.optInt("conf_id");
            operation.inproCount = jObj.getInt("inpro_count");
            operation.dialingCount = jObj.getInt("dialing_count");
            operation.unmuteCount = jObj.getInt("unmute_count");
            operation.muteCount = jObj.getInt("mute_count");
            operation.handriseCount = jObj.getInt("handrise_count");
            operation.allMembersCount = jObj.getInt("all_members_count");
            operation.hangupCount =  jObj.getInt("hangup_count");
            operation.isHandrise = jObj.getInt("is_handrise");
            operation.confRoom = jObj.getString("conf_room");
            operation.privateCount = jObj.getInt("private_count");
            operation.imageUrl = jObj.getString("image_url");
            operation.memberJoinTime = jObj.optString("member_join_time");
            operation.onHold = jObj.getInt("onhold")+"";
            operation.memberType  =jObj.getString("member_type");
            Log.e("inpro.IsMember", ""+operation.isMember);
            Log.e("mute,daaf", operation.mute + "," + operation.isMuted);
            operation.seqNo = jObj.getInt("seqno")+"";
            return operation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operation;
    }

    /**
     * Routes each live message by its channel name. The message is parsed here only to read
     * channel_name, using the status parser even for action messages because that key comes first;
     * the raw text is then handed on and parsed again on the main thread. call_status and
     * conf_digits go to applyCallStatus, call_actions to applyCallActions, and other channels are
     * ignored. A message with no result member throws out of this method.
     */
    @Override
    public void onMessage(String response) {
        final String json = new Gson().fromJson(response, JsonObject.class).get("result").toString().replace("\\r\\n", "").replace("\\", "");
        CallInfo callInfo = parseMemberStatus(json);
        if(callInfo.channelName != null) {
            if(callInfo.channelName.equalsIgnoreCase("call_status") || callInfo.channelName.equalsIgnoreCase("conf_digits")) {
                applyCallStatus(response);
            } else if(callInfo.channelName.equalsIgnoreCase("call_actions")) {
                applyCallActions(response);
            }
        }
    }

    /**
     * Closing of the live connection is not handled, so the screen keeps its last state.
     */
    @Override
    public void onClose(String error) {

    }
    boolean isResumed = false;
    boolean isRefreshPending = false;
    boolean needsRefresh = false;
    /**
     * Set in onCreate from the contacts permission check and read before each contact name lookup
     * in fetchCallRoom.
     */
    public boolean hasContactsPermission = false;
    /**
     * Row index that refreshMemberList scrolls to when it falls inside the list.
     */
    int scrollPosition = 0;
    /**
     * True on API 26 and above when the device reports the picture-in-picture feature; pipBuilder
     * is created only then.
     */
    boolean supportsPip = false;
    PictureInPictureParams.Builder pipBuilder = null;
    /**
     * Set by showCallEndedDialog. It blocks picture-in-picture and makes the end dialog reappear
     * when the window regains focus.
     */
    boolean callEnded = false;
    private boolean isLoaded = true;
    /**
     * Enters picture-in-picture only once onResume has run and the device supports it, using an
     * aspect ratio of 1600:2100, about 0.76, so the window is taller than wide. setAspectRatio
     * changes the builder itself, so the second build carries the ratio.
     */
    void enterPictureInPicture () {
        if (getApplicationContext()!= null && isResumed) {
            if(supportsPip) {
                Rational rational = new Rational(1600, 2100);

                pipBuilder.setAspectRatio(rational).build();
                enterPictureInPictureMode(pipBuilder.build());
            }
        }
    }

    /**
     * Seeds elapsedSeconds from the server time minus the call start time, both parsed with the
     * US-locale pattern MM/dd/yyyy hh:mm:ss aa. A start at 10:00:00 AM and a server time of
     * 10:02:05 AM on the same day give 125 seconds. An empty start time gives 0, and a parse
     * failure keeps the previous value. It then replaces any running task and timer and ticks once
     * a second after a one-second delay.
     */
    void startElapsedTimer() {
        Date joinedDate;
        Date callDate;
        Date endDate;
        try {

            SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
            if(startTime.equalsIgnoreCase("")) {
                joinedDate = new Date();
                callDate = new Date();
            } else {
                joinedDate = dateFormatter.parse(startTime);
                endDate = dateFormatter.parse(serverTime);
                callDate = endDate;
            }
            long millis =  callDate.getTime() - joinedDate.getTime();
            // Integer division turns milliseconds into whole seconds, dropping any partial second.
            elapsedSeconds = millis / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on its own background thread, so each tick posts its work to
                // the main thread before touching views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (elapsedSeconds != -1) {
                            // The clock pauses while countOnCallMembers finds nobody in progress
                            // in the last fetched list.
                            if (countOnCallMembers() != 0) {

                                String timerValue = "";
                                elapsedSeconds++;
                                // 754 seconds give 0 hours, 12 minutes and 34 seconds, shown as
                                // "12:34". 3725 seconds give 1, 2 and 5, formatted as "02:05" and
                                // then prefixed to "1:02:05". 4330 seconds give "1:12:10". Hours
                                // are never padded.
                                int hours = (int) (elapsedSeconds / 3600);
                                int minutes = (int) ((elapsedSeconds % 3600) / 60);
                                int seconds = (int) elapsedSeconds % 60;

                                // At each whole minute, once the call has started, the reference
                                // time for join durations moves forward by one minute.
                                if (seconds == 0 && isCallStarted) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(callStartDate);
                                    cal.add(Calendar.MINUTE, 1);

                                    callStartDate = cal.getTime();
                                }
                                if (minutes < 10) {
                                    timerValue = "0" + minutes + ":" + seconds;
                                    if (seconds < 10) {
                                        timerValue = "0" + minutes + ":" + "0" + seconds;
                                    }
                                } else {
                                    if (seconds < 10) {
                                        timerValue = minutes + ":" + "0" + seconds;
                                    } else {
                                        if(hours > 0) {
                                            timerValue = hours + ":" +  minutes + ":" + seconds;
                                        } else {
                                            timerValue = minutes + ":" + seconds;
                                        }

                                    }
                                }
                                if (hours > 0 && (minutes < 10 || seconds < 10)) {
                                    timerValue = hours + ":" + timerValue;
                                }
                                timerText.setText(timerValue);
                            }
                        }
                    }
                });
            }
        };
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        // A new Timer is created only after the old one is cancelled, so just one clock ticks at a
        // time.
        elapsedTimer = new Timer();
        elapsedTimer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Dispatches clicks. The multi-purpose button acts on its current label, which
     * updateCountBadges sets; the header mic acts on allMuted; and the clear button empties the
     * search, restores the search icon and reloads the open tab.
     */
    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.img_back:
                this.onBackPressed();
                break;

            case R.id.btn_mute_all:
                CharSequence buttonText = muteAllButton.getText();

                // The labels compared here are the exact texts updateCountBadges writes, so the
                // two places must change together.
                if (buttonText.equals("Unmute All")) {
                    muteMembers("Unmute All");
                } else if (buttonText.equals("Mute All")) {
                    muteMembers("Mute All");
                } else if (muteAllButton.getText().equals("Dial All")) {
                    dialAll();
                }
                break;

            case R.id.tv_add_member:
                analytics.logEvent("InProgressCall_AddMembers", bundle);
                eventLogger.logEvent("InProgressCall_AddMembers");
                // The add-members screen receives the roster, the group call as JSON, the
                // concurrency limit, the total count when available and the call UUID. It returns
                // under request code 3, and onResume refetches the roster on return.
                Intent intent = new Intent(this, EditMembersActivity.class);
                intent.putExtra("from", "inprogress");
                intent.putExtra("InproParticipents", participants);
                intent.putExtra("grpcall", new Gson().toJson(groupCall));
                intent.putExtra("MaxConcurrency", maxConcurrency);
                try {
                    if (callResponse.getResult().getAllMembersCount() != null && !callResponse.getResult().getAllMembersCount().equals("")) {
                        intent.putExtra("TotalMemberCount", callResponse.getResult().getAllMembersCount());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra("CallUUID", groupCall.getCallUuid());
                startActivityForResult(intent,3);
                break;

            case R.id.tv_call_hangup:
                hangupCall("hangupall");
                break;

            case R.id.tv_muteall:
                // allMuted, derived from the unmuted share, decides which way the header mic
                // toggles.
                if(allMuted) {
                    muteOrUnmuteAll("unmuteall");
                } else {
                    muteOrUnmuteAll("muteall");
                }

                break;

            case R.id.imgBtnClear:
                searchEditText.setText("");
                clearButton.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                reloadCurrentTab();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button leaves without marking the call ended, going back when the
        // screen was opened from home.
        if (item.getItemId() == android.R.id.home) {
            isForeground = false;
            exitToHome(false);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The order here matters. The bottom navigation and its menu view are looked up before
     * bindViews, which attaches badges to them. The user is loaded before the first fetch needs
     * its token. groupCall comes from the intent's grpcall extra; a missing extra gives a null
     * group call, and the first line that reads it throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_call);

        // Picture-in-picture parameters need API 26, and the feature check excludes devices that
        // lack it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            supportsPip = true;
            pipBuilder = new PictureInPictureParams.Builder();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        handler = new Handler();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size is read once here, and moveIndicator uses it on every tab change.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        bottomNav = (BottomNavigationView) findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(navigationListener);


        this.bottomNavMenuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);


        bindViews();

        // Get the network, database and user
        networkChecker = new NetworkChecker(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.reopenDatabase();
        user = dbHelper.getUser();
        dbHelper.close();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        eventLogger = AppEventsLogger.newLogger(getApplicationContext());

        String maxConStr = TelebuTalkApplication.getPreferences().getString("MaxConcurrency", "20");
        maxConcurrency = Integer.parseInt(maxConStr)- 1;
        Intent groupDataIntent = getIntent();
        groupCall = new Gson().fromJson(groupDataIntent.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        origin = groupDataIntent.getStringExtra("from");
        String grpCallRoom = groupCall.getGrpCallRoom();
        try {
            LoginLogger rn = new LoginLogger();
            rn.setContent(grpCallRoom);
            // This listener receives live room messages through onMessage and onClose below. A
            // failure here leaves signalClient null.
            signalClient = new LoginTask(rn, this );
        } catch (Exception e) {
            e.printStackTrace();
        }
        callType = 1;
        // The returned flag decides whether fetchCallRoom looks up contact names; request code 3
        // is also the code used when starting the add-members screen.
        if (PermissionUtils.requestContactsPermission(this, 3, containerLayout)) {
            hasContactsPermission = true;
        }
        // The first fetch opens the all-members tab with no search text, and the onResume that
        // follows fetches the same tab again.
        fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
        this.searchEditText.addTextChangedListener(new TextWatcher() {


            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Clearing the box resets the icons and reloads the open tab without search text.
            // Three or more characters send a server search with the text and show the clear
            // button, while one or two send nothing: "ab" does nothing and "abc" searches. Each
            // further keystroke past two characters sends another request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if(participants != null) {
                        if (searchEditText.getText().toString().length() == 0) {
                            clearButton.setVisibility(View.GONE);
                            searchIcon.setVisibility(View.VISIBLE);
                            if (searchEditText.getText().toString().length() > 2) {

                                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, searchEditText.getText().toString(), groupCall.getCallUuid());
                            }

                            reloadCurrentTab();
                        } else {
                            if (searchEditText.getText().toString().length() > 2) {
                                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, searchEditText.getText().toString(), groupCall.getCallUuid());
                                clearButton.setVisibility(View.VISIBLE);
                                searchIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Acts only while isForeground is true. Regaining focus restores the full layout and reopens
     * the end dialog if the call has ended. Losing focus on API 26 and above, while the call is
     * live and the app is no longer in the foreground, enters picture-in-picture and switches to
     * the compact layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (isForeground) {
            if (hasFocus) {
                    pictureLayout.setVisibility(View.GONE);
                    topLayout.setVisibility(View.VISIBLE);
                    if (callEnded) {
                        showCallEndedDialog();
                    }

                if (needsRefresh) {


                    reloadCurrentTab();
                    needsRefresh = false;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (callEnded == false && !AppUtils.isAppInForeground(getApplicationContext())) {
                            enterPictureInPicture();
                            pictureLayout.setVisibility(View.VISIBLE);
                            topLayout.setVisibility(View.GONE);
                    }
                }

            }

        }
    }


    /**
     * Counts the members with status inprogress in the last fetched page. Before any fetch, or
     * when the result has no member list, it returns 1, so the clock is not paused for lack of
     * data.
     */
    int countOnCallMembers() {
        int count = 1;
        if(callResponse != null) {
            if(callResponse.getResult() != null) {
                if(callResponse.getResult().getMembers() != null) {
                    count = 0;
                    for(int i=0;i<callResponse.getResult().getMembers().size(); i++) {
                        if(callResponse.getResult().getMembers().get(i).getCallStatus().equalsIgnoreCase("inprogress")) {
                            count ++;
                        }
                    }
                }
            }
        }

        return count;
    }
    /**
     * Marks the call ended, then shows one of two ending paths. When the user's formatted number
     * contains the creator's, the rating screen opens once under request code 412. Otherwise a
     * dialog offers a Home button that saves the call as not started and returns home.
     */
    void showCallEndedDialog() {
        callEnded = true;
        if(successDialog == null && dialog == null) {

            if(AppUtils.formatPhoneWithCurrency(user.getMobileNumber()).contains(AppUtils.formatPhoneWithCurrency(groupCall.createdByMobile))) {
                if(ratingShown == false) {
                    ratingShown = true;

                    Intent ratingIntent = new Intent(this, RatingActivity.class);

                    ratingIntent.putExtra("grpcall", new Gson().toJson(groupCall));
                    try {
                        if (callResponse.getResult().getBatchId() != null && !callResponse.getResult().getBatchId().equals("")) {
                            ratingIntent.putExtra("BatchId", callResponse.getResult().getBatchId());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The rating screen's result comes back to onActivityResult under 412, where
                    // an OK result leads home.
                    startActivityForResult(ratingIntent, 412);
                }
            } else {

                successDialog = new ConfirmAlertDialog(this, 1, containerLayout)
                        .setTitle("Your grptalk call was successful!")
                        .setOkText("Home")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dlg) {
                                dlg.dismiss();
                                exitToHome(true);
                            }
                        });
                // Being non-cancelable, the dialog cannot be dismissed with back; the Home button
                // is the way out.
                successDialog.setCancelable(false);
                successDialog.show();
            }
        }
    }


    /**
     * Posts a Dial request with IsAll False and both IsRedialAll and IsMute set to True. On
     * success the open tab is refetched with the current search text so the dialled members
     * appear; a failure response leaves the screen as it is.
     */
    public void dialAll() {
        AppUtils.checkCallEligibility(groupCall, user);
        String message = "";

        AppUtils.dismissProgress();

        message = "Dialing All";
        AppUtils.showProgress(this, message);

        String url = "Dial";

        url = url.replaceAll("\\s+", "%20");
        JsonObject params = new JsonObject();
        params.addProperty("ConferenceID", groupCall.getGroupId());
        params.addProperty("IsAll", "False");

        params.addProperty("IsCallFromBonus", "0");
        params.addProperty("IsMute", "True");
        params.addProperty("IsRedialAll", "True");
        params.addProperty("CallUUID", groupCall.getCallUuid());


        Call<JsonObject> apiCall = TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), params, url);

        apiCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                AppUtils.dismissProgress();
                try {
                    final JsonObject result = response.body();

                    successFlag = result.get("Success")+"";
                    if(successFlag.equalsIgnoreCase("True")) {
                        successFlag = "1";
                    } else if(successFlag.equalsIgnoreCase("False")) {
                        successFlag = "0";
                    }
                    if (successFlag.equalsIgnoreCase("1")) {
                        responseMessage = result.get("Message").getAsString();
                    } else if (successFlag.equalsIgnoreCase("0")) {
                        responseMessage = result.get("Message").getAsString();
                    }

                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("1")) {

                            fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, searchEditText.getText().toString(), groupCall.getCallUuid());

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went worng.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                AppUtils.dismissProgress();
            }
        });
    }
    /**
     * Refetches the open tab with an empty search; a callType outside 1 to 5 does nothing.
     */
    void reloadCurrentTab() {
        switch(callType) {
            case 1:
                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                break;
            case 2:
                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                break;
            case 3:
                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                break;
            case 4:
                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                break;
            case 5:
                fetchCallRoom(true, Integer.parseInt(groupCall.getGroupId()), callType, "", groupCall.getCallUuid());
                break;
        }
    }

}
