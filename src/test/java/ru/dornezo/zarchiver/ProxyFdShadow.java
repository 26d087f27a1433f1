package ru.dornezo.zarchiver;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Host part: a device serves StorageManager.openProxyFileDescriptor through appfuse, which the
 * host lacks. This reads the callback out (onGetSize/onRead) into a temp file and hands a
 * read-only descriptor of it; closing it calls onRelease on the callback's Handler.
 */
@Implements(StorageManager.class)
public class ProxyFdShadow extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback cb, Handler handler) throws IOException {
        if (mode != ParcelFileDescriptor.MODE_READ_ONLY)
            throw new UnsupportedOperationException("read-only stand-in");
        File tmp = File.createTempFile("proxyfd", ".bin");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            long size = cb.onGetSize();
            byte[] buf = new byte[64 * 1024];
            for (long off = 0; off < size; ) {
                int n = cb.onRead(off, (int) Math.min(buf.length, size - off), buf);
                if (n <= 0)
                    break;
                out.write(buf, 0, n);
                off += n;
            }
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
        return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY, handler, e -> {
            cb.onRelease();
            tmp.delete();
        });
    }
}
