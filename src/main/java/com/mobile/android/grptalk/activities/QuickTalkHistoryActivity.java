/*
 * onCreate reads the stored user, initViews binds the adapter to historyItems, and
 * showLoaderAndLoad fetches page one. Each successful page is appended to that same list, lastPage
 * is derived from the total count, and currentPage advances. The endless-scroll listener asks for
 * the next page only while loading is true and pages remain. The public methods act on single
 * entries: dialing posts to Dial and opens InProgressActivity, and the report path posts GroupID
 * and BatchID to the report-email endpoint. Offline or failed history loads go to ErrorActivity
 * under 404, which is retried on RESULT_OK, while dial and report errors use 405, which is not
 * retried.
 */
package com.mobile.android.grptalk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.mobile.android.grptalk.adapters.QuickTalkHistoryAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.QuickCallGroup;
import com.mobile.android.grptalk.model.QuickCallListResponse;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paged list of past quick calls. Each entry can be redialed, have its report emailed or be turned into a new group.
 */
public class QuickTalkHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    public ConstraintLayout rootLayout;
    List<QuickCallGroup> historyItems;
    QuickTalkHistoryAdapter adapter;
    public LoginResponse user;
    /**
     * Filled by startQuickCall from the dial response, together with successFlag and message.
     */
    String callUuid;
    String successFlag, message;
    public FirebaseAnalytics firebaseAnalytics;
    public AppEventsLogger appEventsLogger;
    DatabaseHelper dbHelper;
    /**
     * Sent to the server as the page size; fetchHistoryPage computes lastPage with the same
     * number, 10.
     */
    int pageSize = 10;
    /**
     * The next page to request, starting at 1 and advanced only after a page has been added.
     */
    int currentPage = 1;
    /**
     * The number of pages the server reports. It starts at 1 so the first page is allowed before
     * any count is known.
     */
    int lastPage = 1;
    /**
     * For scroll down to last position
     */
    int scrollPosition = 0;
    /**
     * True while no scroll-triggered request is in flight. loadMore sets it to false, and every
     * response or failure sets it back to true.
     */
    private boolean loading = true;
    private LinearLayout emptyView;
    NetworkChecker connectionChecker;
    private TextView backButton;
    private RecyclerView historyList;
    private ProgressBar progressBar;

    String callFromBonus, muteFlag;

    /**
     * fullLoader picks the dialog or the inline bar.
     */
    private void showLoaderAndLoad(boolean fullLoader) {

        // Any open dialog is dismissed before a new one is shown; the inline bar is used for pages
        // triggered by scrolling.
        if (fullLoader) {
            AppUtils.dismissProgress();
            AppUtils.showProgress(this, "Please wait...");
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // When offline, ErrorActivity opens under 404, and onActivityResult reloads with the full
        // loader when it returns RESULT_OK.
        if (connectionChecker.isConnected()) {
            fetchHistoryPage();
        } else {
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "quickcallhistory"), 404);
        }
    }

    private void refreshEmptyState() {
        // The list is shown only when it holds entries, so an empty first page shows the empty
        // view instead.
        if (historyItems.size() > 0) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        }
    }

    /**
     * Load quickcall history
     */
    private void fetchHistoryPage() {
        // currentPage and pageSize are read when the call is built, so the request asks for the
        // page currentPage holds at that moment.
        Call<QuickCallListResponse> myCall = TelebuTalkApplication.getApiService().getQuickDialHistory(user.getAccessToken(), currentPage, pageSize);

        myCall.enqueue(new Callback<QuickCallListResponse>() {
            @Override
            public void onResponse(Call<QuickCallListResponse> call, Response<QuickCallListResponse> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    // loading is reset on every outcome so that scrolling can trigger the next
                    // request again.
                    loading = true;
                    progressBar.setVisibility(View.GONE);

                    // 401 shows the deactivated-account dialog, and any other error status opens
                    // ErrorActivity under the retried code 404.
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(QuickTalkHistoryActivity.this, dbHelper, rootLayout);
                    } else {
                        startActivityForResult(new Intent(QuickTalkHistoryActivity.this, ErrorActivity.class).putExtra("Name", "quickcallhistory"), 404);
                    }
                } else {
                    try {
                        loading = true;
                        progressBar.setVisibility(View.GONE);

                        String serverMessage = response.message();

                        ConfirmAlertDialog alertDialog;
                        if (response.body() != null) {

                            boolean flag = false;
                            if (response.isSuccessful()) {
                                flag = response.body().getSuccess();
                            }

                            String message = response.body().getMessage();

                            QuickCallListResponse historyResponse = response.body();
                            // Only a body with Success true adds entries. Otherwise the server's
                            // message, or a fallback text, is shown and currentPage stays the
                            // same.
                            if (flag) {

                                // Add the fetched list to the items
                                historyItems.addAll(response.body().getQuickCallDetails());
                                // This is the ceiling of total/10: a total of 23 gives 2 + 1 = 3
                                // pages, and a total of 20 gives 2 + 0 = 2.
                                lastPage = (historyResponse.getTotalCount() / 10) + (historyResponse.getTotalCount() % 10 > 0 ? 1 : 0);
                                refreshEmptyState();
                                scrollToSavedPosition();
                                // Advanced only after the list is updated, and the return skips
                                // the alert below.
                                currentPage++;
                                return;
                            } else {
                                if (message != null) {
                                    alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                            .setTitle(message);
                                } else {
                                    alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                            .setTitle("Something went wrong.");
                                }

                            }
                        } else if (serverMessage != null) {
                            alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                    .setTitle(serverMessage);

                        } else {
                            alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                    .setTitle("Something went wrong.");
                        }

                        // The alert only closes itself, and the list stays as it was.
                        alertDialog.setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();

                    } catch (Exception e) {
                        // Any exception while reading the body is only printed, and no dialog
                        // appears.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<QuickCallListResponse> call, Throwable t) {
                // Unlike an error status, a network failure only shows a toast and does not open
                // ErrorActivity.
                loading = true;
                // Dismiss the progress view
                progressBar.setVisibility(View.GONE);

                // Show a message to the user about the error
                Toast.makeText(QuickTalkHistoryActivity.this, "Somehing went wrong.", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
        });
    }

    private void scrollToSavedPosition() {
        adapter.notifyDataSetChanged();
        // scrollPosition is the index of the last entry before the new page was added, so the list
        // returns to that entry. With 10 entries it is 9, and after page two the list scrolls to
        // index 9 of 20. The bounds check skips the scroll when the list is smaller.
        if (scrollPosition >= 0 && scrollPosition < historyItems.size()) {
            // Programmatically resume the scroll position from where it broke off
            historyList.scrollToPosition(scrollPosition);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 404, the history-load error, is retried; 405 from dialing or the report request
        // falls through to default.
        switch (requestCode) {
            case 404:
                if (resultCode == Activity.RESULT_OK) {
                    // Result was OK
                    showLoaderAndLoad(true);
                }
                break;
            default:
                break;
        }
    }

    public void dialHistoryItem(QuickCallGroup quickCall) {
        // Asks the server to email the report of the first history entry's batch. getHistory() must not
        // be empty, or get(0) throws.
        deleteBatch(quickCall.getGroupId(), quickCall.getHistory().get(0).getBatchId());
    }

    /**
     * Dial the quick call from history
     *
     * @param quickCallGroup The selected quick call group
     */
    public void dialGroup(QuickCallGroup quickCallGroup, String isCallFromBonus, String isMute) {
        callFromBonus = isCallFromBonus;
        muteFlag = isMute;
        AppUtils.dismissProgress();
        // The dialog stays up until startQuickCall's callback dismisses it.
        AppUtils.showProgress(this, getResources().getString(R.string.strtnow));

        String url = "Dial?".replaceAll("\\s+", "%20");

        // IsAll is "true" and MobileNumber is empty, while IsCallFromBonus and IsMute are
        // forwarded as given.
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("ConferenceID", quickCallGroup.getGroupId());
        jsonParams.addProperty("IsAll", "true");
        jsonParams.addProperty("MobileNumber", "");
        jsonParams.addProperty("IsCallFromBonus", isCallFromBonus);
        jsonParams.addProperty("IsMute", isMute);
        jsonParams.addProperty("IsRedialAll", "false");

        // When offline, ErrorActivity opens under 405, which onActivityResult does not retry.
        if (connectionChecker.isConnected()) {
            startQuickCall(quickCallGroup.getGroupId(), jsonParams, url, quickCallGroup.getGroupName());
        } else {
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "Home"), 405);
        }
    }

    /**
     * ccGroupId and groupName only fill the details passed on after a successful dial; the request
     * itself is jsonParams posted to url.
     */
    public void startQuickCall(int ccGroupId, JsonObject jsonParams, String url, String groupName) {
        Call<JsonObject> myCall = TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), jsonParams, url);

        myCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                JsonObject jsonObject = response.body();

                if (!response.isSuccessful()) {

                    // 401 shows the deactivated dialog, and 403 passes the StatusMessage header
                    // values and the app's version name to AppUtils.showListAndRetry. Any other
                    // error opens ErrorActivity under 405.
                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(QuickTalkHistoryActivity.this, dbHelper, rootLayout);

                    } else if (response.code() == 403) {
                        Map<String, java.util.List<String>> headers = response.headers().toMultimap();

                        if (headers != null) {
                            //Get the list of header if exists
                            java.util.List<String> versionList = headers.get("StatusMessage");

                            AppUtils.showListAndRetry(QuickTalkHistoryActivity.this, rootLayout, versionList, user.getAccessToken(), getResources().getString(R.string.version_name));
                        }

                    } else {
                        startActivityForResult(new Intent(QuickTalkHistoryActivity.this, ErrorActivity.class).putExtra("Name", "Home"), 405);
                    }

                } else {
                    try {

                        // Appending "" to getAsBoolean gives "true" or "false", which become "1"
                        // or "0". A missing or non-boolean Success throws and ends in the catch's
                        // toast.
                        successFlag = jsonObject.get("Success").getAsBoolean() + "";
                        if (successFlag.equalsIgnoreCase("True")) {
                            successFlag = "1";
                        } else if (successFlag.equalsIgnoreCase("False")) {
                            successFlag = "0";
                        }
                        if (successFlag.equalsIgnoreCase("1")) {
                            // Message is read for both outcomes, and a missing Message also throws
                            // into the catch.
                            message = jsonObject.get("Message").getAsString();
                        } else if (successFlag.equalsIgnoreCase("0")) {
                            message = jsonObject.get("Message").getAsString();
                        }

                        if (successFlag != null) {

                            if (successFlag.equalsIgnoreCase("1")) {

                                // Read only for a successful dial. A missing CallUUID throws
                                // before navigation.
                                callUuid = jsonObject.get("CallUUID").getAsString();

                                // The details carry the group id as a string, the user's mobile
                                // number as creator and the new CallUUID. They are passed to
                                // InProgressActivity as Gson JSON under "grpcall".
                                GroupCall groupCall = new GroupCall();
                                GroupCall.GroupCallDetails groupCallDetail = groupCall.new GroupCallDetails();
                                groupCallDetail.isStarted = "1";
                                groupCallDetail.setGroupId(String.valueOf(ccGroupId));
                                groupCallDetail.setIsCreated("1");
                                groupCallDetail.setCreatedByMobile(user.getMobileNumber());
                                groupCallDetail.setIsMuteDial("0");
                                groupCallDetail.setGroupName(groupName);
                                groupCallDetail.setCallUuid(callUuid);

                                Intent toIntent = new Intent(QuickTalkHistoryActivity.this, InProgressActivity.class);
                                toIntent.putExtra("grpcall", new Gson().toJson(groupCallDetail));
                                toIntent.putExtra("from", "quickcall");
                                startActivity(toIntent);
                                finish();
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                            } else {

                                // A refused dial shows the server's message, and OK returns to
                                // HomeActivity, clearing the activities above it, and closes this
                                // screen.
                                new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                        .setTitle(message)
                                        .setOkText("Ok")
                                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                            @Override
                                            public void onAction(ConfirmAlertDialog dialog) {
                                                dialog.dismiss();

                                                Intent toIntent = new Intent(QuickTalkHistoryActivity.this, HomeActivity.class);
                                                toIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(toIntent);
                                                finish();
                                            }
                                        }).show();
                            }

                        } else {

                            if (connectionChecker.isConnected()) {
                                Toast.makeText(QuickTalkHistoryActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(QuickTalkHistoryActivity.this.getApplicationContext(), "You don't have internet.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Errors while reading the response end here with a generic toast instead
                        // of a dialog.
                        e.printStackTrace();
                        Toast.makeText(QuickTalkHistoryActivity.this, getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only the dialog is closed, and no message is shown on a network failure.
                AppUtils.dismissProgress();
            }
        });
    }

    /**
     * Email the report of a particular call
     */
    void sendDeleteRequest(JsonObject jsonParams) {
        // Posts the GroupID and BatchID built in deleteBatch to the group report email endpoint.
        Call<SimpleResponse> myCall = TelebuTalkApplication.getApiService().sendGroupReportEmail(user.getAccessToken(), jsonParams);

        myCall.enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                AppUtils.dismissProgress();
                // Error statuses other than 401 use code 405, which onActivityResult does not
                // retry.
                if (!response.isSuccessful()) {

                    if (response.code() == 401) {
                        AppUtils.showDeactivatedDialog(QuickTalkHistoryActivity.this, dbHelper, rootLayout);
                    } else {
                        startActivityForResult(new Intent(QuickTalkHistoryActivity.this, ErrorActivity.class).putExtra("Name", "Quicktalkhistory"), 405);
                    }
                } else {
                    try {

                        loading = true;
                        progressBar.setVisibility(View.GONE);

                        String serverMessage = response.message();

                        ConfirmAlertDialog alertDialog;
                        if (response.body() != null) {

                            if (response.isSuccessful()) {

                                boolean flag = response.body().getSuccess();

                            }
                            String message = response.body().getMessage();


                            // The server's message is shown whether the email request succeeded or not.
                            // "Done" is used when a body exists, "Ok" otherwise.
                            if (message != null) {
                                alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                        .setTitle(message).setOkText("Done");

                            } else {
                                alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                        .setTitle("Something went wrong.").setOkText("Done");
                            }
                        } else if (serverMessage != null) {
                            alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                    .setTitle(serverMessage).setOkText("Ok");

                        } else {
                            alertDialog = new ConfirmAlertDialog(QuickTalkHistoryActivity.this, 1, rootLayout)
                                    .setTitle("Something went wrong.").setOkText("Ok");
                        }

                        alertDialog.setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog dialog) {

                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                // Handled the same way as a history-load failure: the flag and the inline bar are
                // reset and a toast is shown.
                loading = true;
                // Dismiss the progress view
                progressBar.setVisibility(View.GONE);

                // Show a message to the user about the error
                Toast.makeText(QuickTalkHistoryActivity.this, "Somehing went wrong.", Toast.LENGTH_SHORT).show();
                AppUtils.dismissProgress();
            }
        });
    }

    void deleteBatch(Integer groupId, String batchId) {
        AppUtils.dismissProgress();
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");

        // Prepare the post request parameters
        JsonObject jsonParams = new JsonObject();
        // GroupID is the entry's group id, and BatchID is the batch of its first history record,
        // as passed by dialHistoryItem.
        jsonParams.addProperty("GroupID", groupId);
        jsonParams.addProperty("BatchID", batchId);

        if (connectionChecker.isConnected()) {
            // Send the email request
            sendDeleteRequest(jsonParams);
        } else {
            // Offline, the email request opens ErrorActivity with code 405, which is not retried.
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "Quicktalkhistory"), 405);
        }

    }

    /**
     * Open create group with the members of the quick call
     *
     * @param group
     */
    public void openCreateGroup(QuickCallGroup group) {
        Intent intent = new Intent(this, CreateGroupActivity.class);
        intent.putExtra("from", "quickcallhistory");
        // The cast needs the participants list to be Serializable at runtime, or it throws before
        // the intent is sent. The whole group is also passed as Gson JSON.
        intent.putExtra("members", (Serializable) group.getParticipants());
        intent.putExtra("QuickCallDetail", new Gson().toJson(group));
        // This screen is not finished, so going back returns to the history list.
        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    public void toggleSelection(QuickCallGroup quickCallGroup) {
        // At most one entry is ever active: tapping the active one clears it, and tapping another
        // clears every entry and then marks only that one.
        if (quickCallGroup.isActive()) {
            quickCallGroup.setActive(false);
        } else {
            // Reset all other selections
            for (QuickCallGroup quickCallGr : historyItems) {
                quickCallGr.setActive(false);
            }

            quickCallGroup.setActive(true);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Dial the group after successful validation
     *
     * @param quickCallGroup
     */
    public void dialWithPermission(QuickCallGroup quickCallGroup) {
        // first decides whether a call may start, and second is forwarded as IsCallFromBonus, with
        // mute fixed at "0".
        Pair<Boolean, String> callPermission = AppUtils.checkCallEligibility(null, user);

        if (callPermission.first) {
            dialGroup(quickCallGroup, callPermission.second, "0");
        } else {
            AppUtils.showInsufficientFundsDialog(QuickTalkHistoryActivity.this, rootLayout);
        }
    }

    /**
     * Initialize the views
     */
    void initViews() {
        backButton = findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(backButton);

        rootLayout = findViewById(R.id.container);

        historyList = findViewById(R.id.rv_quick_talk_history);
        progressBar = findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.noquickcall);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        historyList.setLayoutManager(layoutManager);
        historyList.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds this exact list instance, and later pages are added to it in place, so
        // it must not be replaced once the adapter is built.
        historyItems = new ArrayList<>();

        adapter = new QuickTalkHistoryAdapter(historyItems, user, rootLayout, QuickTalkHistoryActivity.this, this);
        historyList.setAdapter(adapter);

        historyList.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public boolean isLoading() {
                // Always false; the loading field gates requests inside loadMore instead.
                return false;
            }

            @Override
            public boolean isLastPage() {
                // True once currentPage has passed lastPage. With 23 entries, lastPage is 3, and
                // after three pages currentPage is 4.
                return lastPage < currentPage;
            }

            @Override
            protected void loadMore() {

                // Requests a page only while pages remain and no scroll-triggered request is
                // running. loading is cleared before the request, so later scroll events skip this
                // block.
                if (lastPage >= currentPage && loading) {
                    loading = false;

                    // Now show the loader and load more data
                    showLoaderAndLoad(false);

                    // Note the scroll position to resume
                    LinearLayoutManager lm = (LinearLayoutManager) historyList.getLayoutManager();
                    // Retrofit delivers the response later on the main thread, so this value is
                    // already set when scrollToSavedPosition reads it.
                    scrollPosition = historyItems.size() - 1;
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_talk_history);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        connectionChecker = new NetworkChecker(this.getApplicationContext());
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        // The user is read before initViews because the adapter is built with it and every request
        // uses its access token.
        dbHelper.reopenDatabase();
        user = dbHelper.getUser();
        dbHelper.close();

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        // Sends the data of app events to the facebook app events dashboard
        appEventsLogger = AppEventsLogger.newLogger(this.getApplicationContext());

        Bundle params = new Bundle();
        // Logs the screen view to Firebase Analytics and to AppEventsLogger under the same event
        // name, with no parameters.
        firebaseAnalytics.logEvent("QuickCall_History_list", params);
        appEventsLogger.logEvent("QuickCall_History_list");

        historyItems = new ArrayList<>();

        initViews();
        // The first page loads behind the full-screen dialog rather than the inline bar.
        showLoaderAndLoad(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
        }
    }
}
