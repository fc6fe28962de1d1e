/*
 * Shows the per-member breakdown of one past group call and lets the user email a report of it.
 * onCreate reads the signed-in account and the GroupCall and CallHistory passed in the Intent,
 * builds the views, and calls loadHistory(true) for the first page. Later pages are requested by
 * the scroll listener set up in initViews; each successful page appends rows to members and
 * redraws the summary header from that reply. Failed requests open ErrorActivity with request code
 * 404 for history or 405 for the report, and onActivityResult repeats the matching call when that
 * screen returns RESULT_OK.
 */
package com.zentador.grptalk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.aj;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.a.t;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.CallHistoryAdapter;
import com.zentador.grptalk.adapters.CallListeners;
import com.zentador.grptalk.network.ApiClient;
import com.zentador.grptalk.network.ResponseParser;
import com.zentador.grptalk.data.SessionManager;
import com.zentador.grptalk.models.CallHistory;
import com.zentador.grptalk.models.CallHistoryItem;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.EndlessScrollListener;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallHistoryIndetailactivity extends BaseActivity implements View.OnClickListener, CallListeners.ItemClickListener {

    TextView hoursValue, minutesValue, membersJoinedText, groupNameText, totalMinutesText, totalAmountText, minsLabel, hoursLabel;
    ImageView backImage;
    RecyclerView recyclerView;
    CallHistoryAdapter adapter;
    CallHistory historyVo;
    public GroupCall grpCall;
    public UserAccount userAccount;
    SessionManager session;
    ConnectionChecker networkChecker;
    com.android.a.n requestQueue;
    CoordinatorLayout coordinatorLayout;
    public SharedPreferences preferences;
    ProgressBar progressBar;
    LinearLayout timeHeader;
    RelativeLayout middleLayout;
    FirebaseAnalytics analytics;
    /**
     * Values from the most recent reply; successFlag and message are also overwritten by
     * sendReport's callback, so they hold whichever reply came last.
     */
    String successFlag, message, memberCount, totalMembers, confName, totalCallDuration, durationInHours, isCallFromBonus, totalMinutes, couldNotJoin, totalCallPrice;
    /**
     * Rows requested per page, sent to getCallHistoryDetails together with currentPage.
     */
    int pageSize = 10;
    /**
     * 1-based number of the next page to request; it grows by one on each page whose Success is
     * true, so it stays one past the last page loaded.
     */
    int currentPage = 1;
    /**
     * Page total from the last successful reply; it starts at 1 so isLastPage is false until the
     * first reply arrives (1 < 1 is false).
     */
    int totalPageCount = 1;
    Button emailReportButton;
    TextView backText;
    /**
     * Rows of every loaded page in arrival order; it is passed to the adapter in initViews and is
     * only appended to here, never cleared.
     */
    ArrayList<CallHistoryItem> members = new ArrayList<CallHistoryItem>();
    /**
     * Index to scroll to after a page arrives; onLoadMore sets it when a page is requested.
     */
    int scrollPosition = 0;
    /**
     * Stops a second page request while one is in flight; onLoadMore clears it, and both
     * loadHistory callbacks set it again whatever the outcome.
     */
    private boolean canLoadMore = true;


    /**
     * Asks the server to email a report for callId under the group confKey, showing a progress
     * dialog until one of the two callbacks runs. Every outcome ends in a MessageDialog, a toast
     * or ErrorActivity; the list and header are not touched.
     */
    void sendReport(final String confKey, String callId) {

        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, "Please wait...");

        com.android.a.o.b_2<String> successlistener = new com.android.a.o.b_2<String>() {
            @Override
            public void a(String response) {
                AppUtils.dismissProgressDialog();
                Log.d("Success Response: ", "" + response.toString());
                try {

                    if (response != null) {

                        // ResponseParser fills success and message; both may stay null, which
                        // sends control to the fallback branch below.
                        ResponseParser rp = new ResponseParser();
                        rp.parse(response);

                        successFlag = rp.success;
                        message = rp.message;


                    }
                    // Success and failure open the same OK-only dialog with the server's message;
                    // only the text differs.
                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("true")) {

                            new MessageDialog(CallHistoryIndetailactivity.this, 1, coordinatorLayout)
                                    .setMessageText(message)
                                    .setButtonText("Ok")
                                    .setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog dialog) {

                                            dialog.dismiss();

                                        }
                                    })
                                    .show();

                        } else if (successFlag.equalsIgnoreCase("false")) {
                            new MessageDialog(CallHistoryIndetailactivity.this, 1, coordinatorLayout)
                                    .setMessageText(message)
                                    .setButtonText("Ok")
                                    .setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog dialog) {
                                            dialog.dismiss();

                                        }
                                    })
                                    .show();

                        }
                    } else {

                        // With no parsed flag, the raw body is checked for the literal
                        // "unauthorized" in any case before falling back to a toast chosen by
                        // connectivity.
                        if (response.equalsIgnoreCase("unauthorized")) {
                            AppUtils.handleUnauthorized(CallHistoryIndetailactivity.this, session, coordinatorLayout);
                        } else if (networkChecker.isConnected()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        com.android.a.o.a_2 errorlistener = new com.android.a.o.a_2() {
            @Override
            public void a(t error) {

                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);

                // Only a non-null error.a whose field a equals 401 goes to handleUnauthorized;
                // every other failure, including a null error.a, opens ErrorActivity under 405, so
                // its retry button resends the report through onActivityResult.
                if (error.a != null) {
                    Log.d("Error Response code: ", "" + error.a.a);
                    if (error.a.a == 401) {


                        AppUtils.handleUnauthorized(CallHistoryIndetailactivity.this, session, coordinatorLayout);


                    } else {

                        startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 405);

                    }
                } else {
                    startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 405);
                }
            }


        };
        // confKey and callId come from the Intent extras, and the token from the account read in
        // onCreate; the same version_name resource is sent by loadHistory.
        ApiClient.emailCallReport(confKey, userAccount.token, getResources().getString(R.string.version_name), callId, requestQueue, successlistener, errorlistener);


    }

    /**
     * Requests page currentPage of the call's member list and, on success, appends its rows and
     * redraws the header. showDialog picks both the loading UI and the failure UI: true (first
     * load, or retry from ErrorActivity) uses a blocking dialog and closes the screen if the
     * server reports failure; false (scroll paging) uses the inline progress bar and a toast,
     * keeping the rows already shown.
     */
    public void loadHistory(boolean showDialog) {

        if (showDialog) {
            AppUtils.dismissProgressDialog();
            AppUtils.showProgressDialog(CallHistoryIndetailactivity.this, getResources().getString(R.string.fetchingrepoeets));

        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        com.android.a.o.b_2<String> successlistener = new com.android.a.o.b_2<String>() {
            @Override
            public void a(String response) {
                AppUtils.dismissProgressDialog();

                // Cleared before parsing so the scroll listener can ask for the next page even if
                // the parsing below throws.
                canLoadMore = true;

                try {

                    if (response != null) {

                        progressBar.setVisibility(View.GONE);
                        JSONObject jsonobj = new JSONObject(response);
                        // getBoolean gives true or false, so successFlag becomes "true" or "false"
                        // here; Success and Message must be present, or a JSONException lands in
                        // the catch and the rest of the handling is skipped.
                        successFlag = "" + jsonobj.getBoolean("Success");
                        message = jsonobj.getString("Message");
                        if (successFlag.equalsIgnoreCase("true")) {
                            timeHeader.setVisibility(View.VISIBLE);
                            // The page counter advances as soon as Success is true, before the
                            // summary and items are read.
                            currentPage = currentPage + 1;
                            isCallFromBonus = "" + jsonobj.getInt("IsCallFromBonus");
                            // Upper bound used by the scroll listener; for example, TotalPageCount
                            // 3 lets pages 2 and 3 load after the first, after which currentPage
                            // is 4 and isLastPage returns true.
                            totalPageCount = jsonobj.getInt("TotalPageCount");
                            JSONObject dataobj = jsonobj.getJSONObject("Data");
                            couldNotJoin = dataobj.getString("CouldNotJoin");
                            totalMembers = dataobj.getString("TotalMembers");
                            memberCount = "" + dataobj.getInt("Members");
                            confName = dataobj.getString("ConfName");
                            durationInHours = dataobj.getString("DurationInHours");
                            totalCallDuration = dataobj.getString("TotalCallDuration");
                            totalCallPrice = dataobj.getString("TotalCallPrice");
                            totalMinutes = dataobj.getString("TotalMinutes");

                            // Member, MobileNumber and DurationInHours are read with getString and
                            // must exist; a missing one stops the loop but keeps the rows already
                            // added. The opt* reads fall back to "" or 0, and fields the reply
                            // lacks get fixed defaults.
                            JSONArray itemsArray = jsonobj.getJSONArray("Items");
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject itemobj = itemsArray.getJSONObject(i);
                                CallHistoryItem cHItem = new CallHistoryItem();
                                cHItem.memberName = itemobj.getString("Member");
                                cHItem.profilePic = "";
                                cHItem.isMuted = "0";
                                cHItem.status = itemobj.optString("Status");
                                cHItem.pricePerMinute = itemobj.optString("PricePerMinute");
                                cHItem.joinedOn = "";
                                cHItem.mobileNumber = itemobj.getString("MobileNumber");
                                cHItem.durationInHours = itemobj.getString("DurationInHours");
                                cHItem.isSelected = "false";
                                cHItem.isAdded = itemobj.optInt("IsAdded");
                                cHItem.leftOn = itemobj.optString("LeftOn");

                                members.add(cHItem);

                            }


                        }
                    }

                    // The header is rebuilt from each successful page's summary, so every page
                    // reply overwrites it.
                    if (successFlag != null) {
                        if (successFlag.equalsIgnoreCase("true")) {

                            groupNameText.setText(confName);
                            //to show hours and min seperate

                            String[] splitString = durationInHours.split(":");
                            int hours = Integer.parseInt(splitString[0]);
                            int minutes = Integer.parseInt(splitString[1]);

                            // With zero hours, the hour value and label are hidden and only
                            // minutes show, so "00:01" shows "1 min". A minute count of 0 or 1
                            // gets the singular label.
                            if (hours > 0) {
                                hoursValue.setText("" + hours);
                                minutesValue.setText("" + minutes);
                                hoursValue.setVisibility(View.VISIBLE);
                                hoursLabel.setVisibility(View.VISIBLE);
                                if (hours > 1) {
                                    hoursLabel.setText(" hrs");
                                } else {
                                    hoursLabel.setText(" hr");
                                }
                                if (minutes > 1) {
                                    minsLabel.setText(" mins");
                                } else {
                                    minsLabel.setText(" min");
                                }

                            } else {
                                hoursValue.setText("" + hours);
                                minutesValue.setText("" + minutes);


                                if (minutes > 1) {
                                    minsLabel.setText(" mins");
                                } else {
                                    minsLabel.setText(" min");
                                }

                                hoursValue.setVisibility(View.GONE);
                                hoursLabel.setVisibility(View.GONE);
                            }

                            //to show members joined and total call duration
                            membersJoinedText.setText(totalMembers + " Members Joined | " + totalCallDuration);
                            totalMinutesText.setText("Total Minutes: " + totalMinutes);


                            // IsCallFromBonus was stored as the text of an int, so any value other
                            // than "0" shows bonus minutes. Otherwise the price gets the currency
                            // saved under "Currency"; for example, TotalCallPrice "12.50" with
                            // none saved shows "Total Amount: 12.50 INR".
                            if (isCallFromBonus.equals("0")) {

                                totalAmountText.setText("Total Amount: " + totalCallPrice + " " + "" + preferences.getString("Currency", "INR"));
                            } else {
                                totalAmountText.setText("Total Amount: Free bonus minutes");
                            }


                            // Runs after members holds the new rows, so the index set in
                            // onLoadMore points at the last row of the previous page.
                            updateListAndScroll();
                            AppUtils.dismissProgressDialog();

                        } else {
                            // With showDialog true, the OK button also finishes the activity, and
                            // the dialog is made non-cancelable.
                            if (showDialog) {
                                AppUtils.dismissProgressDialog();
                                MessageDialog messageDialog = new MessageDialog(CallHistoryIndetailactivity.this, 1, coordinatorLayout)
                                        .setMessageText(message)
                                        .setButtonText("Ok")
                                        .setButtonListener(new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onButtonClick(MessageDialog dialog) {
                                                dialog.dismiss();
                                                finish();

                                            }
                                        });


                                messageDialog.setCancelable(false);

                                messageDialog.show();

                            } else {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Reached when successFlag is null: the response was null and no earlier
                        // reply had set the field.
                        AppUtils.dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), "Server not responding..", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        com.android.a.o.a_2 errorlistener = new com.android.a.o.a_2() {
            @Override
            public void a(t error) {

                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                // Released here as well as on success, so a failed page can be requested again by
                // scrolling.
                canLoadMore = true;
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);
                if (error.a != null) {
                    Log.d("Error Response code: ", "" + error.a.a);
                    if (error.a.a == 401) {


                        AppUtils.handleUnauthorized(CallHistoryIndetailactivity.this, session, coordinatorLayout);


                    } else if (error.a.a == 403) {
                        // For 403, the StatusMessage entry of the map in error.a.c is passed to
                        // AppUtils.handleForbidden; if that map is null, nothing more is shown.
                        Map<String, String> responseHeaders = error.a.c;
                        if (responseHeaders != null) {
                            AppUtils.handleForbidden(CallHistoryIndetailactivity.this, coordinatorLayout, responseHeaders.get("StatusMessage"), userAccount.token, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {

                        // Other failures open ErrorActivity with 404, so its retry reloads with
                        // the dialog; currentPage did not advance, so the same page is requested
                        // again.
                        startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 404);

                    }
                } else {
                    startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 404);
                }
            }


        };


        // groupCallId and callId come from the Intent extras read in onCreate, so this call
        // depends on those extras being set first; currentPage and pageSize select the page.
        ApiClient.getCallHistoryDetails(grpCall.groupCallId, userAccount.token, historyVo.callId, getResources().getString(R.string.version_name), currentPage, pageSize, "", requestQueue, successlistener, errorlistener);


    }

    /**
     * Binds the views, wires the back image and the email button to onClick, and attaches the
     * adapter over members plus a scroll listener that pages through the history.
     */
    void initViews() {
        middleLayout = (RelativeLayout) findViewById(R.id.lytMiddile);
        AppUtils.styleLayout(getApplicationContext(), middleLayout);
        minsLabel = (TextView) findViewById(R.id.txtmins);
        hoursLabel = (TextView) findViewById(R.id.txthours);
        timeHeader = (LinearLayout) findViewById(R.id.liyTimeHeader);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        totalMinutesText = (TextView) findViewById(R.id.txttotalmins);
        totalAmountText = (TextView) findViewById(R.id.txttotalamount);
        groupNameText = (TextView) findViewById(R.id.txtGroupName);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);

        backText = (TextView) findViewById(R.id.txtback);
        emailReportButton = (Button) findViewById(R.id.btnemailreport);
        ViewUtils.styleView(emailReportButton);
        emailReportButton.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.imgback);
        ViewUtils.styleView(backImage);
        backImage.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        hoursValue = (TextView) findViewById(R.id.txthrnumb);

        minutesValue = (TextView) findViewById(R.id.txtminnumb);
        membersJoinedText = (TextView) findViewById(R.id.txtmembersjoined);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CallHistoryAdapter(members, CallHistoryIndetailactivity.this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new aj());

        // loads the next page when the list is scrolled to its end
        recyclerView.a(new EndlessScrollListener(layoutManager) {
            @Override
            protected void onLoadMore() {

                // A request is made only while the next page is within TotalPageCount and no other
                // page request is pending; canLoadMore is cleared before the call, so further
                // scroll events in the meantime are ignored.
                if (totalPageCount >= currentPage && canLoadMore) {
                    canLoadMore = false;

                    loadHistory(false);
                    LinearLayoutManager llayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                    // Set before the reply arrives, so it is the index of the last row currently
                    // shown, or -1 when the list is empty, which updateListAndScroll then skips.
                    scrollPosition = members.size() - 1;

                }
            }

            @Override
            public boolean isLastPage() {
                // True once currentPage has passed TotalPageCount, for example 4 > 3 after the
                // third page.
                return totalPageCount < currentPage;
            }


            @Override
            public boolean isLoading() {
                return false;
            }
        });


    }

    /**
     * Refreshes the adapter, then passes scrollPosition to recyclerView.b only when it indexes an
     * existing row; -1, and 0 with an empty list, are skipped.
     */
    void updateListAndScroll() {
        adapter.g();
        if (scrollPosition >= 0 && scrollPosition < members.size()) {
            recyclerView.b(scrollPosition);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 404 and 405 are the request codes loadHistory and sendReport give ErrorActivity;
        // ErrorActivity returns RESULT_OK only from its retry button, so backing out of it leaves
        // this screen as it is.
        switch (requestCode) {
            case 404:
                if (resultCode == Activity.RESULT_OK) {
                    // Retries with the dialog, so a server-reported failure now closes the screen,
                    // as on the first load.
                    loadHistory(true);
                }
                break;
            case 405:
                if (resultCode == Activity.RESULT_OK) {
                    sendReport(grpCall.groupCallId, historyVo.callId);
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imgback:
                onBackPressed();
                break;
            case R.id.btnemailreport:
                sendReport(grpCall.groupCallId, historyVo.callId);

                break;

            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_indetailactivity);
        session = new SessionManager(getApplicationContext());

        // The account, and with it the token sent by every request here, is read once while the
        // session is open.
        session.open();
        userAccount = session.getUserAccount();
        session.close();


        networkChecker = new ConnectionChecker(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle analyticsBundle = new Bundle();
        analytics.logEvent("CallHistory_InDetail", analyticsBundle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        // initViews must run before loadHistory, since both loadHistory callbacks use progressBar
        // and the header views, and updateListAndScroll uses the adapter that initViews creates.
        initViews();

        Intent intent = getIntent();
        // historyVo and grpCall must be present, because loadHistory, sendReport and
        // onActivityResult read callId and groupCallId from them.
        historyVo = intent.getParcelableExtra("historyVo");
        grpCall = intent.getParcelableExtra("grpcall");
        loadHistory(true);


    }


}
