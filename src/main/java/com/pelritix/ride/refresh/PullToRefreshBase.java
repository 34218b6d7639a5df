/*
 * The subclass builds the wrapped child in createRefreshableView, called from the constructor, and
 * reports through isReadyForPullStart/End whether the child is scrolled to an end.
 * dispatchTouchEvent passes every event on unchanged and only decides at finger-up whether to call
 * startRefresh. startRefresh sets the refreshing state, lets the subclass show it and then calls
 * the listener. The owner must call onRefreshComplete when loading ends; until then further pulls
 * are ignored.
 */
package com.pelritix.ride.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view. A drag of more than a threshold that starts and ends with the view at
 * its top (or bottom) asks the listener for new data, if the mode allows that end.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        /**
         * Returns true for BOTH or for the one mode matching the direction; DISABLED permits
         * neither. For example, PULL_FROM_END.permits(true) is false.
         */
        boolean permits(boolean fromStart) {
            return this == BOTH || this == (fromStart ? PULL_FROM_START : PULL_FROM_END);
        }
    }

    public interface OnRefreshListener2 {
        void onPullDownToRefresh(PullToRefreshBase<?> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<?> refreshView);
    }

    private final T refreshableView;
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2 listener;
    /**
     * refreshingFromStart remembers which end started, so completion and setMode report that same
     * end.
     */
    private boolean refreshing, refreshingFromStart;
    /**
     * Readiness is sampled at finger-down, so a drag that begins mid-list and scrolls to the top
     * does not count.
     */
    private boolean startReady, endReady;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 64 dp in pixels, for example 128 px at density 2.0. A drag must exceed this to refresh.
        threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        // Runs before any subclass field initializer. A subclass can therefore rely here only on
        // fields it assigns itself inside this call.
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /**
     * Shows (or hides) that a refresh from the start is running.
     */
    protected abstract void onRefreshingChanged(boolean refreshing, boolean fromStart);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener2 listener) {
        this.listener = listener;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
        // If the new mode forbids the running refresh's end, that refresh is ended so its
        // indicator does not stay up. For example, switching to PULL_FROM_END during a top refresh
        // hides the top indicator.
        if (refreshing && !mode.permits(refreshingFromStart)) {
            onRefreshComplete();
        }
    }

    public final void onRefreshComplete() {
        // The guard makes repeated calls harmless, so onRefreshingChanged(false) fires once per
        // refresh.
        if (refreshing) {
            refreshing = false;
            onRefreshingChanged(false, refreshingFromStart);
        }
    }

    /**
     * The single place the listener is called from.
     */
    void startRefresh(boolean fromStart) {
        // At most one refresh runs at a time, and only in an allowed direction.
        if (refreshing || !mode.permits(fromStart)) {
            return;
        }
        refreshing = true;
        refreshingFromStart = fromStart;
        // State and indicator are set before the listener runs. A listener that calls
        // onRefreshComplete inside the callback therefore still clears them properly.
        onRefreshingChanged(true, fromStart);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The child gets the event first and its result is returned, so scrolling and clicks
        // behave as usual while this class only observes.
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                startReady = isReadyForPullStart();
                endReady = isReadyForPullEnd();
                break;
            case MotionEvent.ACTION_UP:
                // A positive dy means the finger moved down, which is a pull from the start. For
                // example, down at 100 and up at 300 with a threshold of 128 gives dy 200, so a
                // top refresh runs if the top was ready at both moments.
                float dy = ev.getY() - downY;
                if (dy > threshold && startReady && isReadyForPullStart()) {
                    startRefresh(true);
                } else if (-dy > threshold && endReady && isReadyForPullEnd()) {
                    startRefresh(false);
                }
                break;
            // ACTION_CANCEL lands here, so a cancelled gesture never refreshes.
            default:
                break;
        }
        return handled;
    }
}
