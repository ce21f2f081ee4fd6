/*
 * Turns a press-and-hold on a view into repeated clicks: one click when the finger goes down,
 * another after initialDelay, then one every interval until the finger lifts, the gesture is
 * cancelled or the touch goes outside. All timing runs on a Handler tied to the looper of the
 * thread that builds the listener, scheduled in uptime milliseconds.
 */
package es.dradato.emoji.listeners;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatTouchListener implements View.OnTouchListener {

    private final long initialDelay;
    final long interval;
    final View.OnClickListener clickListener;
    View pressedView;
    final Handler handler = new Handler();
    /**
     * Clears the posts tagged with the pressed view, then reposts itself before clicking, so one
     * repeat is pending at a time; with initialDelay 500 and interval 100, clicks land at 0, 500,
     * 600, 700 ms and so on while held.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override public void run() {
            if (pressedView != null) {
                handler.removeCallbacksAndMessages(pressedView);
                handler.postAtTime(this, pressedView, SystemClock.uptimeMillis() + interval);
                clickListener.onClick(pressedView);
            }
        }
    };

    /**
     * Interval is in milliseconds.
     */
    public RepeatTouchListener(long initialDelay, long interval, View.OnClickListener clickListener) {
        if (clickListener == null) {
            throw new IllegalArgumentException("null runnable");
        }
        if (initialDelay < 0 || interval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.initialDelay = initialDelay;
        this.interval = interval;
        this.clickListener = clickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Cancels the reposted repeats, which carry the pressed view as their token.
                handler.removeCallbacksAndMessages(pressedView);
                pressedView.setPressed(false);
                pressedView = null;
                return true;

            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(repeatRunnable);
                // Queues the first repeat for initialDelay from now, after dropping any pending
                // runs of the same runnable.
                handler.postAtTime(repeatRunnable, pressedView, SystemClock.uptimeMillis() + initialDelay);
                pressedView = view;
                pressedView.setPressed(true);
                clickListener.onClick(view);
                return true;
        }
        return false;
    }
}
