/*
 * Shows the details of one past quick call: header totals for the call and a paged list of the
 * members who took part. onCreate reads the stored user and the history and group-call extras,
 * builds the views, then calls loadDetails for page 1. Each successful page fills the header
 * fields and appends members to the items list that the adapter shares, while pageNumber,
 * totalPageCount and loading decide whether scrolling asks for another page. Failed requests open
 * ErrorActivity with request code 404 for the details or 405 for the email report, and
 * onActivityResult repeats that request when the user returns with RESULT_OK.
 */
package com.zentador.grptalk.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.QuickCallMembersAdapter;
import com.zentador.grptalk.api.ApiService;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.DatabaseHelper;
import com.zentador.grptalk.models.CallMemberVo;
import com.zentador.grptalk.models.GroupCallVo;
import com.zentador.grptalk.models.HistoryVo;
import com.zentador.grptalk.models.UserVo;
import com.zentador.grptalk.utils.CommonUtils;
import com.zentador.grptalk.utils.EndlessScrollListener;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.NetworkUtils;
import com.zentador.grptalk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its state lives in fields that the Volley listeners change on the main thread, so header values,
 * paging counters and the member list persist across page loads.
 */
public class QuickCallHistoryIndetail extends BaseActivity implements View.OnClickListener {

    ImageView backImage;
    TextView groupNameText, backLabel, hoursNumber, minutesNumber, membersJoinedText, membersJoinedDate, totalAmountText, totalMinutesText, minsLabel, hoursLabel;
    Button emailReportButton, createButton;
    RecyclerView recyclerView;
    QuickCallMembersAdapter adapter;
    /**
     * Both come from intent extras and are dereferenced without null checks in initViews and in
     * every request, so the launching screen must supply both.
     */
    HistoryVo historyVo;
    public GroupCallVo groupCall;
    public UserVo userAccount;
    DatabaseHelper session;
    NetworkUtils networkUtils;
    RequestQueue requestQueue;
    public SharedPreferences preferences;
    ProgressBar progressBar;
    LinearLayout timeHeader;
    RelativeLayout middleLayout;
    int screenWidth, screenHeight;
    FirebaseAnalytics analytics;
    /**
     * Filled from the latest details response and read in the same callback; success and message
     * are also overwritten by the email-report callback.
     */
    String success, message, memberCount, totalMembers, confName, totalCallDuration, durationInHours, isCallFromBonus, totalMinutes, couldNotJoin, totalCallPrice;
    /**
     * pageNumber is the next page to request and rises only after a successful page. Example: with
     * TotalPageCount 3, pages 1, 2 and 3 are fetched, after which pageNumber is 4 and scrolling
     * stops asking.
     */
    int pageSize = 10, pageNumber = 1, totalPageCount = 1;
    String date = "";
    /**
     * The same list instance is handed to the adapter, so rows appended here appear after
     * notifyDataSetChanged; this class only appends to it.
     */
    ArrayList<CallMemberVo> items = new ArrayList<>();

