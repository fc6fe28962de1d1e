/*
 * Shows the members of one quick talk call, one row each with the member's name, the time they
 * left if there is one, and their time on the call. The list and the owning
 * QuickTalkHistoryActivity come from the caller, and each bind reads one CallLogEntry.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.QuickTalkHistoryActivity;
import com.mobile.android.grptalk.model.CallLogEntry;

import java.util.List;

public class QuickTalkMembersAdapter extends RecyclerView.Adapter<QuickTalkMembersAdapter.MemberViewHolder> {

    /**
     * The caller's list itself rather than a copy, so rows reflect changes to it after a notify
     * call.
     */
    public List<CallLogEntry> members;
    QuickTalkHistoryActivity activity;

    public QuickTalkMembersAdapter(List<CallLogEntry> memberList, Activity activity) {
        this.members = memberList;
        // The cast means this adapter works only inside a QuickTalkHistoryActivity; any other
        // activity throws ClassCastException.
        this.activity = ((QuickTalkHistoryActivity) activity);
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createMemberViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder memberViewHolder, int position) {
        bindMemberViewHolder(memberViewHolder, position);
    }

    public void bindMemberViewHolder(MemberViewHolder memberViewHolder, int position) {
        memberViewHolder.bind(this.members.get(position));
    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView mobileView, nameView, timeView;

        MemberViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.tv_member_name);
            this.mobileView = (TextView) view.findViewById(R.id.tv_quick_talk_mobile_number);
            this.timeView = (TextView) view.findViewById(R.id.tv_quick_talk_member_time);
            this.imageView = (ImageView) view.findViewById(R.id.tv_member_image);
        }

        void bind(CallLogEntry callLogEntry) {
            this.nameView.setText(callLogEntry.member);
            // Clears icons left by the previous member, because holders are reused.
            this.nameView.setCompoundDrawables(null, null, null, null);
            // A non-empty leftOn is appended in small red type; the name is HTML-escaped so its
            // characters show as text rather than markup.
            if (!callLogEntry.getLeftOn().equals("")) {
                String nameAndLeftTime = TextUtils.htmlEncode(callLogEntry.member) + " | <font color='red'><small>" + callLogEntry.getLeftOn() + "</small></font>";
                this.nameView.setText(Html.fromHtml(nameAndLeftTime));
                this.nameView.setTypeface(null, Typeface.NORMAL);
            }
            String timeSpent;
            // A duration of exactly "0 minutes", matched without regard to case, shows the status
            // instead. Any other duration, such as "5 minutes", becomes "5 minutes Spent", and the
            // time view shows the raw duration.
            if (callLogEntry.getDurationInHours().equalsIgnoreCase("0 minutes")) {
                timeSpent = callLogEntry.status;
            } else {
                timeSpent = callLogEntry.getDurationInHours() + " Spent";
            }
            this.mobileView.setText(timeSpent);
            this.timeView.setText(callLogEntry.getDurationInHours());
            QuickTalkMembersAdapter.this.activity.user.getMobileNumber();
        }

        @Override
        public void onClick(View view) {
        }
    }

    public MemberViewHolder createMemberViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates without attaching, because RecyclerView attaches the row itself.
        return new MemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.quick_talk_history_member_item, viewGroup, false));
    }
}
