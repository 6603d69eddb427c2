/*
 * A RecyclerView that scrolls itself two pixels on each axis about every 16 ms while running.
 * start posts an AutoScrollTask, which scrolls and reposts itself until stop clears the running
 * flag and removes pending callbacks; pause and resume only delegate. A scroll listener records
 * the scroll state, which the touch overrides read.
 */
package com.common.android.ads.platform.multiple.dalvelin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.utils.TLog;

import java.lang.ref.WeakReference;

public class AutoScrollRecyclerView extends RecyclerView {
    private boolean running;
    private boolean started;
    private boolean scrollEnabled = true;

    AutoScrollTask scrollTask = new AutoScrollTask(this);
    private int scrollState;

    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }
    };

    public void resume() {
        start();
    }

    public void pause() {
        stop();
    }

    public AutoScrollRecyclerView(Context context) {
        this(context, null);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addOnScrollListener(scrollListener);
    }

    /**
     * Stopping first removes any pending task, so repeated calls leave only one post queued.
     */
    public void start() {
        if (running) {
            stop();
        }
        started = true;
        running = true;
        postDelayed(scrollTask, 16);
    }

    public void stop() {
        running = false;
        removeCallbacks(scrollTask);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children get touches only while the recorded scroll state is idle; otherwise the list
        // takes them.
        return scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // super.onTouchEvent is never called, so built-in drag scrolling never runs; down and up
        // are consumed only when idle, move and pointer-up never.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP: {
                return scrollState == SCROLL_STATE_IDLE;
            }

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP: {
                return false;
            }

            default: {
                return true;
            }
        }
    }

    /**
     * Holds the view weakly so a queued post does not keep it alive; each run continues only while
     * both flags are set.
     */
    static class AutoScrollTask implements Runnable {
        private final WeakReference viewRef;

        public AutoScrollTask(AutoScrollRecyclerView view) {
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void run() {
            TLog.e("AutoScrollRecyclerView", System.currentTimeMillis() + "");
            AutoScrollRecyclerView view = (AutoScrollRecyclerView) viewRef.get();
            if (view != null && view.running && view.started) {
                view.scrollBy(2, 2);
                view.postDelayed(view.scrollTask, 16L);
            }
        }
    }
}
