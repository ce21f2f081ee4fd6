/*
 * Implemented by ProgressTracker; all three values are -1 when the total is unknown.
 */
package es.dradato.progress;

/**
 * Receives the raw progress of a write.
 */
interface ProgressListener {
    void onProgress(long numBytes, long totalBytes, float percent);
}
