package ru.dornezo.zarchiver;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part: a device's ContentResolver always hands a provider its query as a Bundle; Robolectric
 * passes the old five-argument form, which a DocumentsProvider refuses. This passes the Bundle.
 */
@Implements(ContentResolver.class)
public class DocumentsQueryShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return query(uri, projection, selection, args, sort, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort, CancellationSignal signal) {
        ContentProvider cp = getProvider(uri);
        if (cp == null)
            return super.query(uri, projection, selection, args, sort, signal);
        return cp.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), signal);
    }
}
