/*
 * Wraps a native archive handle and offers listing, entry streams, comments and proxy file
 * descriptors over it. Every native call goes through the handle field, which is zero once closed.
 * Most methods synchronize on the instance, while cancelPending and the first half of close use a
 * separate lock, so another thread can cancel work or mark the archive closed while a synchronized
 * native call is still running. Only one stream is kept at a time, since opening a pipe or entry
 * stream closes the previous one. When the native layer reports a stream outside the pipe
 * position, the archive is reopened and the request is made again.
 */
package ru.dornezo.zarchiver.archiver;

import app.archive.ArchiveDescriptor;
import app.archive.ArchiveEntryStream;
import app.archive.ArchiveState;
import app.archive.BufferedFileCallback;
import app.archive.FileCallback;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;

import util.FileType;
import app.task.BitFlags;

public class NArc implements Closeable {
	static public class NArcException extends Exception {
		public NArcException(String s) {
			super(s);
		}
	}

	static public class NArcPasswordException extends NArcException {
		public NArcPasswordException() {
			super("Wrong password");
		}
	}

	static public class NArcStreamOutsidePipePosition extends NArcException {
		public NArcStreamOutsidePipePosition() {
			super("Stream outside pipe position");
		}
	}

	static public class NArcItem {
		private final String mPath;
		private final long mSize;
		private final long mMTime;

		public NArcItem(String path, long size, long mTime) {
			mPath = path;
			mSize = size;
			mMTime = mTime;
		}

		public long getModifyTime() {
			return mMTime;
		}

		public String getPath() {
			return mPath;
		}

		public long getSize() {
			return isDir() ? 0 : mSize;
		}

		public boolean isDir() {
			// The native side marks directories with a size of -2, and getSize reports them as 0.
			return mSize == -2;
		}
	}

	static private native int cGetItemCount(long handle);

	static private native NArcItem cGetItem(long handle, int index, String path);

	static private native long[] cGetStream(long handle, int index, String path) throws NArcStreamOutsidePipePosition;

	static private native int cSetComment(long handle, String comment);

	static private native long cArchiveOpen(String path, String format, String password);

	static private native void cCancel(long handle);

	static private native void cWaitEndStream(long handle, long endTime);

	static private native void cClose(long handle);

	/**
	 * Zero means closed; volatile because cancelPending and close read it under lock rather than
	 * the instance monitor.
	 */
	public volatile long handle;
	public final String path;

	/**
	 * The stream or descriptor handed out most recently, closed before any new one is opened.
	 */
	public volatile Closeable stream;
	/**
	 * Guards only the check-and-clear of handle, separate from the instance monitor that the
	 * native read methods hold.
	 */
	public final Object lock;
	/**
	 * Kept so reopen can open the archive again with the same password.
	 */
	private String mPassword;

	public NArc(long handle, String path) {
		this.handle = handle;
		this.path = path;
		this.stream = null;
		lock = new Object();
	}

	public static NArc openZip(String path) throws NArcException {
		return open(path, "zip", null);
	}

	public static NArc open(String path, String type, String password) throws NArcException {
		// Loads the native library on first use; a load failure throws, whereas a zero handle from
		// the open call returns null.
		if (!C2JBridge.loaded && !C2JBridge.load())
			throw new NArcException("Fail to load library");
		long handle = cArchiveOpen(path, type, password);
		if (handle == 0) {
			return null;
		}
		FileType.touch(path);
		NArc arc = new NArc(handle, path);
		arc.mPassword = password;
		return arc;
	}

	public static NArc openAuto(String path) throws NArcException {
		// The password comes from ArchiveState only when it holds a value for this path, and the
		// format comes from the path's extension.
		String password = ArchiveState.getInstance().hasValueFor(path) ? ArchiveState.getInstance().getValue(false) : null;
		String type = BitFlags.getExtension(path);
		return open(path, type, password);
	}

	public final boolean isClosed() {
		return handle == 0;
	}

	public final void cancelPending() {
		synchronized (lock) {
			if (!isClosed()) {
				cCancel(handle);
			}
		}
	}

	public final void closeWith(InputStream stream) {
		IoUtils.closeQuietly(stream);
		close();
	}

	public final void closeStreams() {
		Closeable stream = this.stream;
		this.stream = null;
		if (stream instanceof ArchiveDescriptor) {
			try {
				ArchiveDescriptor ds = (ArchiveDescriptor) stream;
				// A descriptor whose callback is already released is not closed again.
				if (ds.handle.isActive()) ds.close();
			} catch (IOException ignored) {
			}
		} else {
			IoUtils.closeQuietly(stream);
		}
	}

	@Override
	public final void close() {
		FileType.touch(path);
		long _handle;
		synchronized (lock) {
			if (isClosed())
				return;
			// Clearing the handle under lock makes later calls see the archive as closed before
			// the native close runs, and a second close returns early.
			_handle = handle;
			handle = 0;
		}// end synchronized
		closeStreams();
		// The instance monitor waits for any synchronized method still inside a native call on the
		// old handle.
		synchronized (this) {
			cClose(_handle);
		}// end synchronized
	}

