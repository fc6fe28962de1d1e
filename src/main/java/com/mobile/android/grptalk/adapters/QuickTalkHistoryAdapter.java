/*
 * Lists quick talk groups, each row showing the latest call from the group's history and, for
 * active groups, a panel of that call's members. When an active row is bound while its panel is
 * hidden, the holder resets paging and fetches the first page of member reports. Scrolling the
 * panel fetches later pages, which are appended to one member list, and a QuickTalkMembersAdapter
 * is rebuilt over that list. The list, the page counters and the loading flag live on the adapter
 * rather than the holder, so every row shares them. Taps on a row's card and links are forwarded
 * to the history activity.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.QuickTalkHistoryActivity;
import com.mobile.android.grptalk.model.ActionResponse;
import com.mobile.android.grptalk.model.CallLogEntry;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.QuickCallGroup;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuickTalkHistoryAdapter extends RecyclerView.Adapter<QuickTalkHistoryAdapter.HistoryViewHolder> {
    /**
     * The caller's list, read by position.
     */
    public List<QuickCallGroup> entries;
    /**
     * Receives tap callbacks; it comes from a different constructor argument than historyActivity.
     */
    private QuickTalkHistoryActivity clickHandler;
    /**
     * Supplies the access token sent with each member request.
     */
    public LoginResponse session;
    QuickTalkHistoryActivity historyActivity;
    /**
     * Members gathered so far across fetched pages; it is replaced with a new list whenever a
     * panel opens.
     */
    List<CallLogEntry> quickTalkMembers;
    QuickTalkMembersAdapter membersAdapter;
    /**
     * Items requested per page; the page count below also divides by 10.
     */
    private int pageSize = 10;
    /**
     * Next page to request, counting from 1; it advances only after a successful response.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * True when a scroll may request a page. It is cleared while that request is in flight and set
     * again when any request completes or fails.
     */
    private boolean loading = true;
    /**
     * Parent view passed to the error dialog.
     */
    private ConstraintLayout rootLayout;

    public QuickTalkHistoryAdapter(List<QuickCallGroup> arrayList, LoginResponse loginResponse, ConstraintLayout constraintLayout, QuickTalkHistoryActivity quickTalkHistoryActivity, Activity activity) {
        this.entries = arrayList;
        this.clickHandler = quickTalkHistoryActivity;
        this.session = loginResponse;
        this.rootLayout = constraintLayout;
        this.historyActivity = (QuickTalkHistoryActivity) activity;
    }

    @Override
    public int getItemCount() {
        return this.entries.size();
    }

    /**
     * Each position gets its own view type, so RecyclerView never binds a holder made for one
     * position to another. This keeps a holder's panel visibility and scroll target with its own
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public HistoryViewHolder createHistoryViewHolder(ViewGroup viewGroup, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.quick_talk_history_item, viewGroup, false));
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHistoryViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder historyViewHolder, int position) {
        bindHistoryViewHolder(historyViewHolder, position);
    }

    public void bindHistoryViewHolder(HistoryViewHolder historyViewHolder, int position) {
        historyViewHolder.bind(this.entries.get(position), position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        QuickCallGroup entry;
        /**
         * Index the member list scrolls to after each refresh; it stays 0 until a scroll-triggered
         * load sets it.
         */
        int expandedPosition = 0;
        TextView nameView, countView, dateView, timeView, priceView, groupView, emailView, callButton, expandView;
        RecyclerView membersList;
        RelativeLayout membersExpandLayout;
        ProgressBar progressBar;

        HistoryViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.nameView = (TextView) view.findViewById(R.id.tv_quick_talk_name);
            this.callButton = view.findViewById(R.id.tv_quick_talk_call);
            callButton.setOnClickListener(this);
            this.dateView = (TextView) view.findViewById(R.id.tv_quick_talk_date);
            this.timeView = (TextView) view.findViewById(R.id.tv_quick_talk_time);
            this.priceView = (TextView) view.findViewById(R.id.tv_quick_talk_price);
            this.countView = (TextView) view.findViewById(R.id.tv_quick_talk_members_count);
            this.emailView = view.findViewById(R.id.tv_email_the_report);
            this.groupView = view.findViewById(R.id.tv_create_group);
            this.expandView = view.findViewById(R.id.tv_expand);
            this.membersList = view.findViewById(R.id.rv_quick_contacts);
            this.membersExpandLayout = view.findViewById(R.id.rl_members_expand);
            this.progressBar = view.findViewById(R.id.progressBar);

            expandView.setOnClickListener(this);
            emailView.setOnClickListener(this);
            groupView.setOnClickListener(this);
            this.cardView = view.findViewById(R.id.cardView);
            this.cardView.setOnClickListener(this);
            // Each row's panel gets its own layout manager, which the scroll listener also reads.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(historyActivity.getApplicationContext());
            membersList.setLayoutManager(linearLayoutManager);
            // Creates the shared member list when the first holder is made, so later size checks
            // never meet null.
            if (quickTalkMembers == null) {
                quickTalkMembers = new ArrayList<>();
            }
            membersList.setItemAnimator(new DefaultItemAnimator());
            membersList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                protected void loadMore() {
                    // Fetches the next page only while pages remain and no scroll-triggered
                    // request is in flight. isLoading always reports false, so this flag is the
                    // only guard.
                    if (totalPages >= currentPage && loading) {
                        loading = false;
                        HistoryViewHolder.this.loadMembers(false);
                        // Records the last index before the new page arrives, so the refresh
                        // afterwards scrolls back there instead of to the top.
                        expandedPosition = quickTalkMembers.size() - 1;
                    }
                }

                @Override
                public boolean isLastPage() {
                    // Becomes true once currentPage passes totalPages; after pages 1 to 3 of 3
                    // have loaded, currentPage is 4.
                    return totalPages < currentPage;
                }

                @Override
                public boolean isLoading() {
                    return false;
                }
            });
        }

        void refreshMembers() {
            // A new adapter is built over the shared list each time, and only when the list has
            // members, so an empty result leaves the previous adapter in place.
            if (quickTalkMembers.size() > 0) {
                QuickTalkHistoryAdapter.this.membersAdapter = new QuickTalkMembersAdapter(QuickTalkHistoryAdapter.this.quickTalkMembers, QuickTalkHistoryAdapter.this.historyActivity);
                membersList.setAdapter(QuickTalkHistoryAdapter.this.membersAdapter);
                QuickTalkHistoryAdapter.this.membersAdapter.notifyDataSetChanged();
            }
            // The range check covers the first load, where expandedPosition is 0 and the list may
            // still be empty.
            if (expandedPosition >= 0 && expandedPosition < quickTalkMembers.size()) {
                membersList.scrollToPosition(expandedPosition);
            }
        }

        void bind(QuickCallGroup quickCallGroup, int position) {
            this.entry = quickCallGroup;
            this.nameView.setText(quickCallGroup.getGroupName());
            String noDuration = "00:00";
            // The first history entry supplies the date, duration and member count; "00:00" is
            // shown when it has no duration.
            if (quickCallGroup.getHistory().size() > 0) {
                Date lastCallDate = AppUtils.parseDateTime(quickCallGroup.getHistory().get(0).getStartTime());
                this.dateView.setText("  Last call on " + AppUtils.formatDateWithOrdinal(lastCallDate));
                this.timeView.setText(quickCallGroup.getHistory().get(0).getTotalDuration() != null ? quickCallGroup.getHistory().get(0).getTotalDuration() : noDuration);
                this.countView.setText(quickCallGroup.getHistory().get(0).getTotalMembers() + " Members ");
            } else {
                this.dateView.setText(" No Last Call ");
                this.timeView.setText(noDuration);
                this.countView.setText("No Members");
            }
            // Active groups with call history show the members panel, and inactive groups hide it.
            if (quickCallGroup.isActive()) {
                if (quickCallGroup.getHistory() != null && quickCallGroup.getHistory().size() > 0) {
                    // Members load only when the panel goes from hidden to shown, so rebinding an
                    // open row does not fetch again.
                    if (this.membersExpandLayout.getVisibility() == View.GONE) {
                        // Opening a panel restarts paging from page 1 with a new empty list,
                        // replacing any members another row loaded.
                        QuickTalkHistoryAdapter.this.currentPage = 1;
                        QuickTalkHistoryAdapter.this.totalPages = 1;
                        QuickTalkHistoryAdapter.this.quickTalkMembers = new ArrayList<>();
                        loadMembers(true);
                    }
                    this.membersExpandLayout.setVisibility(View.VISIBLE);
                }
            } else {
                this.membersExpandLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The first page shows a blocking progress dialog after closing any open one, while later
         * pages show the row's inline spinner. The request names the group and the batch of its
         * latest call, with the current page and page size.
         */
        public void loadMembers(boolean showDialog) {
            if (showDialog) {
                AppUtils.dismissProgress();
                AppUtils.showProgress(QuickTalkHistoryAdapter.this.historyActivity, "Please wait...");
            } else {
                this.progressBar.setVisibility(View.VISIBLE);
            }
            TelebuTalkApplication.getApiService().getReportsByBatchId(QuickTalkHistoryAdapter.this.session.getAccessToken(), this.entry.getGroupId().intValue(), this.entry.getHistory().get(0).getBatchId(), currentPage, pageSize, "").enqueue(new Callback<ActionResponse>() {
                @Override
                public void onResponse(Call<ActionResponse> apiCall, Response<ActionResponse> apiResponse) {
                    // Success and error responses both clear the dialog and spinner and re-enable
                    // loading, so a later scroll can request again.
                    AppUtils.dismissProgress();
                    loading = true;
                    progressBar.setVisibility(View.GONE);
                    // Success needs an HTTP success, a body and the body's own success flag.
                    // Otherwise the server's message, or a fallback text when there is no body, is
                    // shown in a dialog.
                    boolean success = apiResponse.isSuccessful() && apiResponse.body() != null && apiResponse.body().getSuccess().booleanValue();
                    String message = apiResponse.body() != null ? apiResponse.body().getMessage() : null;
                    ActionResponse actionResponse = apiResponse.body();
                    if (success) {
                        quickTalkMembers.addAll(apiResponse.body().getItems());
                        // Converts totalPageCount into pages of 10, rounding up: 23 gives 2 + 1 =
                        // 3, and 20 gives exactly 2.
                        totalPages = (actionResponse.getTotalPageCount().intValue() / 10) + (actionResponse.getTotalPageCount().intValue() % 10 > 0 ? 1 : 0);
                        HistoryViewHolder.this.refreshMembers();
                        // The page counter advances only after the members are added and shown, so
                        // a page that failed is requested again.
                        currentPage = currentPage + 1;
                        return;
                    }
                    new ConfirmAlertDialog(historyActivity, 1, rootLayout).setTitle(message == null ? "Something went wrong." : message).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                        @Override
                        public void onAction(ConfirmAlertDialog confirmAlertDialog) {
                            confirmAlertDialog.dismiss();
                        }
                    }).show();
                }

                @Override
                public void onFailure(Call<ActionResponse> apiCall, Throwable th) {
                    // A failure leaves currentPage unchanged, so the next scroll asks for the same
                    // page.
                    loading = true;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(historyActivity, "Somehing went wrong.", Toast.LENGTH_SHORT).show();
                    AppUtils.dismissProgress();
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (clickHandler != null) {
                // The card and the expand link both toggle selection; the email link calls
                // dialHistoryItem and the call link calls dialWithPermission; any other id does
                // nothing.
                switch (view.getId()) {
                    case R.id.cardView:
                    case R.id.tv_expand:
                        clickHandler.toggleSelection(entry);
                        return;
                    case R.id.tv_create_group:
                        clickHandler.openCreateGroup(entry);
                        return;
                    case R.id.tv_email_the_report:
                        clickHandler.dialHistoryItem(entry);
                        return;
                    case R.id.tv_quick_talk_call:
                        clickHandler.dialWithPermission(entry);
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
