package ru.alvetor.motul.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list has been scrolled near its end. The caller loads the
 * first page itself (firstPage, given to the constructor); the listener then asks for
 * firstPage + 1, firstPage + 2, ... one at a time: the next is asked only once the list has grown
 * since the last ask. A page that never comes (an empty last page) stops the asking.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    /** Rows still below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 4;

    private final int firstPage;
    private final LinearLayoutManager layoutManager;
    private OnLoadMoreListener onLoadMoreListener;
    private int currentPage;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(int firstPage, LinearLayoutManager layoutManager) {
        this.firstPage = firstPage;
        this.layoutManager = layoutManager;
        clear();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Starts paging over for a new query, whose first page the caller loads itself into the
     * emptied list.
     */
    public void clear() {
        currentPage = firstPage;
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore(currentPage);
            }
        }
    }
}
