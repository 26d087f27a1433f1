package ru.dornezo.zarchiver.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.browse.ArchivePath;
import app.util2.IntentHelper;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.MediaShadows;
import ru.dornezo.zarchiver.ProxyFdShadow;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;

/** Files handed to other apps: archive entries (with password tokens) and local files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProxyFdShadow.class, MediaShadows.Os.class})
public class ProvidersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ContentResolver cr;
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    static String read(ContentResolver cr, Uri uri) throws Exception {
        try (InputStream in = cr.openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
    }

    /** Taps the entry in the main screen's list and waits for the list or the path to change. */
    private static void tap(ZArchiver za, String name) {
        String at = za.currentState().currentPath.toString();
        Host.click(za, name);
        Host.waitFor(() -> !za.currentState().currentPath.toString().equals(at));
    }

    @Test
    public void archiveEntryTappedOnTheMainScreenIsReadThroughTheUriTheAppHandsOut() throws Exception {
        File zip = new File(Host.setUpStorage(), "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("hello entry".getBytes(StandardCharsets.UTF_8));
        }
        ZArchiver za = Host.startMain();
        tap(za, "a.zip");
        tap(za, "docs");
        tap(za, "a.txt");
        Uri uri = Host.startedActivity().getData();

        assertEquals("ru.dornezo.zarchiver.archive", uri.getAuthority());
        assertEquals("hello entry", read(cr, uri));
        assertEquals("a.txt", displayName(cr, uri));
        assertEquals("text/plain", cr.getType(uri));
    }

    @Test
    public void passwordTravelsAsTokenThatExpiresAfterThreeHours() throws Exception {
        File src = tmp.newFile("secret.txt");
        Files.write(src.toPath(), "top secret".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "locked.zip");
        assertTrue(C2JBridge.load());
        assertTrue(C2JBridge.cCompress(1, zip.getPath(), "-pP4ss w0rd", src.getPath(), null));
        ArchivePath entry = new ArchivePath("arch", zip.getPath(), "/secret.txt");

        Uri uri = IntentHelper.buildUri(app, entry, 10, "P4ss w0rd");
        assertTrue(uri.getFragment().startsWith("DP"));
        assertFalse(uri.toString().contains("P4ss"));
        assertEquals("top secret", read(cr, uri));
        // without the token the entry can't be opened
        assertThrows(Exception.class, () -> read(cr, uri.buildUpon().fragment(null).build()));

        // a stamp made five hours "earlier": built on a clock five hours behind
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        Uri old = IntentHelper.buildUri(app, entry, 10, "P4ss w0rd");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> read(cr, old));
        assertEquals("Password expired", e.getMessage());
    }

    @Test
    public void localFileBytesAndNameThroughFileProvider() throws Exception {
        File f = tmp.newFile("note.txt");
        Files.write(f.toPath(), "local bytes".getBytes(StandardCharsets.UTF_8));
        Uri uri = IntentHelper.buildUri(app, new ArchivePath(f.getPath()), 0, null);

        assertEquals("ru.dornezo.zarchiver.external", uri.getAuthority());
        assertEquals("local bytes", read(cr, uri));
        assertEquals("note.txt", displayName(cr, uri));
        assertEquals("text/plain", cr.getType(uri));
    }

    @Test
    public void writeAccessIsRefused() throws Exception {
        File zip = tmp.newFile("w.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("x.txt"));
        }
        Uri entry = IntentHelper.buildUri(app, new ArchivePath("arch", zip.getPath(), "/x.txt"), 0, null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cr.openOutputStream(entry));
        assertTrue(e.getMessage().contains("Pro version"));

        // a file in the app's own folders is served read-only
        File own = new File(app.getCacheDir(), "own.txt");
        Files.write(own.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Uri local = IntentHelper.buildUri(app, new ArchivePath(own.getPath()), 0, null);
        assertEquals("x", read(cr, local));
        e = assertThrows(IllegalArgumentException.class, () -> cr.openOutputStream(local));
        assertTrue(e.getMessage().contains("Pro version"));
    }
}
