// Stand-in for the Wearable data layer's Channel (Google Play services, not served here). Both
// ends share one pipe: what the sender writes to getOutputStream the receiver reads from
// getInputStream, across threads, and the data ends when the sender closes its stream or the
// channel.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class Channel {

    public interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    public interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }

    private final String mNodeId;
    private final String mPath;
    /** The bytes written so far, read in place rather than copied out on every read. */
    private static final class Pipe extends ByteArrayOutputStream {
        void copyTo(int from, byte[] buffer, int offset, int length) {
            System.arraycopy(buf, from, buffer, offset, length);
        }
    }

    private final Pipe mPipe = new Pipe();
    private int mReadPosition;
    private boolean mOutputClosed;

    Channel(String nodeId, String path) {
        mNodeId = nodeId;
        mPath = path;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public String getPath() {
        return mPath;
    }

    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Channel.this) {
                    while (mReadPosition == mPipe.size() && !mOutputClosed) {
                        try {
                            Channel.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    int available = mPipe.size() - mReadPosition;
                    if (available == 0) {
                        return length == 0 ? 0 : -1;
                    }
                    int count = Math.min(length, available);
                    mPipe.copyTo(mReadPosition, buffer, offset, count);
                    mReadPosition += count;
                    return count;
                }
            }
        };
        return new PendingResult<GetInputStreamResult>(new GetInputStreamResult() {
            @Override
            public InputStream getInputStream() {
                return input;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Channel.this) {
                    if (mOutputClosed) {
                        throw new IOException("channel closed");
                    }
                    mPipe.write(buffer, offset, length);
                    Channel.this.notifyAll();
                }
            }

            @Override
            public void close() {
                closeOutput();
            }
        };
        return new PendingResult<GetOutputStreamResult>(new GetOutputStreamResult() {
            @Override
            public OutputStream getOutputStream() {
                return output;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    /**
     * Only ends the data for the reader here: no ChannelListener hears onChannelClosed, as
     * listeners of the real layer do.
     */
    public PendingResult<Status> close(GoogleApiClient client) {
        closeOutput();
        return new PendingResult<>(Status.SUCCESS);
    }

    private synchronized void closeOutput() {
        mOutputClosed = true;
        notifyAll();
    }

    @Override
    public String toString() {
        return "Channel{nodeId=" + mNodeId + ", path=" + mPath + "}";
    }
}
