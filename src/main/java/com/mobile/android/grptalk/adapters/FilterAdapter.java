/*
 * Renders the fixed set of sort/filter options for `HomeActivity` as tappable rows. The three
 * arrays are indexed in parallel by row position, and `activity.filterPosition` decides which row
 * gets the highlighted look. A tap reports the row's position to `OnFilterSelectedListener`,
 * leaving what happens next to that listener.
 */
package com.mobile.android.grptalk.adapters;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.utils.ViewPressEffect;

public class FilterAdapter extends RecyclerView.Adapter {

    private OnFilterSelectedListener listener;
    private HomeActivity activity;
    /**
     * Row labels. The two icon arrays below must have the same length and order, since all three
     * are indexed by the same position.
     */
    String[] labels = {"A to Z", "Upcoming Calls", "Recently Created", "Recent Calls", "Maximum Members"};
    int[] deselectedIcons = {R.drawable.ic_atoz_deselect, R.drawable.ic_upcomingcall_color, R.drawable.ic_date_color,
            R.drawable.ic_recent_color, R.drawable.ic_maximum_color
    };
    int[] selectedIcons = {R.drawable.ic_atoz_select, R.drawable.ic_upcomingcall_white, R.drawable.ic_date_white,
            R.drawable.ic_recent_white, R.drawable.ic_maximum_white
    };

    public FilterAdapter(OnFilterSelectedListener listener, HomeActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Called with the tapped row's index (0 to 4) into `labels`.
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

    @Override
    public int getItemCount() {

        // The row count comes from `labels` alone, so an icon array shorter than it would throw
        // while binding.
        return labels.length;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFilter((FilterViewHolder) holder, position);
    }

    public void bindFilter(FilterViewHolder holder, int position) {
        holder.bind(position);
    }

    public FilterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        return new FilterViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_filters, parent, false));

    }

    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        ImageView icon;
        RelativeLayout background;
        /**
         * The layout's own background, captured once at construction. A recycled holder that was
         * painted white can then restore it when it becomes the selected row.
         */
        Drawable defaultBackground;
        int position;

        FilterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ViewPressEffect.attachPressFeedback(itemView);
            label = (TextView) itemView.findViewById(R.id.txtfiltertype);
            icon = (ImageView) itemView.findViewById(R.id.imgfiltertype);
            background = (RelativeLayout) itemView.findViewById(R.id.lytFilter);
            defaultBackground = background.getBackground();

        }

        void bind(int position) {
            // Stored so `onClick` reports the position this holder was last bound to.
            this.position = position;
            label.setText(labels[position]);
            // Every row starts with the plain icon, and the selected branch below overrides it.
            icon.setImageResource(deselectedIcons[position]);
            // activity.filterPosition marks the current filter. That row gets the selected icon
            // and blue text, and every other row gets a white background and the layout's black text.
            if (position == activity.filterPosition) {
                icon.setImageResource(selectedIcons[position]);
                background.setBackground(defaultBackground);
                label.setTextColor(Color.parseColor("#6997fd"));
            } else {
                background.setBackground(new ColorDrawable(Color.WHITE));
                label.setTextColor(activity.getResources().getColor(R.color.colorBlack));
            }
        }


        @Override
        public void onClick(View v) {
            // The listener may be null, and then taps only show the press feedback.
            if (listener != null) {
                listener.onFilterSelected(position);
            }
        }

    }

}
