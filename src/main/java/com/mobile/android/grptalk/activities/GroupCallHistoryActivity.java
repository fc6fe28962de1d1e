/*
 * Shows one group's call history as a paged list split into month sections, and lets the user ask
 * the server to email a report of that history. onCreate reads the stored user and the group
 * passed in the intent, then requestPage fetches the first page. fetchHistory appends each page's
 * items to historyItems, and renderHistory rebuilds every section from that whole list. Scrolling
 * calls loadMore, which asks for the next page while pageNumber has not passed totalPages and
 * canLoadMore shows no request pending. When offline, or on most HTTP errors, ErrorActivity starts
 * with request code 404 for paging or 405 for email, and onActivityResult retries that request
 * when it returns RESULT_OK.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.CallHistoryModel;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.SimpleResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.EndlessScrollListener;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GroupCallHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One row of the list; it keeps the item it was last bound to so a tap can open that call's
     * details.
     */
    private class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateView;
        TextView membersCountView;
        TextView talkTimeView;
        /**
         * Set by bind and read by onClick, so a recycled holder points at the item it most
         * recently displayed.
         */
        CallHistoryModel.CallHistoryItem historyItem;

        CallViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            dateView = (TextView) itemView.findViewById(R.id.tv_quick_talk_date);
            talkTimeView = (TextView) itemView.findViewById(R.id.tv_talk_time);
            membersCountView = (TextView) itemView.findViewById(R.id.tv_quick_talk_members_count);
        }

        /**
         * Fills the row from one history item: the start time as 12-hour time plus a date with an
         * ordinal, the connected count as members, and the duration turned into words.
         */
        void bind(CallHistoryModel.CallHistoryItem historyItemVo) {
            historyItem = historyItemVo;
            Date createdDate = AppUtils.parseDateTime(historyItemVo.getStartTime());
            dateView.setText(AppUtils.formatTime12h(createdDate) + " " + AppUtils.formatDateWithOrdinal(createdDate));
            membersCountView.setText(historyItemVo.getConnected() + " Members");

            try {
                // Duration comes as "hours:minutes"
                String callDuration = historyItemVo.getDuration();
                // A value with no colon, or with a non-numeric part, throws here and is caught
                // below. The talk-time text is then cleared.
                String[] splitDate = callDuration.split(":");
                // For "2:30" the hour part is 2, which is above 1, so hoursValue is "2 hrs"; an
                // hour part of 0 leaves hoursValue empty, so only minutes are shown.
                String hourstr = splitDate[0];
                String hoursValue = "";
                if (Integer.parseInt(hourstr) > 0) {
                    if (Integer.parseInt(hourstr) > 1) {
                        hoursValue = Integer.parseInt(hourstr) + " hrs";
                    } else {
                        hoursValue = Integer.parseInt(hourstr) + " hr ";
                    }
                }

                // The minute text is used exactly as received, leading zero included: "01:05"
                // gives "1 hr " and then "1 hr  05 mins", while "0:1" gives " 1 min ".
                String minuteStr = splitDate[1];
                String minutesValue = "";
                // Only values above 1 take the plural, so both 0 and 1 read as "min".
                if (Integer.parseInt(minuteStr) > 1) {
                    minutesValue = hoursValue + " " + splitDate[1] + " mins";
                } else {
                    minutesValue = hoursValue + " " + splitDate[1] + " min ";
                }

                talkTimeView.setText(minutesValue);
            } catch (Exception e) {
                talkTimeView.setText("");
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the detail screen with the bound item and with the outer activity's group
            // serialized back to JSON, under the same "grpcall" key that onCreate reads.
            Intent history_detail = new Intent(getApplicationContext(), CallHistoryIndetailactivity.class);
            history_detail.putExtra("historyVo", historyItem);
            history_detail.putExtra("grpcall", new Gson().toJson(groupCall));
            startActivity(history_detail);
            overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
        }
    }

    /**
     * Header row of a month section; HistorySectionAdapter sets its title.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * One month section of the sectioned adapter: a header showing title, followed by one
     * group_call_history_item row per call in items. renderHistory creates a fresh instance for
     * each month every time it runs.
     */
    private class HistorySectionAdapter extends StatelessSection {
        List<CallHistoryModel.CallHistoryItem> items;
        String title;
        /**
         * renderHistory passes 1 for every section.
         */
        int sectionType;

        HistorySectionAdapter(String title, List<CallHistoryModel.CallHistoryItem> items, int callsType) {
            super(new SectionParameters.Builder(R.layout.group_call_history_item).headerResourceId(R.layout.list_item_call_history_header).build());
            this.title = title;
            this.items = items;
            this.sectionType = callsType;
        }

        @Override
        public int getContentItemsTotal() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new CallViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ((HeaderViewHolder) holder).titleView.setText(this.title);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CallViewHolder itemHolder = (CallViewHolder) holder;
            // The position passed here counts from the start of this section, so it indexes items
            // directly.
            itemHolder.bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }
    }
        /**
         * Anchor view passed to every ConfirmAlertDialog and deactivated-account dialog on this
         * screen.
         */
        ConstraintLayout rootLayout;
        /**
         * User record read once in onCreate; its access token goes with both the page and the
         * email requests.
         */
        LoginResponse userPrefs;
        Button emailButton;
        FirebaseAnalytics analytics;
        /**
         * The group whose history is shown, decoded in onCreate from the "grpcall" JSON extra; its
         * id is sent with every page and email request.
         */
        GroupCall.GroupCallDetails groupCall;
        LinearLayout noHistoryView;
        TextView backButton;
        TextView groupNameView;
        RecyclerView historyList;
        SectionedRecyclerViewAdapter historyAdapter;
        ProgressBar loadingBar;
        AppEventsLogger eventLogger;
        NetworkChecker networkUtils;
        /**
         * Used in onCreate to read the user, then handed to AppUtils.showDeactivatedDialog on a
         * 401 or an "unauthorized" status.
         */
        DatabaseHelper session;

    /**
     * Outcome of the last page response. status is "true", "false", or null when the body or its
     * success flag is missing. statusMessage holds the body's error code text and becomes the
     * title of the "false" dialog.
     */
    String statusMessage;
    String status;
    /**
     * Every call loaded so far, across all pages. Each successful page appends here and
     * renderHistory regroups the whole list, so it only grows.
     */
    List<CallHistoryModel.CallHistoryItem> historyItems = new ArrayList<>();
    /**
     * Sent as PageSize with each page request.
     */
    int pageSize = 10;
    /**
     * Next page to request, counting from 1. It advances only when a response reports success
     * "true", so a page that failed is asked for again on the next load.
     */
    int pageNumber = 1;
    /**
     * Page count from the server, kept from the last response that carried one. isLastPage turns
     * true once pageNumber passes it: with 3 pages, pageNumber is 4 after the third success and
     * loading stops.
     */
    int totalPages = 1;
    /**
     * Adapter position that renderHistory scrolls to. It is 0 for the first render, and loadMore
     * then sets it to the item count before the new page arrives, minus one.
     */
    int scrollPosition = 0;
    /**
     * Cleared by loadMore while a page request is pending and set back only in fetchHistory's
     * callbacks, so further scrolling cannot start a second request meanwhile.
     */
    boolean canLoadMore = true;

    /**
     * Posts the email-report request and reports the outcome in a dialog. A 401 shows the
     * deactivated-account dialog; any other HTTP error opens ErrorActivity with code 405, so
     * RESULT_OK there re-sends the report through onActivityResult.
     */
    void postHistoryRequest(JsonObject params) {
        TelebuTalkApplication.getApiService().sendGroupReportEmail(this.userPrefs.getAccessToken(), params).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                // The progress dialog from requestEmailReport is dismissed on every outcome before
                // anything else is shown.
                AppUtils.dismissProgress();
                // Network or conversion failure; the throwable's message becomes the dialog title.
                new ConfirmAlertDialog(GroupCallHistoryActivity.this, 1, GroupCallHistoryActivity.this.rootLayout).setTitle(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }

            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    int errorCode = response.code();
                    if (errorCode == 401) {
                        AppUtils.showDeactivatedDialog(GroupCallHistoryActivity.this, GroupCallHistoryActivity.this.session, GroupCallHistoryActivity.this.rootLayout);
                    } else {
                        GroupCallHistoryActivity.this.startActivityForResult(new Intent(GroupCallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 405);
                    }
                } else {
                    try {
                        String bodyResponse = response.message();
                        ConfirmAlertDialog errorDialog = null;
                        if (response.body() != null) {
                            if (response.isSuccessful()) {
                                response.body().getSuccess().booleanValue();
                            }
                            String message = response.body().getMessage();
                            // The body's status message is shown if present, then the raw message()
                            // text, then "Something went wrong." when either is null.
                            errorDialog = new ConfirmAlertDialog(GroupCallHistoryActivity.this, 1, GroupCallHistoryActivity.this.rootLayout).setTitle(message == null ? "Something went wrong." : message).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            errorDialog = new ConfirmAlertDialog(GroupCallHistoryActivity.this, 1, GroupCallHistoryActivity.this.rootLayout).setTitle(bodyResponse == null ? "Something went wrong." : bodyResponse).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        // Both branches assign errorDialog, so a dialog appears whether or not the
                        // body is present; an exception while building it is only logged.
                        errorDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        });
    }

    /**
     * Requests one history page at the given relative endpoint and merges it into the list. Every
     * outcome hides the inline loadingBar, dismisses the progress dialog and sets canLoadMore back
     * to true, so paging can resume after an error too.
     */
    void fetchHistory(String endPoint) {
        TelebuTalkApplication.getApiService().fetchReportWithSuffix(this.userPrefs.getAccessToken(), endPoint).enqueue(new Callback<CallHistoryModel>() {
            @Override
            public void onResponse(Call<CallHistoryModel> call, Response<CallHistoryModel> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    GroupCallHistoryActivity.this.loadingBar.setVisibility(View.GONE);
                    GroupCallHistoryActivity.this.canLoadMore = true;
                    int errorCode = response.code();
                    // A 401 means the account is no longer valid, and the deactivated dialog takes
                    // over the screen.
                    if (errorCode == 401) {
                        AppUtils.showDeactivatedDialog(GroupCallHistoryActivity.this, GroupCallHistoryActivity.this.session, GroupCallHistoryActivity.this.rootLayout);
                    } else if (errorCode == 403) {
                        // On a 403 the response headers are read as a map, and the values of the
                        // "StatusMessage" header go to AppUtils.showListAndRetry together with the
                        // token and the app's version name.
                        Map<String, List<String>> map = response.headers().toMultimap();
                        if (map != null) {
                            AppUtils.showListAndRetry(GroupCallHistoryActivity.this, GroupCallHistoryActivity.this.rootLayout, map.get("StatusMessage"), GroupCallHistoryActivity.this.userPrefs.getAccessToken(), GroupCallHistoryActivity.this.getResources().getString(R.string.version_name));
                        }
                    } else {
                        // Any other HTTP error opens ErrorActivity with code 404; RESULT_OK there
                        // re-requests the same page, because pageNumber was not advanced.
                        GroupCallHistoryActivity.this.startActivityForResult(new Intent(GroupCallHistoryActivity.this, ErrorActivity.class).putExtra("Name", "CallHistory"), 404);
                    }
                } else {
                    try {
                        CallHistoryModel responseVo = response.body();
                        GroupCallHistoryActivity.this.loadingBar.setVisibility(View.GONE);
                        GroupCallHistoryActivity.this.canLoadMore = true;
                        Log.d("Success Response: ", response.toString() + "");
                        GroupCallHistoryActivity.this.status = null;
                        GroupCallHistoryActivity.this.statusMessage = null;
                        if (responseVo != null) {
                            // String.valueOf on a Boolean gives "true" or "false", so status ends
                            // up as one of those two or null, which matches the three branches
                            // below.
                            GroupCallHistoryActivity.this.status = responseVo.getSuccess() == null ? null : String.valueOf(responseVo.getSuccess());
                            GroupCallHistoryActivity.this.statusMessage = responseVo.getErrorCode();
                            // A response without a page count keeps the previous totalPages.
                            if (responseVo.getPageCount() != null) {
                                GroupCallHistoryActivity.this.totalPages = responseVo.getPageCount();
                            }
                            if (responseVo.getHistory() != null) {
                                GroupCallHistoryActivity.this.historyItems.addAll(responseVo.getHistory());
                            }
                        }
                        // Null status means the body or its success flag was missing. The list is
                        // still redrawn from the items already held, and statusMessage then picks
                        // the message: "unauthorized" shows the deactivated dialog, otherwise the
                        // toast depends on connectivity.
                        if (GroupCallHistoryActivity.this.status == null) {
                            GroupCallHistoryActivity.this.renderHistory();
                            if ("unauthorized".equalsIgnoreCase(GroupCallHistoryActivity.this.statusMessage)) {
                                AppUtils.showDeactivatedDialog(GroupCallHistoryActivity.this, GroupCallHistoryActivity.this.session, GroupCallHistoryActivity.this.rootLayout);
                            } else if (GroupCallHistoryActivity.this.networkUtils.isConnected()) {
                                Toast.makeText(GroupCallHistoryActivity.this.getApplicationContext(), GroupCallHistoryActivity.this.getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(GroupCallHistoryActivity.this.getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                            }
                        } else if (GroupCallHistoryActivity.this.status.equalsIgnoreCase("true")) {
                            // Only a success advances paging: after page 1 loads, pageNumber
                            // becomes 2 for the next loadMore.
                            GroupCallHistoryActivity.this.pageNumber = GroupCallHistoryActivity.this.pageNumber + 1;
                            // The empty-state view replaces the list and the email button only
                            // when nothing has loaded across all pages.
                            if (GroupCallHistoryActivity.this.historyItems.size() == 0) {
                                GroupCallHistoryActivity.this.noHistoryView.setVisibility(View.VISIBLE);
                                GroupCallHistoryActivity.this.historyList.setVisibility(View.GONE);
                                GroupCallHistoryActivity.this.emailButton.setVisibility(View.GONE);
                            }
                            GroupCallHistoryActivity.this.renderHistory();
                        } else if (GroupCallHistoryActivity.this.status.equalsIgnoreCase("false")) {
                            // Success "false": the items already held are redrawn, and the
                            // server's error code text becomes the dialog title.
                            GroupCallHistoryActivity.this.renderHistory();
                            new ConfirmAlertDialog(GroupCallHistoryActivity.this, 1, GroupCallHistoryActivity.this.rootLayout).setTitle(GroupCallHistoryActivity.this.statusMessage).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<CallHistoryModel> call, Throwable t) {
                // Transport failure. pageNumber is unchanged, so the next scroll retries the same
                // page.
                GroupCallHistoryActivity.this.loadingBar.setVisibility(View.GONE);
                GroupCallHistoryActivity.this.canLoadMore = true;
                AppUtils.dismissProgress();
                new ConfirmAlertDialog(GroupCallHistoryActivity.this, 1, GroupCallHistoryActivity.this.rootLayout).setTitle(t.getMessage()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Starts loading the current pageNumber for the group. showDialog true uses a blocking
     * progress dialog, as on the first load and on retries; false shows the inline loadingBar used
     * while scrolling.
     */
    void requestPage(String id, boolean showDialog) {
        if (showDialog) {
            // Any progress dialog still up is dismissed first, so only one is ever shown.
            AppUtils.dismissProgress();
            AppUtils.showProgress(this, "Please wait...");
        } else {
            this.loadingBar.setVisibility(View.VISIBLE);
        }
        // Each run of whitespace becomes a single %20. With id "7" and pageNumber 2 the result is
        // GroupCallHistory?GroupCallID=7&PageNumber=2&PageSize=10.
        String endPoint = ("GroupCallHistory?GroupCallID=" + id + "&PageNumber=" + this.pageNumber + "&PageSize=" + this.pageSize).replaceAll("\\s+", "%20");
        if (this.networkUtils.isConnected()) {
            fetchHistory(endPoint);
        } else {
            // Offline: ErrorActivity with code 404, whose RESULT_OK calls requestPage again with
            // the dialog.
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "CallHistory"), 404);
        }
    }

    /**
     * Asks the server to email this group's history report; BatchID is sent as an empty string.
     */
    void requestEmailReport(String id) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, "Please wait...");
        JsonObject params = new JsonObject();
        params.addProperty("GroupID", id);
        params.addProperty("BatchID", "");
        if (this.networkUtils.isConnected()) {
            postHistoryRequest(params);
        } else {
            // The offline path uses code 405, so a retry re-sends the report and does not fetch a
            // page.
            startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("Name", "CallHistory"), 405);
        }
    }

    /**
     * Binds the views, routes the back and email buttons to onClick, and sets up the list with an
     * empty sectioned adapter that renderHistory fills later. It must run after groupCall is set,
     * because it reads the group name.
     */
    void initViews() {
        this.backButton = (TextView) findViewById(R.id.tv_back);
        this.groupNameView = (TextView) findViewById(R.id.tv_group_name);
        this.emailButton = (Button) findViewById(R.id.btnEmail);
        this.emailButton.setOnClickListener(this);
        ViewPressEffect.attachPressFeedback(this.emailButton);
        this.noHistoryView = (LinearLayout) findViewById(R.id.nohistorycall);
        this.loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        this.rootLayout = (ConstraintLayout) findViewById(R.id.container);
        ViewPressEffect.attachPressFeedback(this.backButton);
        this.backButton.setOnClickListener(this);
        this.historyList = (RecyclerView) findViewById(R.id.rv_group_history);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        this.historyList.setLayoutManager(mLayoutManager);
        this.historyAdapter = new SectionedRecyclerViewAdapter();
        this.historyList.setAdapter(this.historyAdapter);
        this.historyList.setItemAnimator(new DefaultItemAnimator());
        // The listener calls loadMore to fetch the next page; isLastPage and canLoadMore stop it
        // after the final page or while a request is pending.
        this.historyList.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public boolean isLastPage() {
                return GroupCallHistoryActivity.this.totalPages < GroupCallHistoryActivity.this.pageNumber;
            }

            @Override
            protected void loadMore() {
                // The page bound and the pending flag are both checked here, so repeated scroll
                // events during a load start no second request.
                if (GroupCallHistoryActivity.this.totalPages >= GroupCallHistoryActivity.this.pageNumber && GroupCallHistoryActivity.this.canLoadMore) {
                    GroupCallHistoryActivity.this.canLoadMore = false;
                    GroupCallHistoryActivity.this.requestPage(GroupCallHistoryActivity.this.groupCall.getGroupId(), false);
                    // Runs right after the asynchronous request starts, so the size is still the
                    // count before the new page. With 10 items loaded this is 9, and renderHistory
                    // scrolls there once the page arrives.
                    GroupCallHistoryActivity.this.scrollPosition = GroupCallHistoryActivity.this.historyItems.size() - 1;
                }
            }

            @Override
            public boolean isLoading() {
                // Always false; canLoadMore inside loadMore is what prevents overlapping loads.
                return false;
            }
        });
        this.groupNameView.setText(this.groupCall.getGroupName() + " History");
    }

    /**
     * Rebuilds every month section from the full historyItems list, redraws the list, then scrolls
     * to scrollPosition.
     */
    void renderHistory() {
        // Groups the calls by month, newest month first
        Map<Date, ArrayList<CallHistoryModel.CallHistoryItem>> callsByMonth = new TreeMap(Collections.reverseOrder());
        for (CallHistoryModel.CallHistoryItem historyItemVo : this.historyItems) {
            try {
                // Each item's year-month text is lowercased and parsed as a full month name and a
                // four-digit year in the default locale. The parsed Date is the map key, so items
                // from the same month share one list in arrival order.
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
                if (callsByMonth.containsKey(monthFormat.parse(historyItemVo.getYearMonth().toLowerCase()))) {
                    ArrayList<CallHistoryModel.CallHistoryItem> monthCalls = callsByMonth.get(monthFormat.parse(historyItemVo.getYearMonth().toLowerCase()));
                    monthCalls.add(historyItemVo);
                    try {
                        callsByMonth.put(monthFormat.parse(historyItemVo.getYearMonth().toLowerCase()), monthCalls);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ArrayList<CallHistoryModel.CallHistoryItem> newMonth = new ArrayList<>();
                    newMonth.add(historyItemVo);
                    try {
                        callsByMonth.put(monthFormat.parse(historyItemVo.getYearMonth().toLowerCase()), newMonth);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // An item whose year-month is null or fails to parse lands here and is left out of
                // every section; the loop carries on.
                e.printStackTrace();
            }
        }
        // Old sections are dropped first. historyItems holds every page, so adding without this
        // step would show earlier pages twice.
        this.historyAdapter.removeAllSections();
        for (Map.Entry<Date, ArrayList<CallHistoryModel.CallHistoryItem>> entry : callsByMonth.entrySet()) {
            String sectionTitle;
            try {
                // The title is the key formatted with the same pattern, so text in any letter case
                // shows as the locale's month name.
                sectionTitle = new SimpleDateFormat("MMMM yyyy").format(entry.getKey());
            } catch (Exception e) {
                e.printStackTrace();
                sectionTitle = "";
            }
            this.historyAdapter.addSection(new HistorySectionAdapter(sectionTitle, entry.getValue(), 1));
        }
        // A full refresh, because sections were replaced rather than updated.
        this.historyAdapter.notifyDataSetChanged();
        try {
            // Skips -1, which loadMore stores when no items had been loaded.
            if (this.scrollPosition >= 0) {
                this.historyList.scrollToPosition(this.scrollPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry after ErrorActivity: 404 re-requests the current page with the progress dialog and 405
     * re-sends the email report; any other result does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 404) {
            if (resultCode == RESULT_OK) {
                requestPage(this.groupCall.getGroupId(), true);
            }
        } else if (requestCode == 405 && resultCode == RESULT_OK) {
            requestEmailReport(this.groupCall.getGroupId());
        }
    }

    /**
     * The email button logs the report event to both analytics loggers and then requests the
     * report; the back label behaves like the system back.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnEmail) {
            Bundle bundle = new Bundle();
            this.analytics.logEvent("GroupDetails_History_emailReportMe", bundle);
            this.eventLogger.logEvent("GroupDetails_History_emailReportMe");
            requestEmailReport(this.groupCall.getGroupId());
        } else if (id == R.id.tv_back) {
            onBackPressed();
        }
    }

    /**
     * Order matters: the user is read before any request needs its token, and groupCall is decoded
     * before initViews reads its name and requestPage its id. The launching intent must carry
     * "grpcall" as GroupCallDetails JSON.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call_history);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.session = new DatabaseHelper(getApplicationContext());
        // The database is reopened only to read the user and is closed again right after.
        this.session.reopenDatabase();
        this.userPrefs = this.session.getUser();
        this.session.close();
        this.networkUtils = new NetworkChecker(getApplicationContext());
        this.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        this.eventLogger = AppEventsLogger.newLogger(getApplicationContext());
        Bundle bundle = new Bundle();
        // Screen-view event, logged to both Firebase Analytics and Facebook app events.
        this.analytics.logEvent("CallHistory", bundle);
        this.eventLogger.logEvent("CallHistory");
        Intent intent = getIntent();
        GroupCall.GroupCallDetails callDetails = new Gson().fromJson(intent.getStringExtra("grpcall"), GroupCall.GroupCallDetails.class);
        this.groupCall = callDetails;
        initViews();
        requestPage(this.groupCall.getGroupId(), true);
    }
}
