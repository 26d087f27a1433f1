package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import app.util.ActivityIntentStarter;

/**
 * The system's document picker: asks it for a folder grant on a volume (SAF tree) or for a file
 * to save or open, and tells whether it can still grant folders under Android/.
 */
public final class FilePicker {

  /**
   * 0: the picker can grant; 1: no picker on the device (use root instead); 2: an update of the
   * system picker (API 33+) is what refuses, removing it helps.
   */
  public static int getStorageState(Context context) {
    if (Build.VERSION.SDK_INT < 30) return 0;
    PackageInfo pi = getPackageInfo(context);
    if (pi == null) return 1;
    if (Build.VERSION.SDK_INT >= 33 && pi.applicationInfo != null
        && (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) return 2;
    return 0;
  }

  /** The package that answers ACTION_OPEN_DOCUMENT_TREE, or null. */
  public static PackageInfo getPackageInfo(Context context) {
    PackageManager pm = context.getPackageManager();
    ResolveInfo ri = pm.resolveActivity(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0);
    if (ri == null || ri.activityInfo == null) return null;
    try {
      return pm.getPackageInfo(ri.activityInfo.packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** A line about the picker for a problem report, or null without one. */
  public static String getStorageInfo(Context context) {
    PackageInfo pi = getPackageInfo(context);
    if (pi == null) return null;
    boolean updated = pi.applicationInfo != null
        && (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    return "SDK " + Build.VERSION.SDK_INT + ", " + pi.packageName + " " + pi.versionName
        + " (" + (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) + ")"
        + (updated ? " updated" : "");
  }

  public static void startIntent(Activity activity, Intent intent, int requestCode) {
    new ActivityIntentStarter(activity, intent, requestCode, null).run();
  }

  /** API 24-28: the volume's own access request. */
  @SuppressWarnings("deprecation")
  public static void requestStorageAccessLegacy(Activity activity, StorageVolume volume, int requestCode) {
    startIntent(activity, volume.createAccessIntent(null), requestCode);
  }

  /** API 29+: the tree picker opened at the volume. */
  public static void requestStorageAccess(Activity activity, StorageVolume volume, int requestCode) {
    startIntent(activity, volume.createOpenDocumentTreeIntent(), requestCode);
  }

  /** The tree picker opened at path (relative to the volume; null: its root). */
  public static void requestVolumeAccess(Activity activity, ApkInfoReader.VolumeInfo volume, String path, int requestCode) {
    if (volume == null) volume = ApkInfoReader.getPrimaryVolume();
    Intent intent = Build.VERSION.SDK_INT >= 29 && volume.platformVolume instanceof StorageVolume
        ? ((StorageVolume) volume.platformVolume).createOpenDocumentTreeIntent()
        : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    if (Build.VERSION.SDK_INT >= 26 && volume.getId() != null)
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
          "com.android.externalstorage.documents", volume.getId() + ":" + (path == null ? "" : path)));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    startIntent(activity, intent, requestCode);
  }

  /** A file to save (create, named name) or to open. */
  public static void pick(Activity activity, String name, boolean save, int requestCode) {
    Intent intent = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(save ? "text/plain" : "*/*");
    if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
    startIntent(activity, intent, requestCode);
  }
}
