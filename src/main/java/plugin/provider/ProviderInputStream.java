/*
 * Reads a plugin file through the descriptor the provider handed out. It counts the bytes read so
 * that available() can report what is left of a known length, and it closes the descriptor and the
 * provider client together.
 */
package plugin.provider;

import android.content.ContentProviderClient;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.browse.ArchivePath;

import java.io.FileInputStream;
import java.io.IOException;

public final class ProviderInputStream extends FileInputStream {

	public final ContentProviderClient client;
	public final ParcelFileDescriptor descriptor;
	public final ArchivePath location;
	public long bytesRead;

	/**
	 * The expected total length; 0 or less means unknown, and close sets it to 0.
	 */
	public long remaining;

	public ProviderInputStream(ContentProviderClient client, ArchivePath location,
							   ParcelFileDescriptor descriptor, long remaining) {
		super(descriptor.getFileDescriptor());
		this.client = client;
		this.descriptor = descriptor;
		this.location = location;
		this.remaining = remaining;
	}

	public final int available() {
		if (remaining <= 0)
			return 0;
		else {
			// For example, remaining 5,000,000,000 with bytesRead 0 gives Integer.MAX_VALUE, since
			// an int cannot hold the difference.
			long avail = remaining - bytesRead;
			if (avail > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			} else {
				return (int) avail;
			}
		}
	}

	public final void close() throws IOException {
		ParcelFileDescriptor descriptor = this.descriptor;
		ContentProviderClient client = this.client;
		try {
			// The finally block frees the descriptor and the client even if the stream close
			// throws.
			super.close();
		} finally {
			remaining = 0;
			descriptor.close();
			if (Build.VERSION.SDK_INT >= 24)
				client.close();
			else
				client.release();
		}
	}

	public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		try {
			int bytes = super.read(buffer, byteOffset, byteCount);
			if (bytes > 0)
				bytesRead += bytes;
			return bytes;
		} catch (IOException ioe) {
			// Replaces the raw I/O error with the provider's own message when it has one.
			String message = PluginProvider.getError(location);
			if (message != null)
				throw new IOException(message);
			throw ioe;
		}
	}

	public final long skip(long byteCount) throws IOException {
		final long skipped = super.skip(byteCount);
		if (skipped > 0)
			bytesRead += skipped;
		return skipped;
	}
}
