/*
 * Wraps an OkHttp request body so that writing it reports progress, while passing length and
 * content type through from the wrapped body unchanged.
 */
package es.dradato.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

class ProgressRequestBody extends RequestBody
{
    private final ProgressListener listener;
    private final RequestBody body;

    ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener)
    {
        body     = requestBody;
        listener = progressListener;
    }

    @Override
    public long contentLength() throws IOException
    {
        return body.contentLength();
    }

    @Override
    public MediaType contentType()
    {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        if (listener == null) {
            body.writeTo(sink);
            return;
        }

        // Routes writes through a CountingOutputStream over the sink's stream, and a contentLength
        // of -1 selects the unknown-length reporting. The wrapper is flushed rather than closed,
        // because closing would close the request's own stream, and without the flush buffered
        // bytes would stay unsent.
        BufferedSink progressSink = Okio.buffer(Okio.sink(new CountingOutputStream(sink.outputStream(), listener, contentLength())));
        body.writeTo(progressSink);
        progressSink.flush();
    }
}
