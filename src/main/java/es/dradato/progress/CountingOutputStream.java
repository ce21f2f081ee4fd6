/*
 * Passes every write to the wrapped stream, then reports a running byte count to the listener
 * after each call. A negative total means the length is unknown, and every write then reports -1
 * for all three values instead of counting. With a known total, the fraction is count over total,
 * e.g. 512 of 2048 bytes gives 0.25.
 */
package es.dradato.progress;

import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
    private final OutputStream out;
    private final ProgressListener listener;
    /**
     * Fixed at construction; a negative value selects the -1 reporting path for every write.
     */
    private long totalBytes;
    private long bytesWritten;

    CountingOutputStream(final OutputStream out, final ProgressListener listener, long totalBytes) {
        this.out = out;
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override
    public void close() throws IOException {
        if (out != null) out.close();
    }

    @Override
    public void flush() throws IOException {
        if (out != null) out.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        if (totalBytes < 0) listener.onProgress(-1, -1, -1);
        else
        {
            bytesWritten++;
            listener.onProgress(bytesWritten, totalBytes, (float) bytesWritten * 1.0f / (float) totalBytes);
        }
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws IOException {
        out.write(buffer, offset, length);
        if (totalBytes < 0)
        {
            listener.onProgress(-1, -1, -1);
        } else
        {
            // Adds length, or the whole array length when length is not smaller than it.
            if (length < buffer.length) bytesWritten += length;
            else
            {
                bytesWritten += buffer.length;
            }
            listener.onProgress(bytesWritten, totalBytes, (float) bytesWritten * 1.0f / (float) totalBytes);
        }
    }
}
