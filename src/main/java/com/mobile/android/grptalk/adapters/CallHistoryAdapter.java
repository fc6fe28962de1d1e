/*
 * Fills the member rows of one group call's history screen from a list of call-log entries, using
 * the layout built in buildViewHolder. Each bound row shows the member name, a red "left" note
 * when one exists, a host icon when the number matches the call creator's, and the time spent or
 * the call status.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.CallHistoryIndetailactivity;
import com.mobile.android.grptalk.model.CallLogEntry;
import com.mobile.android.grptalk.utils.AppUtils;

import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter {

    public List<CallLogEntry> items;
    CallHistoryIndetailactivity activity;

    public CallHistoryAdapter(List<CallLogEntry> items, Activity activity) {
        this.items = items;
        // The cast throws ClassCastException for any other activity; the view holder reads this
        // activity's groupCallInfo to find the host.
        this.activity = (CallHistoryIndetailactivity) activity;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CallHistoryViewHolder) holder, position);
    }

    public void bindItem(CallHistoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public CallHistoryViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_talk_history_member_item, parent, false);
        return new CallHistoryViewHolder(v);
    }

    class CallHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView hostIcon;
        TextView nameText, durationText, timeText;

        CallHistoryViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.tv_member_name);
            durationText = (TextView) v.findViewById(R.id.tv_quick_talk_mobile_number);
            timeText = (TextView) v.findViewById(R.id.tv_quick_talk_member_time);
            hostIcon = (ImageView) v.findViewById(R.id.tv_member_image);
        }

        void bind(CallLogEntry callLogEntry) {

            nameText.setText(callLogEntry.member);

            // Compound drawables are cleared first because recycled holders may still carry the
            // host icon from an earlier row.
            nameText.setCompoundDrawables(null, null, null, null);
            // A non-empty leftOn value replaces the plain name with "name | leftOn" in small red
            // text; an empty value keeps the plain name.
            if (!callLogEntry.getLeftOn().equals("")) {
                // The member name is HTML-escaped before it is inserted into the HTML.
                String name = TextUtils.htmlEncode(callLogEntry.member) + " | <font color='red'><small>"+callLogEntry.getLeftOn()+"</small></font>";
                nameText.setText(Html.fromHtml(name));
                nameText.setTypeface(null,Typeface.NORMAL);
            }

            // mark the host with an icon
            if (callLogEntry.getMobileNumber().contains(AppUtils.formatPhoneWithCurrency(activity.groupCallInfo.createdByMobile))) {
                Drawable imgicon = ContextCompat.getDrawable(activity, R.drawable.ic_host);
                // setCompoundDrawables draws nothing without bounds, so the icon gets a 30 by 30
                // box.
                imgicon.setBounds(0, 0, 30, 30);
                nameText.setCompoundDrawables(null, null, imgicon, null);
            }
            // A duration of exactly "0 minutes" shows the entry's status instead, e.g. "12
            // minutes" shows "12 minutes Spent".
            durationText.setText(callLogEntry.getDurationInHours().equalsIgnoreCase("0 minutes") ? callLogEntry.status : callLogEntry.getDurationInHours() + " Spent");
            timeText.setText(callLogEntry.getDurationInHours());

        }


        @Override
        public void onClick(View v) {

        }
    }
}
