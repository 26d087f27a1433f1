/*
 * Serves one archive entry as a read-only proxy file descriptor by reading in order from a native
 * pipe whose descriptor and two size values come from a long array supplied by NArc. The platform
 * calls onRead, onGetSize and onRelease on the Looper of the HandlerThread that getHandler starts,
 * so getHandler must run before the proxy descriptor is opened, as NArc.openPipe does. Reads track
 * the pipe position: a later offset is reached by discarding bytes, and an earlier one by asking
 * the archive for a fresh stream. Release closes the pipe and cancels native work, and when
 * closeArchive is set it closes the archive too.
 */
package ru.dornezo.zarchiver.archiver;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.archive.FileCallback;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;

import io.norvania.IoUtils;

public final class ArchiveFdCallback extends ProxyFileDescriptorCallback implements FileCallback {

    public final NArc archive;
    public final int index;
    public final String path;
    /**
     * Element 0 is the pipe file descriptor, element 1 is reported by onGetSize, and element 2 is
     * reported by getLength and passed to waitEndStream; the array is replaced whenever the stream
     * is reopened.
     */
    public long[] streamInfo;
    public final boolean closeArchive;

    public ParcelFileDescriptor descriptor;
    public boolean released;
    /**
     * Set only by hasArchive when closeArchive is true; once set, onRelease waits for the native
     * stream to end before going on.
     */
    public boolean sticky;
    public HandlerThread handlerThread;

    /**
     * Bytes consumed from the current pipe, which cannot seek, so onRead compares it with each
     * requested offset.
     */
    public long position;

    public ArchiveFdCallback(NArc archive, int index, String path, long[] streamInfo, boolean closeArchive) {
        this.archive = archive;
        this.index = index;
        this.path = path;
        this.streamInfo = streamInfo;
        this.closeArchive = closeArchive;
        sticky = false;
        position = 0;
        // Takes ownership of the native descriptor, which is closed on release or when the stream
        // is recreated.
        descriptor = ParcelFileDescriptor.adoptFd((int) streamInfo[0]);
        released = false;
        handlerThread = null;
    }

    @Override
    public final boolean hasArchive() {
        // False after release; with closeArchive it also marks the callback sticky and returns
        // true, otherwise it returns false, since only that branch sets sticky.
        return released ? false : closeArchive ? (sticky = true) : sticky;
    }

    @Override
    public final void finalize() {
        HandlerThread thread = handlerThread;
        handlerThread = null;
        if (thread != null) {
            thread.quitSafely();
        }
    }

    @Override
    public final Handler getHandler() {
        // Each call starts a new thread and records it in handlerThread, which onRelease and
        // finalize quit.
        HandlerThread thread = new HandlerThread("NFileDescriptorCallback");
        this.handlerThread = thread;
        thread.start();
        return new Handler(thread.getLooper());
    }

    @Override
    public final int onRead(long offset, int size, byte[] data) throws ErrnoException {
        // Reads after release report end of file.
        if (released)
            return 0;
        long seekLength;
        // The pipe cannot seek backwards, so the stream is opened again from the start
        if (position > offset) {
            long[] info = null;
            try {
                if (descriptor != null) descriptor.close();
                descriptor = null;
            } catch (IOException ignored) {
            }
            try {
                info = archive.getStreamInfo(index, path);
            } catch (Exception e) {
                // the native layer may raise a wrong-password error without declaring it
                if (!(e instanceof NArc.NArcPasswordException)) throw e;
            }
            if (info == null) {
                // With the stream lost, position is pushed far ahead, so a later call at a smaller
                // offset tries the reopen again.
                position = Integer.MAX_VALUE;
                throw new ErrnoException("recreateStream", OsConstants.EIO);
            } else {
                position = 0;
                streamInfo = info;
                descriptor = ParcelFileDescriptor.adoptFd((int) info[0]);
            }
        }

        // Forward seek by reading and discarding data up to the requested offset
        if (position < offset && (seekLength = offset - position) > 0) {
            long time = seekLength;
            FileDescriptor fd = descriptor.getFileDescriptor();
            long remainder = seekLength;
            // Discards data in chunks of at most 2048 bytes: skipping from 0 to 5000 reads 2048,
            // 2048, then 904.
            int sizeLength = (int) Math.min(2048, time);
            byte[] chunk = new byte[sizeLength];

            while (remainder > 0) {
                try {
                    int ret = Os.read(fd, chunk, 0, (int) Math.min(sizeLength, remainder));
                    // End of data before the offset leaves position short, and the method then
                    // returns 0, so the caller sees end of file.
                    if (ret <= 0) {
                        break;
                    }
                    remainder -= ret;
                } catch (InterruptedIOException e) {
                    throw new ErrnoException(e.getMessage(), OsConstants.EINTR);
                }
            }
            position += seekLength - remainder;
            if (position != offset)
                return 0;
        }

        // Loops because one pipe read can return fewer bytes than asked; it stops at end of data
        // and returns the count filled, from 0 to size.
        int remaining = size;
        while (remaining > 0) {
            try {
                FileDescriptor fd = descriptor.getFileDescriptor();
                int done = size - remaining;
                int available = Os.read(fd, data, done, remaining);
                if (available <= 0) {
                    break;
                }
                remaining -= available;
                position += available;
            } catch (IOException e) {
                throw new ErrnoException("onRead", OsConstants.EIO);
            }
        }
        return size - remaining;
    }

    @Override
    public final void onRelease() {
        // The flag lets both the platform callback and release() run this without closing anything
        // twice.
        if (released)
            return;
        released = true;
        IoUtils.closeQuietly(descriptor);
        archive.cancelPending();
        if (sticky) {
            // Waits on the native side for the stream to end before the archive can be closed
            // below.
            archive.waitEndStream(streamInfo[2]);
        }
        if (closeArchive) {
            try {
                Thread.sleep(50,0);
            } catch (InterruptedException ignored) {}
            IoUtils.closeQuietly(archive);
        }
        HandlerThread thread = handlerThread;
        handlerThread = null;
        if (thread != null) {
            thread.quitSafely();
        }
    }

    @Override
    public final long getLength() {
        return streamInfo[2];
    }

    @Override
    public final boolean isActive() {
        return !released;
    }

    @Override
    public final void release() {
        onRelease();
    }

    @Override
    public final boolean isOpen() {
        return !released;
    }

    @Override
    public final long onGetSize() {
        return streamInfo[1];
    }
}
