package storage;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.device.DeviceFlags;

/**
 * Storage-layer utilities: path resolution, write-access probing, and Android-path
 * detection.
 */
public final class StorageUtils {

  /**
   * Split {@code path} at the first {@code "/Android/data"} or {@code "/Android/obb"}
   * occurrence and return {@code [volumeId, subdir, relPath, rootPath]}.
   * Returns {@code null} on API &lt;&nbsp;30 or if the root mount cannot be resolved.
   */
  public static String[] splitAndroidPath(String path) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
    boolean isObb;
    int p = path.indexOf("/Android/data");
    // p < 1 also rejects a match at index 0, so root is never empty. Without "/Android/data" the
    // obb form is tried.
    if (p < 1) {
      p = path.indexOf("/Android/obb");
      isObb = true;
    } else isObb = false;
    if (p < 1) return null;
    // Example: "/storage/emulated/0/Android/data/pkg" gives root "/storage/emulated/0" and subdir
    // "Android/data".
    String root = path.substring(0, p);
    // Try exact match first (fast path for known mount roots)
    ApkInfoReader.VolumeInfo sp = ApkInfoReader.findByRoot(root);
    if (sp == null) {
      // Fallback: resolve canonical path (handles symlinks)
      try {
        sp = ApkInfoReader.findByRoot(new File(root).getCanonicalPath());
        if (sp == null) return null;
      } catch (Exception _ex) {
        return null;
      }
    }
    String relPath = BitFlags.relativePath(path.substring(p));
    return new String[] {
      sp.getId(), isObb ? "Android/obb" : "Android/data",
      relPath, root
    };
  }

  /**
   * Return 2 if the path is a root or archive path, 1 if it is a SAF, plugin or URI path,
   * and otherwise delegate to {@link #getStorageType(String)} using the real path.
   */
  public static byte getAccessLevel(ArchivePath a) {

    // Root and rarch paths are level 2 before any path check.
    if (a.isRoot() || a.isRarch()) return 2;
    if (a.isSaf() || a.isPlugin() || a.isUri()) return 1;
    return getStorageType(a.getRealPath());
  }

  /**
   * Classifies a real path: 1 = writable, 2 = private/not accessible, 3 = read-only.
   */
  public static byte getStorageType(String realPath) {

    if (realPath.startsWith("/SAF")) return 1;
    else if (realPath.startsWith("/storage/") || realPath.startsWith("/sdcard")) {
      int stgType = getVolumeType(realPath);
      // Any Android/data or obb path counts as private when device flag bit 26 (67108864) is set.
      if (stgType != 0 && DeviceFlags.hasFeature(67108864))
        return 2;
      if (stgType == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Probe actual write access
        try {
          // On emulated and sdcard paths, W_OK alone decides. Elsewhere, a directory with
          // restricted characters must also be created.
          if (Os.access(realPath, OsConstants.W_OK)) {
            // Try to create folder with Restricted Chars
            if (!realPath.startsWith("/storage/emu") && !realPath.startsWith("/sdcard")) {
              String probe = realPath + "/test\\|:<*>?rw";
              Os.mkdir(probe,
                OsConstants.S_IRWXU | OsConstants.S_IRWXG | OsConstants.S_IRWXO);
              try {
                Os.remove(probe);
              } catch (Exception ignored) {
              }
            }
            return 1;
          }
          return 3;
        } catch (Exception e) {
          String msg = e.getMessage();
          // An error message containing EINVAL is still classed as writable. Any other failure,
          // including EEXIST from the mkdir, is read-only.
          if (msg != null && msg.contains("EINVAL")) return 1;
          return 3;
        }
      }
      // Other /storage and /sdcard paths, including Android/data below API 33, count as writable.
      return 1;
    }
    // Outside /storage and /sdcard: on API 30+ only paths on a known volume are writable
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      return ApkInfoReader.findByPath(realPath) == null
        ? (byte) 2 : (byte) 1;
    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && realPath.startsWith("/mnt/"))
      return 1;
    // Everything else is private, including /mnt paths on API 21-29.
    return 2;
  }

  /**
   * Returns the write-access state of the path. When {@code onFlyCheck} is set, the
   * mount table is not consulted.
   */
  public static byte getWriteAccess(ArchivePath a, boolean onFlyCheck) {

    if (a.isSaf()) return a.isSafDirectory()
      ? (byte) 2
      : (byte) 1;
    final boolean rarch = a.isRarch();
    // 5 marks a path that is neither a file nor rarch.
    if (!rarch && !a.isFile()) return 5;

    if (!a.isRoot() && !rarch) {
      File file = a.toFile();
      String canonicalPath;
      try {
        canonicalPath = file.getCanonicalPath();
      } catch (Exception e) {
        canonicalPath = file.getAbsolutePath();
      }
      byte access = 5;
      byte storageType = getStorageType(canonicalPath);
      // Type 2 leaves access at 5 and falls through to the mount table. Read-only type 3 maps to
      // access 2.
      if (storageType != 2) {
        if (storageType == 3) {
          access = 2;
        } else {
          ApkInfoReader.VolumeInfo volume = ApkInfoReader.findByPath(canonicalPath);
          // The canonical path may lead through symlinks to a path no volume claims, so the
          // absolute path is retried.
          if (volume == null) volume = ApkInfoReader.findByPath(file.getAbsolutePath());
          boolean writable = volume != null
            ? volume.isWritable()
            : canonicalPath.startsWith("/storage/emulated/") && file.canWrite();
          if (writable) access = 1;
        }
      }
      // Only a definite 1 or 2 returns here; 5 goes on to the checks below.
      if (access == 2 || access == 1) return access;
    }
    // onFlyCheck skips the mount table and reports 3.
    if (onFlyCheck) return 3;

    // Look up the nearest mount point of the path in the mount table
    String fullCheck = a.getRealPath();

    String[] cache = VolumeTable.lines;
    // The table is reloaded only if it was loaded at a lower level than needed; level 2 applies
    // when "/" is accessible.
    final int minimumCheckRate = DeviceFlags.isRootPath("/") ? 2 : 1;
    if (VolumeTable.level < minimumCheckRate) VolumeTable.load(minimumCheckRate);

    boolean writeAllow = false;

    File mf = new File(fullCheck);
    // Walks from the path up toward "/"; the deepest exact mount-point match wins. With no match,
    // writeAllow stays false and 4 is returned.
    do {
      String toCheck = mf.getAbsolutePath();
      boolean found = false;
      synchronized (VolumeTable.entries) {
        for (VolumeTable.Volume check : VolumeTable.entries) {
          if (check.mountPoint.equals(toCheck)) {
            // "rw" is a substring test on the options text; entries with state 2 are never
            // writable.
            writeAllow = check.options != null && check.options.contains("rw") && (check.state != 2);
            found = true;
            break;
          }
        }
      }
      if (found) break;
      mf = mf.getParentFile();
    } while (mf != null);
    return writeAllow ? (byte) 3 : (byte) 4;
  }

  /**
   * Look up the {@link ApkInfoReader.VolumeInfo} that owns {@code path}, or
   * {@code null} on API &lt;&nbsp;30 or if the path is not inside an
   * Android/data or obb directory.
   *
   * <p>Tries the exact mount root first, then falls back to canonical-path resolution.
   */
  public static ApkInfoReader.VolumeInfo resolveVolume(String path) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
    int p = path.indexOf("/Android/data");
    // Same split as splitAndroidPath: "/Android/data" first, then "/Android/obb", with a match at
    // index 0 rejected.
    if (p < 1) p = path.indexOf("/Android/obb");
    if (p < 1) return null;
    String root = path.substring(0, p);
    // Try exact match first (fast path for known mount roots)
    ApkInfoReader.VolumeInfo sp = ApkInfoReader.findByRoot(root);
    if (sp != null) return sp;
    // Fallback: resolve canonical path
    try {
      return ApkInfoReader.findByRoot(new File(root).getCanonicalPath());
    } catch (Exception _ex) {
      return null;
    }
  }

  /**
   * Return a volume-type probe result for {@code path}.
   * <p>None = 0,
   *    inside Android/data or obb = 1,
   *    the Android/data or obb directory itself on API 33+ = 2
   */
  public static int getVolumeType(String path) {

    int volumeType = 0;
    if (resolveVolume(path) != null) {
      volumeType = 1;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        String rt = BitFlags.normalizePath(path);
        // Only the Android/data or Android/obb directory itself gets 2; any path below it stays 1.
        if (rt.endsWith("Android/data") || rt.endsWith("Android/obb"))
          volumeType = 2;
      }
    }
    return volumeType;
  }

  /** Whether {@code path} is inside an Android/data or obb directory on API 30+. */
  public static boolean isAndroidDataPath(String path) {

    return resolveVolume(path) != null;
  }
}
