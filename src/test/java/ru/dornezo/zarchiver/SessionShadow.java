/*
 * Stands in for the installer session: openWrite passes each stream through to the Robolectric
 * session while keeping a copy of every byte, and commit takes a snapshot of those copies. The
 * snapshot is appended to the shared COMMITTED list, checked with the platform's lite APK parser,
 * and the resulting status is posted to the main looper for the app's receiver. Streams have to be
 * written before commit, and the status only arrives once the main looper runs.
 */
package ru.dornezo.zarchiver;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.parsing.ApkLite;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Host stand-in for the platform installer's session (Robolectric's drops the written bytes and
 * sends no status): it keeps what the session wrote, and on commit checks the files as the
 * system does (each parses as a package, all of one package name, one of them the base) and sends the
 * status to the app's receiver. Use with @Config(shadows = SessionShadow.class).
 */
@Implements(PackageInstaller.Session.class)
public class SessionShadow extends ShadowPackageInstaller.ShadowSession {
    /** The files of each committed session by stream name, in commit order. */
    public static final List<Map<String, byte[]>> COMMITTED = new ArrayList<>();

    /**
     * Keyed by stream name in the order streams are opened; opening a name a second time replaces
     * its earlier copy.
     */
    private final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<>();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        // Bytes still go to the superclass stream, so Robolectric's own session keeps working next
        // to the copy.
        OutputStream inner = super.openWrite(name, offset, length);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        written.put(name, copy);
        // FilterOutputStream's write(byte[]) calls the three-argument write, so both overrides
        // together catch every write; flush and close go to the inner stream.
        return new FilterOutputStream(inner) {
            @Override
            public void write(int b) throws IOException {
                copy.write(b);
                inner.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                copy.write(b, off, len);
                inner.write(b, off, len);
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The bytes are copied out at commit time, so later writes to the buffers do not change
        // what was committed.
        written.forEach((name, out) -> files.put(name, out.toByteArray()));
        // COMMITTED is static and shared by every session, so additions are made under its lock.
        synchronized (COMMITTED) {
            COMMITTED.add(files);
        }
        // The check runs now, on the caller's thread, and only the delivery of the result waits
        // for the main looper.
        Intent status = check(files);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Each file is written to a temp file and parsed. A read failure, a parse error or a package
     * name that differs from the files before it fails at once with that file's name. Files with
     * no split name count as bases, and exactly one is allowed: a base plus a split of one package
     * succeeds, two bases give "2 base packages", and an empty session gives 0 bases and a null
     * package.
     */
    private static Intent check(Map<String, byte[]> files) {
        String pkg = null;
        int bases = 0;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            ParseResult<ApkLite> apk;
            try {
                File copy = File.createTempFile("session", ".apk");
                Files.write(copy.toPath(), file.getValue());
                apk = ApkLiteParseUtils.parseApkLite(ParseTypeImpl.forDefaultParsing().reset(), copy, 0);
                copy.delete();
            } catch (IOException e) {
                apk = null;
            }
            if (apk == null || apk.isError() || (pkg != null && !pkg.equals(apk.getResult().getPackageName())))
                return status(PackageInstaller.STATUS_FAILURE_INVALID, null, "INSTALL_PARSE_FAILED_NOT_APK: " + file.getKey());
            pkg = apk.getResult().getPackageName();
            if (apk.getResult().getSplitName() == null)
                bases++;
        }
        if (bases != 1)
            return status(PackageInstaller.STATUS_FAILURE_INVALID, pkg, "INSTALL_FAILED_INVALID_APK: " + bases + " base packages");
        return status(PackageInstaller.STATUS_SUCCESS, pkg, "INSTALL_SUCCEEDED");
    }

    /**
     * The package extra can be null, for a parse failure or for an empty session.
     */
    private static Intent status(int status, String pkg, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }
}
