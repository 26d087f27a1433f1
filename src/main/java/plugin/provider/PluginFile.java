/*
 * Represents one file or folder on a plugin's storage and reaches it only through that plugin's
 * content provider. Metadata is fetched lazily: load lists the parent folder once and keeps the
 * matching entry in info, with loaded marking it as looked up. The calls that change the file
 * (delete, moveTo, rename, openOutputStream) clear loaded, so the next query lists the parent
 * again. Descriptors and streams come from openFile on a client taken from
 * PluginProvider.acquireClient. Descriptor calls release the client in finally; stream calls
 * release it only when opening fails, and otherwise pass it to the stream with the descriptor.
 */
package plugin.provider;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.task.BitFlags;

import io.norvania.IoUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An {@link ArchiveFile} on a plugin's storage ("plugin" paths: host = the plugin's provider
 * authority, fragment = the account). Folders are listed with a FILE_COLUMNS query
 * ("get=files"), files read and written through the provider's descriptors, and the other
 * changes go through PluginProvider's calls.
 */
public final class PluginFile extends ArchiveFile {
	/**
	 * The entry found by load, or handed in by listFiles; null when the file wasn't found, and
	 * meaningful only while loaded is true.
	 */
	public PluginProvider.FileInfo info;
	/**
	 * Set once a lookup was done, so repeated queries reuse info instead of listing the parent
	 * folder each time.
	 */
	public boolean loaded;

	public PluginFile(ArchivePath path) {
		super(path);
	}

	public PluginFile(ArchivePath path, PluginProvider.FileInfo info) {
		super(path);
		this.info = info;
		loaded = true;
	}

	/** The entries of the folder at dir, or null when the plugin can't list it. */
	public static ArrayList<PluginProvider.FileInfo> list(ArchivePath dir) {
		ContentProviderClient pcp = PluginProvider.acquireClient(dir);
		if (pcp == null)
			return null;
		Cursor c = null;
		try {
			// The cursor columns are read by index: 0 name, 2 size, 3 folder flag (non-zero for a
			// folder), 4 modification time; column 1 is not read.
			c = pcp.query(PluginProvider.buildUri(dir), PluginProvider.FILE_COLUMNS, "get=files", null, null);
			if (c == null)
				return null;
			ArrayList<PluginProvider.FileInfo> out = new ArrayList<>(c.getCount());
			while (c.moveToNext()) {
				PluginProvider.FileInfo fi = new PluginProvider.FileInfo();
				fi.name = c.getString(0);
				// The cursor gives only names, so each entry's full path is built from the listed
				// folder's path.
				fi.path = BitFlags.joinPath(dir.path, fi.name);
				fi.size = c.getLong(2);
				fi.isDirectory = c.getInt(3) != 0;
				fi.lastModified = c.getLong(4);
				out.add(fi);
			}
			return out;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every outcome, including a null cursor or an exception, so the cursor and
			// the client are both released.
			IoUtils.closeQuietly(c);
			PluginProvider.releaseClient(pcp);
		}
	}

	/** This entry as its folder lists it; null when it doesn't exist. */
	public final PluginProvider.FileInfo load() {
		// Each lookup costs a full listing of the parent: for "/docs/a.txt" the folder "/docs" is
		// listed and scanned for "a.txt". If two entries share the name, the last one wins. A path
		// without a parent, or a folder the plugin can't list, leaves info null.
		if (!loaded) {
			loaded = true;
			info = null;
			ArchivePath parent = path.getParent();
			ArrayList<PluginProvider.FileInfo> entries = parent == null ? null : list(parent);
			String name = path.getDisplayName();
			if (entries != null)
				for (PluginProvider.FileInfo fi : entries)
					if (fi.name.equals(name))
						info = fi;
		}
		return info;
	}

	/**
	 * A FileNotFoundException from the provider passes through; a null descriptor or any other
	 * failure becomes a FileNotFoundException carrying this path.
	 */
	private ParcelFileDescriptor open(ContentProviderClient pcp, String mode) throws FileNotFoundException {
		try {
			ParcelFileDescriptor pfd = pcp.openFile(PluginProvider.buildUri(path), mode);
			if (pfd != null)
				return pfd;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception ignored) {
		}
		throw new FileNotFoundException(path.path);
	}

