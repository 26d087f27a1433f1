package stream;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.task.BitFlags;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

/**
 * Writes a document first into the app's cache folder on the volume (SAF.openOutputStream on
 * API 30-33, where trees under Android/ can't take new files directly) and, on close, moves it
 * into the target folder, replacing the document of that name when one existed.
 */
public final class CacheOutputStream extends FilterOutputStream {
	public final Uri file;
	public final Uri parent;
	public final String targetPath;
	public final boolean replace;
	private boolean closed;

	public CacheOutputStream(OutputStream out, Uri file, Uri parent, String targetPath, boolean replace) {
		super(out);
		this.file = file;
		this.parent = parent;
		this.targetPath = targetPath;
		this.replace = replace;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (closed)
			return;
		closed = true;
		super.close();
		String id = DocumentsContract.getDocumentId(file);
		String name = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
		try {
			if (replace)
				SAF.remove(BitFlags.joinPath(targetPath, name));
			Uri target = SAF.resolveUri(0, targetPath);
			if (DocumentsContract.moveDocument(ZApp.getResolver(), file, parent, target) == null)
				throw new IOException("Failed to move " + name + " to " + targetPath);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
