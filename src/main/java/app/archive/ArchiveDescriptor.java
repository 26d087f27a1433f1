/*
 * Wraps a file descriptor so closing or detaching it also clears it from the archive's
 * current-stream slot. Closing then releases the callback handle and waits on the archive with the
 * handle's length.
 */
package app.archive;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import ru.dornezo.zarchiver.archiver.NArc;

public final class ArchiveDescriptor extends ParcelFileDescriptor
{
	public final NArc archive;
	public final FileCallback handle;

	public volatile boolean closed;

	public ArchiveDescriptor(NArc archive, FileCallback handle, ParcelFileDescriptor descriptor)
	{
		super(descriptor);
		this.archive = archive;
		this.handle = handle;
		closed = false;
	}

	@Override
	public final void close() throws IOException
	{
		// Only the first close gets past this check, so the release and wait steps run at most
		// once.
		synchronized (this)
		{
			if (closed) return;
			closed = true;
		}
		if (archive.stream == this) archive.stream = null;
		super.close();
		handle.release();
		archive.waitEndStream(handle.getLength());
	}

	@Override
	public final int detachFd()
	{
		// Detaching marks the descriptor closed, so a later close skips release and wait;
		// detaching is refused unless the handle reports an archive.
		if(!handle.hasArchive()) throw new IllegalStateException("Detach FD is not supported");
		closed = true;
		if (archive.stream == this) archive.stream = null;
		return super.detachFd();
	}

	@Override
	public final long getStatSize()
	{
		long size = handle.onGetSize();
		// A size of zero or less is reported as -1, meaning unknown.
		return size <= 0 ? -1 : size;
	}
}