	private ContentProviderClient client() throws FileNotFoundException {
		ContentProviderClient pcp = PluginProvider.acquireClient(path);
		if (pcp == null)
			throw new FileNotFoundException("No plugin for " + path.host);
		return pcp;
	}

	@Override
	public final ArchivePath createFile(String name) {
		ArchivePath child = new ArchivePath(name, path);
		try {
			// The file is created by opening a write stream for it and closing it at once, which
			// leaves an empty file.
			new PluginFile(child).openOutputStream(0).close();
			return child;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public final boolean delete() {
		loaded = false;
		return PluginProvider.deleteFile(path);
	}

	@Override
	public final boolean mkdir(String name) {
		return PluginProvider.makeDirectory(name, path);
	}

	@Override
	public final boolean exists() {
		return load() != null;
	}

	@Override
	public final boolean childExists(String name) {
		return new PluginFile(new ArchivePath(name, path)).load() != null;
	}

	@Override
	public final boolean mkdirs(String name) {
		if (name == null) {
			ArchivePath parent = path.getParent();
			// With no name, this folder itself is created through its parent unless it already
			// exists; missing ancestors are not created.
			return load() != null || (parent != null && PluginProvider.makeDirectory(path.getDisplayName(), parent));
		}
		// With a name, the child is created under this folder only when a lookup doesn't find it.
		return childExists(name) || PluginProvider.makeDirectory(name, path);
	}

	@Override
	public final boolean moveTo(ArchivePath dest) {
		loaded = false;
		return PluginProvider.transfer(path, dest, true);
	}

	@Override
	public final boolean copyFrom(ArchivePath dest) {
		return PluginProvider.transfer(path, dest, false);
	}

	@Override
	public final ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
		ContentProviderClient pcp = client();
		try {
			// Every mode other than read-only is opened with "w".
			return open(pcp, mode == ParcelFileDescriptor.MODE_READ_ONLY ? "r" : "w");
		} finally {
			PluginProvider.releaseClient(pcp);
		}
	}

	@Override
	public final InputStream openInputStream() throws FileNotFoundException {
		ContentProviderClient pcp = client();
		try {
			// length() may list the parent folder through load before the stream is made; on
			// success the stream keeps the client.
			return new ProviderInputStream(pcp, path, open(pcp, "r"), length());
		} catch (FileNotFoundException e) {
			PluginProvider.releaseClient(pcp);
			throw e;
		}
	}

	@Override
	public final OutputStream openOutputStream(long size) throws FileNotFoundException {
		ContentProviderClient pcp = client();
		try {
			// Cleared before writing, so size and time are read again after the write.
			loaded = false;
			return new ProviderOutputStream(pcp, path, open(pcp, "w"));
		} catch (FileNotFoundException e) {
			PluginProvider.releaseClient(pcp);
			throw e;
		}
	}

	@Override
	public final boolean isDirectory() {
		// load() runs first in each of these checks, so info is not null when it is read.
		return load() != null && info.isDirectory;
	}

	@Override
	public final boolean isFile() {
		return load() != null && !info.isDirectory;
	}

	@Override
	public final long lastModified() {
		return load() == null ? 0 : info.lastModified;
	}

	@Override
	public final long length() {
		return load() == null ? 0 : info.size;
	}

	@Override
	public final ArchiveFile[] listFiles() {
		ArrayList<PluginProvider.FileInfo> entries = list(path);
		// A listing failure gives an empty array, the same as an empty folder.
		if (entries == null)
			return new ArchiveFile[0];
		ArchiveFile[] files = new ArchiveFile[entries.size()];
		for (int i = 0; i < files.length; i++)
			files[i] = new PluginFile(new ArchivePath(entries.get(i).name, path), entries.get(i));
		return files;
	}

	@Override
	public final boolean rename(String name) {
		loaded = false;
		return PluginProvider.renameFile(name, path);
	}

	@Override
	public final boolean isSymlink() {
		return false;
	}

	@Override
	public final boolean setLastModified(long time, OutputStream out) {
		return false;
	}

	@Override
	public final String getErrorMessage() {
		return PluginProvider.getError(path);
	}
}
