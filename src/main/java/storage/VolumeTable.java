package storage;

import java.util.ArrayList;

import app.device.DeviceFlags;
import app.shell.ShSession;
import app.shell.ShellSession;

/**
 * The device's mount table, as the shell's "mount" prints it: level 1 read through a plain shell
 * (the app's own view), level 2 through the root shell (the whole device's view). Write-access
 * checks and remounting look up the mount entry that holds a path.
 */
public final class VolumeTable {

  /** One mounted file system. */
  public static final class Volume {
    public String devicePath;
    public String mountPoint;
    public String fsType;
    public String options;
    /** 0 a device file system, 2 a read-only image type (never writable), 5 no device behind it (nothing to remount). */
    public int state;
  }

  /** The lines of the last read, as printed. */
  public static String[] lines = new String[0];
  /** 0 not read yet, 1 read as the app sees it (plain shell), 2 as the device does (root shell). */
  public static int level;
  public static final ArrayList<Volume> entries = new ArrayList<>();

  /**
   * Reads the table at the given level (the root shell falling back to a plain one); a failed read
   * keeps the previous table. Either way it is not read again for this level.
   */
  public static void load(int level) {
    ShellSession shell = level >= 2 ? ShellSession.create(DeviceFlags.shellMode) : new ShSession();
    if (!read(shell) && level >= 2) {
      shell.close();
      shell = new ShSession();
      read(shell);
    }
    shell.close();
    VolumeTable.level = level;
  }

  /**
   * Reads the table again through the given shell (after a remount, to see the options now in
   * force); true when it was read.
   */
  public static boolean needsRemount(ShellSession shell) {
    return read(shell);
  }

  private static boolean read(ShellSession shell) {
    if (!shell.isReady() || !shell.run("mount")) return false;
    ArrayList<String> out = new ArrayList<>();
    ArrayList<Volume> list = new ArrayList<>();
    String line;
    while ((line = shell.readLine(true)) != null) {
      out.add(line);
      Volume v = parse(line);
      if (v != null) list.add(v);
    }
    if (shell.exitCode != 0) return false;
    synchronized (entries) {
      entries.clear();
      entries.addAll(list);
      lines = out.toArray(new String[0]);
    }
    return true;
  }

  /** Either form: "dev mountpoint type options 0 0" or "dev on mountpoint type fstype (options)". */
  private static Volume parse(String line) {
    String[] f = line.trim().split("\\s+");
    Volume v = new Volume();
    if (f.length >= 6 && "on".equals(f[1]) && "type".equals(f[3])) {
      v.devicePath = f[0];
      v.mountPoint = f[2];
      v.fsType = f[4];
      v.options = f[5].replaceAll("^\\(|\\)$", "");
    } else if (f.length >= 4 && f[1].startsWith("/")) {
      v.devicePath = f[0];
      v.mountPoint = f[1];
      v.fsType = f[2];
      v.options = f[3];
    } else return null;
    // /proc/mounts writes a space in a name as \040
    v.mountPoint = v.mountPoint.replace("\\040", " ");
    v.devicePath = v.devicePath.replace("\\040", " ");
    String t = v.fsType;
    if (!v.devicePath.startsWith("/") || t.startsWith("fuse") || "sdcardfs".equals(t) || "tmpfs".equals(t))
      v.state = 5;
    else if ("erofs".equals(t) || "squashfs".equals(t) || "iso9660".equals(t) || "cramfs".equals(t) || "romfs".equals(t))
      v.state = 2;
    return v;
  }

  /**
   * The entry of a device path, or of a mount point equal to path; with nearest, else the deepest
   * mount point that holds path. The table is read first if it wasn't yet at the level the root
   * setting asks for.
   */
  public static Volume find(String path, boolean nearest) {
    if (path == null) return null;
    int want = DeviceFlags.isRootPath("/") ? 2 : 1;
    if (level < want) load(want);
    Volume best = null;
    synchronized (entries) {
      for (Volume v : entries) {
        if (path.equals(v.devicePath)) return v;
        String mp = v.mountPoint;
        boolean holds = path.equals(mp) || nearest && (mp.equals("/") || path.startsWith(mp + "/"));
        // a later entry on the same mount point covers an earlier one
        if (holds && (best == null || mp.length() >= best.mountPoint.length())) best = v;
      }
    }
    return best;
  }
}
