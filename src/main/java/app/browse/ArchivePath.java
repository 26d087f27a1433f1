/*
 * Represents a browsable location as a mutable value whose scheme decides how path and fragment
 * are read. For "arch" and "rarch", path is the archive file and fragment is the entry inside it;
 * for "saf", "file" and "root", path is the location itself. The child constructors, appendPath
 * and moveToParent edit fragment inside archives and path otherwise, and each mutating method
 * resets cachedHash. moveToParent also steps out of an archive into the folder holding it, and out
 * of a SAF tree root into a file path through SAF.parseSafPath and ApkInfoReader volume lookups.
 * The other methods convert to a Uri, File, native path, display name or string, and Parcelable
 * carries the value between components.
 */
package app.browse;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import app.task.BitFlags;
import app.util2.TextHelper;
import ru.dornezo.zarchiver.io.SAF;
import storage.ApkInfoReader;

public final class ArchivePath implements Parcelable, Comparable<ArchivePath> {

  /**
   * isPlugin, isFile, isSaf and isArchive test this string, and equals and hashCode need it
   * non-null.
   */
  public String scheme;
  public String host;
  public String path;
  /**
   * Shown after '$' by toString and carried by copies and parcels, but ignored by equals and
   * hashCode; the child constructor without a suffix leaves it null.
   */
  public String suffix;
  /**
   * Most constructors turn a missing fragment into "", and hashCode needs it non-null.
   */
  public String fragment;

  /**
   * 0 means not yet computed. Writing the public fields directly does not reset it; setPath and
   * setScheme do. A hash that really is 0 is recomputed on each call.
   */
  public int cachedHash;

  public ArchivePath(final String scheme, final String path) {
    this.scheme = scheme;
    this.host = null;
    this.path = path;
    this.fragment = "";
    this.suffix = null;
    this.cachedHash = 0;
  }

  /**
   * Builds the child named name under path: inside an archive name is joined onto fragment, for a
   * SAF directory (path ending "%2F") it is appended to path with no separator, and otherwise it
   * is joined onto path.
   */
  public ArchivePath(final String name, final ArchivePath path) {
    this.scheme = path.scheme;
    this.host = path.host;
    if (path.isArchive()) {
      this.path = path.path;
      this.fragment = BitFlags.joinPath(path.fragment, name);
    } else if (path.isSafDirectory()) {
      this.path = path.path + name;
      this.fragment = path.fragment;
    } else {
      this.path = BitFlags.joinPath(path.path, name);
      this.fragment = path.fragment;
    }
    this.cachedHash = 0;
  }

  public ArchivePath(final String name, final ArchivePath path, final String suffix) {
    this(name, path);
    this.suffix = suffix;
  }

  /**
   * cachedHash can be copied because the hash depends only on the copied fields.
   */
  public ArchivePath(final ArchivePath p) {
    this.scheme = p.scheme;
    this.host = p.host;
    this.path = p.path;
    this.suffix = p.suffix;
    this.fragment = p.fragment;
    this.cachedHash = p.cachedHash;
  }

  /**
   * path comes from the scheme-specific part, so toUri gives back the same scheme, path and
   * fragment.
   */
  public ArchivePath(final Uri uri) {
    this.scheme = uri.getScheme();
    this.host = uri.getHost();
    this.path = uri.getSchemeSpecificPart();
    this.suffix = null;
    this.fragment = uri.getFragment();
    if (this.fragment == null) this.fragment = "";
    this.cachedHash = 0;
  }

  public ArchivePath(final String path) {
    // Paths under /SAF use the saf scheme
    this.scheme = path.startsWith("/SAF") ? "saf" : "file";
    this.path = path;
    this.fragment = "";
    this.host = null;
    this.suffix = null;
    cachedHash = 0;
  }

  public ArchivePath(final String scheme, final String path, final String fragment, final String host) {
    this.scheme = scheme;
    this.host = host;
    this.path = path;
    this.fragment = fragment;
    this.suffix = null;
    this.cachedHash = 0;
  }

  public ArchivePath(final String scheme, final String path, final String fragment) {
    this.scheme = scheme;
    this.host = null;
    this.path = path;
    this.fragment = fragment;
    this.suffix = null;
    this.cachedHash = 0;
  }

  /**
   * `throw null` always throws NullPointerException, so instances come only from the other
   * constructors.
   */
  public ArchivePath() {
    throw null;
  }

