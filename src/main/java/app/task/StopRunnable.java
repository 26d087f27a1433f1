package app.task;

import archive.cache.ArchiveCacheManager;

/**
 * Runnable that closes the current archive in the shared cache manager.
 */
public final class StopRunnable implements Runnable {
    @Override
    public final void run() {
        // Close the current archive cache
        ArchiveCacheManager.getInstance().closeArchive();
    }

}
