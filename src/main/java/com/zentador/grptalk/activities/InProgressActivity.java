/*
 * Runs the live screen of a group call: it loads the member list with ApiClient.fetchCallStatus,
 * replaces names with device contact names, and sorts members into in-progress, muted, hand-raised
 * and not-on-call lists that feed a people list and a sectioned notifications list. A Pusher
 * channel named from groupCall.ownerId delivers call_status, conf_digits and CallActions events,
 * which onCallStatus and onCallAction merge into allParticipants on the UI thread before
 * updateParticipantList rebuilds every derived list and counter. Host controls go through
 * sendGroupAction and sendCallAction, whose error paths open ErrorActivity, and onActivityResult
 * replays the saved lastAction when it returns. A Timer started after each successful load ticks
 * the elapsed time every second, and losing window focus while idle swaps to a picture-in-picture
 * layout. onCreate must run bindViews, then initData, then subscribe and load, because each step
 * reads the views, groupCall and lists the earlier ones set up.
 */
package com.zentador.grptalk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Rational;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.ParticipantAdapter;
import com.zentador.grptalk.database.DatabaseHelper;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.InProgressParticipant;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.DividerItemDecoration;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InProgressActivity extends BaseActivity implements View.OnClickListener, ChannelEventListener, ConnectionEventListener {

    /**
     * Static, so one single-thread scheduler is shared by every instance of this activity;
     * checkConnection uses it only to run delayed pusherClient.connect calls off the UI thread.
     */
    private static final ScheduledExecutorService callScheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Reconnect budget: once retryCount reaches this value while the wanted state is still
     * CONNECTED, checkConnection changes the wanted state to DISCONNECTED instead of scheduling
     * another connect.
     */
    private static int maxRetryCount = 10;
    TextView pipHostNameText;
    TextView pipOffCallCountText;
    TextView pipOnCallCountText;
    TextView pipHandRaisedCountText;
    LinearLayout muteAllLayout;
    LinearLayout addMembersLayout;
    LinearLayout advanceSettingsLayout;
    LinearLayout footerLayout;
    ImageView muteAllImage;
    ImageView addMemberImage;
    ImageView advanceSettingsImage;
    /**
     * Taken from the participants response in loadParticipants and forwarded unchanged to
     * EditMembersActivity.
     */
    int maxConcurrency;
    /**
     * Deserialized with Gson from the JSON in the "grpcall" intent extra by initData;
     * loadParticipants later overwrites its callMode, and returnHome(true) writes status "0" back
     * to the database.
     */
    public GroupCall groupCall;
    /**
     * Current elapsed-time task and its Timer; both are cancelled before startTimer creates new
     * ones, so repeated loads never leave two tickers running.
     */
    TimerTask elapsedTimerTask;
    Timer elapsedTimer;
    /**
     * Time strings from the participants response, parsed by startTimer with the pattern
     * "MM/dd/yyyy hh:mm:ss aa" in Locale.US; endTime also seeds startDate.
     */
    String startTime;
    String endTime;
    /**
     * Fields rather than locals, so each success listener overwrites them and they hold the last
     * parsed result of whichever request answered most recently.
     */
    String responseStatus;
    String responseMessage;
    String fromScreen;
    String batchId;
    boolean skipRating;
    /**
     * After updateParticipantList this holds only members whose status is "inprogress";
     * loadParticipants briefly assigns the full parsed list here before copying it into
     * allParticipants.
     */
    public ArrayList<InProgressParticipant> participants;
    /**
     * Master list of every known member; null until the first successful load, which is why the
     * search watcher checks it before filtering.
     */
    public ArrayList<InProgressParticipant> allParticipants;
    /**
     * Search result built by filterByName or filterByNumber from references taken out of
     * allParticipants, so a flag changed on one list's entry is seen through the other.
     */
    public ArrayList<InProgressParticipant> filteredParticipants;
    Handler handler;
    /**
     * Clears the vibrating flag 30 seconds after a hand-raise vibration, which limits the alert to
     * one buzz per 30 seconds however many events arrive.
     */
    Runnable vibrateResetTask;
    /**
     * The last requested action and its comma-separated numbers, kept so onActivityResult can
     * resend them when ErrorActivity returns with request 404 or 405.
     */
    String lastAction;
    String lastActionData;
    /**
     * Read from the "TotalMemberCount" intent extra in onCreate (default 0) and passed on to
     * EditMembersActivity.
     */
    int totalMemberCount;
    /**
     * Reference time for joined minutes: loadParticipants parses it from endTime and the timer
     * moves it forward one minute at each whole minute of elapsed time.
     */
    Date startDate;
    ProgressBar progressBar;
    FirebaseAnalytics analytics;
    private Pusher pusherClient;
    private Channel callChannel;
    /**
     * Derived lists rebuilt from scratch on every updateParticipantList; a muted member whose hand
     * is raised sits in both handRaisedList and mutedList.
     */
    public ArrayList<InProgressParticipant> handRaisedList;
    public ArrayList<InProgressParticipant> notOnCallList;
    public ArrayList<InProgressParticipant> mutedList;
    ConnectionChecker connectionChecker;
    public UserAccount user;
    public RequestQueue requestQueue;
    ParticipantAdapter participantAdapter;
    DatabaseHelper database;
    ActionBar actionBar;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Set as notificationList's adapter in initData; updateSections fills it with one
     * ParticipantSection per non-empty derived list.
     */
    a.b.a.a.c sectionAdapter;
    RelativeLayout containerLayout;
    AlertDialog alertDialog;
    MessageDialog successDialog;
    public SharedPreferences preferences;
    View peopleView;
    View notificationsView;
    TextView noRecordsText;
    LinearLayout pictureLayout;
    CoordinatorLayout rootLayout;
    Toolbar toolbar;
    /**
     * Mirrors the last onWindowFocusChanged value; ErrorActivity launches from loadParticipants
     * and the end-of-call screens in handleCallEnded only happen while it is true.
     */
    boolean hasWindowFocus;
    ImageButton hangUpButton;
    RecyclerView notificationList;
    RecyclerView peopleOnCallList;
    TabItem notificationTab;
    TabItem peopleTab;
    TabLayout tabLayout;
    EditText searchEdit;
    ImageButton clearButton;
    TextView timeCountText;
    TextView groupNameText;
    TextView joinedCountText;
    TextView muteAllText;
    TextView addMemberText;
    TextView advanceSettingsText;
    TextView handRaisedText;
    TextView pipGroupNameText;
    /**
     * Set by unsubscribeChannel so the state changes caused by the deliberate disconnect do not
     * run checkConnection and schedule new connects.
     */
    boolean reconnecting = false;
    /**
     * The state checkConnection steers toward, not the live Pusher state; it starts at CONNECTED
     * and becomes DISCONNECTED once the retry budget is spent.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTED;
    private int retryCount = 0;
    /**
     * Seconds shown by the elapsed timer; the tick skips updating while it equals -1.
     */
    private long elapsedSeconds = 0;
    /**
     * Filled from the response in loadParticipants and copied into groupCall.callMode as text; "1"
     * there makes dial actions use mute-dial and the header read "MuteDial All".
     */
    int callMode = 0;
    boolean allMuted = false;
    /**
     * False while a request is pending or the user is leaving the screen; onWindowFocusChanged
     * only swaps between the full and picture-in-picture layouts while this is true.
     */
    public boolean idle = true;
    /**
     * Created in onCreate only on API 26 and above; enterPip is only reached from inside an API 26
     * check.
     */
    PictureInPictureParams.Builder pipParamsBuilder = null;
    /**
     * Set by handleCallEnded; blocks entering picture-in-picture and makes the next focus gain
     * show the end-of-call screen again.
     */
    boolean callEnded = false;
    /**
     * Set when a load fails while the network is up, so the next focus gain (for example returning
     * from ErrorActivity) reloads the participants once.
     */
    boolean retryOnFocus = false;
    boolean vibrating = false;
    boolean canEnterPip = false;
    /**
     * Turned on after the first successful load so the timer only starts recomputing joined
     * minutes once startDate has been set.
     */
    boolean refreshOnMinute = false;
    /**
     * Ensures RateCallActivity is started at most once even though handleCallEnded can run on
     * several events and focus changes.
     */
    boolean rateCallShown = false;

    /**
     * Sends a per-member request: outboundUnMuteDial goes to ApiClient.dialMembers, outboundUnMute
     * and outboundHandRiseUnMute go to ApiClient.muteMembers, with actionData as comma-separated
     * numbers. The action and data are saved first so request 405 can replay them, and idle is
     * cleared until a listener answers.
     */
    private void sendCallAction(final String action, final String actionData) {

        lastAction = action;
        lastActionData = actionData;
        idle = false;

        // Any progress dialog already showing is hidden before the labelled one is shown, so
        // labels never stack.
        if (action.equalsIgnoreCase("outboundUnMute") || action.equalsIgnoreCase("outboundHandRiseUnMute")) {
            AppUtils.hideProgress();
            AppUtils.showProgress(this, "Unmuting");
        } else if (action.equalsIgnoreCase("outboundUnMuteDial")) {
            AppUtils.hideProgress();
            AppUtils.showProgress(this, "Dialing");
        }
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // idle goes back to true on both success and error so focus changes may switch to
                // picture-in-picture again.
                AppUtils.hideProgress();
                idle = true;
                Log.d("Success Response: ", "" + response.toString());
                Log.e("response", "" + response);

                try {
                    if (response != null) {
                        ResponseParser resParser = new ResponseParser();
                        resParser.parseResponse(response);

                        responseStatus = resParser.status;
                        responseMessage = resParser.message;
                    }
                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("1")) {
                            if (action.equalsIgnoreCase("outboundUnMute")) {
                                for (InProgressParticipant ip : participants) {
                                    // Wrapping both sides in commas makes this a whole-entry
                                    // match: for actionData "101,202" the haystack is ",101,202,"
                                    // so number 202 matches while number 20 (",20,") does not.
                                    if (!("," + actionData + ",").contains("," + ip.number + ",")) {
                                        continue;
                                    }
                                    // Only members in participants (in-progress ones) are walked;
                                    // the same entry is looked up in the master and filtered
                                    // lists, and a miss (-1) is skipped.
                                    int index = allParticipants.indexOf(ip);
                                    if (index >= 0) {
                                        allParticipants.get(index).muted = "false";
                                        allParticipants.get(index).handRaised = "";
                                    }
                                    if (filteredParticipants != null) {
                                        index = filteredParticipants.indexOf(ip);
                                        if (index >= 0) {
                                            filteredParticipants.get(index).muted = "false";
                                            filteredParticipants.get(index).handRaised = "";
                                        }
                                    }

                                }
                            } else if (action.equalsIgnoreCase("outboundHandRiseUnMute")) {
                                for (InProgressParticipant ip : participants) {
                                    if (!("," + actionData + ",").contains("," + ip.number + ",")) {
                                        continue;
                                    }
                                    int index = allParticipants.indexOf(ip);
                                    if (index >= 0) {
                                        allParticipants.get(index).muted = "false";
                                        allParticipants.get(index).handRaised = "";
                                    }
                                    if (filteredParticipants != null) {
                                        index = filteredParticipants.indexOf(ip);
                                        if (index >= 0) {
                                            filteredParticipants.get(index).muted = "false";
                                            filteredParticipants.get(index).handRaised = "";
                                        }
                                    }
                                }
                            } else if (action.equalsIgnoreCase("outboundUnMuteDial")) {
                            } else if (action.equalsIgnoreCase("outboundMuteDial")) {

                            }

                            // Re-renders from whichever list the search box is currently showing,
                            // so an active filter survives the update.
                            if (searchEdit.getText().toString().equals("")) {
                                updateParticipantList(allParticipants);
                            } else {
                                updateParticipantList(filteredParticipants);
                            }

                        } else if (responseStatus.equalsIgnoreCase("0")) {
                            Toast.makeText(InProgressActivity.this, "" + responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(InProgressActivity.this, "Something went worng.", Toast.LENGTH_SHORT).show();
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
                idle = true;
                error.printStackTrace();
                error.getStackTrace();
                // 401 hands off to AppUtils.handleUnauthorized; any other code, or no response at
                // all, opens ErrorActivity with request 405, whose return resends lastAction with
                // lastActionData.
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(InProgressActivity.this, database, containerLayout);
                    } else {
                        startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "InProgress"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "InProgress"), 405);
                }
            }
        };

        String vName = getResources().getString(R.string.version_name);
        try {
            if (action.equalsIgnoreCase("outboundUnMuteDial")) {
                // The mute-dial flag follows the call mode: callMode "1" sends "True", anything
                // else "False".
                String muteDial = groupCall.callMode.equals("1") ? "True" : "False";
                ApiClient.dialMembers(groupCall.groupId, "False", muteDial, user.userId, "", actionData, "", vName, requestQueue, successListener, errorListener);
            } else if (action.equalsIgnoreCase("outboundUnMute") || action.equalsIgnoreCase("outboundHandRiseUnMute")) {
                ApiClient.muteMembers(groupCall.groupId, "False", user.userId, "", actionData, "False", vName, requestQueue, successListener, errorListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 shows the people list and 1 the notifications list, logging a matching analytics
     * event; opening notifications also clears the dot background that event handlers put on the
     * tab bar.
     */
    private void showTab(int index) {

        Bundle params = new Bundle();
        switch (index) {
            case 0:
                analytics.logEvent("InProgress_PeopleOnCall", params);
                notificationList.setVisibility(View.GONE);
                peopleOnCallList.setVisibility(View.VISIBLE);
                peopleView.setVisibility(View.VISIBLE);
                notificationsView.setVisibility(View.INVISIBLE);
                updateEmptyText();

                break;
            case 1:
                analytics.logEvent("InProgress_Notification", params);
                notificationList.setVisibility(View.VISIBLE);
                peopleOnCallList.setVisibility(View.GONE);
                notificationsView.setVisibility(View.VISIBLE);
                peopleView.setVisibility(View.INVISIBLE);
                tabLayout.setBackgroundResource(0);
                updateEmptyText();
                break;
            default:
                break;
        }
    }

    /**
     * Case-insensitive substring search on names in the default locale: typing "an" keeps every
     * member whose name contains "an" anywhere, and empty text copies all of allParticipants. The
     * result is always a fresh list.
     */
    private void filterByName(String text) {
        text = text.toLowerCase(Locale.getDefault());
        filteredParticipants = new ArrayList<>();
        if (text.length() == 0) {
            if (filteredParticipants != null) {
                filteredParticipants.addAll(allParticipants);
            }
        } else {
            for (InProgressParticipant member : allParticipants) {
                if (member.name.toLowerCase(Locale.getDefault()).contains(text)) {
                    if (filteredParticipants != null) {
                        filteredParticipants.add(member);
                    }
                }
            }
        }
        updateParticipantList(filteredParticipants != null ? filteredParticipants : allParticipants);
    }

    /**
     * Used when the search text starts with a digit; the match is a substring anywhere in the
     * number, so "98" keeps a number that merely contains 98 in the middle, not only ones starting
     * with it.
     */
    private void filterByNumber(String text) {
        text = text.toLowerCase(Locale.getDefault());
        filteredParticipants = new ArrayList<>();
        if (text.length() == 0) {
            filteredParticipants.addAll(allParticipants);
        } else {
            for (InProgressParticipant member : allParticipants) {
                if (member.number.toLowerCase(Locale.getDefault()).contains(text)) {
                    filteredParticipants.add(member);
                }
            }
        }
        updateParticipantList(filteredParticipants);
    }

    /**
     * Steers the live Pusher state toward connectionState. Equal states reset the retry counter; a
     * live DISCONNECTED while CONNECTED is wanted schedules connect after retryCount seconds,
     * giving delays 0, 1, ..., 9 seconds (45 in total) before retryCount hits 10 and the wanted
     * state flips to DISCONNECTED; a live CONNECTED while DISCONNECTED is wanted disconnects.
     * Other states, such as connecting, do nothing. It runs only from subscribeChannel and from
     * state-change events.
     */
    private void checkConnection() {
        ConnectionState currentState = pusherClient.getConnection().getState();
        if (currentState == connectionState) {
            retryCount = 0;
        } else if (connectionState == ConnectionState.CONNECTED && retryCount == maxRetryCount) {
            connectionState = ConnectionState.DISCONNECTED;
        } else if (currentState == ConnectionState.DISCONNECTED && connectionState == ConnectionState.CONNECTED) {
            // Reconnect with a delay that grows by one second per attempt
            Runnable connectTask = new Runnable() {
                @Override
                public void run() {
                    pusherClient.connect();
                }
            };
            callScheduler.schedule(connectTask, retryCount, TimeUnit.SECONDS);
            retryCount++;
        } else if (currentState == ConnectionState.CONNECTED && connectionState == ConnectionState.DISCONNECTED) {
            pusherClient.disconnect();
        }
    }

    private void setupTabs() {
        // Reselecting calls showTab too, so tapping the current tab again re-logs the event and
        // refreshes the empty-state text.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
    }

    /**
     * One block of the notifications list: a header with a title and a bulk action, then a row per
     * member. sectionType follows updateSections: 1 hand raised, 2 muted, 3 not on the call.
     */
    private class ParticipantSection extends a.b.a.a.d {

        String title;
        ArrayList<InProgressParticipant> items;
        int sectionType;

        ParticipantSection(String title, ArrayList<InProgressParticipant> items, int sectionType) {
            // Passes the row layout and the header layout to the superclass constructor.
            super(new a.b.a.a.b_2.a_2(R.layout.list_item_inprogress)
                    .a(R.layout.list_item_inprogress_header)
                    .a());
            this.title = title;
            this.items = items;
            this.sectionType = sectionType;
        }

        @Override
        public int a() {
            // Row count comes straight from the backing list, which updateParticipantList clears
            // and refills in place.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder a(View view) {
            return new ParticipantViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder b(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Binds the header: a 30-pixel hand icon for type 1, and, while the call status is not
         * "0", an unmute action for types 1 and 2 or a dial action for type 3 that is hidden when
         * dialEnabled is "1". For an ended call the action area is hidden.
         */
        @Override
        public void a(RecyclerView.ViewHolder headerHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) headerHolder;
            holder.titleText.setText(title);
            if (sectionType == 1) {
                Drawable img = ContextCompat.getDrawable(getApplicationContext(), R.drawable.handrise);
                img.setBounds(0, 0, 30, 30);
                holder.titleText.setCompoundDrawables(img, null, null, null);
            } else {
                holder.titleText.setCompoundDrawables(null, null, null, null);
            }
            if (!AppUtils.getGroupCallStatus(groupCall).equals("0")) {
                switch (sectionType) {
                    case 1:
                    case 2:
                        holder.headerImage.setImageResource(R.drawable.unmute_header);
                        holder.callText.setText("UnMute All");
                        break;
                    case 3:
                        holder.headerImage.setImageResource(R.drawable.dial_header);
                        if (groupCall.callMode.equals("1")) {
                            holder.callText.setText("  MuteDial All");
                        } else {
                            holder.callText.setText("  Dial All");
                        }
                        try {
                            if (groupCall.dialEnabled.equals("1")) {
                                holder.headerLayout.setVisibility(View.GONE);
                            } else {
                                holder.headerLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }
                holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String actionData = "";
                        switch (sectionType) {
                            case 1:
                            case 2:
                                // Joins the section's numbers: items 101 and 202 give "101,202,"
                                // and the trailing comma is cut to "101,202". An empty section
                                // leaves "" and the request is still sent.
                                for (InProgressParticipant p : items) {
                                    actionData += p.number + ",";
                                }
                                if (actionData.length() > 0) {
                                    actionData = actionData.substring(0, actionData.length() - 1);
                                }
                                // Type 1 sends the hand-raise variant and type 2 the plain unmute;
                                // both update the same muted and handRaised flags on success.
                                sendCallAction(sectionType == 1 ? "outboundHandRiseUnMute" : "outboundUnMute", actionData);
                                break;
                            case 3:
                                // Only members whose call has ended are dialled again
                                for (InProgressParticipant p : items) {
                                    if (p.status.equalsIgnoreCase("completed") || p.status.equalsIgnoreCase("hangup") || p.status.equalsIgnoreCase("default")) {
                                        actionData += p.number + ",";
                                    }
                                }
                                if (actionData.length() > 0) {
                                    actionData = actionData.substring(0, actionData.length() - 1);
                                }
                                sendCallAction("outboundUnMuteDial", actionData);
                                break;
                        }
                    }
                });
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Binds one member row. With the call active, types 1 and 2 show a mute icon that unmutes,
         * and type 3 shows a call icon and a "Not yet Joined" or "Not on call" line with the
         * status in red. With status "0" only the user's own type-3 row keeps a call icon.
         */
        @Override
        public void a(RecyclerView.ViewHolder itemHolder, final int position) {
            ParticipantViewHolder holder = (ParticipantViewHolder) itemHolder;

            final InProgressParticipant participant = items.get(position);

            String name = participant.name;

            // The trailing space and setSelected let the name scroll as a marquee when it is too
            // long.
            holder.nameText.setText(name + " ");
            holder.nameText.setSelected(true);
            holder.nameText.setFocusable(true);

            holder.statusText.setSelected(true);
            // joinedMinutes is filled by computeJoinedMinutes just before the sections are
            // rebuilt; 0 reads as "Joined just now".
            if (participant.joinedMinutes > 0) {
                holder.joinStatusText.setText("Joined " + participant.joinedMinutes + " min ago");
            } else {
                holder.joinStatusText.setText("Joined just now ");
            }

            // Rows are recycled, so the end drawable is cleared before the host or admin icon is
            // chosen; otherwise a reused row could keep another member's badge.
            holder.nameText.setCompoundDrawables(null, null, null, null);

            if (!AppUtils.getGroupCallStatus(groupCall).equals("0")) {

                holder.statusText.setVisibility(View.GONE);
                switch (sectionType) {
                    case 1:
                    case 2:
                        holder.callImage.setVisibility(View.GONE);
                        holder.muteImage.setVisibility(View.VISIBLE);
                        holder.muteImage.setImageResource(R.drawable.mute_list);
                        break;
                    case 3:
                        if (groupCall.dialEnabled.equals("1")) {
                            holder.callImage.setVisibility(View.INVISIBLE);
                        } else {
                            holder.callImage.setVisibility(View.VISIBLE);
                        }
                        holder.muteImage.setVisibility(View.GONE);
                        holder.statusText.setVisibility(View.GONE);
                        holder.statusText.setText(participant.status);
                        String message = "";
                        if (participant.status.equalsIgnoreCase("dialing") || participant.status.equalsIgnoreCase("redial") || participant.status.equalsIgnoreCase("redialing") || participant.status.equalsIgnoreCase("ringing")) {
                            message = "Not yet Joined | <font color='red'>" + participant.status + "</font>";
                        } else if (participant.status.equalsIgnoreCase("completed") || participant.status.equalsIgnoreCase("hangup") || participant.status.equalsIgnoreCase("default")) {
                            message = "Not on call | <font color='red'>" + participant.status + "</font>";
                        }
                        holder.joinStatusText.setText(AppUtils.fromHtml(message));
                        break;
                }
                holder.muteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Row actions go through participantAdapter, which updateSections replaces
                        // on every list rebuild, so this always reaches the adapter of the current
                        // list.
                        participantAdapter.performAction("outboundUnMute", participant);
                    }
                });
            } else {
                holder.muteImage.setVisibility(View.GONE);
                holder.callImage.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.statusText.setText(participant.status);
                switch (sectionType) {
                    case 3:
                        // A contains match: any number that includes the user's stored phone value
                        // counts as the user's own row.
                        if (participant.number.contains(AppUtils.getStoredValue(user.phoneNumber, preferences))) {
                            holder.callImage.setVisibility(View.VISIBLE);
                        }
                        String message = "";
                        if (participant.status.equalsIgnoreCase("dialing") || participant.status.equalsIgnoreCase("redial") || participant.status.equalsIgnoreCase("redialing")) {
                            message = "Not yet Joined | <font color='red'>" + participant.status + "</font>";
                        } else if (participant.status.equalsIgnoreCase("completed") || participant.status.equalsIgnoreCase("hangup") || participant.status.equalsIgnoreCase("default")) {
                            message = "Not on call | <font color='red'>" + participant.status + "</font>";
                        }
                        holder.joinStatusText.setText(AppUtils.fromHtml(message));
                        break;
                }
            }
            // The user's own row shows the account display name instead of the contact or server
            // name.
            if (participant.number.contains(AppUtils.getStoredValue(user.phoneNumber, preferences))) {
                holder.nameText.setText(user.displayName);
            }

            // The host badge wins over the admin badge; a member matching the stored host key
            // never gets the admin icon.
            if (participant.number.contains(AppUtils.getStoredValue(groupCall.hostKey, preferences))) {
                Drawable img = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_host);
                img.setBounds(0, 0, 30, 30);
                holder.nameText.setCompoundDrawables(null, null, img, null);
            } else {
                if (participant.adminLevel == 1) {
                    Drawable img = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_admin);
                    img.setBounds(0, 0, 30, 30);
                    holder.nameText.setCompoundDrawables(null, null, img, null);
                }
            }
            holder.callImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same icon hangs up a member whose status is "inprogress" and dials
                    // anyone else.
                    if (participant.status.equalsIgnoreCase("inprogress")) {
                        participantAdapter.performAction("outboundHangup", participant);
                    } else {
                        participantAdapter.performAction("outboundUnMuteDial", participant);
                    }
                }
            });
        }
    }

    /**
     * Fills joinedMinutes in place and returns the same list, null included. An empty joinDate or
     * the placeholder "1/1/1900 12:00:00 AM" counts as just joined (0); otherwise the minutes
     * between the parsed join time and startDate are cast to int.
     */
    ArrayList<InProgressParticipant> computeJoinedMinutes(ArrayList<InProgressParticipant> inParticipants) {

        if (inParticipants != null) {
            for (InProgressParticipant p : inParticipants) {
                if (p.joinDate.equals("") || p.joinDate.equals("1/1/1900 12:00:00 AM")) {
                    p.joinedMinutes = 0;
                } else {
                    p.joinedMinutes = (int) AppUtils.minutesBetween(AppUtils.parseDate(p.joinDate), startDate);
                }
            }
        }
        return inParticipants;
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        // Skipped after unsubscribeChannel so the deliberate disconnect is not treated as a
        // dropped link.
        if (!reconnecting) {
            checkConnection();
        }
    }

    @Override
    public void onSubscriptionSucceeded(String s) {

    }

    @Override
    public void onError(String s, String s1, Exception e) {

    }

    /**
     * Bound in subscribeChannel for three event names; call_status and conf_digits share one
     * handler. Both handlers move their work to the UI thread themselves.
     */
    @Override
    public void onEvent(String channelName, String eventName, String data) {
        Log.e("eventName", "" + eventName);
        Log.e("data", "" + data);

        data.substring(1, data.length() - 1).replaceAll("\\\\", "");
        if (eventName.equalsIgnoreCase("call_status") || eventName.equalsIgnoreCase("conf_digits")) {
            onCallStatus(data);
        } else if (eventName.equalsIgnoreCase("CallActions")) {
            onCallAction(data);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView callText;
        LinearLayout headerLayout;
        ImageView headerImage;

        /**
         * Binds the header views and gives the bulk-action area the shared click effect.
         */
        HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            callText = (TextView) view.findViewById(R.id.txtCall);
            headerLayout = (LinearLayout) view.findViewById(R.id.lytHeader);
            ViewUtils.applyClickEffect(headerLayout);
            headerImage = (ImageView) view.findViewById(R.id.imgHeader);
        }
    }

    private class ParticipantViewHolder extends RecyclerView.ViewHolder {
        ImageView callImage;
        TextView statusText;
        ImageView muteImage;
        TextView nameText;
        TextView joinStatusText;
        View borderLine;

        ParticipantViewHolder(View view) {
            super(view);
            callImage = (ImageView) itemView.findViewById(R.id.imgCall);
            ViewUtils.applyClickEffect(callImage);
            ViewGroup.LayoutParams callParams = callImage.getLayoutParams();
            // -2 and -1 are ViewGroup.LayoutParams WRAP_CONTENT and MATCH_PARENT, so both icons
            // stretch to the row width and wrap their height regardless of the XML.
            callParams.height = -2;
            callParams.width = -1;
            callImage.setLayoutParams(callParams);
            muteImage = (ImageView) itemView.findViewById(R.id.imgMute);
            ViewUtils.applyClickEffect(muteImage);
            ViewGroup.LayoutParams params = muteImage.getLayoutParams();
            params.height = -2;
            params.width = -1;
            muteImage.setLayoutParams(params);
            statusText = (TextView) itemView.findViewById(R.id.txtStatus);
            nameText = (TextView) itemView.findViewById(R.id.txtContactName);
            joinStatusText = (TextView) itemView.findViewById(R.id.txtMemJoinStatus);
            borderLine = itemView.findViewById(R.id.borderLine);
            // The divider is forced visible for every row of this list.
            borderLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With dismissCall true the call is stored with status "0" before leaving. Going back to the
     * previous screen only happens when it was opened from "home" and the call is kept; every
     * other case finishes and starts HomeActivity with CLEAR_TOP and "from" set to "loader".
     */
    public void returnHome(boolean dismissCall) {
        if (dismissCall) {
            database.open();
            groupCall.status = "0";
            database.updateGroupCall(groupCall);
            database.close();
        }

        if (fromScreen != null && fromScreen.equalsIgnoreCase("home") && !dismissCall) {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        } else {
            Intent home = new Intent(InProgressActivity.this, HomeActivity.class);
            home.putExtra("from", "loader");
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(home);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
        }
    }

    /**
     * Runs checkConnection first: on the first call the wanted state is CONNECTED and the new
     * client is DISCONNECTED with retryCount 0, so a connect is scheduled with no delay. The
     * channel then binds all three event names to this activity.
     */
    void subscribeChannel(String channelName) {
        try {
            checkConnection();
            callChannel = pusherClient.subscribe(channelName);
            callChannel.bind("call_status", this);
            callChannel.bind("CallActions", this);
            callChannel.bind("conf_digits", this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the three derived lists and the in-progress list from the given list, then the
     * mute-all control, the picture-in-picture counters, the sections and the empty text. Every
     * call here passes allParticipants or filteredParticipants, never the participants field,
     * which is cleared first.
     */
    public void updateParticipantList(ArrayList<InProgressParticipant> participants) {

        this.participants.clear();
        handRaisedList.clear();
        notOnCallList.clear();
        mutedList.clear();

        AppUtils.getStoredValue(groupCall.hostKey, preferences);

        int activeCount = 0;
        int mutedCount = 0;

        ArrayList<InProgressParticipant> people = computeJoinedMinutes(participants);

        for (InProgressParticipant p : people) {
            // Dialling, ringing and ended statuses all count as not on the call; members with any
            // other status besides "inprogress" are left out of every list.
            if (p.status.equalsIgnoreCase("dialing") || p.status.equalsIgnoreCase("redial") || p.status.equalsIgnoreCase("redialing") || p.status.equalsIgnoreCase("completed") || p.status.equalsIgnoreCase("hangup") || p.status.equalsIgnoreCase("default") || p.status.equalsIgnoreCase("ringing")) {
                notOnCallList.add(p);
            } else if (p.status.equalsIgnoreCase("inprogress")) {
                this.participants.add(p);

                // Members with callType 1 are listed as in-progress but never counted toward or
                // placed in the muted and hand-raised lists.
                if (p.callType != 1) {
                    activeCount++;

                    if (p.muted.equalsIgnoreCase("true")) {
                        mutedCount++;
                        mutedList.add(p);

                        // A hand counts as raised only when handRaised is "0" and the keypad
                        // digits matched; such members appear in both muted and hand-raised
                        // sections.
                        if (p.handRaised.equalsIgnoreCase("0") && p.digitsStatus.equalsIgnoreCase("digits-match")) {
                            handRaisedList.add(p);
                        }
                    }
                }
            }
        }

        // Partial muting leaves the button as it was: with 5 active members, 0 muted shows "Mute
        // All", 5 muted shows "UnMute All", and 2 muted changes nothing. With no active members
        // the first branch applies.
        if (mutedCount == 0) {
            muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            muteAllText.setText("Mute All");
            muteAllImage.setImageResource(R.drawable.unmuted);
            allMuted = false;
        } else if (mutedCount == activeCount) {
            muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
            muteAllImage.setImageResource(R.drawable.muted);
            muteAllText.setText("UnMute All");
            allMuted = true;
        }

        pipGroupNameText.setText(groupCall.groupName);
        pipOffCallCountText.setText("" + notOnCallList.size());
        // Shows the in-progress count, which after the loop above equals the size of participants.
        pipOnCallCountText.setText("" + countInProgress());
        pipHandRaisedCountText.setText("" + handRaisedList.size());

        updateSections();
        updateEmptyText();
    }

    /**
     * reconnecting is set before the disconnect so the resulting state-change events skip
     * checkConnection.
     */
    void unsubscribeChannel(String channelName) {
        try {
            reconnecting = true;
            pusherClient.unsubscribe(channelName);
            pusherClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Merges one call-status event into allParticipants, flags raised hands, re-renders and checks
     * whether the call has ended; everything runs on the UI thread because Pusher delivers events
     * elsewhere.
     */
    void onCallStatus(final String data) {
        InProgressActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser resParser = new ResponseParser();
                    InProgressParticipant participant = resParser.parseCallStatus(data);
                    InProgressParticipant newParticipant = new InProgressParticipant();
                    boolean updated = false;
                    for (int i = 0; i < allParticipants.size(); i++) {
                        // A contains match, so an event for "12345" updates a stored "0012345"
                        // too, and every matching entry is updated, not just the first.
                        if (allParticipants.get(i).number.contains(participant.number)) {
                            // An event whose number is the literal "inbound" keeps the stored
                            // number instead of overwriting it.
                            if (!participant.number.equalsIgnoreCase("inbound")) {
                                allParticipants.get(i).number = participant.number;
                            }
                            allParticipants.get(i).joinDate = participant.joinDate;
                            allParticipants.get(i).direction = participant.direction;
                            allParticipants.get(i).status = participant.status;
                            allParticipants.get(i).pendingAction = "";
                            // The incoming hand-raise flag is kept only if the member was muted
                            // before this update; otherwise it is cleared.
                            if (allParticipants.get(i).muted.equalsIgnoreCase("true")) {
                                allParticipants.get(i).handRaised = participant.handRaised;
                            } else {
                                allParticipants.get(i).handRaised = "";
                            }
                            allParticipants.get(i).muted = participant.muted;
                            allParticipants.get(i).deaf = participant.deaf;
                            allParticipants.get(i).callId = participant.callId;
                            allParticipants.get(i).action = "";
                            allParticipants.get(i).hangupFlag = participant.hangupFlag;
                            allParticipants.get(i).digitsStatus = participant.digitsStatus;
                            allParticipants.get(i).remoteStatus = participant.remoteStatus;
                            allParticipants.get(i).extra = participant.extra;

                            // An inbound caller who completed with remoteStatus "0" is dropped;
                            // i-- keeps the loop from skipping the entry that shifts into slot i.
                            if (participant.status.equalsIgnoreCase("completed") && participant.direction.equalsIgnoreCase("inbound") && participant.remoteStatus.equals("0")) {
                                allParticipants.remove(i);
                                i--;
                            }

                            updated = true;
                        }
                    }
                    // An unknown number becomes a new entry unless its status is already
                    // "completed".
                    if (!updated) {
                        newParticipant.name = participant.name;
                        newParticipant.number = participant.number;
                        newParticipant.direction = participant.direction;
                        newParticipant.status = participant.status;
                        newParticipant.deaf = participant.deaf;
                        newParticipant.muted = participant.muted;
                        newParticipant.callId = participant.callId;
                        newParticipant.handRaised = participant.handRaised;
                        newParticipant.hangupFlag = participant.hangupFlag;
                        newParticipant.pendingAction = "";
                        newParticipant.action = "";
                        newParticipant.digitsStatus = participant.digitsStatus;
                        newParticipant.remoteStatus = participant.remoteStatus;
                        newParticipant.extra = participant.extra;
                        newParticipant.joinDate = participant.joinDate;
                        if (!newParticipant.status.equalsIgnoreCase("completed")) {
                            allParticipants.add(newParticipant);
                        }
                    }

                    for (int i = 0; i < allParticipants.size(); i++) {
                        // Each raised hand, muted and with matched digits, buzzes at most once per
                        // 30 seconds (700 ms, default amplitude on API 26+) and is swapped to
                        // index 0. With raised hands at 3 and 5, index 3 moves to 0 first, then
                        // index 5 swaps in and the earlier one lands at 5, so the last one scanned
                        // ends up first.
                        if (allParticipants.get(i).handRaised.equalsIgnoreCase("0") && allParticipants.get(i).muted.equalsIgnoreCase("true") && allParticipants.get(i).digitsStatus.equalsIgnoreCase("digits-match")) {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= 26) {
                                if (!vibrating) {
                                    v.vibrate(VibrationEffect.createOneShot(700, -1));
                                    vibrating = true;
                                    vibrateResetTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            vibrating = false;
                                        }
                                    };
                                    handler.postDelayed(vibrateResetTask, 30000);
                                }
                            } else {
                                if (!vibrating) {
                                    v.vibrate(700);
                                    vibrating = true;
                                    vibrateResetTask = new Runnable() {
                                        @Override
                                        public void run() {
                                            vibrating = false;
                                        }
                                    };
                                    handler.postDelayed(vibrateResetTask, 30000);
                                }
                            }
                            Collections.swap(allParticipants, i, 0);
                            // The dot background marks the tab bar as having unseen notifications
                            // while the people tab is showing.
                            if (tabLayout.getSelectedTabPosition() == 0) {
                                tabLayout.setBackgroundResource(R.drawable.dot_reparsentation);
                            }
                        }
                    }
                    updateControls();
                    // Always re-renders from the full list; the search filter is reapplied below
                    // once the new adapter exists.
                    updateParticipantList(allParticipants);

                    // A hangupFlag of "0" stops the elapsed timer, and the end-of-call screen
                    // follows only when nobody is left in progress.
                    if (participant.hangupFlag != null && participant.hangupFlag.equalsIgnoreCase("0")) {

                        if (elapsedTimerTask != null) {
                            elapsedTimerTask.cancel();
                        }
                        String uri = user.phoneNumber;
                        uri = uri.replaceAll("[^a-zA-Z0-9]", "").trim();
                        if (countInProgress() == 0) {
                            handleCallEnded();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reapplies the search text through the adapter that updateSections just created:
                // digit-first text searches numbers, anything else names.
                if (searchEdit.getText().toString().length() > 0) {
                    String filterText = searchEdit.getText().toString();
                    if (filterText.length() != 0) {
                        if (Character.isDigit(filterText.charAt(0))) {
                            participantAdapter.searchByNumber(filterText);
                        } else {
                            participantAdapter.searchByName(filterText);
                        }
                    } else {
                        participantAdapter.searchByName(filterText);
                    }
                }
            }
        });
        InProgressActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Applies a moderation event to allParticipants on the UI thread, then re-renders. mute_member
     * and deaf_member match numbers with contains, while unmute_member and undeaf_member need an
     * exact, case-insensitive number.
     */
    void onCallAction(final String data) {
        InProgressActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser resParser = new ResponseParser();
                    InProgressParticipant participant = resParser.parseCallAction(data);
                    String action = participant.action;
                    if (action.equalsIgnoreCase("mute_member")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            if (allParticipants.get(i).number.contains(participant.number)) {
                                allParticipants.get(i).muted = "true";
                            }
                        }
                        if (tabLayout.getSelectedTabPosition() == 0) {
                            tabLayout.setBackgroundResource(R.drawable.dot_reparsentation);
                        }
                    } else if (action.equalsIgnoreCase("deaf_member")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            if (allParticipants.get(i).number.contains(participant.number)) {
                                allParticipants.get(i).deaf = "true";
                            }
                        }
                    } else if (action.equalsIgnoreCase("undeaf_member")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            if (allParticipants.get(i).number.equalsIgnoreCase(participant.number)) {
                                allParticipants.get(i).deaf = "false";
                            }
                        }
                    } else if (action.equalsIgnoreCase("unmute_member")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            if (allParticipants.get(i).number.equalsIgnoreCase(participant.number)) {
                                allParticipants.get(i).muted = "false";
                                allParticipants.get(i).handRaised = "";
                            }
                        }
                        if (tabLayout.getSelectedTabPosition() == 0) {
                            tabLayout.setBackgroundResource(R.drawable.dot_reparsentation);
                        }
                    } else if (action.equalsIgnoreCase("mute_all")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            allParticipants.get(i).muted = "true";
                        }
                        muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
                        muteAllText.setText("UnMute All");
                        allMuted = true;
                    } else if (action.equalsIgnoreCase("deaf_all")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            allParticipants.get(i).deaf = "true";
                        }
                    } else if (action.equalsIgnoreCase("unmute_all")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            allParticipants.get(i).muted = "false";
                            allParticipants.get(i).handRaised = "";
                        }
                        muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        muteAllText.setText("Mute All");
                        allMuted = false;
                    } else if (action.equalsIgnoreCase("undeaf_all")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            allParticipants.get(i).deaf = "false";
                        }
                    } else if (action.equalsIgnoreCase("unmute_handraise")) {
                        for (int i = 0; i < allParticipants.size(); i++) {
                            if (allParticipants.get(i).handRaised.equalsIgnoreCase("0")) {
                                allParticipants.get(i).muted = "false";
                                allParticipants.get(i).handRaised = "";
                            }
                        }
                        muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                        muteAllText.setText("Mute All");
                        allMuted = false;
                    }
                    // updateParticipantList recomputes the mute-all label from the counts
                    // afterwards, which can change what the branches above set.
                    updateControls();
                    updateParticipantList(allParticipants);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        InProgressActivity.this.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Sends a whole-call request: hangupall goes to ApiClient.hangupMembers, and unmuteall and
     * muteall to ApiClient.muteMembers with the mute flag "False" or "True". Only these three
     * reach ApiClient. The action is stored in lastAction so request 404 can resend it.
     */
    public void sendGroupAction(final String action) {
        lastAction = action;
        idle = false;
        if (action.equalsIgnoreCase("hangupall")) {
            AppUtils.showProgress(this, "Hangup All");
        } else if (action.equalsIgnoreCase("muteall")) {
            AppUtils.showProgress(this, "Muting All");
        } else if (action.equalsIgnoreCase("deafall")) {
            AppUtils.showProgress(this, "Deafing All");
        } else if (action.equalsIgnoreCase("undeafall")) {
            AppUtils.showProgress(this, "Undeafing All");
        } else if (action.equalsIgnoreCase("unmuteall")) {
            AppUtils.showProgress(this, "Unmuting All");
        }
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AppUtils.hideProgress();
                Log.d("Success Response: ", "" + response.toString());
                idle = true;

                try {
                    if (response != null) {
                        ResponseParser resParser = new ResponseParser();
                        resParser.parseResponse(response);

                        responseStatus = resParser.status;
                        responseMessage = resParser.message;
                    }

                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("1")) {
                            if (action.equalsIgnoreCase("undeafall")) {
                                for (int i = 0; i < participants.size(); i++) {
                                    participants.get(i).deaf = "true";
                                }
                            } else if (action.equalsIgnoreCase("muteall")) {
                                muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
                                muteAllText.setText("UnMute All");
                                muteAllImage.setImageResource(R.drawable.muted);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.handrisealerttext), Toast.LENGTH_SHORT).show();
                                allMuted = true;
                                for (InProgressParticipant p : allParticipants) {
                                    // Moderators keep their own mute state when everyone else is
                                    // muted or unmuted.
                                    if (!p.role.equalsIgnoreCase("moderator")) {
                                        p.muted = "true";
                                    }
                                }
                                if (filteredParticipants != null) {
                                    for (InProgressParticipant p : filteredParticipants) {
                                        if (!p.role.equalsIgnoreCase("moderator")) {
                                            p.muted = "true";
                                        }
                                    }
                                }
                                if (searchEdit.getText().toString().equals("")) {
                                    updateParticipantList(allParticipants);
                                } else {
                                    updateParticipantList(filteredParticipants);
                                }
                                if (tabLayout.getSelectedTabPosition() == 0) {
                                    tabLayout.setBackgroundResource(R.drawable.dot_reparsentation);
                                }
                            } else if (action.equalsIgnoreCase("deafall")) {
                                for (int i = 0; i < participants.size(); i++) {
                                    participants.get(i).deaf = "false";
                                }
                            } else if (action.equalsIgnoreCase("unmuteall")) {
                                muteAllText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                                muteAllText.setText("Mute All");
                                muteAllImage.setImageResource(R.drawable.unmuted);
                                for (InProgressParticipant p : allParticipants) {
                                    if (!p.role.equalsIgnoreCase("moderator")) {
                                        p.muted = "false";
                                        p.handRaised = "";
                                    }
                                }
                                if (filteredParticipants != null) {
                                    for (InProgressParticipant p : filteredParticipants) {
                                        if (!p.role.equalsIgnoreCase("moderator")) {
                                            p.muted = "false";
                                            p.handRaised = "";
                                        }
                                    }
                                }
                                if (searchEdit.getText().toString().equals("")) {
                                    updateParticipantList(allParticipants);
                                } else {
                                    updateParticipantList(filteredParticipants);
                                }
                                allMuted = false;
                                if (tabLayout.getSelectedTabPosition() == 0) {
                                    tabLayout.setBackgroundResource(R.drawable.dot_reparsentation);
                                }
                            } else if (action.equalsIgnoreCase("hangupall")) {
                                if (elapsedTimerTask != null) {
                                    elapsedTimerTask.cancel();
                                }
                                handleCallEnded();
                            }
                            // Rebuilds the sections after every successful action so header counts
                            // and actions match the new flags.
                            updateSections();
                        } else if (responseStatus.equalsIgnoreCase("0")) {
                            // A failed hangupall still ends the call locally: the timer stops and
                            // the end-of-call screen is shown.
                            if (action.equalsIgnoreCase("hangupall")) {
                                if (elapsedTimerTask != null) {
                                    elapsedTimerTask.cancel();
                                }
                                handleCallEnded();
                            } else {
                                Toast.makeText(getApplicationContext(), "" + responseMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went worng.", Toast.LENGTH_SHORT).show();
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
                idle = true;
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    // 401 goes to AppUtils.handleUnauthorized, 403 shows the server's
                    // "StatusMessage" header when headers exist, and anything else opens
                    // ErrorActivity with request 404.
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(InProgressActivity.this, database, containerLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> headers = error.networkResponse.headers;
                        if (headers != null) {
                            AppUtils.showForbidden(InProgressActivity.this, containerLayout, headers.get("StatusMessage"), user.userId, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "Inprogress"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "Inprogress"), 404);
                }

            }
        };
        try {
            String vName = getResources().getString(R.string.version_name);
            if (action.equalsIgnoreCase("hangupall")) {
                ApiClient.hangupMembers(groupCall.groupId, "True", user.userId, "", "", vName, requestQueue, successListener, errorListener);
            } else if (action.equalsIgnoreCase("unmuteall")) {
                ApiClient.muteMembers(groupCall.groupId, "True", user.userId, "", "", "False", vName, requestQueue, successListener, errorListener);
            } else if (action.equalsIgnoreCase("deafall")) {
            } else if (action.equalsIgnoreCase("undeafall")) {
            } else if (action.equalsIgnoreCase("muteall")) {
                ApiClient.muteMembers(groupCall.groupId, "True", user.userId, "", "", "True", vName, requestQueue, successListener, errorListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "from" and "grpcall" extras, hides host controls for an ended call, and creates
     * the derived lists before any load or Pusher event can fill them. allParticipants stays null
     * until the first successful load.
     */
    void initData() {
        Intent callerIntent = getIntent();

        fromScreen = callerIntent.getStringExtra("from");
        groupCall = new Gson().fromJson(callerIntent.getStringExtra("grpcall"), GroupCall.class);
        updateControls();
        groupNameText.setText(groupCall.groupName);

        participants = new ArrayList<>();
        handRaisedList = new ArrayList<>();
        notOnCallList = new ArrayList<>();
        mutedList = new ArrayList<>();

        sectionAdapter = new a.b.a.a.c();
        notificationList.setAdapter(sectionAdapter);

    }

    void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        footerLayout = (LinearLayout) findViewById(R.id.lytFooter);
        AppUtils.setupFooter(getApplicationContext(), footerLayout);
        noRecordsText = (TextView) findViewById(R.id.txtNoRecords);
        notificationsView = findViewById(R.id.view1);
        peopleView = findViewById(R.id.view2);
        containerLayout = (RelativeLayout) findViewById(R.id.container);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        hangUpButton = (ImageButton) findViewById(R.id.btnHangUp);
        ViewUtils.applyClickEffect(hangUpButton);
        hangUpButton.setOnClickListener(this);
        notificationList = (RecyclerView) findViewById(R.id.rcyNotification);
        notificationList.setHasFixedSize(true);
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        peopleOnCallList = (RecyclerView) findViewById(R.id.rcyPepoleonCall);
        peopleOnCallList.setHasFixedSize(true);
        peopleOnCallList.setLayoutManager(new LinearLayoutManager(this));
        peopleOnCallList.addItemDecoration(new DividerItemDecoration(getApplicationContext(), "inprogress"));
        notificationTab = (TabItem) findViewById(R.id.tab1);
        peopleTab = (TabItem) findViewById(R.id.tab);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        clearButton = (ImageButton) findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(this);
        timeCountText = (TextView) findViewById(R.id.txtTimeCount);
        groupNameText = (TextView) findViewById(R.id.txtGroupName);
        joinedCountText = (TextView) findViewById(R.id.txtJoinedCount);
        muteAllText = (TextView) findViewById(R.id.txtMuteAll);
        addMemberText = (TextView) findViewById(R.id.txtAddMember);
        advanceSettingsText = (TextView) findViewById(R.id.txtAdvanceSettings);
        addMembersLayout = (LinearLayout) findViewById(R.id.lytAddMembers);
        ViewUtils.applyClickEffect(addMembersLayout);
        addMembersLayout.setOnClickListener(this);
        advanceSettingsLayout = (LinearLayout) findViewById(R.id.lytAdvanceSettings);
        advanceSettingsLayout.setOnClickListener(this);
        muteAllLayout = (LinearLayout) findViewById(R.id.lytMuteAll);
        ViewUtils.applyClickEffect(muteAllLayout);
        muteAllLayout.setOnClickListener(this);
        muteAllImage = (ImageView) findViewById(R.id.imgMuteall);
        addMemberImage = (ImageView) findViewById(R.id.imgAddMember);
        advanceSettingsImage = (ImageView) findViewById(R.id.imgAdvanceSettings);
        setupTabs();
        pictureLayout = (LinearLayout) findViewById(R.id.lytpicture);
        handRaisedText = (TextView) findViewById(R.id.txthandraised);
        rootLayout = (CoordinatorLayout) findViewById(R.id.top);
        pipGroupNameText = (TextView) findViewById(R.id.txtpipgroupname);
        pipHostNameText = (TextView) findViewById(R.id.txtpiphostname);
        pipOffCallCountText = (TextView) findViewById(R.id.txtpiponnotcallcount);
        pipOnCallCountText = (TextView) findViewById(R.id.txtpiponcallcount);
        pipHandRaisedCountText = (TextView) findViewById(R.id.txtpiphandraisedcount);
    }

    /**
     * Does nothing until onResume has set canEnterPip. The 1600:2100 ratio reduces to 16:21, a
     * portrait window narrower than it is tall.
     */
    void enterPip() {

        if ((getApplicationContext() == null) || (!canEnterPip))
            return;

        Rational aspectRatio = new Rational(1600, 2100);
        pipParamsBuilder.setAspectRatio(aspectRatio).build();
        enterPictureInPictureMode(pipParamsBuilder.build());
    }

    /**
     * Seeds elapsedSeconds from the server times, e.g. start 10:00:00 AM and end 10:02:30 AM give
     * 150, so the first tick shows "02:31"; an empty startTime starts at 0. The first tick comes
     * after 1 s and then every second, and the tick is skipped while nobody is in progress.
     */
    void startTimer() {
        Date d1;
        Date d2;
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
            if (startTime.equalsIgnoreCase("")) {
                d1 = new Date();
                d2 = new Date();
            } else {
                d1 = format.parse(startTime);
                d2 = format.parse(endTime);
            }
            long diff = d2.getTime() - d1.getTime();
            elapsedSeconds = diff / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (elapsedTimerTask != null) {
            elapsedTimerTask.cancel();
        }
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        elapsedTimerTask = new TimerTask() {
            @Override
            public void run() {

                // TimerTask runs on the Timer's own thread, so every view update is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (elapsedSeconds != -1 && countInProgress() != 0) {
                            elapsedSeconds++;
                            // Hours are dropped: 3725 seconds gives minutes 2 and seconds 5, shown
                            // as "02:05".
                            int minutes = (int) (elapsedSeconds % 3600) / 60;
                            int seconds = (int) elapsedSeconds % 60;
                            // At each whole minute startDate moves forward one minute and the list
                            // is re-rendered so every "Joined N min ago" line advances.
                            if (seconds == 0 && refreshOnMinute) {
                                Calendar c = Calendar.getInstance();
                                c.setTime(startDate);
                                c.add(Calendar.MINUTE, 1);
                                startDate = c.getTime();
                                if (searchEdit.getText().toString().equals("")) {
                                    updateParticipantList(allParticipants);
                                } else {
                                    updateParticipantList(filteredParticipants);
                                }
                            }
                            String timeText = "";
                            // Pads to two digits: 5 minutes 7 seconds gives "05:07", 12 minutes 30
                            // seconds gives "12:30".
                            if (minutes < 10) {
                                timeText = "0" + minutes + ":" + seconds;
                                if (seconds < 10) {
                                    timeText = "0" + minutes + ":0" + seconds;
                                }
                            } else {
                                if (seconds < 10) {
                                    timeText = minutes + ":0" + seconds;
                                } else {
                                    timeText = minutes + ":" + seconds;
                                }
                            }
                            timeCountText.setText(timeText);
                        }
                    }
                });
            }
        };
        elapsedTimer = new Timer();
        elapsedTimer.schedule(elapsedTimerTask, 1000, 1000);
    }

    /**
     * Request 3 is EditMembersActivity and 408 is ErrorActivity after a failed load: both reload
     * on RESULT_OK, and a non-OK 408 goes home. 404 and 405 come from the request error paths and
     * replay the last group or member action whatever the result. 412 is RateCallActivity, and OK
     * there returns home with the call dismissed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) {

            if (resultCode == Activity.RESULT_OK) {
                loadParticipants();
            }
        } else if (requestCode == 404) {
            if (lastAction != null && !lastAction.equalsIgnoreCase("")) {
                sendGroupAction(lastAction);
            }
        } else if (requestCode == 405) {
            sendCallAction(lastAction, lastActionData);
        } else if (requestCode == 410) {
            AppUtils.sendFeedback(AppUtils.apiUrl, groupCall.groupId, batchId, getResources().getString(R.string.version_name), user.userId, String.valueOf(UUID.randomUUID()), requestQueue, this);
        } else if (requestCode == 408) {
            if (resultCode == Activity.RESULT_OK) {
                loadParticipants();
            } else {
                Intent home = new Intent(InProgressActivity.this, HomeActivity.class);
                home.putExtra("from", "loader");
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(home);
                overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
            }
        } else if (requestCode == 412) {
            if (resultCode == Activity.RESULT_OK) {
                returnHome(true);
            }
        }

    }

    /**
     * Does not call super, so the system back key never leaves this screen; clearing idle stops
     * the focus change from entering picture-in-picture. Leaving goes through the toolbar home
     * button.
     */
    @Override
    public void onBackPressed() {
        idle = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHangUp:
                sendGroupAction("hangupall");
                break;
            case R.id.lytMuteAll:

                // allMuted, kept in step by updateParticipantList and the action handlers, decides
                // which request the shared mute-all control sends.
                if (allMuted) {
                    sendGroupAction("unmuteall");
                } else {
                    sendGroupAction("muteall");
                }
                break;
            case R.id.lytAddMembers:

                Intent addMemberIntent = new Intent(InProgressActivity.this, EditMembersActivity.class);
                addMemberIntent.putExtra("from", "inprogress");
                addMemberIntent.putExtra("InproParticipents", allParticipants);
                addMemberIntent.putExtra("grpcall", groupCall);
                addMemberIntent.putExtra("MaxConcurrency", maxConcurrency);
                addMemberIntent.putExtra("TotalMemberCount", totalMemberCount);
                startActivityForResult(addMemberIntent, 3);
                break;
            case R.id.imgBtnClear:
                // Clearing the text also fires the search watcher, which restores the full list.
                searchEdit.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the Pusher key from the "PusherAppKey" preference, falling back to the bundled
     * resource, and opens an encrypted client. The activity listens to every connection state
     * before subscribing to the owner's channel and starting the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_progress);

        database = new DatabaseHelper(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipParamsBuilder = new PictureInPictureParams.Builder();
        }

        connectionChecker = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        database.open();
        user = database.getUserAccount();
        database.close();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bindViews();
        totalMemberCount = getIntent().getIntExtra("TotalMemberCount", 0);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Back");

        collapsingToolbar.setTitle("");
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.expandedappbar);
        handler = new Handler();

        initData();

        PusherOptions options = new PusherOptions().setEncrypted(true);

        String pusherKey = preferences.getString("PusherAppKey", getResources().getString(R.string.pusher_key));
        try {
            pusherClient = new Pusher(pusherKey, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pusherClient.getConnection().bind(ConnectionState.ALL, this);
        subscribeChannel(groupCall.ownerId + "_mobileNumber");
        loadParticipants();

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {

            }

            // Filters on each change only after the first load; a leading digit searches numbers,
            // other text searches names, and empty text runs the name filter, which copies the
            // full list back and hides the clear button.
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before,
                                      int count) {
                try {
                    if (allParticipants != null) {
                        if (searchEdit.getText().toString().length() != 0) {
                            if (Character.isDigit(searchEdit.getText().toString().charAt(0))) {
                                filterByNumber(searchEdit.getText().toString());
                            } else {
                                filterByName(searchEdit.getText().toString());
                            }
                            clearButton.setVisibility(View.VISIBLE);
                        } else {
                            clearButton.setVisibility(View.GONE);
                            filterByName(searchEdit.getText().toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes only when a channel was actually subscribed, then stops the elapsed timer
        // so its task no longer touches the destroyed views.
        if (callChannel != null && groupCall != null) {
            try {
                unsubscribeChannel(groupCall.ownerId + "_mobileNumber");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (elapsedTimerTask != null) {
            elapsedTimerTask.cancel();
        }
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // idle is cleared before leaving so the focus loss that follows does not switch
                // into picture-in-picture.
                idle = false;
                returnHome(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming re-enables layout switching on focus changes and allows picture-in-picture.
        idle = true;
        canEnterPip = true;
    }

    /**
     * While idle, gaining focus restores the full layout, shows the hang-up button only for a call
     * whose status is not "0", replays a pending end-of-call screen (handleCallEnded needs focus
     * to show it) and runs a pending reload. Losing focus on API 26+ enters picture-in-picture
     * unless the call ended or the screen is locked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (idle) {
            if (hasFocus) {
                pictureLayout.setVisibility(View.GONE);
                rootLayout.setVisibility(View.VISIBLE);
                if (AppUtils.getGroupCallStatus(groupCall).equals("0")) {
                    hangUpButton.setVisibility(View.GONE);
                } else {
                    hangUpButton.setVisibility(View.VISIBLE);
                }
                getSupportActionBar().show();
                if (callEnded) {
                    handleCallEnded();
                }
                if (retryOnFocus) {
                    loadParticipants();
                    retryOnFocus = false;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!callEnded && !AppUtils.isScreenLocked(getApplicationContext())) {
                        enterPip();
                        pictureLayout.setVisibility(View.VISIBLE);
                        rootLayout.setVisibility(View.GONE);
                        hangUpButton.setVisibility(View.GONE);
                        getSupportActionBar().hide();
                        footerLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Counts members whose status is "inprogress"; after updateParticipantList this equals
     * participants.size().
     */
    int countInProgress() {
        int count = 0;
        for (int i = 0; i < participants.size(); i++) {
            if (participants.get(i).status.equalsIgnoreCase("inprogress")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fetches the call status and members. On "true" it swaps in contact names, sets host name,
     * startDate and call mode, then re-renders and restarts the timer; "false" opens ErrorActivity
     * with request 408; a missing status shows a toast.
     */
    public void loadParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressBar.setVisibility(View.GONE);
                Log.e("Success Response: ", "" + response.toString());

                try {
                    if (response != null) {
                        ResponseParser resParser = new ResponseParser();
                        participants = resParser.parseParticipants(response);

                        responseStatus = resParser.status;
                        responseMessage = resParser.message;
                        startTime = resParser.startTime;
                        endTime = resParser.endTime;
                        callMode = resParser.totalCount;
                        batchId = resParser.batchId;
                        skipRating = resParser.skipRating;
                        maxConcurrency = resParser.maxConcurrency;
                    }

                    if (responseStatus != null) {
                        if (responseStatus.equalsIgnoreCase("true")) {

                            refreshOnMinute = true;

                            groupCall.callMode = "" + callMode;

                            startDate = AppUtils.parseDate(endTime);

                            for (int i = 0; i < participants.size(); i++) {

                                // One contact lookup per member on the UI thread; when the number
                                // is in the device contacts, that display name replaces the server
                                // name, and the cursor is closed either way.
                                Cursor phones = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(participants.get(i).number)), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                                if (phones != null) {
                                    if (phones.moveToFirst()) {
                                        String name = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                        participants.get(i).name = name;
                                    }
                                    if (phones != null) {
                                        if (!phones.isClosed()) {
                                            phones.close();
                                        }
                                    }
                                }

                                // Each moderator's name is written to the picture-in-picture host
                                // line; with several, the last one in the list stays.
                                if (participants.get(i).role.equalsIgnoreCase("moderator")) {
                                    pipHostNameText.setText(participants.get(i).name);
                                }
                            }
                            allParticipants = new ArrayList<>();
                            allParticipants.addAll(participants);
                            updateParticipantList(allParticipants);
                            updateControls();
                            startTimer();
                            AppUtils.hideProgress();
                        } else if (responseStatus.equalsIgnoreCase("false")) {
                            startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "Inprogress"), 408);
                        }
                    } else {
                        AppUtils.hideProgress();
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
                progressBar.setVisibility(View.GONE);
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                }
                // With a connection, ErrorActivity opens only if this window has focus, and
                // retryOnFocus makes the next focus gain reload. Without one, an indefinite
                // Snackbar offers RETRY, which calls this method again.
                if (connectionChecker.isConnected()) {
                    if (hasWindowFocus) {
                        startActivityForResult(new Intent(InProgressActivity.this, ErrorActivity.class).putExtra("Name", "Inprogress"), 408);
                    }
                    retryOnFocus = true;
                } else {
                    Snackbar snackbar = Snackbar.make(containerLayout, "No internet connection!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadParticipants();
                        }
                    });

                    snackbar.setActionTextColor(getResources().getColor(R.color.darkorange));
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        };
        String vName = getResources().getString(R.string.version_name);
        ApiClient.fetchCallStatus(groupCall.groupId, user.userId, vName, requestQueue, successListener, errorListener);
    }

    /**
     * Recreates participantAdapter over the in-progress list and adds the sections in a fixed
     * order, hand raised, muted, not on the call, each only when non-empty, with the count in the
     * title, e.g. "2 member(s) on mute". With all three empty the tab bar's notification dot is
     * removed.
     */
    void updateSections() {
        participantAdapter = new ParticipantAdapter(participants, this);
        peopleOnCallList.setAdapter(participantAdapter);
        sectionAdapter.b();

        if (handRaisedList.size() > 0) {
            sectionAdapter.a(new ParticipantSection(handRaisedList.size() + " member(s) raised their hand(s) ", handRaisedList, 1));
        }

        if (mutedList.size() > 0) {
            sectionAdapter.a(new ParticipantSection(mutedList.size() + " member(s) on mute", mutedList, 2));
        }

        if (notOnCallList.size() > 0) {
            sectionAdapter.a(new ParticipantSection(notOnCallList.size() + " member(s) not on the call", notOnCallList, 3));
        }

        if (handRaisedList.size() == 0 && mutedList.size() == 0 && notOnCallList.size() == 0) {
            tabLayout.setBackgroundResource(0);
        }

        sectionAdapter.g();
    }

    /**
     * Only hides host controls when the call status is "0"; nothing here shows them again.
     */
    void updateControls() {
        if (AppUtils.getGroupCallStatus(groupCall).equals("0")) {
            addMembersLayout.setVisibility(View.INVISIBLE);
            muteAllLayout.setVisibility(View.INVISIBLE);
            hangUpButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * callEnded is set before the focus check, so without focus the screen appears on the next
     * focus gain instead. Once either dialog exists nothing more is shown. The rating screen opens
     * at most once when skipRating is set or the user's stored number contains the stored host
     * key; otherwise a success dialog whose button returns home and marks the call dismissed.
     */
    void handleCallEnded() {
        pipHandRaisedCountText.setVisibility(View.GONE);
        callEnded = true;
        if (successDialog == null && alertDialog == null) {
            if (hasWindowFocus) {
                if (skipRating || AppUtils.getStoredValue(user.phoneNumber, preferences).contains(AppUtils.getStoredValue(groupCall.hostKey, preferences))) {
                    if (!rateCallShown) {
                        rateCallShown = true;
                        Intent rateCallIntent = new Intent(InProgressActivity.this, RateCallActivity.class);
                        rateCallIntent.putExtra("grpcall", groupCall);
                        rateCallIntent.putExtra("BatchId", batchId);
                        startActivityForResult(rateCallIntent, 412);
                    }

                } else {
                    successDialog = new MessageDialog(InProgressActivity.this, 1, containerLayout).setMessage("Your grptalk call was successful!").setButtonText("Home").setDialogButtonListener(new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onButtonClick(MessageDialog dialog) {
                            dialog.dismiss();
                            returnHome(true);
                        }
                    });
                    successDialog.setCancelable(false);
                    successDialog.show();
                }
            }
        }
    }

    /**
     * The notifications check runs second, so when every list is empty it decides the final text
     * and visibility; each message is visible only on its own tab.
     */
    void updateEmptyText() {
        noRecordsText.setVisibility(View.GONE);

        if (participants.size() == 0) {
            noRecordsText.setText("No people on call");
            if (tabLayout.getSelectedTabPosition() == 0) {
                noRecordsText.setVisibility(View.VISIBLE);
            } else {
                noRecordsText.setVisibility(View.GONE);
            }
        }

        if (handRaisedList.size() == 0 && notOnCallList.size() == 0 && mutedList.size() == 0) {
            noRecordsText.setText("No Notifications");
            if (tabLayout.getSelectedTabPosition() == 1) {
                noRecordsText.setVisibility(View.VISIBLE);
            } else {
                noRecordsText.setVisibility(View.GONE);
            }
        }
    }

}
