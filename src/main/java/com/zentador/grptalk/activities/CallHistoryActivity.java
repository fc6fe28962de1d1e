/*
 * Shows a group's past calls, fetched page by page from the server and grouped into month sections
 * with the newest month first, and lets the user have the history emailed. onCreate reads the user
 * account from the session store and the group from the launching intent, builds the views, then
 * loads the first page. After that, the scroll listener requests further pages while currentPage
 * has not passed totalPageCount. Each successful page is appended to callHistories, and
 * updateListAndScroll regroups the whole list and rebuilds every section from it. Failed requests
 * open ErrorActivity with request code 404 (history) or 405 (email), and onActivityResult repeats
 * the matching request when that screen returns RESULT_OK.
 */
package com.zentador.grptalk.activities;

import a.b.a.a.c;
import a.b.a.a.d;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.CallHistory;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.EndlessScrollListener;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallHistoryActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout middleLayout;
    CoordinatorLayout coordinatorLayout;
    ImageView backImage;
    TextView backText, noHistoryText;
    Button emailButton;
    RecyclerView recyclerView;
    /**
     * Set on the RecyclerView in initViews; updateListAndScroll hands it one MonthSectionAdapter
     * per month group on every rebuild.
     */
    c adapter;
    /**
     * Every row received so far across all pages, in arrival order. It is only appended to, so a
     * failed or retried page keeps the rows already loaded.
     */
    ArrayList<CallHistory> callHistories = new ArrayList<>();
    /**
     * currentPage is the next page to request: it starts at 1 and advances only after a successful
     * page. totalPageCount comes from each parsed response and is 0 until the first one arrives.
     * lastPosition is the index used to reposition the list after a rebuild.
     */
    int currentPage = 1, pageSize = 10, totalPageCount = 0, lastPosition = 0;
    /**
     * Cleared when a scroll starts a page request and set again in both callbacks of loadHistory,
     * so a scroll cannot start a second page request while its own is pending.
     */
    boolean canLoadMore = true;
    ProgressBar progressBar;
    FirebaseAnalytics firebaseAnalytics;
    SessionManager sessionManager;
    /**
     * Written by whichever response was parsed last; both request callbacks branch on these after
     * parsing.
     */
    String responseStatus, responseMessage;
    RequestQueue requestQueue;
    UserAccount userAccount;
    GroupCall groupCall;
    ConnectionChecker connectionChecker;

    /**
     * Asks the server to email the group's call history to the user. The list is left untouched,
     * and only the server's message is shown.
     */
    void sendReport(String grpid) {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(this, "Please wait...");
        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                AppUtils.dismissProgressDialog();
                Log.d("Success Response: ", "" + result.toString());
                try {
                    if (result != null) {

                        ResponseParser parser = new ResponseParser();
                        parser.parseStatus(result);
                        responseStatus = parser.status;
                        responseMessage = parser.message;
                    }

                    // Both "true" and "false" show the server message in the same dialog; any
                    // other status string shows nothing.
                    if (responseStatus != null) {

                        if (responseStatus.equalsIgnoreCase("true")) {
                            new MessageDialog(CallHistoryActivity.this, 1, coordinatorLayout).setMessage(responseMessage)
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog messageDialog) {
                                            messageDialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else if (responseStatus.equalsIgnoreCase("false")) {

                            new MessageDialog(CallHistoryActivity.this, 1, coordinatorLayout).setMessage(responseMessage)
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog messageDialog) {
                                            messageDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {

                        // With no parsed status, the raw body is checked for the literal
                        // "unauthorized"; otherwise the toast text depends on whether a connection
                        // is present.
                        if (result.equalsIgnoreCase("unauthorized"))
                            AppUtils.handleUnauthorized(CallHistoryActivity.this, sessionManager, coordinatorLayout);
                        else if (connectionChecker.isConnected())
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);

                if (error.networkResponse != null) {

                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                    // A 401 goes to the shared unauthorized handling. Any other code, or an error
                    // without a network response, opens ErrorActivity with code 405, so a
                    // RESULT_OK return resends the report.
                    if (error.networkResponse.statusCode == 401) {

                        AppUtils.handleUnauthorized(CallHistoryActivity.this, sessionManager, coordinatorLayout);
                    } else {

                        startActivityForResult(new Intent(CallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 405);
                    }
                } else {

                    startActivityForResult(new Intent(CallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 405);
                }
            }
        };

        ApiClient.emailCallHistory(grpid, userAccount.authToken, getResources().getString(R.string.version_name), "", requestQueue, respListener, errListener);
    }

    /**
     * Requests page currentPage of pageSize rows for the group. showLoader picks a blocking
     * progress dialog (first load and retries from onActivityResult) or the inline progress bar
     * (scroll loads).
     */
    public void loadHistory(String grpid, boolean showLoader) {

        if (showLoader) {

            AppUtils.dismissProgressDialog();
            AppUtils.showProgressDialog(this, "Please wait...");
        } else
            progressBar.setVisibility(View.VISIBLE);

        Response.Listener<String> respListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                AppUtils.dismissProgressDialog();
                progressBar.setVisibility(View.GONE);
                // Reset before parsing, so a parse exception caught below still leaves scrolling
                // able to request more.
                canLoadMore = true;
                Log.d("Success Response: ", "" + result.toString());
                try {
                    ArrayList<CallHistory> tempList = new ArrayList<CallHistory>();
                    if (result != null) {

                        ResponseParser parser = new ResponseParser();
                        tempList = parser.parseCallHistory(result);
                        responseStatus = parser.status;
                        responseMessage = parser.message;
                        // Refreshed from every parsed response, so the paging limit follows the
                        // latest server count.
                        totalPageCount = parser.totalPages;
                    }

                    if (responseStatus != null) {

                        if (responseStatus.equalsIgnoreCase("true")) {
                            // The page advances only on success; a "false" status keeps
                            // currentPage, so the next request asks for the same page again. For
                            // example, after pages 1 and 2 succeed, currentPage is 3.
                            currentPage += 1;
                            callHistories.addAll(tempList);

                            // Only true when every successful page so far held no rows; the list
                            // and email button are then hidden in favour of the empty message, and
                            // the rebuild still runs.
                            if (callHistories.size() == 0) {
                                noHistoryText.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                emailButton.setVisibility(View.GONE);
                            }
                            updateListAndScroll();
                        } else if (responseStatus.equalsIgnoreCase("false")) {

                            // The sections are rebuilt from the unchanged callHistories before the
                            // error dialog is shown.
                            updateListAndScroll();

                            new MessageDialog(CallHistoryActivity.this, 1, coordinatorLayout).setMessage(responseMessage)
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog messageDialog) {
                                            messageDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {

                        updateListAndScroll();

                        if (result.equalsIgnoreCase("unauthorized"))
                            AppUtils.handleUnauthorized(CallHistoryActivity.this, sessionManager, coordinatorLayout);
                        else if (connectionChecker.isConnected())
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AppUtils.dismissProgressDialog();
                error.printStackTrace();
                error.getStackTrace();
                progressBar.setVisibility(View.GONE);
                // Set again here as well, otherwise a failed scroll load would stop all further
                // paging.
                canLoadMore = true;
                if (error.networkResponse != null) {

                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);

                    // A 401 goes to the unauthorized handling. A 403 passes the "StatusMessage"
                    // response header to handleForbidden, and does nothing when there are no
                    // headers. Any other failure opens ErrorActivity with code 404, so a RESULT_OK
                    // return reloads the same page with the dialog.
                    if (error.networkResponse.statusCode == 401) {

                        AppUtils.handleUnauthorized(CallHistoryActivity.this, sessionManager, coordinatorLayout);
                    } else if (error.networkResponse.statusCode == 403) {

                        Map<String, String> responseHeaders = error.networkResponse.headers;
                        if (responseHeaders != null)
                            AppUtils.handleForbidden(CallHistoryActivity.this, coordinatorLayout, responseHeaders.get("StatusMessage"), userAccount.authToken,
                                    getResources().getString(R.string.version_name), requestQueue);
                    } else
                        startActivityForResult(new Intent(CallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 404);
                } else
                    startActivityForResult(new Intent(CallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 404);
            }
        };
        // currentPage is read when the request is built, so the page number is fixed before the
        // response updates it.
        ApiClient.getCallHistory(grpid, userAccount.authToken, getResources().getString(R.string.version_name), currentPage, pageSize, requestQueue, respListener, errListener);
    }

    void initViews() {

        middleLayout = (RelativeLayout) findViewById(R.id.lytMiddile);
        // AppUtils.setupLayout is applied to the middle layout before the child views are looked
        // up.
        AppUtils.setupLayout(getApplicationContext(), middleLayout);
        noHistoryText = (TextView) findViewById(R.id.txtNoCallHistory);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        backText = (TextView) findViewById(R.id.txtback);
        emailButton = (Button) findViewById(R.id.btnEmail);
        ViewUtils.addClickEffect(emailButton);
        emailButton.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.imgback);
        ViewUtils.addClickEffect(backImage);
        backImage.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // Created empty; its content comes only from updateListAndScroll once a response arrives.
        adapter = new c();
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Loads the next page while more pages remain and no request is running
        recyclerView.a(new EndlessScrollListener(layoutManager) {
            @Override
            protected void onLoadMore() {
                // With totalPageCount 3 and currentPage 3, the third page is requested. After it
                // succeeds currentPage becomes 4, which is past 3, so scrolling stops requesting.
                if (CallHistoryActivity.this.totalPageCount >= CallHistoryActivity.this.currentPage && CallHistoryActivity.this.canLoadMore) {
                    // Cleared before the request so that further scroll events during the request
                    // skip this branch.
                    CallHistoryActivity.this.canLoadMore = false;
                    CallHistoryActivity.this.loadHistory(CallHistoryActivity.this.groupCall.groupId, false);
                    // Records the index of the last row loaded before the new page, e.g. 9 when 10
                    // rows are loaded, or -1 when none are.
                    CallHistoryActivity.this.lastPosition = CallHistoryActivity.this.callHistories.size() - 1;
                }
            }

            @Override
            public boolean isLastPage() {
                // True once currentPage has passed totalPageCount. Before any response,
                // totalPageCount is 0 and currentPage is 1, so this reports the last page.
                return CallHistoryActivity.this.totalPageCount < CallHistoryActivity.this.currentPage;
            }

            @Override
            public boolean isLoading() {
                // Always false; overlapping loads are prevented by canLoadMore inside onLoadMore
                // instead.
                return false;
            }
        });
    }

    // Groups the call histories by month, newest first, and rebuilds the sections
    void updateListAndScroll() {

        // Keys are the first day of each parsed month in reverse order, so iteration yields a
        // later month before an earlier one.
        Map<Date, ArrayList<CallHistory>> callHistoriesMap = new TreeMap<>(Collections.<Date>reverseOrder());
        for (CallHistory history : callHistories) {
            try {
                // If the month string fails to parse, the outer catch skips that entry, and it
                // appears in no section.
                SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
                // Entries whose month strings parse to equal Dates share one list and keep their
                // order from callHistories.
                if (callHistoriesMap.containsKey(format.parse(history.month.toLowerCase()))) {
                    ArrayList<CallHistory> callHistoryList = callHistoriesMap.get(format.parse(history.month.toLowerCase()));
                    callHistoryList.add(history);
                    try {
                        callHistoriesMap.put(format.parse(history.month.toLowerCase()), callHistoryList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ArrayList<CallHistory> callHistoryList = new ArrayList<>();
                    callHistoryList.add(history);

                    try {
                        callHistoriesMap.put(format.parse(history.month.toLowerCase()), callHistoryList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter.b();
        for (Map.Entry<Date, ArrayList<CallHistory>> map : callHistoriesMap.entrySet()) {

            String dateString = "";
            try {
                // The section title is formatted back from the key with the same pattern, so every
                // section title has the "MMMM yyyy" form.
                dateString = new SimpleDateFormat("MMMM yyyy").format(map.getKey());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each section receives the month's list itself, in the order the rows were appended.
            MonthSectionAdapter sectionAdapter = new MonthSectionAdapter(dateString, map.getValue(), 1);
            adapter.a(sectionAdapter);
        }

        adapter.g();

        try {
            // Skips negative indexes such as the -1 recorded when a page was requested with no
            // rows loaded; any exception from repositioning is caught and logged.
            if (lastPosition >= 0)
                recyclerView.b(lastPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 404 comes from loadHistory failures and 405 from sendReport failures. Each retries only
        // on RESULT_OK, and other results leave the screen as it is.
        switch (requestCode) {

            case 404:
                if (resultCode == RESULT_OK)
                    loadHistory(groupCall.groupId, true);
                break;
            case 405:
                if (resultCode == RESULT_OK)
                    sendReport(groupCall.groupId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgback:
                onBackPressed();
                break;
            case R.id.btnEmail:
                Bundle params = new Bundle();
                // The analytics event is logged before the email request is sent.
                firebaseAnalytics.logEvent("GroupDetails_History_emailReportMe", params);
                sendReport(groupCall.groupId);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The session store is opened only to read the account and is then closed;
        // userAccount.authToken is sent with every request from this screen.
        sessionManager = new SessionManager(getApplicationContext());
        sessionManager.open();
        userAccount = sessionManager.getUserAccount();
        sessionManager.close();
        connectionChecker = new ConnectionChecker(getApplicationContext());

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent("CallHistory", params);

        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        // The group from the "grpcall" extra supplies the groupId for every request and is passed
        // on to the detail screen.
        groupCall = (GroupCall) getIntent().getParcelableExtra("grpcall");

        // Views must exist before loadHistory, because its callbacks use progressBar, the
        // RecyclerView and the email button.
        initViews();
        loadHistory(groupCall.groupId, true);
    }


    /**
     * Title row of one month section; its text is set by MonthSectionAdapter from the section
     * title.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;

        HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * One call row. It keeps the CallHistory last bound to it, so a tap opens the details of that
     * call.
     */
    private class CallItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView timeText, durationText, membersText;
        CallHistory callHistory;

        CallItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            timeText = (TextView) itemView.findViewById(R.id.txttime);
            durationText = (TextView) itemView.findViewById(R.id.txtduration);
            membersText = (TextView) itemView.findViewById(R.id.txtMembers);
        }

        void bind(CallHistory dataItem) {

            callHistory = dataItem;
            // callDate is parsed once and shown as a date followed by a time.
            Date date = AppUtils.parseDate(dataItem.callDate);
            timeText.setText(AppUtils.formatDate(date) + " " + AppUtils.formatTime(date));
            membersText.setText(dataItem.memberCount + " Members");

            try {
                // Duration arrives as "hours:minutes"
                String[] dur = dataItem.duration.split(":");
                String duration = "";

                // For "2:05", hours is 2, giving "2 hrs", and minutes is 5, giving "2 hrs 05
                // mins". The minutes keep their text as received, so the leading zero stays.
                int hours = Integer.parseInt(dur[0]);

                // With zero hours no hour part is added, so "0:01" becomes " 01 min ".
                if (hours > 0) {

                    if (hours > 1)
                        duration = hours + " hrs";
                    else
                        duration = hours + " hr ";
                }

                // A value without ":" or with non-numeric parts throws before setText, so the
                // duration text is cleared in the catch below.
                int mins = Integer.parseInt(dur[1]);

                if (mins > 1)
                    duration = duration + " " + dur[1] + " mins";
                else
                    duration = duration + " " + dur[1] + " min ";

                durationText.setText(duration);

            } catch (Exception e) {
                durationText.setText("");
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {

            // The row's history and the group are passed under the "historyVo" and "grpcall"
            // extras.
            Intent i = new Intent(getApplicationContext(), CallHistoryIndetailactivity.class);
            i.putExtra("historyVo", callHistory);
            i.putExtra("grpcall", groupCall);
            startActivity(i);

            // The slide animation is set right after startActivity so it applies to this
            // transition.
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
        }
    }

    /* Section Adapter */
    private class MonthSectionAdapter extends d {

        String title;
        List<CallHistory> items;
        int sectionType;

        MonthSectionAdapter(String title, List<CallHistory> dataList, int sectionType) {
            // The call-row layout and the month-header layout are the two layouts given to the
            // base class.
            super(new a.b.a.a.b_2.a_2(R.layout.list_item_callhistory)
                    .a(R.layout.list_item_call_history_header)
                    .a());
            this.title = title;
            this.items = dataList;
            // sectionType is always 1 as created in updateListAndScroll.
            this.sectionType = sectionType;
        }

        @Override
        public int a() {
            // Row count of this month only; the header is not counted here.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder b(View view) {
            // Header holders always come from here, which makes the cast in the title bind below
            // hold.
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder a(View view) {
            // Row holders always come from here, which makes the cast in the row bind below hold.
            return new CallItemViewHolder(view);
        }

        @Override
        public void a(RecyclerView.ViewHolder holder) {
            ((HeaderViewHolder) holder).titleText.setText(title);
        }

        @Override
        public void a(RecyclerView.ViewHolder holder, int position) {
            // position indexes this section's own list, not the whole RecyclerView.
            CallItemViewHolder viewHolder = (CallItemViewHolder) holder;
            viewHolder.bind(items.get(position));
        }
    }
}
