/*
 * Shows rating options as a row of emoji images, each drawn through CircleTransform with a
 * placeholder. An option shows its selected image when isSelected() is true and its unselected
 * image otherwise. A tap only passes the option to the RatingClickListener, if one was given. The
 * adapter never changes the selection, so the caller must update the options and notify the
 * adapter for the images to change.
 */
package com.mobile.android.grptalk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.RatingsResponse;
import com.mobile.android.grptalk.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RatingsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RatingsResponse.RatingOption> items;
    private RatingClickListener listener;

    /**
     * Keeps the option from its latest bind, so a tap reports the option the row now shows.
     */
    class RatingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RatingsResponse.RatingOption rating;
        ImageView emojiView;

        RatingViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            emojiView = (ImageView) itemView.findViewById(R.id.imgemoji);
        }

        void bind(RatingsResponse.RatingOption rating) {
            this.rating = rating;

            String url = this.rating.getUnselectedImage();
            // Picasso cancels an earlier request aimed at the same ImageView, so the load in the
            // branch below decides what is finally shown.
            Picasso.get().load(url).placeholder(R.drawable.ic_good).transform(new CircleTransform()).into(emojiView);

            // For example, a selected option first starts loading its unselected image and then
            // switches to its selected image.
            if (this.rating.isSelected()) {
                url = this.rating.getSelectedImage();
                Picasso.get().load(url).placeholder(R.drawable.ic_good).transform(new CircleTransform()).into(emojiView);
            } else {
                url = this.rating.getUnselectedImage();
                Picasso.get().load(url).placeholder(R.drawable.ic_good).transform(new CircleTransform()).into(emojiView);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onRatingSelected(rating);
            }
        }
    }

    public RatingsAdapter(List<RatingsResponse.RatingOption> items, RatingClickListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    public interface RatingClickListener {
        void onRatingSelected(RatingsResponse.RatingOption rating);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRatingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createRatingViewHolder builds every holder, whatever the
        // viewType.
        bindItem((RatingViewHolder) holder, position);
    }

    public void bindItem(RatingViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    public RatingViewHolder createRatingViewHolder(ViewGroup parent, int viewType) {
        // Attach is false so the RecyclerView adds the item itself, while the parent still
        // supplies its layout params.
        return new RatingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ratings, parent, false));
    }
}
