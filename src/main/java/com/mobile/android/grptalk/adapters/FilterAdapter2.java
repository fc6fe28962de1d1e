/*
 * Shows a list of filter entries, each row an icon and a label, and reports a tapped row to a
 * listener given by the caller. RecyclerView asks onCreateViewHolder for a row inflated from
 * list_item_filter. onBindViewHolder then hands the item at that position to the holder, which
 * keeps it so its click handler can pass that same item to onFilterSelected. The item list is
 * stored by reference, so the caller's list is the one counted and read.
 */
package com.mobile.android.grptalk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.FilterItem;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import java.util.List;

public class FilterAdapter2
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private List<FilterItem> items;
  private FilterItemListener listener;
  private Context context;

  public FilterAdapter2(List<FilterItem> items, FilterItemListener listener, Context context) {
    this.items = items;
    this.listener = listener;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    // The list is used without a null check, so the constructor must receive a non-null list or
    // counting rows throws.
    return items.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createFilterViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because createFilterViewHolder builds every holder and ignores viewType.
    bindItem((FilterViewHolder) holder, position);
  }

  public void bindItem(FilterViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.list_item_filter, parent, false);
    return new FilterViewHolder(view);
  }

  public interface FilterItemListener {
    void onFilterSelected(FilterItem filterItem);
  }

  class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    FilterItem item;

    ImageView icon;
    TextView nameText;

    FilterViewHolder(View itemView) {
      super(itemView);
      // The holder itself is the click listener, so a tap runs onClick, which reports the item
      // stored by the most recent bind.
      itemView.setOnClickListener(this);
      ViewPressEffect.attachPressFeedback(itemView);
      icon = (ImageView) itemView.findViewById(R.id.img);

      nameText = (TextView) itemView.findViewById(R.id.name_tv);

    }

    void bind(FilterItem item) {
      this.item = item;
      nameText.setText(item.getLabel());
      icon.setImageResource(item.getIconRes());
    }

    @Override
    public void onClick(View view) {
      // With a null listener, taps do nothing.
      if (listener != null) {
        listener.onFilterSelected(item);
      }
    }
  }

}
