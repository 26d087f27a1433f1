/*
 * Forwards StorageManager volume-state changes to the owning task's listener, passing the volume
 * itself and a removal flag.
 */
package storage;

import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import ru.dornezo.zarchiver.ArchiveTask;

/**
 * Receives StorageManager volume-state callbacks and reports ejecting volumes as
 * removed and mounted volumes as added.
 */
public final class VolumeStateCallback extends StorageManager.StorageVolumeCallback {

  public final ApkInfoReader.Listener listener;

  public VolumeStateCallback(ArchiveTask archiveTask) {
    super();
    listener = archiveTask;
  }

  @Override
  public final void onStateChanged(StorageVolume volume) {

    final String state = volume.getState();

    // Only the ejecting state (removal flag true) and the mounted state (flag false) are reported;
    // any other state produces no call.
    if (Environment.MEDIA_EJECTING.equals(state))
      listener.onStorageChanged(volume, true);
    else if (Environment.MEDIA_MOUNTED.equals(state))
      listener.onStorageChanged(volume, false);
  }
}
