/*
 * Static helpers, one per argument type, that each call toString on a non-null argument and
 * discard the result. A null argument does nothing, and none of them returns a value.
 */
package app.task;

import android.graphics.Rect;
import android.net.Uri;

import app.browse.ArchivePath;

public final class NullSafeLog {

    public static void logRect(Rect object) {
        if (object != null) {
            object.toString();
        }
    }

    public static void logUri(Uri uri) {
        if (uri != null) {
            uri.toString();
        }
    }

    public static void logPath(ArchivePath path) {
        if (path != null) {
            path.toString();
        }
    }

    public static void logText(CharSequence text) {
        if (text != null) {
            text.toString();
        }
    }

    public static void logObject(Object object) {
        if (object != null) {
            object.toString();
        }
    }
}
