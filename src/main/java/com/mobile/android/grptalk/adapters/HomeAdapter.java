/*
 * Lists group calls on the home screen and lets a permitted user start one from its row.
 * HomeViewHolder.bind fills in the name, member count, last call date, a live label or call
 * button, the next scheduled call and a circular group image. A tap on the row goes to the
 * listener. A tap on the call button checks eligibility, then opens a dialog to choose a muted or
 * a normal start. filter rebuilds the shared groups list from the activity's allCalls and redraws
 * it. The adapter reads HomeActivity's startNow, drawerLayout, userProfile and allCalls, so it
 * works only inside that activity.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.model.GroupCall.GroupCallDetails;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and held by reference. filter clears and refills this same list, so it has to be a
     * different object from activity.allCalls, or clearing it would empty the source before
     * anything is copied back.
     */
    public List<GroupCallDetails> groups;
    HomeActivity activity;
    /**
     * Holds the dialog most recently built by showCallDialog; its click handlers dismiss it
     * through this field.
     */
    AlertDialog alertDialog;
    private HomeItemListener listener;

    public HomeAdapter(List<GroupCallDetails> groups, HomeItemListener listener, Activity activity) {
        this.groups = groups;
        this.listener = listener;
        // Passing any Activity other than HomeActivity makes this cast throw ClassCastException.
        this.activity = (HomeActivity) activity;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than a failure.
        if (groups == null) {
            return 0;
        }
        return groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHomeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Any exception while binding is printed and swallowed, so the row keeps whatever its
        // reused view last showed.
        try {
            if (holder instanceof HomeViewHolder) {
                HomeViewHolder homeViewHolder = (HomeViewHolder) holder;

                // A position past the end of the list is skipped and leaves the row unbound.
                if (position < groups.size()) {
                    homeViewHolder.bind(groups.get(position));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a dialog from call_alert. pair.second from checkCallEligibility is passed unchanged
     * to startNow, whose third argument is "1" for the muted choice and "0" for the normal one.
     */
    void showCallDialog(GroupCallDetails group, Pair<Boolean, String> pair) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        builder.setView(inflater.inflate(R.layout.call_alert, null));
        this.alertDialog = builder.create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background
        // shows around the content.
        this.alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.alertDialog.setCanceledOnTouchOutside(true);
        // Shown before the findViewById lookups below, which need the dialog's views to exist.
        this.alertDialog.show();

        RelativeLayout lytMuteCall = (RelativeLayout) this.alertDialog.findViewById(R.id.lytmutecall);
        RelativeLayout lytNormalCall = (RelativeLayout) this.alertDialog.findViewById(R.id.lytnormalcall);
        lytMuteCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.getTotalMembers();
                // A call starts when getIsOnlyDialIn is "1" or there is more than one member;
                // otherwise a notice with one button appears. For example, dial-in "0" with total
                // "1" shows the notice. getTotalMembers must hold a decimal integer, or parseInt
                // throws NumberFormatException out of this click handler.
                if (group.getIsOnlyDialIn().equals("1") || Integer.parseInt(group.getTotalMembers()) > 1) {
                    activity.startNow(group, pair.second, "1");

                } else {
                    new ConfirmAlertDialog(activity, 1,activity.drawerLayout)
                            .setTitle("No participant in group")
                            .setOkText("ok")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                    alertDialog.dismiss();
                }

                alertDialog.dismiss();
            }
        });
        lytNormalCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the muted choice, with startNow given "0" instead of "1".
                if (group.getIsOnlyDialIn().equals("1") || Integer.parseInt(group.getTotalMembers()) > 1) {
                    activity.startNow(group, pair.second, "0");
                } else {
                    new ConfirmAlertDialog(activity, 1,activity.drawerLayout)
                            .setTitle("No participant in group")
                            .setOkText("ok")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    alertDialog.dismiss();
                }
                alertDialog.dismiss();
            }
        });
        this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });


    }

    /**
     * Rebuilds groups from activity.allCalls. An empty query restores every call; otherwise it
     * keeps calls whose name contains the query, ignoring case. For example, "Team" becomes
     * "team", which matches "Sales TEAM" but not "Sales". A null charText throws at toLowerCase.
     * When groups is null nothing changes and no redraw happens.
     */
    public void filter(String charText) {

        charText = charText.toLowerCase(Locale.getDefault());
        Log.e("charTextcharText", "" + charText);
        if (groups != null) {
            groups.clear();
            if (charText.length() == 0) {
                groups.addAll(activity.allCalls);
            } else {
                for (GroupCallDetails details : activity.allCalls) {
                    if (details.groupName.toLowerCase().contains(charText.toLowerCase())) {
                        // contains relies on GroupCallDetails.equals, so an entry equal to one
                        // already added is kept only once.
                        if (!groups.contains(details))
                            groups.add(details);
                    }
                }
            }
            // The whole list may have changed, so every row is redrawn.
            notifyDataSetChanged();
        }
    }

    public HomeViewHolder createHomeViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_item_home, parent, false);
        return new HomeViewHolder(view);
    }

    public interface HomeItemListener {
        void onGroupSelected(GroupCallDetails filterItem);
    }

    class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The group from the most recent bind; a row tap reports this one.
         */
        GroupCallDetails group;


        TextView nameText;
        TextView detailsText;
        ImageButton callButton;
        TextView liveText;
        TextView upcomingText;
        TextView nextCallText;
        LinearLayout nextCallLayout;
        ImageView groupImage;

        HomeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            nameText = (TextView) itemView.findViewById(R.id.txtGroupName);
            detailsText = (TextView) itemView.findViewById(R.id.txtCallDetails);
            upcomingText = (TextView) itemView.findViewById(R.id.txtUpCallDetails);
            liveText = (TextView) itemView.findViewById(R.id.txtLive);
            callButton = (ImageButton) itemView.findViewById(R.id.imBtnCall);
            nextCallText = (TextView) itemView.findViewById(R.id.txtNextCall);
            nextCallLayout = (LinearLayout) itemView.findViewById(R.id.lytNextCall);
            groupImage = (ImageView) itemView.findViewById(R.id.img_group_img);
        }

        void bind(GroupCallDetails group) {
            this.group = group;
            nameText.setText(group.getGroupName());
            Log.e("name", group.getGroupName());
            Date combinedDate = AppUtils.parseDateTime(group.getLastGroupCall());
            // When the last call equals this exact literal, only the member count is shown and the
            // parsed date is not used. In both branches a total of "5" shows "5 Members" and a
            // total of "1" shows "No other members"; a non-numeric total throws and is caught in
            // onBindViewHolder.
            if (this.group.getLastGroupCall().equalsIgnoreCase("1/1/1900 12:00:00 AM")) {
                if (Integer.parseInt(group.getTotalMembers()) != 1) {
                    detailsText.setText(group.getTotalMembers() + " Members");
                } else {
                    detailsText.setText("No other members");
                }

            } else {
                if (Integer.parseInt(group.getTotalMembers()) != 1) {

                    detailsText.setText(group.getTotalMembers() + " Members  |  Last call on " + AppUtils.formatDateWithOrdinal(combinedDate));
                } else {
                    detailsText.setText("No other members");
                }

            }

            // A started call shows the live label and hides the call button. Otherwise the button
            // appears only when getIsCreated or getIsSecondaryModerator is "1".
            if (group.getIsStarted().equals("1")) {
                liveText.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.GONE);
            } else {
                liveText.setVisibility(View.GONE);
                if (group.getIsCreated().equals("1") || group.getIsSecondaryModerator().equals("1")) {
                    callButton.setVisibility(View.VISIBLE);
                } else {
                    callButton.setVisibility(View.GONE);
                }
            }

            // The listener is set again on each bind so it captures this row's group.
            // checkCallEligibility's first value chooses between the call dialog and the
            // insufficient-funds dialog.
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Pair pair = AppUtils.checkCallEligibility(group, activity.userProfile);
                    if ((boolean) pair.first) {
                        showCallDialog(group, pair);
                    } else {
                        AppUtils.showInsufficientFundsDialog(activity,activity.drawerLayout);
                    }
                }
            });

            // getSchType picks the next-call display. "100" hides it and "1" or "2" shows it. "0"
            // shows it only when the start time is not in the past. Any other value leaves the
            // layout's visibility and texts as the reused view last had them.
            if (group.getSchType().equals("100")) {
                nextCallLayout.setVisibility(View.INVISIBLE);
            } else {
                if (group.getSchType().equals("1") || group.getSchType().equals("2")) {
                    nextCallLayout.setVisibility(View.VISIBLE);

                    try {
                        // Start times are parsed as month/day/year with a 12-hour clock and AM/PM
                        // marker in the US locale. An empty start time counts as now. A parse
                        // failure is printed and leaves the texts unchanged.
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                        Date date = null;
                        if(group.getStartDateTime().equals("")){
                            date = new Date();
                        }else{
                            date = format.parse(group.getStartDateTime());
                        }
                        Date currentDate = new Date();

                        // diff is daysBetween of the two truncateToDay values. A diff of 0 gives
                        // "Next call is " and "today at " plus the time, and 1 gives "tomorrow at
                        // ". A diff of 7 gives "Next call in " and "7 days", and 11 gives "Next
                        // call on " and the formatted date.
                        long diff = AppUtils.daysBetween(AppUtils.truncateToDay(currentDate), AppUtils.truncateToDay(date));

                        if(diff==0){
                            nextCallText.setText("Next call is ");
                            String nextCallTtxt = "today at "+ AppUtils.formatTime12h(date);
                            upcomingText.setText(nextCallTtxt);
                        }else if(diff==1){
                            nextCallText.setText("Next call is ");
                            String nextCallTtxt = "tomorrow at "+ AppUtils.formatTime12h(date);
                            upcomingText.setText(nextCallTtxt);
                        }else if(diff<=10){
                            nextCallText.setText("Next call in ");
                            String nextCallTtxt = diff+" days";
                            upcomingText.setText(nextCallTtxt);
                        }else{
                            nextCallText.setText("Next call on ");
                            String nextCallTtxt = AppUtils.formatDateWithOrdinal(date);
                            upcomingText.setText(nextCallTtxt);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else if (group.getSchType().equals("0")) {

                    try {
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                        Date date = null;
                        if(group.startDateTime.equals("")){
                            date = new Date();
                        }else{
                            date = format.parse(group.getStartDateTime());
                        }
                        Date currentDate = new Date();

                        // A start earlier than now hides the next-call area. An equal or later
                        // start uses the same day-based wording as types "1" and "2".
                        if (date.compareTo(currentDate) < 0) {
                            nextCallLayout.setVisibility(View.INVISIBLE);

                        } else {

                            long diff = AppUtils.daysBetween(AppUtils.truncateToDay(currentDate), AppUtils.truncateToDay(date));

                            if(diff==0){
                                nextCallText.setText("Next call is ");
                                String nextCallTtxt = "today at "+ AppUtils.formatTime12h(date);
                                upcomingText.setText(nextCallTtxt);
                            }else if(diff==1){
                                nextCallText.setText("Next call is ");
                                String nextCallTtxt = "tomorrow at "+ AppUtils.formatTime12h(date);
                                upcomingText.setText(nextCallTtxt);
                            }else if(diff<=10){
                                nextCallText.setText("Next call in ");
                                String nextCallTtxt = diff+" days";
                                upcomingText.setText(nextCallTtxt);
                            }else{
                                nextCallText.setText("Next call on ");
                                String nextCallTtxt = AppUtils.formatDateWithOrdinal(date);
                                upcomingText.setText(nextCallTtxt);
                            }

                            // Made visible only here, after the texts are set, so a reused row
                            // that was hidden for a past date shows again.
                            nextCallLayout.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // The default icon is set first so a reused row does not keep the previous group's
            // image while the load runs. Either branch goes through CircleTransform with the
            // default icon as placeholder, loading the URL when a path is set and the default
            // resource otherwise.
            groupImage.setImageResource(R.drawable.ic_group_icon_default);
            // By default Default Image Will be Load
            // If Some Image Is Selected Then Selected Image Will Show
            if(group.getGroupImagePath()!=null && !group.getGroupImagePath().equalsIgnoreCase("")){
                Picasso.get().load(group.getGroupImagePath()).placeholder(R.drawable.ic_group_icon_default).transform(new CircleTransform()).into(groupImage);
            }else{
                Picasso.get().load(R.drawable.ic_group_icon_default).placeholder(R.drawable.ic_group_icon_default).transform(new CircleTransform()).into(groupImage);
            }
        }

        @Override
        public void onClick(View view) {
            // Taps on the row, apart from the call button, which has its own listener, go to the
            // listener if one was given.
            if (listener != null) {
                listener.onGroupSelected(group);
            }
        }
    }

}
