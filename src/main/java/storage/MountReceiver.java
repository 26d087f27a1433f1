package storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.dornezo.zarchiver.ArchiveTask;

/**
 * Receives media broadcasts and notifies the listener; every action other than
 * ACTION_MEDIA_MOUNTED is reported as a removal.
 */
public final class MountReceiver extends BroadcastReceiver {

  public final ApkInfoReader.Listener listener;

  public MountReceiver(ArchiveTask archiveTask) {
    listener = archiveTask;
  }

  @Override
  public final synchronized void onReceive(Context context, Intent intent) {

    final String actionType = intent.getAction();

    // No volume is passed. Any action other than ACTION_MEDIA_MOUNTED, including a null action, is
    // reported as a removal.
    listener
      .onStorageChanged(null, !Intent.ACTION_MEDIA_MOUNTED.equals(actionType));
  }
}
