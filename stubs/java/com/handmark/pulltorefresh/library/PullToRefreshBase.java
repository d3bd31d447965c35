// Stand-in for Android-PullToRefresh's base view (not served by any registry here): it hosts the
// refreshable view and, in PULL_FROM_END mode, calls the refresh listener once when the end is
// reached, until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    private Mode mode;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private int refreshedAtCount = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    /** The view shows its last item, with itemCount items in all: refresh once for that end. */
    protected void onEndReached(int itemCount) {
        // Refreshes as soon as the end shows, and at most once per item count, whereas the library
        // waits for the user to pull past the end.
        if (mode == Mode.PULL_FROM_END && listener != null && !refreshing
                && itemCount != refreshedAtCount) {
            refreshedAtCount = itemCount;
            refreshing = true;
            listener.onRefresh(this);
        }
    }
}
