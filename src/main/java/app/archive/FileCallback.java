/*
 * Operations a buffered proxy-file reader exposes for size queries, release and state checks.
 */
package app.archive;

import android.os.Handler;

public interface FileCallback {
    void release();

    Handler getHandler();

    long onGetSize();

    boolean hasArchive();

    boolean isOpen();

    boolean isActive();

    long getLength();
}
