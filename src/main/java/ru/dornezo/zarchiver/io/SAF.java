/*
 * Maps the app's path strings onto Storage Access Framework document URIs and offers POSIX-like
 * operations over them: open, stat, opendir, mkdir, remove and rename. A path is either a
 * "/SAF/<encoded tree id>/..." string or an ordinary filesystem path that is matched to a storage
 * volume. resolveUri turns both kinds into content URIs, creating the document if asked, and the
 * other operations query or change documents through the app's ContentResolver. Int-returning
 * operations give 0 or a negative errno. Object-returning ones give null and leave a positive
 * errno in the shared static lastError, which errno() reads. Many entry points refuse to act while
 * ApkInfoReader.safDisabled is set.
 */
package ru.dornezo.zarchiver.io;

import app.task.NullSafeLog;
import app.task.BitFlags;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.system.OsConstants;

import app.browse.ArchivePath;
import app.browse.Archives;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.provider.FileProvider;

import app.util2.Cancellable;
import app.util2.DeviceUtils;
import app.util2.TextHelper;

import stream.CacheOutputStream;
import io.norvania.IoUtils;

import storage.ApkInfoReader;
import storage.ApkInfoReader.VolumeInfo;

public class SAF {
	/**
	 * Positive errno of the last failure, kept as a plain static shared by all threads.
	 * resolveUriSafe resets it to 0 before each resolve, so callers read it right after the
	 * failing call.
	 */
	public static int lastError;
	public static final String[] MIME_PROJECTION = {Document.COLUMN_MIME_TYPE};
	/**
	 * getEntry, listChildren and opendir read this cursor by column index, so the order (name,
	 * MIME, size, last modified, id) must not change.
	 */
	public static final String[] DOCUMENT_PROJECTION = {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_DOCUMENT_ID};
	/**
	 * stat reads this by index: 0 MIME, 1 last modified, 2 size.
	 */
	public static final String[] STAT_PROJECTION = {Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};
	/**
	 * getEntryFromUri looks these columns up by name, so a provider that omits one just leaves
	 * that DocEntry field at its default.
	 */
	public static final String[] SIZE_PROJECTION = {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
	
	/**
	 * One document row: isDirectory comes from comparing the MIME type with the directory MIME
	 * type, and uri is the tree-based document URI when an id was available.
	 */
	public static final class DocEntry {
		public String name;
		public boolean isDirectory;
		public long lastModified;
		public long size;
		public Uri uri;
	}
	
	/**
	 * Result of stat; perm holds only the S_IFDIR or S_IFREG file-type bits, never permission
	 * bits.
	 */
	public static class STAT {
		public final long size;
		public final long date;
		public final int perm;
		
		public STAT(long size, long date, int perm) {
			this.size = size;
			this.date = date;
			this.perm = perm;
		}
	}

	/**
	 * Directory listing entry from opendir; type is 4 for directories and 8 for other documents,
	 * and time is the provider's last-modified value.
	 */
	public static class DIR {
		public final String name;
		public final int type;
		public final long size;
		public final long time;
		public DIR(String name, int type, long size, long time) {
			this.name = name;
			this.type = type;
			this.size = size;
			this.time = time;
		}
	}
	
	/**
	 * mode 1 gives the children URI of the document, mode 0 the document URI, and any other mode
	 * just the tree URI. The id appears twice because the document id is built as the tree id
	 * followed by the path. Uri.encode turns '/' into %2F, so the whole path stays inside one
	 * document id segment.
	 */
	public static Uri buildDocumentUri(String id, String path, int mode) {
		String SAFPath;
		if (mode == 1)
			SAFPath = String.format("content://com.android.externalstorage.documents/tree/%s/document/%s%s/children", id, id, Uri.encode(path));
		else if (mode == 0)
			SAFPath = String.format("content://com.android.externalstorage.documents/tree/%s/document/%s%s", id, id, Uri.encode(path));
		else
			SAFPath = String.format("content://com.android.externalstorage.documents/tree/%s", id);
		return Uri.parse(SAFPath);
	}

	public static void countRecursive(Uri safUri, String[] projection, Archives.FileInfo fileInfo, Cancellable task, int level) {
		// Stops descending past 30 levels so that deep or cyclic trees cannot recurse without
		// bound.
		if (level > 30)
			return;
		// safUri must be a tree-based document URI, since its document id is read to build the
		// children URI.
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(safUri, DocumentsContract.getDocumentId(safUri));
		Cursor cur = query(childrenUri, projection);
		if (cur == null)
			return;
		while (cur.moveToNext()) {
			if (task != null && task.isCancelled())
				break;
			// Reads the cursor by index, so projection must list MIME type, size and document id
			// in that order; directories recurse and files add to the count and total size.
			if (Document.MIME_TYPE_DIR.equals(cur.getString(0)))
				countRecursive(DocumentsContract.buildDocumentUriUsingTree(safUri, cur.getString(2)), projection, fileInfo, task, level + 1);
			else {
				fileInfo.fileCount++;
				fileInfo.size = fileInfo.size + cur.getLong(1);
			}
		}
		// Closed even after a cancel break, since the break only leaves the loop.
		IoUtils.closeQuietly(cur);
	}
	
	// Length of the leading "Android/..." part spanning slashCount path levels
	public static int getAndroidPathLength(String path) {
		int i = 0;
		// Indices are counted in the normalized relative form. When the path does not start with
		// "Android/", i stays 0. Example before API 33 with "Android/data/pkg/x": the slashes at 7
		// and 12 give 12, i.e. "Android/data". From API 33 on a third level is taken, giving 16.
		path = BitFlags.relativePath(BitFlags.normalizePath(path));
		if (path.startsWith("Android/")) {
			int slashCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 3 : 2;
			for (int j = 0; j < slashCount; j++) {
				// When a slash is missing only at the last level, the whole path counts. With more
				// levels missing, -1 is returned, and callers treat that as no Android root.
				if ((i = path.indexOf('/', i + 1)) < 0) {
					if (++j == slashCount)
						i = path.length();
					break;
				}
			}
		}
		return i;
	}

	/**
	 * Maps an exception to a positive errno. The message is matched first against libc error text
	 * or the errno name, in this order, with the first hit winning. If none matches, the exception
	 * type decides, and EPERM is the final default.
	 */
	public static int toErrno(Exception e) {
		String msg = e.getMessage();
		if (msg != null) {
			if (msg.contains("Permission denied") || msg.contains("There are no permissions") || msg.contains("EACCES"))
				return OsConstants.EACCES;
			if (msg.contains("No such file or directory") || msg.contains("ENOENT"))
				return OsConstants.ENOENT;
			if (msg.contains("I/O error") || msg.contains("EIO"))
				return OsConstants.EIO;
			if (msg.contains("Not a directory") || msg.contains("ENOTDIR"))
				return OsConstants.ENOTDIR;
			if (msg.contains("Invalid argument") || msg.contains("EINVAL"))
				return OsConstants.EINVAL;
			if (msg.contains("No space left on device") || msg.contains("ENOSPC"))
				return OsConstants.ENOSPC;
			if (msg.contains("Read only file system") || msg.contains("EROFS"))
				return OsConstants.EROFS;
			if (msg.contains("Illegal seek") || msg.contains("ESPIPE"))
				return OsConstants.ESPIPE;
			if (msg.contains("Bad file number") || msg.contains("EBADF"))
				return OsConstants.EBADF;
			if (msg.contains("Bad address") || msg.contains("EFAULT"))
				return OsConstants.EFAULT;
			if (msg.contains("File exists") || msg.contains("EEXIST"))
				return OsConstants.EEXIST;
			if (msg.contains("Is a directory") || msg.contains("EISDIR"))
				return OsConstants.EISDIR;
		}
		if (e instanceof IllegalStateException)
			return OsConstants.EACCES;
		if (e instanceof InvalidPropertiesFormatException)
			return OsConstants.EINVAL;
		if (e instanceof IOException)
			return OsConstants.EIO;
		return OsConstants.EPERM;
	}

	public static DocEntry getEntry(String path) {
		// Failure to resolve leaves the errno in lastError and returns null without querying.
		Uri safUri = resolveUriSafe(0, path);
		if (safUri == null)
			return null;
		DocEntry entry = null;
		Cursor cur = query(safUri, DOCUMENT_PROJECTION);
		if (cur != null) {
			if (cur.moveToFirst()) {
				entry = new DocEntry();
				entry.name = cur.getString(0);
				entry.isDirectory = Document.MIME_TYPE_DIR.equals(cur.getString(1));
				// Index 3 is last modified and 2 is size, following DOCUMENT_PROJECTION.
				entry.lastModified = cur.getLong(3);
				entry.size = cur.getLong(2);
				String documentId = cur.getString(4);
				if (documentId != null)
					entry.uri = DocumentsContract.buildDocumentUriUsingTree(safUri, documentId);
			}
			IoUtils.closeQuietly(cur);
		}
		return entry;
	}

	public static DocEntry getEntryFromUri(Uri safUri) {
		Cursor cur = query(safUri, SIZE_PROJECTION);
		if (cur == null)
			return null;
		DocEntry entry = null;
		if (cur.moveToFirst()) {
			entry = new DocEntry();
			int pos = cur.getColumnIndex(SIZE_PROJECTION[0]);
			if (pos != -1)
				entry.name = cur.getString(pos);
			// Looks up the MIME and size column names via DOCUMENT_PROJECTION; they are the same
			// names as SIZE_PROJECTION entries 1 and 2. No last-modified column is requested here,
			// so that field stays 0.
			pos = cur.getColumnIndex(DOCUMENT_PROJECTION[1]);
			if (pos != -1)
				entry.isDirectory = Document.MIME_TYPE_DIR.equals(cur.getString(pos));
			pos = cur.getColumnIndex(DOCUMENT_PROJECTION[2]);
			if (pos != -1)
				entry.size = cur.getLong(pos);
		}
		IoUtils.closeQuietly(cur);
		return entry;
	}

	/**
	 * Splits "/SAF/<id>%3A<path>/..." into the volume id and the decoded path after the encoded
	 * colon. Example: "/SAF/primary%3ADocuments/a" gives {"primary", "Documents"}. Without a %3A
	 * in the first segment, mountPath is null.
	 */
	public static String[] parseSafPath(String path) {
		String mountId = null;
		String mountPath = null;
		if (path == null || path.length() < 6 || !path.startsWith("/SAF"))
			return null;
		int slashIndex = path.indexOf('/', 5);
		int colonIndex = path.indexOf("%3A", 5);
		// A %3A found only after the first slash belongs to a deeper segment, so it is ignored.
		if (slashIndex > 0 && colonIndex > slashIndex)
			colonIndex = -1;
		if (colonIndex != -1) {
			mountId = path.substring(5, colonIndex);
			mountPath = Uri.decode(slashIndex != -1 ? path.substring(colonIndex + 3, slashIndex) : path.substring(colonIndex + 3));
		} else if (slashIndex != -1)
			mountId = path.substring(5, slashIndex);
		else
			mountId = path.substring(5);
		return new String[]{mountId, mountPath};
	}

	public static Uri getUriForFile(Context context, ArchivePath file, boolean mformat) {
		String path = file.getRealPath();
		// /SAF paths get their document URI first; if that fails the path falls through to the
		// file-based URI branches.
		if (path.startsWith("/SAF")) {
			Uri uri = resolveUriSafe(0, path);
			if (uri != null)
				return uri;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri mCont = null;
			// A MediaStore content URI is tried only when mformat is set, the path is not special
			// and the device check passes; otherwise a FileProvider URI is used.
			if (mformat && !IoUtils.isSpecialPath(path) && DeviceUtils.isSamsungDevice())
				mCont = findMediaUri(context, path);
			return mCont != null ? mCont : FileProvider.buildFileUri(path);
		}
		return KitKatExtSD.getFileUri(file);
	}
	
	public static String getAndroidPathRoot(String path) {
		if (path == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return null;
		// The substring length is the value computed on the normalized relative path. A path not
		// under "Android/" yields 0 and therefore an empty root.
		int pathLength = getAndroidPathLength(path);
		if (pathLength < 0)
			return null;
		return path.substring(0, pathLength);
	}
	
	public static Uri findMediaUri(Context context, String path) {
		Uri mediaCont;
		Cursor cur = null;
		try {
			// The file-type codes from BitFlags.getFileType pick the video, audio or images
			// collection, and any other type searches the generic external files collection.
			int mType = BitFlags.getFileType(path);
			if (mType == 14)
				mediaCont = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			else if (mType == 7)
				mediaCont = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			else if (mType == 9)
				mediaCont = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			else
				mediaCont = MediaStore.Files.getContentUri("external");
			// Looks the row up by its DATA column equal to the absolute path and builds the
			// content URI from the row's _ID. Any failure, including a missing row, gives null.
			cur = context.getContentResolver().query(mediaCont, new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.MediaColumns.DATA + "=? ", new String[]{path}, null);
			if (cur == null)
				return null;
			return cur.moveToFirst() ? Uri.withAppendedPath(mediaCont, cur.getString(0)) : null;
		} catch (Exception e) {
			return null;
		} finally {
			IoUtils.closeQuietly(cur);
		}
	}
	
	/**
	 * Modes 0 and 1 and others are handled by buildDocumentUri. Mode 2 returns the existing
	 * document or creates a file, and mode 3 does the same for a directory, under the parent.
	 * Every throwable, checked ones included, leaves through sneakyThrow undeclared, so callers
	 * needing an errno use resolveUriSafe.
	 */
	public static Uri resolveUri(int mode, String path) {
		try {
			String SAFHost;
			String SAFPath;
			boolean isMagic;

			if (path == null)
				throw new InvalidPropertiesFormatException("Path is NULL");
			// For "/SAF/<host>/<rest>", the host is the already encoded first segment and the rest
			// is the path inside it.
			if (path.startsWith("/SAF")) {
				isMagic = true;
				if (path.length() > 5) {
					int slashPos = path.indexOf('/', 5);
					if (slashPos != -1) {
						SAFHost = path.substring(5, slashPos);
						SAFPath = BitFlags.relativePath(path.substring(slashPos));
					}
					else {
						SAFHost = path.substring(5);
						SAFPath = "";
					}
				}
				else
					throw new InvalidPropertiesFormatException("Invalid SAF path");
			}
			else {
				// Plain paths must fall on a known volume that has granted access. The error text
				// differs for an invalid volume and a missing grant so that toErrno maps them to
				// EINVAL and EACCES.
				VolumeInfo volume = ApkInfoReader.findVolume(path);
				if (volume == null)
					throw new InvalidPropertiesFormatException("SAF Storage not found");
				if (volume.hasAccess()) {
					isMagic = false;
					SAFHost = volume.getId();
					if (SAFHost == null)
						throw new InvalidPropertiesFormatException("Incorrect Storage ID");
					SAFPath = volume.getRelativePath(path);
					if (SAFPath == null)
						SAFPath = "";
				} else {
					if (volume.isInvalid())
						throw new InvalidPropertiesFormatException("Incorrect SAF Storage found");
					else
						throw new FileNotFoundException("There are no permissions to access the SAF: " + volume.path);
				}
			}
			// Appends the encoded colon so a bare volume id such as "primary" becomes the root
			// document id "primary%3A".
			if (!SAFHost.contains("%3A"))
				SAFHost += "%3A";

			if (mode == 2 || mode == 3) {
				String fileName = BitFlags.getFileName(SAFPath);
				Uri SAFUriRoot;
				if (isMagic) {
					SAFUriRoot = buildDocumentUri(SAFHost, SAFPath, 0); // Resolve original path
					if (!exists(SAFUriRoot)) { // Not found: create it in the parent folder
						SAFUriRoot = buildDocumentUri(SAFHost, BitFlags.getParentPath(SAFPath), 0);
						// createDocument is given an empty MIME type for files (mode 2) and the
						// directory MIME type for mode 3. The provider may pick a different name
						// if fileName clashes.
						return DocumentsContract.createDocument(ZApp.getResolver(), SAFUriRoot, mode == 3 ? Document.MIME_TYPE_DIR : "", fileName);
					}
					else
						return SAFUriRoot;
				}
				else if (IoUtils.exists(path))
					return buildDocumentUri(SAFHost, SAFPath, 0);
				SAFUriRoot = buildDocumentUri(SAFHost, BitFlags.getParentPath(SAFPath), 0);
				return DocumentsContract.createDocument(ZApp.getResolver(), SAFUriRoot, mode == 3 ? Document.MIME_TYPE_DIR : "", fileName);
			}
			else
				return buildDocumentUri(SAFHost, SAFPath, mode);
		} catch (Throwable t) {
			// sneakyThrow never returns; the throw only satisfies the compiler.
			throw sneakyThrow(t);
		}
	}

	public static Uri resolveUriSafe(int mode, String path) {
		Uri uri = null;
		try {
			lastError = 0;
			uri = resolveUri(mode, path);
		} catch (Exception e) {
			lastError = toErrno(e);
		}
		return uri;
	}
	
	/**
	 * Builds a "/SAF/" path whose first segment encodes "id:prefix", where the prefix is the whole
	 * url for folders or its Android root otherwise. Example before API 33: id "primary" with
	 * "Android/data/x/y" gives "/SAF/primary%3AAndroid%2Fdata/x/y". magic inserts an encoded slash
	 * after the prefix.
	 */
	public static ArchivePath buildSafFile(String id, String url, boolean folder, boolean magic) {
		if (url == null || id == null)
			return null;
		int pathLen = folder ? url.length() : getAndroidPathLength(url);
		if (pathLen < 0)
			return null;
		StringBuilder url1 = new StringBuilder("/SAF/");
		url1.append(Uri.encode(id + ":" + url.substring(0, pathLen))).append(magic ? "%2F" : "");
		if (pathLen < url.length()) {
			url1.append(url.substring(pathLen));
		}
		return new ArchivePath("saf", url1.toString());
	}
	
	public static int mkdir(String path) {
		if (ApkInfoReader.safDisabled || path == null)
			return -OsConstants.EACCES;
		// The bare "/SAF" root always exists, so there is nothing to create.
		if ("/SAF".equals(path))
			return 0;
		Uri uri = resolveUriSafe(3, path);
		// Mode 3 returns the existing directory or creates it; a failure with no recorded errno is
		// reported as EPERM.
		return uri == null ? -(lastError == 0 ? OsConstants.EPERM : lastError) : 0;
	}

	/**
	 * Creates every missing directory along path. skip is the length of a tail that may be
	 * missing, and the part before it must already resolve. Returns 0 or a negative errno.
	 */
	public static int mkdirs(String path, int skip) {
		int errno = 0;
		if (path == null) {
			errno = -OsConstants.EPERM;
		} else {
			Uri newUri;
			int pathRootLenZ;
			if (path.startsWith("/SAF")) {
				// The root of a /SAF path is its first segment; for other paths it is the volume's
				// mount path, or the whole path when no volume matches.
				pathRootLenZ = path.indexOf('/', 5);
				if (pathRootLenZ < 0)
					pathRootLenZ = path.length();
				if (exists((newUri = resolveUriSafe(0, path))))
					return 0;
			}
			else {
				if (new File(path).exists())
					return 0;
				VolumeInfo volume = ApkInfoReader.findVolume(path);
				pathRootLenZ = volume != null ? volume.path.length() : path.length();
			}
			int pathLenZ = path.length() - skip;
			// Example: path "/SAF/v/a/b" with skip 2 sets the root to "/SAF/v/a", provided the
			// character at that point is '/'.
			if (pathLenZ > pathRootLenZ && skip != 0 && path.charAt(pathLenZ) == '/')
				pathRootLenZ = pathLenZ;
			if ((newUri = resolveUriSafe(0, path.substring(0, pathRootLenZ))) != null) {
				String[] names = TextHelper.splitByChar(path.substring(pathRootLenZ), '/');
				int i = 0;
				for (; i < names.length; i++) {
					// Descends by appending the encoded "/name" to the URI string, which works
					// because the document id holds the full encoded path. The walk stops at the
					// first missing segment.
					Uri uri = Uri.parse(newUri + Uri.encode("/" + names[i]));
					if (!exists(uri))
						break;
					newUri = uri;
				}
				if (i < names.length) {
					Uri newUri2 = null;
					try {
						// Directories are created one level at a time, each under the URI just
						// created; a null result ends the loop with EPERM.
						for (; i < names.length; i++) {
							if (newUri == null)
								break;
							newUri2 = DocumentsContract.createDocument(ZApp.getResolver(), newUri, Document.MIME_TYPE_DIR, names[i]);
							newUri = newUri2;
						}
						if (newUri == null)
							errno = -OsConstants.EPERM;
					} catch (Exception e) {
						errno = -toErrno(e);
					}
				}
			}
			else
				errno = -(lastError == 0 ? OsConstants.EPERM : lastError);
		}
		return errno;
	}

	public static ArchivePath buildStorageFile(VolumeInfo volume, String path) {
		if (volume.getId() == null)
			return null;
		return buildSafFile(volume.getId(), path, false, false);
	}

	public static String getAndroidVolumeId(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && path != null && path.startsWith("/SAF")) {
			String subStr;
			int pos = path.indexOf('/', 5);
			if (pos == -1)
				subStr = path.substring(5);
			else
				subStr = path.substring(5, pos);
			if (!subStr.startsWith("primary") && subStr.contains("%3AAndroid"))
				return subStr.substring(0, subStr.indexOf("%3A"));
		}
		return null;
	}
	
	public static int open(String path, int flags) {
		int errno = -1;
		if (ApkInfoReader.safDisabled) {
			lastError = 0;
			return -1;
		}
		try {
			// Write or create flags use mode 2, so a missing file is created; read-only opens only
			// resolve.
			Uri uri = (flags & (OsConstants.O_CREAT | OsConstants.O_WRONLY)) != 0 ? resolveUri(2, path) : resolveUri(0, path);
			ContentResolver cn = ZApp.getResolver();
			// Opens are serialized on the shared resolver.
			synchronized(cn) {
				ParcelFileDescriptor fd = cn.openFileDescriptor(uri, ZAIO.toOpenMode(flags));
				if (fd == null) {
					lastError = OsConstants.EIO;
				} else {
					// detachFd hands the raw descriptor to the caller, who then owns and must
					// close it; the ParcelFileDescriptor no longer does.
					errno = fd.detachFd();
				}
			}
		} catch (Exception e) {
			lastError = toErrno(e);
		}		
		return errno;
	}
	
	public static DIR[] opendir(String path) {
		if (ApkInfoReader.safDisabled) {
			lastError = OsConstants.EACCES;
			return null;
		}
		if (path == null || !path.startsWith("/SAF")) {
			lastError = OsConstants.EINVAL;
			return null;
		}
		// Mode 1 yields the children URI, so the query lists the directory's entries.
		Uri uri = resolveUriSafe(1, path);
		Cursor cur = uri == null ? null : query(uri, DOCUMENT_PROJECTION);
		if (cur == null) {
			// A null cursor from a valid URI, or a resolve failure that left no errno, becomes
			// EPERM.
			if (uri != null || lastError == 0)
				lastError = OsConstants.EPERM;
			return null;
		}
		DIR[] dir;
		try {
			// Sized from getCount; if the cursor yields fewer rows, the trailing slots stay null.
			dir = new DIR[cur.getCount()];
			int i = 0;
			while (cur.moveToNext()) {
				dir[i++] = new DIR(
						cur.getString(0),
						Document.MIME_TYPE_DIR.equals(cur.getString(1)) ? 4 : 8,
						cur.getLong(2),
						cur.getLong(3));
			}
		} finally {
			IoUtils.closeQuietly(cur);
		}
		return dir;
	}
	
	public static boolean exists(Uri uri) {
		Cursor c = null;
		try {
			c = ZApp.getResolver().query(uri, MIME_PROJECTION, null, null, null);
			return c != null && c.moveToFirst();
		} catch (IllegalArgumentException e) {
			return false;
		} catch (Exception e) {
			NullSafeLog.logObject(uri);
			return false;
		} finally {
			IoUtils.closeQuietly(c);
		}
	}
	public static boolean isSafAccessible(String path) {
		if (ApkInfoReader.safDisabled || path == null)
			return false;
		else if (path.startsWith("/SAF"))
			return true;
		VolumeInfo volume;
		// A plain path counts as accessible only when its volume has flag bit 8 set.
		return (volume = ApkInfoReader.findVolume(path)) != null && BitFlags.hasFlag(volume.flags, 8);
	}
	
	public static ArrayList listChildren(Uri uri, String path) {
		if (uri == null)
			uri = resolveUriSafe(0, path);
		if (uri == null)
			return null;
		// uri must be a tree-based document URI; its document id becomes the parent of the
		// children query.
		Uri uriBuffer = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor cur = query(uriBuffer, DOCUMENT_PROJECTION);
		if (cur == null)
			return null;
		ArrayList<DocEntry> out = new ArrayList<>(cur.getCount());
		while (cur.moveToNext()) {
			DocEntry entry = new DocEntry();
			entry.name = cur.getString(0);
			entry.isDirectory = Document.MIME_TYPE_DIR.equals(cur.getString(1));
			entry.lastModified = cur.getLong(3);
			entry.size = cur.getLong(2);
			// Each child URI is built from the children URI and the row's document id, so it stays
			// under the same tree.
			entry.uri = DocumentsContract.buildDocumentUriUsingTree(uriBuffer, cur.getString(4));
			out.add(entry);
		}
		IoUtils.closeQuietly(cur);
		return out;
	}

	public static int remove(String path) {
		Uri uri;
		if (ApkInfoReader.safDisabled)
			return -OsConstants.EACCES;
		if ((uri = resolveUriSafe(0, path)) == null) {
			return -(lastError == 0 ? OsConstants.EPERM : lastError);
		}
		try {
			// A provider returning false becomes EPERM, and a thrown exception becomes its
			// negative errno.
			return !DocumentsContract.deleteDocument(ZApp.getResolver(), uri) ? -OsConstants.EPERM : 0;
		} catch (Exception e) {
			return -toErrno(e);
		}
	}

	/**
	 * Splits both paths at the last '/'. A different parent triggers a move first, then a rename
	 * within the destination parent if the names differ. Example: "/SAF/v/a/f" to "/SAF/v/b/g"
	 * moves f into b, then renames b/f to g.
	 */
	public static int rename(String srcPath, String dstPath) {
		if (ApkInfoReader.safDisabled)
			return -OsConstants.EACCES;
		try {
			// A path with no '/' gives pos -1, and substring(0, -1) throws, so the catch returns
			// that exception's errno.
			int pos = srcPath.lastIndexOf('/');
			String srcFileName = srcPath.substring(pos + 1);
			String srcPathName = srcPath.substring(0, pos);
			pos = dstPath.lastIndexOf('/');
			String dstFileName = dstPath.substring(pos + 1);
			String dstPathName = dstPath.substring(0, pos);

			boolean isComplete = true;
			if (!srcPathName.equals(dstPathName)) {
				isComplete = moveDocument(srcPathName, srcFileName, dstPathName);
			}
			if (isComplete && !srcFileName.equals(dstFileName))
				isComplete = renameDocument(dstPathName, srcFileName, dstFileName);
			if (!isComplete)
				return -OsConstants.EPERM;
			return 0;
		}catch (Exception e) {
			return -toErrno(e);
		}
	}

	/**
	 * Returns null instead of throwing when the provider query fails, logging the URI; callers
	 * must close a non-null cursor.
	 */
	public static Cursor query(Uri uri, String[] projection) {
		Cursor cursor = null;
		try {
			ContentResolver cr = ZApp.getResolver();
			cursor = cr.query(uri, projection, null, null, null);
		} catch (Exception e) {
			NullSafeLog.logObject(uri);
		}
		return cursor;
	}

	public static STAT stat(String path) {
		// Only /SAF paths are handled; others fail with EINVAL.
		if (!path.startsWith("/SAF")) {
			lastError = OsConstants.EINVAL;
			return null;
		}
		Uri uri = resolveUriSafe( 0, path);
		if (uri == null) {
			if (lastError == 0)
				lastError = OsConstants.EPERM;
			return null;
		}
		STAT stat = null;
		Cursor c = null;
		try {
			c = ZApp.getResolver().query(uri, STAT_PROJECTION, null, null, null);
			// The STAT arguments are size (index 2) and date (index 1); a missing row is reported
			// as EPERM.
			if (c != null && c.moveToFirst())
				stat = new STAT(c.getLong(2),
						c.getLong(1),
						Document.MIME_TYPE_DIR.equals(c.getString(0)) ? OsConstants.S_IFDIR : OsConstants.S_IFREG);
			else
				lastError= OsConstants.EPERM;
		} catch (IllegalArgumentException e) {
			// The provider's IllegalArgumentException is taken as "no such document".
			lastError = OsConstants.ENOENT;
		} catch (Exception e) {
			NullSafeLog.logUri(uri);
			lastError = toErrno(e);
		} finally {
			IoUtils.closeQuietly(c);
		}
		return stat;
	}

	public static int close(int fd) {
		return 0;
	}

	/**
	 * Failures from resolveUri propagate as exceptions, checked ones included, instead of being
	 * turned into an errno; 0 means the directory exists or was created.
	 */
	public static int ensureDirectory(String path) {
		if (ApkInfoReader.safDisabled || path == null)
			return -OsConstants.EACCES;
		if (!"/SAF".equals(path))
			resolveUri(3, path);
		return 0;
	}

	public static int errno() {
		return lastError;
	}

	public static boolean moveDocument(String authority, String name, String newAuthority) throws FileNotFoundException {
		if (ApkInfoReader.safDisabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || authority == null || name == null || newAuthority == null)
			return false;
		// Resolves the moved document, its current parent and the target parent separately. A null
		// result from moveDocument means failure; moving needs API 24 and above.
		return DocumentsContract.moveDocument(ZApp.getResolver(), resolveUri(0, authority + "/" + name),
				resolveUri(0, authority),
				resolveUri(0, newAuthority)) != null;
	}

	public static OutputStream openOutputStream(String path, boolean append) throws FileNotFoundException {

		if (ApkInfoReader.safDisabled)
			return null;

		// From API 30 up to 33, a /SAF path under a non-primary volume's Android folder gets a
		// volume id here. Such writes go to a file in the app's own cache folder on that volume.
		// CacheOutputStream is given the cache file and parent URIs, the real target's parent path
		// and the append flag.
		String androidPathId = getAndroidVolumeId(path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && androidPathId != null) {
			VolumeInfo volume = ApkInfoReader.findVolume(androidPathId);
			// When the id matches no known volume, the primary volume's cache folder is used.
			ArchivePath archiveFile = buildStorageFile(volume == null ? ApkInfoReader.getPrimaryVolume() : volume, "Android/data/ru.dornezo.zarchiver/cache");
			if (archiveFile == null)
				return null;
			Uri uri;
			Uri parentUri;
			// Mode 3 creates the cache folder if needed; mode 2 then creates the file inside it
			// under the target's file name.
			parentUri = resolveUri(3, archiveFile.path);
			uri = resolveUri(2, archiveFile.path + '/' + BitFlags.getFileName(path));
			OutputStream stream = ZApp.getResolver().openOutputStream(uri);
			if (stream != null) {
				stream = new CacheOutputStream(stream, uri, parentUri, BitFlags.getParentPath(path), append);
			}
			return stream;
		} else {
			// Other paths are resolved with mode 2, creating the file if missing, and opened
			// directly.
			Uri uri = resolveUri(2, path);
			return ZApp.getResolver().openOutputStream(uri);
		}
	}

	public static boolean deleteDocument(Uri documentUri)
			throws FileNotFoundException {

		boolean isDeleted = false;
		// Returns false without touching the provider when SAF is disabled or the URI is null.
		if (!ApkInfoReader.safDisabled && documentUri != null) {
			isDeleted = DocumentsContract.deleteDocument(ZApp.getResolver(), documentUri);
		}
		return isDeleted;
	}

	public static boolean renameDocument(String path, String name, String newName) throws FileNotFoundException {

		boolean isDocumentRenamed = false;

		if (!ApkInfoReader.safDisabled && path != null && name != null && newName != null) {
			Uri uri = resolveUri(0, BitFlags.joinPath(path, name));
			try {
				isDocumentRenamed = DocumentsContract.renameDocument(ZApp.getResolver(), uri, newName) != null;
			} catch (FileNotFoundException fnfe) {
				// The rename may have taken effect despite the exception
				if (path.startsWith("/SAF")) {
					// For /SAF paths the FileNotFoundException is always treated as success, with
					// no check. For other paths, the new name's existence on disk decides.
					isDocumentRenamed = true;
				}
				else if (new File(BitFlags.joinPath(path, newName)).exists()) {
					isDocumentRenamed = true;
				}
				else {
					throw fnfe;
				}
			}
		}

		return isDocumentRenamed;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so at run time the original throwable is thrown unchanged;
		// the RuntimeException return type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
