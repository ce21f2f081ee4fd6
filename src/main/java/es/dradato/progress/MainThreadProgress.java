/*
 * Makes progress callbacks land on the main thread. The final onStart, onUpdate and onComplete
 * call the matching deliver method directly when already on the main looper; otherwise they pack
 * the values into a Message posted to a Handler bound to the main looper. Subclasses must
 * implement deliverUpdate and may override deliverStart and deliverComplete, but cannot override
 * the on methods because those are final. The send and handle paths share the same what codes and
 * Bundle keys, so changing either side alone breaks delivery.
 */
package es.dradato.progress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Makes sure all events get delivered on main thread
 */

public abstract class MainThreadProgress extends ProgressTracker {
    /**
     * Created on the first call from a background thread; calls made on the main thread never
     * create it.
     */
    private Handler handler;
    private void ensureHandler() {
        if (handler != null)
        {
            return;
        }
        // Locks on the class so two background threads racing here build a single handler, and the
        // inner test repeats the check under the lock.
        synchronized (MainThreadProgress.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg == null) return;

                        // Codes 1, 2 and 3 mean start, update and complete; any other code is
                        // dropped.
                        switch (msg.what) {
                            case 1:
                                Bundle data = msg.getData();
                                if (data == null) return;
                                deliverStart(data.getLong("totalBytes"));
                                break;
                            case 2:
                                Bundle data2 = msg.getData();
                                if (data2 == null) return;
                                // Keys must match those written in onUpdate; a missing key reads
                                // as 0.
                                long bytesWritten = data2.getLong("numBytes");
                                long totalBytes = data2.getLong("totalBytes");
                                float progress = data2.getFloat("percent");
                                float speed = data2.getFloat("speed");
                                deliverUpdate(bytesWritten, totalBytes, progress, speed);
                                break;
                            case 3:
                                deliverComplete();
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
        }
    }

    @Override
    public final void onUpdate(long bytesWritten, long totalBytes, float progress, float speed) {
        // On the main thread the update is delivered synchronously, before this method returns.
        // From other threads it arrives later through the handler's queue, in send order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverUpdate(bytesWritten, totalBytes, progress, speed);
        } else {
            ensureHandler();
            // obtainMessage takes a message from the shared pool instead of allocating a new one
            // each time.
            Message msg = handler.obtainMessage();
            msg.what = 2;
            Bundle data = new Bundle();
            data.putLong("numBytes", bytesWritten);
            data.putLong("totalBytes", totalBytes);
            data.putFloat("percent", progress);
            data.putFloat("speed", speed);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
    @Override
    public final void onComplete() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverComplete();
        } else {
            ensureHandler();
            Message msg = handler.obtainMessage();
            // Completion carries no values, so no Bundle is attached.
            msg.what = 3;
            handler.sendMessage(msg);
        }
    }


    @Override
    public final void onStart(long totalBytes) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverStart(totalBytes);
        } else {
            ensureHandler();
            Message msg = handler.obtainMessage();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putLong("totalBytes", totalBytes);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * @param bytesWritten growing total bytes count
     * @param totalBytes total length of the body
     * @param progress progress in percentage going from 0.0 to 1.0
     * @param speed instantaneous speed in bytes per millisecond
     */
    public abstract void deliverUpdate(long bytesWritten, long totalBytes, float progress, float speed);
    /**
     * @param totalBytes total length of the body
     */
    public void deliverStart(long totalBytes) {
        // optional
    }

    public void deliverComplete() {
        // optional
    }
}
