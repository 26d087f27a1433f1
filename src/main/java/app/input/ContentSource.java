/*
 * Holds an opened content reference, either a URI with a display name and file descriptor or only
 * a message; both constructors set ready to true and size to -1.
 */
package app.input;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

public final class ContentSource {
	public final Uri uri;
	public final String name;
	public final String message;
	public final ParcelFileDescriptor descriptor;
	public boolean ready;
	/**
	 * Stays -1 until something assigns it; neither constructor reads a size from the descriptor.
	 */
	public long size;

	public ContentSource(Uri uri, String name, ParcelFileDescriptor descriptor) {
		this.uri = uri;
		this.name = name;
		this.descriptor = descriptor;
		this.message = null;
		this.ready = true;
		this.size = -1;
	}

	public ContentSource(String message) {
		this.uri = null;
		this.name = null;
		this.message = message;
		this.descriptor = null;
		this.ready = true;
		this.size = -1;
	}
}
