/*
 * Reports touches and scrolling to one ObservableScrollViewCallbacks. The constructor installs its
 * own scroll listener on the superclass, so setOnScrollListener only stores an outside listener,
 * which the installed listener then forwards to. A touch down records the first visible row and
 * its top. Up or cancel compares them with the current values to give the direction, and each
 * scroll in between reports an estimated offset.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports a touch's down, the scrolling and the up or cancel, with the way the
 * content moved, to its ObservableScrollViewCallbacks. A scroll listener set on it still gets
 * every scroll.
 */
public class ObservableListView extends ListView {
    public ObservableScrollViewCallbacks callbacks;
    public OnScrollListener scrollListener;
    public boolean dragging;
    public boolean firstScroll;
    public int downPosition;
    public int downTop;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called because this class's own setOnScrollListener only stores the listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount) {
                if (callbacks != null && getChildCount() > 0) {
                    // The offset assumes every row is as tall as the first visible one: with first
                    // 3, height 100 and top -40, it reports 340. Only the first report after a
                    // down carries firstScroll true.
                    callbacks.onScrollChanged(first * getChildAt(0).getHeight() - getChildAt(0).getTop(), firstScroll, dragging);
                    firstScroll = false;
                }
                if (scrollListener != null) {
                    scrollListener.onScroll(view, first, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            View top = getChildAt(0);
            int position = getFirstVisiblePosition();
            // An empty list counts as offset 0.
            int offset = top == null ? 0 : top.getTop();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    firstScroll = true;
                    downPosition = position;
                    downTop = offset;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    ScrollState state = ScrollState.STOP;
                    // UP means the list moved on to later rows: from position 2 with top -10 to
                    // position 2 with top -60 gives UP.
                    if (position > downPosition || (position == downPosition && offset < downTop)) {
                        state = ScrollState.UP;
                    } else if (position < downPosition || offset > downTop) {
                        state = ScrollState.DOWN;
                    }
                    callbacks.onUpOrCancelMotionEvent(state);
                    break;
                default:
                    break;
            }
        }
        // The event always reaches the ListView, so the callbacks only observe and never stop
        // scrolling.
        return super.onTouchEvent(ev);
    }
}
