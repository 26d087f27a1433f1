/*
 * Writes a plugin file through a descriptor supplied by the provider; close asks the provider to
 * commit the data and turns a failed commit into an IOException.
 */
package plugin.provider;

import android.content.ContentProviderClient;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.browse.ArchivePath;

import java.io.FileOutputStream;
import java.io.IOException;

public final class ProviderOutputStream extends FileOutputStream {
	public final ArchivePath location;
	public final ContentProviderClient client;
	public final ParcelFileDescriptor descriptor;

	public ProviderOutputStream(ContentProviderClient client, ArchivePath location, ParcelFileDescriptor descriptor) {
		super(descriptor.getFileDescriptor());
		this.client = client;
		this.descriptor = descriptor;
		this.location = location;
	}

	@Override
	public void close() throws IOException {
		ContentProviderClient pcp = client;
		Bundle bundle;
		boolean fResult=false;
		try {
			bundle = new Bundle();
			bundle.putString("_account", location.fragment);
			bundle.putParcelable("_uri", PluginProvider.buildUri(location));
			// The flush is sent before the descriptor is closed; a null reply or an exception
			// leaves fResult false.
			bundle = pcp.call("flush", null, bundle);
			if(null!=bundle)
				fResult = bundle.getInt("_ret")==0;
		} catch (Exception e) {
			// a failed flush is reported below
		}
		descriptor.close();
		super.close();
		if (Build.VERSION.SDK_INT >= 24)
			pcp.close();
		else
			pcp.release();
		// Thrown only after the descriptor and the client are freed, so a failed flush does not
		// leave them open.
		if(!fResult)
			throw new IOException("PUT file error!");
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		try {
			super.write(buffer, byteOffset, byteCount);
		} catch(IOException ioe) {
			// As with reads, the provider's error text replaces the generic exception when there
			// is one.
			String message = PluginProvider.getError(location);
			if(null!=message)
				throw new IOException(message);
			throw ioe;
		}
	}
}
