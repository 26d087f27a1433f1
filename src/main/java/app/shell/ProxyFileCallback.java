/*
 * Backs a proxy file descriptor with a shell stream, either input or output, chosen at
 * construction. Access is sequential and follows position: a read behind it reopens the stream and
 * skips forward, a read ahead of it skips, and a write must start exactly at position. onRelease
 * and finalize stop the optional handler thread, and onRelease also closes both streams.
 */
package app.shell;

import android.os.HandlerThread;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileNotFoundException;
import java.io.IOException;

import io.norvania.ShellInputStream;
import io.norvania.IoUtils;

public final class ProxyFileCallback extends ProxyFileDescriptorCallback {
	public final int mode;
	public final String path;
	public final long size;
	/**
	 * Bytes read or written so far on the current stream; onRead and onWrite compare the requested
	 * offset against it.
	 */
	public long position;

	public ShellInputStream inputStream;
	public ShellOutputStream outputStream;
	public HandlerThread callbackThread;

	public ProxyFileCallback(int type, String filePath, long fileSize, boolean isInput) throws FileNotFoundException {
		mode = type;
		path = filePath;
		size = fileSize;
		position = 0;
		if (isInput) inputStream = ShellInputStream.open(type, filePath);
		else outputStream = ShellOutputStream.openFile(type, filePath);
		callbackThread = null;
	}

	@Override
	public void finalize() {
		HandlerThread ht = callbackThread;
		callbackThread = null;
		if (ht != null) ht.quitSafely();
	}

	@Override
	public int onRead(long offset, int size, byte[] data) throws ErrnoException {
		if (inputStream == null) throw new ErrnoException("onRead", OsConstants.EBADF);
		// reading backwards: reopen the stream from the start
		if (position > offset) {
			try {
				IoUtils.closeQuietly(inputStream);
				inputStream = ShellInputStream.open(mode, path);
				position = 0;
			} catch (FileNotFoundException e) {
				throw new ErrnoException(e.getMessage(), -1);
			}
		}
		if (position < offset) {
			long bytesToSkip = offset - position;
			if (bytesToSkip > 0) {
				// Skips through a buffer of at most 2048 bytes; going from 0 to offset 5000 reads
				// 2048, 2048, then 904.
				int sBufLen = (int)Math.min(2048, bytesToSkip);
				byte[] sBuf = new byte[sBufLen];
				while (bytesToSkip > 0) {
					int toRead = (int)Math.min(sBufLen, bytesToSkip);
					int readBytes;
					try {
						readBytes = inputStream.read(sBuf, 0, toRead);
					} catch (IOException e) {
						throw new ErrnoException(e.getMessage(), OsConstants.EINTR);
					}
					if (readBytes < 0) break;
					bytesToSkip -= readBytes;
				}
			}
			// Only the bytes actually skipped are added, so hitting end of stream early leaves
			// position short and the read returns 0.
			position += (offset - position) - bytesToSkip;
			if (position != offset) return 0;
		}
		int sizeLeft = size;
		while (sizeLeft > 0) {
			int bytes;
			try {
				bytes = inputStream.read(data, size - sizeLeft, sizeLeft);
				// A zero or negative read ends the loop and returns however many bytes were
				// filled, which can be 0.
				if (bytes <= 0) return size - sizeLeft;
			} catch(IOException e) {
				throw new ErrnoException("onRead", OsConstants.EIO);
			}
			sizeLeft -= bytes;
			position += bytes;
		}
		return size - sizeLeft;
	}

	@Override
	public int onWrite(long offset, int size, byte[] data) throws ErrnoException {
		if (outputStream == null) {
			throw new ErrnoException("onWrite", OsConstants.EBADF);
		} else if (position != offset) {
			outputStream.sendEofOnClose = false;
			return 0;
		} else {
			try {
				outputStream.write(data, 0, size);
				position += size;
				return size;
			} catch(IOException e) {
				outputStream.sendEofOnClose = false;
				throw new ErrnoException("onWrite", OsConstants.EIO);
			}
		}
	}

	@Override
	public long onGetSize() {
		// Readers report the size given at construction, and writers report the bytes written so
		// far.
		if (inputStream != null) return size;
		return position;
	}

	@Override
	public void onRelease() {
		IoUtils.closeQuietly(inputStream);
		inputStream = null;
		IoUtils.closeQuietly(outputStream);
		outputStream = null;
		HandlerThread handle = callbackThread;
		callbackThread = null;
		if (handle != null) handle.quitSafely();
	}
}
