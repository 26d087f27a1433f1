package storage;

import android.database.ContentObserver;
import android.os.Handler;

import ru.dornezo.zarchiver.ArchiveTask;

/**
 * Content observer that notifies the listener about a storage change on every change.
 */
public final class MediaChangeObserver extends ContentObserver {

  public final ApkInfoReader.Listener listener;

  public MediaChangeObserver(Handler handler, ArchiveTask archiveTask) {
    super(handler);
    listener = archiveTask;
  }

  @Override
  public final void onChange(boolean selfChange) {

    // Every change is reported with no volume and as not a removal, whatever selfChange is.
    listener.onStorageChanged(null, false);
  }
}