    /**
     * Index of the last row before the newest page arrived; refreshAdapter passes it on after each
     * page.
     */
    int scrollPosition = 0;
    CoordinatorLayout container;
    /**
     * True when another page may be requested. It is cleared before a paging request and set back
     * in both the success and error listener, so a failed page can be requested again.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_call_history_indetail);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // The database is opened only long enough to read the signed-in user, whose userToken is
        // sent with every request.
        session = new DatabaseHelper(getApplicationContext());
        session.open();
        userAccount = session.getUser();
        session.close();
        networkUtils = new NetworkUtils(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle2 = new Bundle();
        analytics.logEvent("QuickCall_History_InDetail_info", bundle2);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        Intent mIntent = getIntent();

        // These extras supply the ids for both requests and the members passed on when a group is
        // created.
        historyVo = (HistoryVo) mIntent.getParcelableExtra("historyVo");
        groupCall = (GroupCallVo) mIntent.getParcelableExtra("grpcall");

        // Views must exist before loadDetails, because its callbacks write to them and the
        // progress bar is shown at once for paging loads.
        initViews();
        loadDetails(true);
    }

    void initViews() {
        middleLayout = (RelativeLayout) findViewById(R.id.lytMiddile);
        CommonUtils.applyFonts(getApplicationContext(), middleLayout);
        minsLabel = (TextView) findViewById(R.id.txtmins);
        hoursLabel = (TextView) findViewById(R.id.txthours);
        timeHeader = (LinearLayout) findViewById(R.id.liyTimeHeader);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        totalMinutesText = (TextView) findViewById(R.id.txttotalmins);
        totalAmountText = (TextView) findViewById(R.id.txttotalamount);
        groupNameText = (TextView) findViewById(R.id.txtGroupName);
        container = (CoordinatorLayout) findViewById(R.id.container);
        backLabel = (TextView) findViewById(R.id.txtback);

        emailReportButton = (Button) findViewById(R.id.btnemailreport);
        ViewUtils.applyTouchFeedback(emailReportButton);
        emailReportButton.setOnClickListener(this);

        createButton = (Button) findViewById(R.id.btnCreate);
        ViewUtils.applyTouchFeedback(createButton);
        createButton.setOnClickListener(this);

        backImage = (ImageView) findViewById(R.id.imgback);
        ViewUtils.applyTouchFeedback(backImage);
        backImage.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        hoursNumber = (TextView) findViewById(R.id.txthrnumb);
        minutesNumber = (TextView) findViewById(R.id.txtminnumb);
        membersJoinedText = (TextView) findViewById(R.id.txtmembersjoined);
        membersJoinedDate = (TextView) findViewById(R.id.txtmembersjoineddate);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter shares items instead of taking a copy made here, which is why appending and
        // notifying is enough to show a new page.
        adapter = new QuickCallMembersAdapter(items, this, QuickCallHistoryIndetail.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Loads the next page when the list is scrolled to its end
        recyclerView.a(new EndlessScrollListener(linearLayoutManager) {
            @Override
            protected void onLoadMore() {

                // Requests only while pages remain and no paging request is pending. Example:
                // totalPageCount 2, pageNumber 2 and loading true sends page 2 and blocks further
                // calls until a listener resets loading.
                if (totalPageCount >= pageNumber && loading) {
                    loading = false;
                    loadDetails(false);

                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Set right after the request is queued; Volley delivers the response later,
                    // so items still holds the earlier rows. Example: 10 rows gives 9.
                    scrollPosition = items.size() - 1;
                }
            }

            @Override
            public boolean isLoading() {
                return false;
            }

            @Override
            public boolean isLastPage() {
                // Becomes true once pageNumber has passed the server's page count, that is, after
                // the last page has loaded.
                return totalPageCount < pageNumber;
            }
        });

        // Creating a group is offered only when the call has not already produced one.
        if (!groupCall.isGroupCreated)
            createButton.setVisibility(View.VISIBLE);
        else
            createButton.setVisibility(View.GONE);

        // Both buttons get equal width through weight 1 and a height tied to screen width.
        // Example: 1080 px wide gives 1080 / 6.5 = 166.15, truncated to 166 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) (screenWidth / 6.5f));
        layoutParams.setMargins(10, 5, 10, 10);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        createButton.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, (int) (screenWidth / 6.5f));
        layoutParams2.setMargins(10, 5, 10, 10);
        layoutParams2.weight = 1;
        layoutParams2.gravity = Gravity.CENTER;
        emailReportButton.setLayoutParams(layoutParams2);

        emailReportButton.setTextSize(12.0f);
        createButton.setTextSize(12.0f);

        // setBackground needs API 16, so older devices use setBackgroundDrawable with the same
        // drawable.
        if (Build.VERSION.SDK_INT < 16) {
            emailReportButton.setBackgroundDrawable(ContextCompat.getDrawable(this ,R.drawable.quckcall_history_button_shape));
            createButton.setBackgroundDrawable(ContextCompat.getDrawable(this ,R.drawable.quckcall_history_button_shape));
        } else {
            createButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.quckcall_history_button_shape));
            emailReportButton.setBackground(ContextCompat.getDrawable(this ,R.drawable.quckcall_history_button_shape));
        }
    }


    /**
     * showProgress is true for the first load and for retries, with a blocking dialog and a
     * failure dialog that closes the screen. It is false for further pages, which use the inline
     * progress bar and show failures as a toast.
     */
    public void loadDetails(final boolean showProgress) {
        if (showProgress) {
            CommonUtils.dismissProgressDialog();
            CommonUtils.showProgressDialog(this, getResources().getString(R.string.fetchingrepoeets));
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        Response.Listener successListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                CommonUtils.dismissProgressDialog();
                // Reset before parsing, so even a failed or malformed page leaves paging able to
                // try again.
                loading = true;
                try {
                    if (response != null) {
                        progressBar.setVisibility(View.GONE);
                        JSONObject jsonObject = new JSONObject(response);
                        // The JSON boolean is kept as the text "true" or "false" and compared as a
                        // string below.
                        success = jsonObject.getBoolean("Success") + "";
                        message = jsonObject.getString("Message");

                        if (success.equalsIgnoreCase("true")) {
                            timeHeader.setVisibility(View.VISIBLE);
                            // Advanced only on success, so after a failure the same page number is
                            // requested again.
                            pageNumber += 1;

                            isCallFromBonus = jsonObject.getInt("IsCallFromBonus") + "";
                            // Refreshed from every page, so the server's latest count decides
                            // isLastPage.
                            totalPageCount = jsonObject.getInt("TotalPageCount");

                            JSONObject dataObject = jsonObject.getJSONObject("Data");
                            couldNotJoin = dataObject.getString("CouldNotJoin");
                            totalMembers = dataObject.getString("TotalMembers");

                            date = dataObject.getString("Date");
                            memberCount = dataObject.getInt("Members") + "";
                            confName = dataObject.getString("ConfName");
                            durationInHours = dataObject.getString("DurationInHours");
                            totalCallDuration = dataObject.getString("TotalCallDuration");
                            totalCallPrice = dataObject.getString("TotalCallPrice");
                            totalMinutes = dataObject.getString("TotalMinutes");


                            // Each entry becomes a CallMemberVo. getString throws if Member,
                            // MobileNumber or DurationInHours is missing, which ends the loop and
                            // jumps to the catch, keeping rows already added but skipping the
                            // header update. The opt calls give empty text or 0 instead.
                            JSONArray jsonArray = jsonObject.getJSONArray("Items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                CallMemberVo item = new CallMemberVo();
                                item.name = jsonObject1.getString("Member");
                                item.label = "";
                                item.flag = "0";
                                item.status = jsonObject1.optString("Status");
                                item.pricePerMinute = jsonObject1.optString("PricePerMinute");
                                item.note = "";
                                item.mobileNumber = jsonObject1.getString("MobileNumber");
                                item.durationInHours = jsonObject1.getString("DurationInHours");
                                item.isChecked = "false";
                                item.isAdded = jsonObject1.optInt("IsAdded");
                                item.leftOn = jsonObject1.optString("LeftOn");
                                items.add(item);
                            }
                        }
                    }
                    // success stays null only until a details or email response has been parsed;
                    // that case shows the server-not-responding toast.
                    if (success != null) {
                        if (success.equalsIgnoreCase("true")) {
                            groupNameText.setText(confName);
                            // Expects "hours:minutes". Example: "01:05" gives hours 1 and minutes
                            // 5, since parseInt drops the leading zero. Text without a colon
                            // throws out of bounds, which is caught below.
                            String durationArr[] = durationInHours.split(":");
                            String hours = durationArr[0];
                            String minutes = durationArr[1];
                            // Whole hours are shown only when there is at least one. Example: 2
                            // gives "2 hrs", 1 gives "1 hr", and 0 hides both hour views.
                            if (Integer.parseInt(hours) > 0) {

                                hoursNumber.setText(Integer.parseInt(hours) + "");
                                minutesNumber.setText(Integer.parseInt(minutes) + "");
                                hoursNumber.setVisibility(View.VISIBLE);
                                hoursLabel.setVisibility(View.VISIBLE);

                                if (Integer.parseInt(hours) > 1)
                                    hoursLabel.setText(" hrs");
                                else
                                    hoursLabel.setText(" hr");

                                // Only values above 1 are plural, so 0 and 1 minutes both read "
                                // min".
                                if (Integer.parseInt(minutes) > 1)
                                    minsLabel.setText(" mins");
                                else
                                    minsLabel.setText(" min");

                            } else {

                                hoursNumber.setText(Integer.parseInt(hours) + "");
                                minutesNumber.setText(Integer.parseInt(minutes) + "");

                                if (Integer.parseInt(minutes) > 1)
                                    minsLabel.setText(" mins");
                                else
                                    minsLabel.setText(" min");

                                hoursNumber.setVisibility(View.GONE);
                                hoursLabel.setVisibility(View.GONE);

                            }

                            membersJoinedText.setText(totalMembers + " Members Joined" + " | " + totalCallDuration);
                            membersJoinedDate.setText(date);
                            totalMinutesText.setText("Total Minutes: " + totalMinutes);

                            // A value of "0" shows the price with the currency saved in
                            // preferences, or INR if none is saved. Any other value shows the
                            // bonus text instead of an amount.
                            if (isCallFromBonus.equals("0"))
                                totalAmountText.setText("Total Amount: " + totalCallPrice + " " + preferences.getString("Currency", "INR"));
                            else
                                totalAmountText.setText("Total Amount: Free bonus minutes");
                            // Must follow the loop above so the new rows are counted when
                            // notifying and when checking scrollPosition.
                            refreshAdapter();
                            CommonUtils.dismissProgressDialog();

                        } else {
                            // A failed first load leaves nothing to show, so a non-cancelable
                            // dialog closes the screen when its button is pressed. A failed later
                            // page only shows a toast and keeps the rows already loaded.
                            if (showProgress) {
                                CommonUtils.dismissProgressDialog();
                                MessageDialog showWalletDialog = new MessageDialog(QuickCallHistoryIndetail.this,
                                        1, container).
                                        setMessage(message).
                                        setButtonText("Ok").
                                        setButtonListener(new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onButtonClick(MessageDialog alertDialog) {
                                                alertDialog.dismiss();
                                                finish();
                                            }
                                        });
                                showWalletDialog.setCancelable(false);
                                showWalletDialog.show();
                            } else {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        CommonUtils.dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), "Server not responding..", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Handles HTTP and transport failures: 401 ends the session, 403 shows access denied when
        // headers are present, and anything else opens ErrorActivity with code 404.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.dismissProgressDialog();
                error.printStackTrace();
                loading = true;
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        CommonUtils.handleSessionExpired(QuickCallHistoryIndetail.this, session, container);
                    } else if (error.networkResponse.statusCode == 403) {
                        // The denial text is read from the StatusMessage response header. Without
                        // headers, nothing is shown.
                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null) {
                            String statusMessage = responseHeaders.get("StatusMessage");
                            CommonUtils.showAccessDenied(QuickCallHistoryIndetail.this, container, statusMessage, userAccount.userToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        startActivityForResult(new Intent(QuickCallHistoryIndetail.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 404);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallHistoryIndetail.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 404);
                }
            }
        };

        // Requests pageNumber with pageSize rows for this call and history entry; the result
        // reaches the listeners above.
        ApiService.getQuickCallHistoryDetails(groupCall.groupCallId, userAccount.userToken, historyVo.historyId, getResources().getString(R.string.version_name), pageNumber, pageSize, "", requestQueue, successListener, errorListener);
    }

    /**
     * Notifies first, then passes scrollPosition on only when it indexes an existing row. Example:
     * on the first load it is 0, so it is used only if at least one row arrived.
     */
    void refreshAdapter() {
        adapter.notifyDataSetChanged();
        if (scrollPosition >= 0 && scrollPosition < items.size())
            recyclerView.b(scrollPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The codes tell which request sent the user to ErrorActivity, so the matching request is
        // repeated on RESULT_OK. Other results leave the screen as it is.
        switch (requestCode) {
            case 404:
                if (resultCode == RESULT_OK) {
                    // A retry reloads pageNumber, which is still the page that failed, because it
                    // advances only on success.
                    loadDetails(true);
                }
                break;

            case 405:
                if (resultCode == RESULT_OK)
                    sendEmailReport(groupCall.groupCallId, historyVo.historyId);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // One empty bundle serves as the parameters for whichever analytics event the click logs.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.imgback:
                onBackPressed();
                break;
            case R.id.btnemailreport:
                analytics.logEvent("Quickcall_History_emailReportMe", bundle);
                sendEmailReport(groupCall.groupCallId, historyVo.historyId);
                break;
            case R.id.btnCreate:
                // The "from" marker, the member list and the whole group call are passed so the
                // next screen can build a group from this call.
                Intent intent = new Intent(this, CreateGroupActivity.class);
                intent.putExtra("from", "quickcallhistory");
                intent.putExtra("members", groupCall.members);
                intent.putExtra("grpcall", groupCall);
                analytics.logEvent("QuickCall_Creategrp", bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                break;
        }
    }

    /**
     * Sends the report for this call and history entry and reports the outcome in a dialog. It
     * writes the same success and message fields that loadDetails uses.
     */
    void sendEmailReport(String conferenceId, String cdrId) {
        CommonUtils.dismissProgressDialog();
        CommonUtils.showProgressDialog(this, "Please wait...");

        Response.Listener successListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                CommonUtils.dismissProgressDialog();
                Log.d("Success Response: ", "" + response.toString());

                try {
                    if (response != null) {
                        // ResponseParser supplies status and message as text, matching the string
                        // comparisons below.
                        ResponseParser parser = new ResponseParser();
                        parser.parse(response);
                        success = parser.status;
                        message = parser.message;
                    }

                    // Both "true" and "false" show the server message in a dialog that just
                    // closes. Any other status shows nothing.
                    if (success != null) {
                        if (success.equalsIgnoreCase("true")) {

                            MessageDialog showWalletDialog = new MessageDialog(QuickCallHistoryIndetail.this,
                                    1, container).
                                    setMessage(message).
                                    setButtonText("Ok").
                                    setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            showWalletDialog.show();

                        } else if (success.equalsIgnoreCase("false")) {

                            MessageDialog showWalletDialog = new MessageDialog(QuickCallHistoryIndetail.this,
                                    1, container).
                                    setMessage(message).
                                    setButtonText("Ok").
                                    setButtonListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            showWalletDialog.show();
                        }
                    } else {
                        // With no parsed status, the raw body "unauthorized" ends the session.
                        // Otherwise the toast text depends on whether the device has a network.
                        if (response.equalsIgnoreCase("unauthorized")) {
                            CommonUtils.handleSessionExpired(QuickCallHistoryIndetail.this, session, container);
                        } else {
                            if (networkUtils.isNetworkAvailable()) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                            }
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
                CommonUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    // 401 ends the session. Any other failure, with or without a response, opens
                    // ErrorActivity with code 405, so returning with RESULT_OK sends the report
                    // again.
                    if (error.networkResponse.statusCode == 401) {
                        CommonUtils.handleSessionExpired(QuickCallHistoryIndetail.this, session, container);
                    } else {
                        startActivityForResult(new Intent(QuickCallHistoryIndetail.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(QuickCallHistoryIndetail.this, ErrorActivity.class).putExtra("Name", "CallhistoryIndetail"), 405);
                }
            }
        };

        // Uses the same token and version name as the details request.
        ApiService.sendEmailReport(conferenceId, userAccount.userToken, getResources().getString(R.string.version_name), cdrId, requestQueue, successListener, errorListener);
    }
}
