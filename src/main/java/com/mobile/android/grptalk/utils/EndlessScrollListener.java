/*
 * Asks a subclass for the next page once the end of the list comes into view. It does nothing
 * while the subclass reports that a load is running or that the last page is reached.
 */
package com.mobile.android.grptalk.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = layoutManager.getChildCount();

        if (!isLoading() && !isLastPage()) {
            // Fires when the first visible position plus the attached views reaches the total; for
            // example, 15 + 5 >= 20 calls loadMore.
            if (lastVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount >= 0) {
                loadMore();
            }
        }
    }

    protected abstract void loadMore();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
