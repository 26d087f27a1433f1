/*
 * Strategy that turns a ContentSource into a Bitmap and passes errno and missing-file failures on
 * to the caller.
 */
package util.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.system.ErrnoException;

import java.io.FileNotFoundException;

import app.input.ContentSource;

public interface BitmapLoader {
    Bitmap load(Context context, ContentSource src) throws ErrnoException, FileNotFoundException;
}