	public final ParcelFileDescriptor openDescriptor(int index, String path, int bufSize) {
		Context context = ZApp.instance;
		return context == null ? null : openPipe(context, index, path, bufSize, false);
	}

	public final synchronized ParcelFileDescriptor openPipe(Context context, int index, String path, int bufSize, boolean closeOnFinish) {
		if (isClosed())
			return null;
		closeStreams();
		try {
			// A path is only looked up, made relative, for a negative index; with a non-negative
			// index the path becomes null.
			path = (index < 0 && path != null) ? BitFlags.relativePath(path) : null;
			long[] info = cGetStream(handle, index, path);
			if (info == null)
				return null;
			FileCallback callback;
			ProxyFileDescriptorCallback pipe;
			// A non-zero bufSize selects the buffered callback; otherwise ArchiveFdCallback reads
			// the pipe directly.
			if (bufSize != 0) {
				// Caps the buffer at the entry's reported size: bufSize 65536 with info[1] of 1000
				// gives 1000, and a size of 0 or less leaves bufSize as it is.
				int length = info[1] > 0 ? (int) Math.min(info[1], Integer.MAX_VALUE) : Integer.MAX_VALUE;
				BufferedFileCallback buffered = new BufferedFileCallback(info, Math.min(bufSize, length), closeOnFinish ? this : null);
				callback = buffered;
				pipe = buffered;
			} else {
				ArchiveFdCallback direct = new ArchiveFdCallback(this, index, path, info, closeOnFinish);
				callback = direct;
				pipe = direct;
			}
			// The handler must exist before the proxy descriptor is opened, since the platform
			// delivers the callbacks on it.
			Handler handler = callback.getHandler();
			ParcelFileDescriptor fd;
			try {
				fd = ((StorageManager) context.getSystemService("storage"))
						.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, pipe, handler);
			} catch (IOException e) {
				// Stops the callback's thread when no descriptor was made; the outer catch then
				// returns null.
				handler.getLooper().quit();
				throw e;
			}
			ArchiveDescriptor descriptor = new ArchiveDescriptor(this, callback, fd);
			stream = descriptor;
			return descriptor;
		} catch (IOException e) {
			return null;
		} catch (NArcStreamOutsidePipePosition e) {
			// After a successful reopen the same request is made again; a failed reopen gives
			// null.
			if (reopen())
				return openPipe(context, index, path, bufSize, closeOnFinish);
			else
				return null;
		}// end try
	}

	public final synchronized NArcItem getItem(int index) {
		if (isClosed())
			return null;
		return cGetItem(handle, index, null);
	}

	@Override
	public final void finalize() {
		// Closes a still-open handle when the object is collected.
		if (!isClosed())
			close();
	}

	public final synchronized int getItemCount() {
		if (isClosed())
			return 0;
		int count = cGetItemCount(handle);
		// A negative native count is reported as no items.
		return count >= 0 ? count : 0;
	}

	public final synchronized ArchiveEntryStream getStream(int index, String path) {
		if (isClosed())
			return null;
		closeStreams();
		try {
			// Unlike getStreamInfo, this method makes a non-null path relative before the lookup.
			long[] info = cGetStream(handle, index, path == null
					? null : BitFlags.relativePath(path));
			if (info == null)
				return null;
			// Wraps the native descriptor in info[0] together with the other two values.
			ArchiveEntryStream it = new ArchiveEntryStream(this, (int) info[0], info[1], info[2]);
			stream = it;
			return it;
		} catch (NArcStreamOutsidePipePosition e) {
			return reopen() ? getStream(index, path) : null;
		}// end try
	}

	/**
	 * Passes path unchanged, so callers supply it already relative, as ArchiveFdCallback does with
	 * the path openPipe prepared.
	 */
	public final synchronized long[] getStreamInfo(int index, String path) {
		if (isClosed())
			return null;
		try {
			return cGetStream(handle, index, path);
		} catch (NArcStreamOutsidePipePosition e) {
			return reopen() ? getStreamInfo(index, path) : null;
		}// end try
	}

	public final synchronized boolean reopen() {
		if (isClosed())
			return false;
		// Closing first also closes the current stream. The archive is reopened with no format and
		// the password it was opened with, and false is returned if it was already closed.
		close();
		handle = cArchiveOpen(path, null, mPassword);
		return handle != 0;
	}

	public final synchronized int setComment(String comment) {
		if (isClosed())
			return -1;
		return cSetComment(handle, comment);
	}

	public final synchronized void waitEndStream(long apiHandle) {
		if (isClosed())
			return;
		// ArchiveFdCallback passes its third stream value here when it releases a sticky stream.
		cWaitEndStream(handle, apiHandle);
	}
}
