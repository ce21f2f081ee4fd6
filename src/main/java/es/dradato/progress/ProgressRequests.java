/*
 * Entry point that wraps a request body with a ProgressTracker to report upload progress. Both
 * arguments must be non-null, or IllegalArgumentException is thrown.
 */
package es.dradato.progress;

import okhttp3.RequestBody;

public class ProgressRequests
{
    public static RequestBody wrap(RequestBody requestBody, final ProgressTracker progressListener)
    {
        if (requestBody == null) throw new IllegalArgumentException("requestBody == null");
        if (progressListener == null) throw new IllegalArgumentException("progressListener == null");

        return new ProgressRequestBody(requestBody, progressListener);
    }
}
