/*
 * Shows the per-member detail of one past group call and lets the user email its report. onCreate
 * reads the signed-in user from the local database and the call's identifiers from the launching
 * intent, builds the views, then loads the first page. Each page is fetched with currentPage and
 * pageSize and appended to the shared members list shown by the adapter; currentPage advances only
 * after a successful page, and the endless scroll listener asks for more while canLoadMore and
 * totalPages allow. HTTP errors other than 401 and 403 open ErrorActivity with request code 404
 * (history) or 405 (email), and onActivityResult repeats the matching action when that screen
 * returns RESULT_OK.
 */
package com.mobile.android.grptalk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.adapters.CallHistoryAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.ActionResponse;
import com.mobile.android.grptalk.model.CallHistoryModel.CallHistoryItem;
import com.mobile.android.grptalk.model.CallLogEntry;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.SimpleResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.EndlessScrollListener;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallHistoryIndetailactivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed from the "grpcall" JSON extra in onCreate; its group id and name are read by
     * initViews and by every request, so it must be set first.
     */
    public GroupCall.GroupCallDetails groupCallInfo;
    CallHistoryItem historyVo;
    TextView groupNameView, talkTimeView, dateView, priceView, membersCountView, backButton;
    Button emailButton;
    RecyclerView membersRecycler;
    CallHistoryAdapter membersAdapter;
    public ConstraintLayout container;
    LinearLayout noHistoryLayout;
    ProgressBar progressBar;
    /**
     * currentPage is the 1-based number of the next page to request; scrollPosition is the list
     * index restored after each refresh and starts at 0, so the first page stays at the top.
     */
    int pageSize = 10, currentPage = 1, totalPages = 1, scrollPosition = 0;
    /**
     * Gate for scroll-triggered loads: loadMore clears it before a request, and the success,
     * HTTP-error and failure paths all set it back to true so scrolling can try again.
     */
    private boolean canLoadMore = true;
    /**
     * The same list object is handed to CallHistoryAdapter in initViews; pages are appended here
     * and refreshMembersList notifies the adapter afterwards.
     */
    ArrayList<CallLogEntry> members = new ArrayList<>();
    FirebaseAnalytics firebaseAnalytics;
    AppEventsLogger appEvents;
    NetworkChecker networkChecker;
    public LoginResponse userSession;
    DatabaseHelper databaseHelper;

    /**
     * Sends the report request with the session token; on any HTTP success a dialog shows the
     * server's message whether or not its success flag is set, a 401 shows the deactivated-account
     * dialog, other HTTP errors open ErrorActivity with code 405 so its retry resends the email,
     * and a network failure shows the throwable's message.
     */
    void postEmailRequest(JsonObject jsonParams) {
        TelebuTalkApplication.getApiService().sendGroupReportEmail(userSession.getAccessToken(), jsonParams)
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {

                        AppUtils.dismissProgress();

                        if (response.isSuccessful()) {
                            try {
                                boolean isSuccess = response.isSuccessful() && response.body() != null
                                        && response.body().getSuccess();

                                // The HTTP status message is shown only when there is no body to
                                // read a message from.
                                String errorMessage = response.message();
                                if (errorMessage == null) {

                                    errorMessage = "Something went wrong.";
                                }

                                if (response.body() != null) {

                                    String message = response.body().getMessage();
                                    if (message == null) {

                                        message = "Something went wrong.";
                                    }
                                    new ConfirmAlertDialog(CallHistoryIndetailactivity.this, 1, container).setTitle(message)
                                            .setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {

                                            dialog.dismiss();

                                        }
                                    }
                                    ).show();

                                } else {

                                    new ConfirmAlertDialog(CallHistoryIndetailactivity.this, 1, container).setTitle(errorMessage)
                                            .setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {

                                            dialog.dismiss();

                                        }
                                    }
                                    ).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {

                            if (response.code() == 401) {

                                AppUtils.showDeactivatedDialog(CallHistoryIndetailactivity.this, databaseHelper, container);

                            } else {

                                // Request code 405 makes onActivityResult call sendHistoryEmail
                                // again when the error screen returns RESULT_OK.
                                startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class)
                                        .putExtra("Name", "CallhistoryIndetail"), 405);

                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable error) {

                        AppUtils.dismissProgress();
                        new ConfirmAlertDialog(CallHistoryIndetailactivity.this, 1, container).setTitle(error.getMessage())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {

                                        dialog.dismiss();

                                    }
                                }
                                ).show();
                    }
                });
    }

    /**
     * Shows the blocking progress dialog before checking connectivity; when offline, the dialog is
     * closed by ErrorActivity, which dismisses it as it starts.
     */
    void sendHistoryEmail(Integer groupId, String batchId) {

        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");

        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");

        JsonObject jsonParams = new JsonObject();

        // The server receives the group id as a number and the batch id as a string.
        jsonParams.addProperty("GroupID", groupId);
        jsonParams.addProperty("BatchID", batchId);

        if (networkChecker.isConnected()) {

            postEmailRequest(jsonParams);

        } else {

            startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class)
                    .putExtra("Name", "CallhistoryIndetail"), 405);

        }

    }

    /**
     * The first load and retries pass true. Scrolling passes false, which shows only the inline
     * progressBar under the list.
     */
    public void loadHistoryPage(boolean showLoader) {

        if (showLoader) {

            AppUtils.dismissProgress();
            AppUtils.showProgress(this, "Please wait...");

        } else {

            progressBar.setVisibility(View.VISIBLE);

        }

        fetchHistoryPage(showLoader);

    }

    public void fetchHistoryPage(final boolean showLoader) {

        // groupCallInfo.getGroupId() must be a numeric string, since Integer.parseInt runs before
        // the request is queued and throws otherwise; the page number and size come from the
        // fields, so the page requested is the one after the last successful one.
        TelebuTalkApplication.getApiService().getReportsByBatchId(userSession.getAccessToken(), Integer.parseInt(groupCallInfo.getGroupId()), historyVo.getBatchId(), currentPage, pageSize, "")
                .enqueue(new Callback<ActionResponse>() {
                    @Override
                    public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                        // Runs on every response, including scroll loads that never showed the
                        // blocking dialog.
                        AppUtils.dismissProgress();

                        if (response.isSuccessful()) {
                            try {
                                canLoadMore = true;
                                progressBar.setVisibility(View.GONE);

                                boolean isSuccess = response.isSuccessful() && response.body() != null
                                        && response.body().getSuccess();

                                String errorMessage = response.body().getMessage();

                                ActionResponse historyResponse = response.body();

                                if (isSuccess) {

                                    members.addAll(response.body().getItems());

                                    // The member count label comes from the response totals, not
                                    // from the number of rows loaded so far.
                                    membersCountView.setText(historyResponse.data.totalMembers + " Members");
                                    // pages of 10 entries, rounded up
                                    totalPages = (historyResponse.getTotalPageCount() / 10) + ((historyResponse.getTotalPageCount() % 10 > 0) ? 1 : 0);
                                    // A call-from-bonus value of 0 shows the stored currency
                                    // (default "INR") before the total price, for example "INR
                                    // 12.5"; any other value shows the free-bonus text instead.
                                    priceView.setText(historyResponse.getCallFromBonus() == 0 ? TelebuTalkApplication.getPreferences().getString("Currency", "INR") + " " + historyResponse.data.totalCallPrice : "Free bonus minutes");
                                    // Requires durationInHours to hold at least two
                                    // colon-separated integers; otherwise the exception reaches
                                    // the catch below before the date, talk time, refresh and page
                                    // advance run.
                                    String[] arr = historyResponse.getData().durationInHours.split(":");

                                    int totalHrs = Integer.parseInt(arr[0]);
                                    int totalMins = Integer.parseInt(arr[1]);

                                    dateView.setText(historyResponse.data.date);
                                    talkTimeView.setText(historyResponse.data.durationInHours);

                                    refreshMembersList();

                                    // Advanced only after a successful page, so a retry from the
                                    // error screen asks for the same page again.
                                    currentPage = currentPage + 1;

                                } else {

                                    new ConfirmAlertDialog(CallHistoryIndetailactivity.this, 1, container).setTitle(errorMessage == null ? "Something went wrong." : errorMessage)
                                            .setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog dialog) {

                                            dialog.dismiss();

                                        }
                                    }
                                    ).show();

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            canLoadMore = true;
                            progressBar.setVisibility(View.GONE);

                            // 401 shows the deactivated-account dialog, 403 passes the
                            // StatusMessage header values to the list-and-retry dialog with the
                            // token and app version name, and any other code opens ErrorActivity
                            // with 404 so its retry reloads the page.
                            if (response.code() == 401) {

                                AppUtils.showDeactivatedDialog(CallHistoryIndetailactivity.this, databaseHelper, container);

                            } else if (response.code() == 403) {

                                Map<String, List<String>> headers = response.headers().toMultimap();

                                if (headers != null) {

                                    AppUtils.showListAndRetry(CallHistoryIndetailactivity.this, container, headers.get("StatusMessage"), userSession.getAccessToken(), getResources().getString(R.string.version_name));
                                }

                            } else {

                                startActivityForResult(new Intent(CallHistoryIndetailactivity.this, ErrorActivity.class)
                                        .putExtra("Name", "CallhistoryIndetail"), 404);

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ActionResponse> call, Throwable error) {

                        // Reset here as well, or a single network failure would stop all further
                        // scroll loading.
                        canLoadMore = true;
                        progressBar.setVisibility(View.GONE);

                        AppUtils.dismissProgress();

                        new ConfirmAlertDialog(CallHistoryIndetailactivity.this, 1, container).setTitle(error.getMessage())
                                .setOkText("Ok")
                                .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                    @Override
                                    public void onAction(ConfirmAlertDialog dialog) {

                                        dialog.dismiss();

                                    }
                                }
                                ).show();
                    }
                });
    }

    /**
     * Must run after groupCallInfo is set, which it reads for the title, and before the first
     * load, whose callbacks use progressBar, the adapter and the text views.
     */
    void initViews() {

        container = (ConstraintLayout) findViewById(R.id.container);
        dateView = findViewById(R.id.tv_quick_talk_date);
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);

        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        talkTimeView = (TextView) findViewById(R.id.tv_talk_time);
        membersCountView = (TextView) findViewById(R.id.tv_quick_talk_members_count);
        noHistoryLayout = findViewById(R.id.nohistorycall);
        membersRecycler = (RecyclerView) findViewById(R.id.rv_history_members);
        emailButton = (Button) findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(emailButton);
        progressBar = findViewById(R.id.progressBar);
        priceView = (TextView) findViewById(R.id.tv_price);
        groupNameView.setText(groupCallInfo.getGroupName() + " History");
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        membersRecycler.setLayoutManager(layoutManager);
        membersAdapter = new CallHistoryAdapter(members, this);
        membersRecycler.setAdapter(membersAdapter);
        membersRecycler.setItemAnimator(new DefaultItemAnimator());

        membersRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            protected void loadMore() {

                // Example: after page 1, currentPage is 2; with totalPages 3 this loads pages 2
                // and 3, then currentPage becomes 4 and the check fails.
                if ((totalPages >= currentPage) && canLoadMore) {

                    // Cleared before the request so repeated scroll events cannot queue the same
                    // page twice while it is in flight.
                    canLoadMore = false;
                    loadHistoryPage(false);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) membersRecycler.getLayoutManager();

                    // Recorded before the new page arrives; with 10 rows loaded it is 9, so the
                    // refresh keeps the view at the last previously visible row instead of
                    // jumping.
                    scrollPosition = members.size() - 1;
                }
            }

            @Override
            public boolean isLastPage() {
                return totalPages < currentPage;
            }

            @Override
            public boolean isLoading() {
                // In-flight state is tracked through canLoadMore inside loadMore, not through this
                // method.
                return false;
            }
        });

    }

    /**
     * The bounds check skips scrolling when the list is empty or the stored index is beyond the
     * current rows.
     */
    void refreshMembersList() {
        membersAdapter.notifyDataSetChanged();
        if (scrollPosition >= 0 && scrollPosition < members.size()) {
            membersRecycler.scrollToPosition(scrollPosition);

        }
    }

    /**
     * RESULT_OK comes only from ErrorActivity's try-again button; leaving that screen with Back
     * returns a cancelled result, so nothing is retried.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 404:

                if (Activity.RESULT_OK == resultCode) {
                    // Retries with the full-screen loader rather than the inline progress bar used
                    // for scrolling.
                    loadHistoryPage(true);
                }

                break;

            case 405:

                if (Activity.RESULT_OK == resultCode) {
                    sendHistoryEmail(Integer.valueOf(groupCallInfo.getGroupId()), historyVo.getBatchId());
                }

                break;

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_back:
                onBackPressed();
                break;

            case R.id.btnEmail:
                // Both ids are taken from the call this screen was opened for.
                sendHistoryEmail(Integer.valueOf(groupCallInfo.getGroupId()), historyVo.getBatchId());
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_indetailactivity);

        // Same window-flag call as in ErrorActivity, applied before any views are looked up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The database is opened only long enough to read the user, but the helper is kept for the
        // deactivated-account dialog shown on a 401.
        databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelper.reopenDatabase();
        userSession = databaseHelper.getUser();
        databaseHelper.close();

        networkChecker = new NetworkChecker(getApplicationContext());

        Intent data = getIntent();
        // Both extras must be present; initViews and every request dereference these objects.
        historyVo = (CallHistoryItem) data.getSerializableExtra("historyVo");
        groupCallInfo = new Gson().fromJson(data.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);

        Bundle bundle = new Bundle();
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        appEvents = AppEventsLogger.newLogger(getApplicationContext());
        // Logged once per screen creation to both analytics services with no parameters.
        firebaseAnalytics.logEvent("CallHistory_InDetail", bundle);
        appEvents.logEvent("CallHistory_InDetail");

        initViews();
        // The first page uses the blocking loader; later pages come from the scroll listener.
        loadHistoryPage(true);

    }
}