  /**
   * Unlike the child constructor, SAF directories also go through joinPath here.
   */
  public void appendPath(final String name) {
    if (TextHelper.isNullOrEmpty(name)) return;
    if (this.isArchive()) {
      this.fragment = BitFlags.joinPath(this.fragment, name);
    } else {
      this.path = BitFlags.joinPath(this.path, name);
    }
    this.cachedHash = 0;
  }

  /**
   * Moves this object up one level in place and reports whether it moved. Example: an "arch" path
   * "/sdcard/a.zip" with fragment "/x" goes to fragment "/"; the next call empties fragment, sets
   * the scheme to file and cuts path to "/sdcard", the folder holding the archive. A false return
   * can still leave changes, such as an emptied fragment for a "/uri/" archive, which is why
   * getParent works on a copy.
   */
  public boolean moveToParent() {
    boolean gotoRealParent = true;
    this.cachedHash = 0;
    if (this.isArchive()) {
      int p = this.fragment.lastIndexOf('/');
      if (p > 0) {
        this.fragment = this.fragment.substring(0, p);
      } else if (p == 0 && !this.fragment.equals("/")) {
        this.fragment = "/";
      } else {
        this.fragment = "";
      }
      gotoRealParent = this.fragment.isEmpty();
      if (gotoRealParent) {
        // Archives under "/uri/" stop here with fragment already emptied and the archive scheme
        // kept.
        if (this.path.startsWith("/uri/")) return false;
        this.scheme = this.path.startsWith("/SAF") ? "saf" : "file";
      }
    }
    // Check for SAF-tree path
    if (this.isSaf() && this.path.indexOf('/', 5) == -1) {
      // A SAF tree root has no '/' from index 5, past "/SAF/". If findVolume knows items[0] and
      // its flags lack 4, path becomes that volume's path plus items[1]; gotoRealParent stays
      // true, so that path is then trimmed to its parent. Every other case lands on
      // "/storage/emulated" untrimmed.
      boolean toRoot = true;
      if (this.path.indexOf("%3A", 5) != -1) {
        String[] items = SAF.parseSafPath(this.path);
        if (items != null) {
          ApkInfoReader.VolumeInfo info = ApkInfoReader.findVolume(items[0]);
          if (info != null && !BitFlags.hasFlag(info.flags, 4)) {
            this.path = info.path;
            if (items[1] != null) {
              this.path += "/" + items[1];
            }
            this.scheme = "file";
            toRoot = false;
          }
        }
      }
      if (toRoot) {
        this.path = "/storage/emulated";
        this.scheme = "file";
        gotoRealParent = false;
      }
    }
    if (gotoRealParent) {
      // "/a/b" becomes "/a" and "/a" becomes "/"; "/" itself or a path with no '/' has no parent.
      int p = this.path.lastIndexOf('/');
      if (p > 0) {
        this.path = this.path.substring(0, p);
      } else if (p == 0 && !this.path.equals("/")) {
        this.path = "/";
      } else {
        return false;
      }
    }
    // Cleared only on success; a false return keeps it.
    this.suffix = null;
    return true;
  }

  /**
   * host and suffix are not part of the Uri.
   */
  public Uri toUri() {
    return Uri.fromParts(this.scheme, this.path, this.fragment);
  }

  /**
   * Only file or root paths outside an archive give a File; anything else gives null.
   */
  public File toFile() {
    return this.isFile() && TextHelper.isNullOrEmpty(this.fragment) ? new File(this.path) : null;
  }

  public String getRealPath() {
    if (this.isSaf()) return this.path;
    if (!this.isFile()) return "";
    return this.path;
  }

  /** Sets the path and resets the cached hash. */
  public void setPath(final String mPath) {
    this.path = mPath;
    this.cachedHash = 0;
  }

  /** Sets the scheme and resets the cached hash. */
  public void setScheme(final String mScheme) {
    this.scheme = mScheme;
    this.cachedHash = 0;
  }

  /**
   * Archives join path and fragment; SAF paths swap "/SAF" for "/storage" and turn each "%3A" and
   * "%2F" into '/'.
   */
  public String getNativePath() {
    if (this.isArchive()) return BitFlags.joinPath(this.path, this.fragment);
    if (this.isSaf()) return this.path
        .replace("/SAF", "/storage")
        .replace("%3A", "/")
        .replace("%2F", "/");
    return this.path;
  }

