package io.norvania;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream implementation that based on ParcelFileDescriptor
 */
public final class ParcelFileInputStream extends InputStream {

    public final FileDescriptor fd;
    public final ParcelFileDescriptor parcel;
    public final long length;
    public long position, markPosition;

    public final Object lock = new Object();
    public volatile boolean closed = false;

    public ParcelFileInputStream(ParcelFileDescriptor fd, long length) {
        this.parcel = fd;
        this.fd = fd.getFileDescriptor();
        this.length = length;
        position = 0;
        markPosition = 0;
    }

    @Override
    public int read() throws IOException {
        final byte[] buffer = new byte[1];
        // Masking returns 0..255, so a 0xFF byte is not mistaken for end of stream.
        return read(buffer, 0, 1) != -1 ? buffer[0] & 0xFF : -1;
    }

    @Override
    public long skip(long count) throws IOException {
        if (closed) throw new IOException("Stream Closed");
        // Clamping to the bytes left before `length` keeps the descriptor offset from moving past
        // the declared length. A zero or negative count returns 0 without seeking.
        count = Math.min(count, length - position);
        if (count <= 0) return 0;
        try {
            Os.lseek(fd, count, OsConstants.SEEK_CUR);
            position += count;
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage(), e);
        }
        return count;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // A zero-length read on a closed stream does not throw. It returns 0 or -1 like an open
        // one.
        if (closed && byteCount > 0) throw new IOException("Stream Closed");

        byteCount = Math.min(byteCount, available());
        // Once position reaches `length`, this returns -1 even if the descriptor holds more bytes.
        // It returns 0 only when the requested count was zero or negative.
        if (byteCount <= 0) return available() > 0 ? 0 : -1;

        try {
            final int readBytes = Os.read(fd, buffer, byteOffset, byteCount);
            if (readBytes > 0) {
                position += readBytes;
                return readBytes;
            } else {
                return -1;
            }
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int available() {
        // This is the declared length minus the bytes consumed, capped at Integer.MAX_VALUE for
        // lengths above 2 GiB.
        final long length = this.length - this.position;
        return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
    }

    @Override
    public void close() throws IOException {
        // The flag is tested and set under the lock, so a concurrent close and finalize close the
        // parcel only once.
        synchronized (lock) {
            if (closed) return;
            else closed = true;
        }
        try {
            parcel.close();
        } finally {
            super.close();
        }
    }

    @Override
    public void finalize() throws IOException {
        close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is ignored. reset seeks, so a mark stays valid at any distance.
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (closed) throw new IOException("Stream Closed");
        try {
            // position is used as an absolute file offset, so the descriptor must start at offset
            // 0 when the stream is built.
            Os.lseek(fd, markPosition, OsConstants.SEEK_SET);
            position = markPosition;
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
