/*
 * Input stream over a file descriptor adopted for one archive entry, counting bytes read and
 * skipped so available() can report what remains of the known length. Closing clears the archive's
 * current-stream slot, closes the stream and descriptor, waits on the archive for this entry, and
 * closes the archive as well when archiveOwned is set.
 */
package app.archive;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import ru.dornezo.zarchiver.archiver.NArc;

public final class ArchiveEntryStream extends FileInputStream
{
	public final ParcelFileDescriptor descriptor;
	public final NArc archive;
	public final long entryId;
	public long length;
	public boolean archiveOwned;

	public volatile boolean closed;

	public long bytesRead;

	/**
	 * adoptFd takes ownership of the raw fd, so closing the descriptor closes that fd.
	 */
	public ArchiveEntryStream(NArc archive, int fd, long length, long entryId)
	{
		this(archive, ParcelFileDescriptor.adoptFd(fd), length, entryId);
	}

	private ArchiveEntryStream(NArc archive, ParcelFileDescriptor descriptor, long length, long entryId)
	{
		super(descriptor.getFileDescriptor());
		this.archive = archive;
		this.descriptor = descriptor;
		bytesRead = 0;
		this.length = length;
		this.entryId = entryId;
		archiveOwned = false;
		closed = false;
	}


	@Override
	public final int available()
	{
		// A length of zero or less means unknown or already closed, so nothing is reported.
		if (length <= 0) return 0;
		long available = length - bytesRead;
		// Clamped to int, e.g. length 3,000,000,000 with 0 read gives Integer.MAX_VALUE.
		return (available > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)available;
	}

	@Override
	public final void close() throws IOException
	{
		synchronized (this)
		{
			if (closed) return;
			closed = true;
		}
		if (archive.stream == this) archive.stream = null;
		try
		{
			super.close();
		}
		finally
		{
			// Runs even if super.close throws; zeroing length makes later available() calls return
			// 0.
			length = 0;
			descriptor.close();
			archive.waitEndStream(entryId);
		}
		// Reached only when super.close did not throw, and only after the wait for the entry has
		// finished.
		if (archiveOwned) archive.close();
	}

	@Override
	public final int read(byte[] buffer, int offset, int count) throws IOException
	{
		int result = super.read(buffer, offset, count);
		if (result > 0) bytesRead += result;
		return result;
	}

	@Override
	public final long skip(long byteCount) throws IOException
	{
		long result = super.skip(byteCount);
		if (result > 0) bytesRead += result;
		return result;
	}
}
