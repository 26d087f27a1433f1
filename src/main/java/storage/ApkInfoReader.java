package storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;

import app.browse.ArchivePath;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

/**
 * The mounted storage volumes, read from StorageManager: lookups by id (as SAF tree ids name
 * them: "primary" or the volume uuid) and by path, and the SAF tree grants on each volume.
 */
public final class ApkInfoReader {

  /** Told when a volume is mounted (removed false) or goes away. */
  public interface Listener {
    void onStorageChanged(StorageVolume volume, boolean removed);
  }

  public static final class VolumeInfo {
    /** The mount folder. */
    public final String path;
    public final String name;
    /** 1 primary, 2 removable, 4 not readable as files, 8 SAF grant on the whole volume. */
    public int flags;
    /** The android.os.storage.StorageVolume, or null for the fallback primary volume. */
    public final Object platformVolume;
    private final String id;

    public VolumeInfo(String id, String path, String name, int flags, Object platformVolume) {
      this.id = id;
      this.path = path;
      this.name = name;
      this.flags = flags;
      this.platformVolume = platformVolume;
    }

    public String getId() {
      return id;
    }

    /** Without an id no SAF tree can name the volume. */
    public boolean isInvalid() {
      return id == null;
    }

    public boolean isWritable() {
      return (flags & 4) == 0 && new File(path).canWrite();
    }

    /** Whether the app can write here, by files or by a SAF grant on the volume. */
    public boolean hasAccess() {
      return isWritable() || (flags & 8) != 0;
    }

    /** p relative to the volume folder ("" for the folder itself), or null outside it. */
    public String getRelativePath(String p) {
      if (p == null) return null;
      if (p.equals(path)) return "";
      if (!p.startsWith(path + "/")) return null;
      return p.substring(path.length() + 1);
    }

    /**
     * p (this volume's folder or a path inside it) as the SAF path that lists it when the volume
     * can't be read as files (flag 4) and has its tree grant (flag 8); else null.
     */
    public ArchivePath toSafPath(String p) {
      return (flags & 12) == 12 ? SAF.buildStorageFile(this, getRelativePath(p)) : null;
    }

    /** Whether a persisted SAF tree grant covers rel, a path inside the volume (null: the root). */
    public boolean isAccessible(String rel) {
      Context context = context();
      if (id == null || context == null) return false;
      String doc = id + ":" + (rel == null ? "" : rel);
      for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
        Uri uri = p.getUri();
        if (!p.isWritePermission() || !"com.android.externalstorage.documents".equals(uri.getAuthority()))
          continue;
        String tree;
        try {
          tree = DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception e) {
          continue;
        }
        if (doc.equals(tree) || doc.startsWith(tree.endsWith(":") ? tree : tree + "/")) return true;
      }
      return false;
    }
  }

  /** SAF exists from API 21 on. */
  public static boolean safDisabled = Build.VERSION.SDK_INT < 21;

  private static Context appContext;
  private static volatile ArrayList<VolumeInfo> volumes;

  private static Context context() {
    return appContext != null ? appContext : ZApp.instance;
  }

  /** Reads the volumes again; call after storage changes. */
  public static void init(Context context) {
    if (context != null) appContext = ZApp.getAppContext(context);
    volumes = load(context());
  }

  public static Iterable<VolumeInfo> getVolumes() {
    ArrayList<VolumeInfo> list = volumes;
    if (list == null) volumes = list = load(context());
    return list;
  }

  /** By id, else the volume holding the path. */
  public static VolumeInfo findVolume(String idOrPath) {
    if (idOrPath == null) return null;
    for (VolumeInfo v : getVolumes())
      if (idOrPath.equals(v.getId())) return v;
    return findByPath(idOrPath);
  }

  public static VolumeInfo findByRoot(String root) {
    for (VolumeInfo v : getVolumes())
      if (v.path.equals(root)) return v;
    return null;
  }

  /** The volume whose folder holds the path; the deepest one if volumes nest. */
  public static VolumeInfo findByPath(String path) {
    VolumeInfo found = null;
    if (path == null) return null;
    for (VolumeInfo v : getVolumes())
      if (v.getRelativePath(path) != null && (found == null || v.path.length() > found.path.length()))
        found = v;
    return found;
  }

  /** Never null: load() always lists a primary volume. */
  public static VolumeInfo getPrimaryVolume() {
    for (VolumeInfo v : getVolumes())
      if ((v.flags & 1) != 0) return v;
    return null;
  }

  /** "/SAF/<id>%3A<dir>/rest" as a file path on the volume, or null when the volume is unknown. */
  public static String toRootPath(String safPath) {
    if (safPath == null || !safPath.startsWith("/SAF/")) return null;
    int slash = safPath.indexOf('/', 5);
    String tree = slash == -1 ? safPath.substring(5) : safPath.substring(5, slash);
    int colon = tree.indexOf("%3A");
    VolumeInfo v = findVolume(colon == -1 ? tree : tree.substring(0, colon));
    if (v == null) return null;
    String dir = colon == -1 ? "" : Uri.decode(tree.substring(colon + 3));
    String p = dir.isEmpty() ? v.path : v.path + "/" + dir;
    return slash == -1 ? p : p + safPath.substring(slash);
  }

  private static ArrayList<VolumeInfo> load(Context context) {
    ArrayList<VolumeInfo> list = new ArrayList<>();
    boolean primary = false;
    if (context != null && Build.VERSION.SDK_INT >= 24) {
      StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
      for (StorageVolume v : sm.getStorageVolumes()) {
        File dir = directoryOf(v);
        if (dir == null) continue;
        int flags = (v.isPrimary() ? 1 : 0) | (v.isRemovable() ? 2 : 0) | (dir.canRead() ? 0 : 4);
        primary |= v.isPrimary();
        list.add(new VolumeInfo(v.isPrimary() ? "primary" : v.getUuid(), dir.getPath(),
            v.getDescription(context), flags, v));
      }
    }
    if (!primary)
      list.add(0, new VolumeInfo("primary", Environment.getExternalStorageDirectory().getPath(),
          null, 1, null));
    for (VolumeInfo v : list)
      if (v.isAccessible(null)) v.flags |= 8;
    return list;
  }

  /** The mount folder of a mounted volume, else null. */
  private static File directoryOf(StorageVolume v) {
    String state = v.getState();
    if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
      return null;
    if (Build.VERSION.SDK_INT >= 30) return v.getDirectory();
    try {
      return (File) StorageVolume.class.getMethod("getPathFile").invoke(v);
    } catch (Exception e) {
      return null;
    }
  }
}
