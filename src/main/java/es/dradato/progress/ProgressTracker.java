/*
 * Turns raw write counts into a start event, throttled updates and a completion event. It keeps
 * the time and byte count of the last report to compute speed between reports.
 */
package es.dradato.progress;

/**
 * Declaration for entry point class to track progress
 */
public abstract class ProgressTracker implements ProgressListener
{
    long lastTime   = 0;
    long lastBytes  = 0;
    int intervalMs = 100;
    /**
     * Set on the first onProgress, so onStart fires once, with -1 when the total is unknown.
     */
    boolean started;

    @Override
    public final void onProgress(long bytesWritten, long totalBytes, float progress)
    {
        if (!started)
        {
            onStart(totalBytes);
            started = true;
        }
        if (bytesWritten == -1 && totalBytes == -1 && progress == -1)
        {
            onUpdate(-1, -1, -1, -1);
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Allows at most one update per 100 ms, except the final one, which always passes.
        // lastTime starts at 0, so the first call always reports.
        if (currentTime - lastTime >= intervalMs || bytesWritten == totalBytes || progress >= 1f)
        {
            long interval = (currentTime - lastTime);
            if (interval == 0) interval += 1; // due to limited accuracy of System.currentTimeMillis(), this can be zero in some cases.
            // Speed uses integer division in bytes per millisecond, e.g. 5000 bytes in 100 ms
            // gives 50. The first report divides by the time since the epoch, so its speed is near
            // 0.
            onUpdate(bytesWritten, totalBytes, progress, (bytesWritten - lastBytes) / interval);
            lastTime  = System.currentTimeMillis();
            lastBytes = bytesWritten;
        }
        if (bytesWritten == totalBytes || progress >= 1f)
        {
            onComplete();
        }
    }

    // Handles updates
    public abstract void onUpdate(long bytesWritten, long totalBytes, float progress, float speed);

    // Handles completion event
    public abstract void onComplete();

    // Handles starting event
    public abstract void onStart(long totalBytes);
}
