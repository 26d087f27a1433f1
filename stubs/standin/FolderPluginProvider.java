/*
 * Stand-in for a file plugin, which is another app: a content provider whose authority is the
 * plugin's package name, backed by folders of the host (one per account). It answers what the
 * app sends (PluginProvider, PluginFile, the provider streams): the "get=accounts" and
 * "get=files" queries, openFile, and the calls mkdir, remove, rename, copy, move, disk, error
 * and flush, each answering "_ret" 0 on success. Tests and the start register it
 * (Robolectric.setupContentProvider, plus a PLUGIN_APPLICATION activity in ShadowPackageManager)
 * and add accounts with mount(account, name, flags, dir).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps mounted accounts in one static map that every instance shares and that the class lock
 * guards, so mount must run before the provider is asked about an account. Each request names its
 * account: the URI fragment for queries and openFile, and the "_account" extra for calls. toFile
 * then resolves the URI path under that account's folder, and refuses an unmounted account or a
 * path containing "..". query and call catch a refused path and keep its message in the static
 * lastError. call answers "_ret" -1 when its operation fails, and a later "error" call returns the
 * last recorded text.
 */
public class FolderPluginProvider extends ContentProvider {
    private static final class Account {
        final String name;
        final int flags;
        final File dir;

        Account(String name, int flags, File dir) {
            this.name = name;
            this.flags = flags;
            this.dir = dir;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    public static String lastError;

    public static synchronized void mount(String account, String name, int flags, File dir) {
        ACCOUNTS.put(account, new Account(name, flags, dir));
    }

    public static synchronized void unmountAll() {
        ACCOUNTS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static synchronized File toFile(String account, Uri uri) throws FileNotFoundException {
        Account a = account == null ? null : ACCOUNTS.get(account);
        String path = uri == null ? null : uri.getPath();
        if (a == null || path == null || path.contains(".."))
            throw new FileNotFoundException("No such account or path: " + account + " " + path);
        return path.equals("/") || path.isEmpty() ? a.dir : new File(a.dir, path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            if ("get=accounts".equals(selection)) {
                MatrixCursor c = new MatrixCursor(new String[]{"_name", "_id", "_flags"});
                synchronized (FolderPluginProvider.class) {
                    for (Map.Entry<String, Account> e : ACCOUNTS.entrySet())
                        c.addRow(new Object[]{e.getValue().name, e.getKey(), e.getValue().flags});
                }
                return c;
            }
            if ("get=files".equals(selection)) {
                File[] children = toFile(uri.getFragment(), uri).listFiles();
                if (children == null)
                    return null;
                MatrixCursor c = new MatrixCursor(new String[]{"_name", "_id", "_size", "_dir", "_last_mod"});
                for (File f : children)
                    c.addRow(new Object[]{f.getName(), f.getName(), f.isDirectory() ? 0L : f.length(),
                            f.isDirectory() ? 1 : 0, f.lastModified()});
                return c;
            }
        } catch (FileNotFoundException e) {
            lastError = e.getMessage();
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = toFile(uri.getFragment(), uri);
        if (mode.contains("w") && !f.exists()) {
            try {
                if (!f.createNewFile())
                    throw new FileNotFoundException(f.getPath());
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        boolean ok = false;
        Bundle out = new Bundle();
        try {
            String account = extras.getString("_account");
            if ("error".equals(method)) {
                out.putString("_text", lastError);
                out.putInt("_ret", 0);
                return out;
            }
            File f = toFile(account, extras.getParcelable("_uri"));
            String name = extras.getString("_name");
            switch (method) {
                case "mkdir":
                    ok = new File(f, name).mkdir();
                    break;
                case "remove":
                    ok = deleteTree(f);
                    break;
                case "rename":
                    ok = f.renameTo(new File(f.getParentFile(), name));
                    break;
                case "copy":
                case "move": {
                    File to = new File(toFile(account, extras.getParcelable("_uri_to")), f.getName());
                    ok = !to.exists() && ("move".equals(method) ? f.renameTo(to) : copyTree(f, to));
                    break;
                }
                case "disk": {
                    StatFs st = new StatFs(f.getPath());
                    out.putString("_fs_type", "folder");
                    out.putLong("_free", st.getAvailableBytes());
                    out.putLong("_used", st.getTotalBytes() - st.getFreeBytes());
                    ok = true;
                    break;
                }
                case "flush":
                    ok = f.exists();
                    break;
                default:
                    break;
            }
            if (!ok)
                lastError = method + " failed: " + f;
        } catch (IOException e) {
            lastError = e.getMessage();
        }
        out.putInt("_ret", ok ? 0 : -1);
        return out;
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        return f.delete();
    }

    private static boolean copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir())
                return false;
            File[] children = from.listFiles();
            if (children != null)
                for (File c : children)
                    if (!copyTree(c, new File(to, c.getName())))
                        return false;
            return true;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
