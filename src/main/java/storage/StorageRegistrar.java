/*
 * Builds a VolumeStateCallback for the task, keeps it on the task, and registers it with the
 * system StorageManager.
 */
package storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.storage.StorageManager;

import ru.dornezo.zarchiver.ArchiveTask;

/**
 * Registers the storage volume callback for the given task.
 */
public final class StorageRegistrar {

  public static void register(Context context, ArchiveTask archiveTask) {

    // The field is set before registering and cast back to the callback type; callbacks run on the
    // AsyncTask thread pool.
    archiveTask.volumeCallback = new VolumeStateCallback(archiveTask);
    ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE))
      .registerStorageVolumeCallback(
        AsyncTask.THREAD_POOL_EXECUTOR,
        (StorageManager.StorageVolumeCallback) archiveTask.volumeCallback);
  }
}
