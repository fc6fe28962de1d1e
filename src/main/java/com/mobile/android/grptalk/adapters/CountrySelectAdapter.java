/*
 * Lists countries from a list the caller supplies, one row each showing the country code and the
 * name. Every row gets press feedback. A tap passes that row's country to the
 * CountryClickListener, if one was given. The list is kept as given, so changes made by the caller
 * show only after the adapter is notified.
 */
package com.mobile.android.grptalk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.CountryList;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import java.util.List;

public class CountrySelectAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CountryList.Country> items;
    private CountryClickListener listener;

    /**
     * Holds the country from its latest bind, so a tap on a recycled row reports what it currently
     * shows.
     */
    class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CountryList.Country country;
        TextView nameView, prefixView;
        ConstraintLayout itemLayout;

        CountryViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            // Press feedback and the click listener are attached once when the holder is made, not
            // on every bind.
            ViewPressEffect.attachPressFeedback(itemView);

            prefixView = (TextView) itemView.findViewById(R.id.prefix_tv);
            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            itemLayout = (ConstraintLayout) itemView.findViewById(R.id.item_layout);
        }

        void bind(CountryList.Country country) {
            this.country = country;

            prefixView.setText(this.country.getCountryCode());
            nameView.setText(this.country.getCountryName());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // With no listener, taps still show press feedback but do nothing else.
                listener.onCountrySelected(this.country);
            }
        }
    }

    public CountrySelectAdapter(List<CountryList.Country> items, CountryClickListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    public interface CountryClickListener {
        void onCountrySelected(CountryList.Country country);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCountryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCountryViewHolder builds every holder, whatever the
        // viewType.
        bindItem((CountryViewHolder) holder, position);
    }

    public void bindItem(CountryViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    public CountryViewHolder createCountryViewHolder(ViewGroup parent, int viewType) {
        // Attach is false so the RecyclerView adds the row, while the parent still supplies its
        // layout params.
        return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selectcountry, parent, false));
    }
}