  /**
   * At an archive's root the fragment is empty, so the archive's own file name is used. A SAF tree
   * root uses the last segment of items[1], or of items[0] when items[1] is null.
   */
  public String getDisplayName() {
    if (this.isArchive()) {
      if (!TextHelper.isNullOrEmpty(this.fragment))
        return BitFlags.getFileName(this.fragment);
    } else if (this.isSaf() && this.path.indexOf('/', 5) == -1) {
      String[] parts = SAF.parseSafPath(this.path);
      if (parts != null) {
        return parts[1] != null ? BitFlags.getFileName(parts[1]) : BitFlags.getFileName(parts[0]);
      }
    }
    final String name = BitFlags.getFileName(this.path);
    // Drop a leading left-to-right embedding mark
    return !name.isEmpty() && name.charAt(0) == '\u202a' ? name.substring(1) : name;
  }

  /** Compare by the string representation. */
  @Override
  public int compareTo(final ArchivePath another) {
    // The string includes suffix, so two paths that are equal() can still compare as nonzero.
    return toString().compareTo(another.toString());
  }

  @Override
  public boolean equals(final Object obj) {
    // suffix and cachedHash are ignored; path strings go through BitFlags.isSamePath.
    if (!(obj instanceof ArchivePath)) return false;
    return isSamePath((ArchivePath) obj);
  }

  public ArchivePath getParent() {
    final ArchivePath p = new ArchivePath(this);
    return p.moveToParent() ? p : null;
  }

  public boolean isArchive() {
    return "arch".equals(this.scheme) || "rarch".equals(this.scheme);
  }

  public boolean isRarch() {
    return "rarch".equals(this.scheme);
  }

  public boolean isFile() {
    return "file".equals(this.scheme) || "root".equals(this.scheme);
  }

  public boolean isPlugin() {
    return "plugin".equals(this.scheme) || "plglocal".equals(this.scheme);
  }

  public boolean isRoot() {
    return "root".equals(this.scheme);
  }

  public boolean isSaf() {
    return "saf".equals(this.scheme);
  }

  /**
   * The child constructor relies on this ending to append names without a separator.
   */
  public boolean isSafDirectory() {
    return this.isSaf() && this.path.endsWith("%2F");
  }

  public boolean isLocal() {
    return "file".equals(this.scheme) || "root".equals(this.scheme) || "saf".equals(this.scheme);
  }

  public boolean isUri() {
    return this.path.startsWith("/uri/");
  }

  /** A file path on the primary shared (media) storage volume. */
  public boolean isMediaStorage() {
    if (!this.isFile()) return false;
    final ApkInfoReader.VolumeInfo v = ApkInfoReader.findByPath(this.path);
    return v != null && BitFlags.hasFlag(v.flags, 1);
  }

  public boolean isSamePath(final ArchivePath path) {
    if (path == null) return false;
    return (
        this.scheme.equals(path.scheme) &&
            BitFlags.isSamePath(this.path, path.path) &&
            TextHelper.equalsNullSafe(this.host, path.host) && // Compares as null-safe
            TextHelper.equalsNullSafe(this.fragment, path.fragment) // Compares as null-safe
    );
  }

  @Override
  public int hashCode() {
    // Combines path, fragment, host and scheme but not suffix; path, fragment and scheme must be
    // non-null.
    if (this.cachedHash == 0) {
      int hash = 31 * this.path.hashCode();
      hash += this.fragment.hashCode();
      hash += (this.host == null ? 0 : this.host.hashCode());
      hash = 31 * hash + this.scheme.hashCode();
      this.cachedHash = hash;
    }
    return this.cachedHash;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(this.scheme).append(":/");
    if (!TextHelper.isNullOrEmpty(this.host)) {
      builder.append(this.host);
    }
    if (this.path.isEmpty() || this.path.charAt(0) != '/') {
      builder.append('/');
    }
    builder.append(this.path);
    if (!TextHelper.isNullOrEmpty(this.fragment)) {
      builder.append('#').append(this.fragment);
    }
    if (!TextHelper.isNullOrEmpty(this.suffix)) {
      builder.append('$').append(this.suffix);
    }
    return builder.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // This order must match the reads in the Parcel constructor; cachedHash is not written and is
    // recomputed after reading.
    dest.writeString(this.scheme);
    dest.writeString(this.host);
    dest.writeString(this.path);
    dest.writeString(this.suffix);
    dest.writeString(this.fragment);
  }

  public ArchivePath(final Parcel in) {
    this.scheme = in.readString();
    this.host = in.readString();
    this.path = in.readString();
    this.suffix = in.readString();
    this.fragment = in.readString();
    this.cachedHash = 0;
  }

  public static final Creator<ArchivePath> CREATOR = new Creator<ArchivePath>() {
    @Override
    public ArchivePath createFromParcel(final Parcel in) {
      return new ArchivePath(in);
    }

    @Override
    public ArchivePath[] newArray(final int size) {
      return new ArchivePath[size];
    }
  };
}
