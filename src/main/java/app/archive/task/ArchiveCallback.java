package app.archive.task;

import app.util2.Cancellable;

/**
 * Callback interface for archive operations.
 */
public interface ArchiveCallback extends Cancellable {

    /**
     * Receives a name and a size, alongside cancellation inherited from Cancellable.
     */
    void onFileName(String name);

    void onSize(long size);
}
