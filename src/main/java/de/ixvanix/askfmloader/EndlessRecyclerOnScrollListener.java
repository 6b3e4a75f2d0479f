/*
 * Calls onLoadMore once the list is scrolled to within five items of its end, then waits until the
 * adapter's item count grows past the last recorded total before it can fire again.
 */
package de.ixvanix.askfmloader;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private int mPreviousTotal = 0;
    private boolean mLoading = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        // The layout manager must be a LinearLayoutManager, or this cast throws.
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = totalItemCount;
            }
        }
        // Example: 10 items, 4 on screen and the first visible at position 1 give 6 <= 6, so more
        // items are requested.
        if (!mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItemPosition + 5)) {
            // Scrolled to bottom
            onLoadMore();
            mLoading = true;
        }
    }

    public abstract void onLoadMore();
}
