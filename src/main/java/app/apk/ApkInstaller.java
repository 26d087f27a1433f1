/*
 * Installs Android packages and draws their icons from archive files. Each public install path
 * first checks the install-packages permission; when it is missing, it throws
 * PermissionPromptException carrying an intent for the permission dialog. Otherwise installApk and
 * installFiles go through installApks, while installXapk reads the .apk entries of a zip directly.
 * Both open a full-install session, stream each package in through copyIntoSession and commit with
 * a result intent. installExpansions reads an XAPK manifest.json and hands its external-storage
 * expansion archives to the archive service, and the icon helpers decode a bitmap or compose one
 * from binary XML layers.
 */
package app.apk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

import ru.dornezo.zarchiver.ArchiveServiceClient;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.activity.InstallApkDlg;
import ru.dornezo.zarchiver.archiver.NArc;
import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.service.ArchiverServiceConnect;

import xx.helldevs.hellarchiver.R;

public final class ApkInstaller {

    /**
     * Thrown in place of installing when the app may not install packages on API 26 and up; intent
     * opens the permission dialog and carries the package paths as extras, either apk_path or
     * dir_path with name_list.
     */
    public static final class PermissionPromptException extends Exception {
        public final Intent intent;
        public PermissionPromptException(Intent intent) { this.intent = intent; }
    }

    /**
     * Raised by installExpansions when manifest.json can't be read or its JSON is malformed; the
     * message names the cause.
     */
    public static final class XapkException extends Exception {
        public XapkException(String message) { super(message); }
    }

    /**
     * Abandons every session this app owns with the package installer. One try wraps the whole
     * loop, so the first abandon that throws stops the rest, and the error is swallowed.
     */
    public static void abandonSessions(Context context) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
            for (PackageInstaller.SessionInfo info : sessions) {
                installer.abandonSession(info.getSessionId());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Renders a background and a foreground layer into a square ARGB bitmap of iconSize pixels; on
     * API 26 and up AdaptiveIconDrawable applies the device's icon mask, while below that the
     * layers are drawn unmasked.
     */
    public static Bitmap composeIcon(Drawable background, Drawable foreground, int iconSize) {
        if (Build.VERSION.SDK_INT >= 26) {
            AdaptiveIconDrawable adaptiveIconDrawable = new AdaptiveIconDrawable(background, foreground);
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            adaptiveIconDrawable.setBounds(0, 0, iconSize, iconSize);
            adaptiveIconDrawable.draw(canvas);
            return bitmap;
        } else {
            // before API 26 the layers are drawn directly, scaled by 1.6 around the centre
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Integer division: an iconSize of 96 gives a centre of 48, and 97 also gives 48.
            float focus = iconSize / 2;
            // 1 / .625 is 1.6, so with iconSize 96 each layer spans 153.6 pixels around the centre
            // and only its middle 62.5%, 60 of its 96 pixels, stays inside the bitmap.
            canvas.scale(1 / .625f, 1 / .625f, focus, focus);
            // loadIconBitmap passes a null background when an XML icon names no layers, and this
            // branch then draws the foreground alone.
            if(background != null) {
                background.setBounds(0, 0, iconSize, iconSize);
                background.draw(canvas);
            }
            foreground.setBounds(0, 0, iconSize, iconSize);
            foreground.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Turns one icon layer into a Drawable: XML bytes are inflated through parseBinaryXml, other
     * bytes under res/ are decoded as a bitmap, and in every other case the path itself is read as
     * a hex color. Any failure, including a path that is not hex, gives null.
     */
    public static Drawable loadDrawable(apkfile.PackageSource source, String path, byte[] data) {
        try {
            if ((data != null) && path.endsWith(".xml")) {
                return parseBinaryXml(source, data);
            }
            if ((data != null) && path.startsWith("res/")) {
                return new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
            // otherwise the value is a hex RGB color
            long color = Long.parseLong(path, 16);
            return new ColorDrawable((int)color | 0xFF000000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Produces the icon of a parsed package, or null. It runs only when the package reports an
     * adaptive icon with a foreground; on API 24 and up the XML icon entries are tried first, then
     * the first readable non-XML entry is decoded as a plain bitmap. Any exception ends in null.
     */
    public static Bitmap loadIconBitmap(apkfile.PackageSource source, int iconSize) {
        try {
            if ((source.adaptiveInfo == null ? 0 : source.adaptiveInfo.foreground == null ? 0 : 1) != 0) {
                List<app.icon.IconPath> iconPaths = source.iconPaths;
                if (!iconPaths.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        for (app.icon.IconPath item : iconPaths) {
                            String path = item.path;
                            if (path.endsWith(".xml")) {
                                byte[] data = source.readEntry(path);
                                if (data != null) {
                                    // The handler collects the foreground and background
                                    // references found while the parser walks the XML chunks; the
                                    // parser is given the package's resource table and the US
                                    // locale.
                                    app.axml.DrawableTagHandler handler = new app.axml.DrawableTagHandler();
                                    ByteBuffer buffer = ByteBuffer.wrap(data);
                                    app.axml.BinaryXmlParser parser = new app.axml.BinaryXmlParser(buffer, source.resources);
                                    if(Locale.US != null) {
                                        parser.locale = Locale.US;
                                    }
                                    parser.listener = handler;
                                    parser.parseChunks();
                                    String foreground = handler.foreground;
                                    String background = handler.background;
                                    // With no layer references the XML is treated as one whole
                                    // drawable, inflated and drawn as a foreground without
                                    // background.
                                    if (foreground == null && background == null) {
                                        app.attr.DrawableInflater inflater = parseBinaryXml(source, data);
                                        if (inflater != null) {
                                            return composeIcon(null, inflater, iconSize);
                                        }
                                    } else {
                                        if (foreground != null) {
                                            byte[] fgData = source.readEntry(foreground);
                                            if (fgData != null) {
                                                Drawable fgDrawable = loadDrawable(source, foreground, fgData);
                                                if (fgDrawable != null) {
                                                    // A background that reads no bytes sends
                                                    // loadDrawable down its color branch, so a name that
                                                    // is not hex yields a null background layer rather
                                                    // than stopping the icon.
                                                    byte[] bgData = source.readEntry(background);
                                                    Drawable bgDrawable = loadDrawable(source, background, bgData);
                                                    return composeIcon(bgDrawable, fgDrawable, iconSize);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Fallback, and the only path below API 24: the first raster entry whose bytes
                    // can be read is returned decoded, even when decoding gives null, without
                    // trying later entries.
                    for (app.icon.IconPath item : iconPaths) {
                        String path = item.path;
                        if (!path.endsWith(".xml")) {
                            byte[] data = source.readEntry(path);
                            if (data != null) {
                                return BitmapFactory.decodeByteArray(data, 0, data.length);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Icon for an archive file: a root icon.png wins; otherwise the first entry, in zip order,
     * whose name ends in .apk and does not start with split_ is parsed and its icon rendered. The
     * zip and the parsed package are both closed in finally, and any error returns null.
     */
    public static Bitmap loadApkIcon(int iconSize, String zipFile) {
        Bitmap result = null;
        ZipFile zip = null;
        apkfile.PackageSource parser = null;

        try {
            zip = new ZipFile(new File(zipFile), ZipFile.OPEN_READ);
            ZipEntry ze = zip.getEntry("icon.png");
            if (ze != null) {
                result = BitmapFactory.decodeStream(zip.getInputStream(ze));
            } else {
                Enumeration<? extends ZipEntry> iter = zip.entries();
                while (iter.hasMoreElements()) {
                    ze = iter.nextElement();
                    String entryName = ze.getName();
                    // In a set of base.apk and split_config.arm64_v8a.apk, base.apk is chosen; the
                    // test is on the full stored name, so an entry inside a folder is not excluded
                    // by its split_ file name.
                    if (!entryName.startsWith("split_") && entryName.endsWith(".apk")) {
                        parser = new apkfile.PackageSource(zip.getInputStream(ze), 1);
                        break;
                    }
                }
                if (parser != null) {
                    result = loadIconBitmap(parser, iconSize);
                }
            }
        } catch (Exception ignored) {
        } finally {
            io.norvania.IoUtils.closeQuietly(zip);
            io.norvania.IoUtils.closeQuietly(parser);
        }

        return result;
    }

    /**
     * Decodes only a root icon.png; returns null when it is absent or the zip can't be read.
     */
    public static Bitmap loadIconPng(String zipFile) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(new File(zipFile), ZipFile.OPEN_READ);
            ZipEntry ze = zip.getEntry("icon.png");
            if (ze != null) {
                return BitmapFactory.decodeStream(zip.getInputStream(ze));
            }
        } catch (Exception ignored) {
        } finally {
            io.norvania.IoUtils.closeQuietly(zip);
        }
        return null;
    }

    /**
     * Installs one APK as a one-package session once the permission check passes, returning
     * installApks' result.
     */
    public static boolean installApk(app.browse.ArchivePath apk) throws PermissionPromptException {

        // without the install permission, hand back an intent for the dialog that asks for it
        if ((Build.VERSION.SDK_INT >= 26) && !app.util.PermissionUtils.canInstallPackages()) {
            Intent intent = new Intent(ZApp.instance, InstallApkDlg.class);
            intent.putExtra("apk_path", apk);
            throw new PermissionPromptException(intent);
        }
        return installApks(apk, new app.browse.ArchivePath[]{ apk });
    }

    /**
     * Copies in into a new stream of the session; a size of 0 or less is passed as -1, unknown.
     * Data is flushed to disk before the stream is closed so the commit sees the complete file.
     * Both streams are closed on an error too.
     */
    private static void copyIntoSession(PackageInstaller.Session session, String name, long size, InputStream in, byte[] buffer) throws java.io.IOException {
        OutputStream out = null;
        try {
            out = session.openWrite(name, 0, size <= 0 ? -1 : size);
            int length;
            // read returns -1 at the end of the stream; a 0 return writes an empty chunk and
            // reading continues.
            while ((length = in.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
            }
            session.fsync(out);
            in.close();
            out.close();
        } catch (Throwable t) {
            io.norvania.IoUtils.closeQuietly(in);
            io.norvania.IoUtils.closeQuietly(out);
            // Rethrowing lets the calling install method abandon the whole session.
            throw t;
        }
    }

    /**
     * Installs the packages as one session, uri being the package whose location goes into the
     * result intent. Returns true once the session is committed, while the install outcome arrives
     * later through that intent. Any Throwable abandons and closes the session and gives false.
     */
    public static boolean installApks(app.browse.ArchivePath uri, app.browse.ArchivePath[] packages) {

        PackageInstaller.Session session = null;
        PackageInstaller installer = null;
        // 0 marks that no session exists yet, which the failure path checks before abandoning by
        // id.
        int sessionId = 0;
        try {
            Context context = ZApp.instance;
            installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if(Build.VERSION.SDK_INT >= 26) {
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            }
            if (Build.VERSION.SDK_INT >= 33) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
            }

            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);

            // setting total file size
            long packageSize = 0;
            for(app.browse.ArchivePath item : packages) {
                app.browse.ArchiveFile file = app.browse.ArchiveFile.fileFor(item);
                // A file reporting 0 or a negative length adds nothing, so 10 MB and -1 give a
                // size hint of 10 MB.
                long fileSize = file.length();
                if (fileSize > 0) {
                    packageSize += fileSize;
                }
            }
            params.setSize(packageSize);
            // One 64 KiB buffer is shared by every copy in this session.
            byte[] buffer = new byte[64 * 1024];

            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            ZApp za = ZApp.instance;
            if(za != null) {
                // Called once the session exists and before any data is written.
                za.onInstallStarted();
            }
            for (app.browse.ArchivePath item : packages) {
                app.browse.ArchiveFile file = app.browse.ArchiveFile.fileFor(item);
                // Stream names come from display names and must differ within one session.
                copyIntoSession(session, item.getDisplayName(), file.length(), file.openInputStream(), buffer);
            }

            // The result intent targets this activity with the fixed action and the package's URI
            // as data.
            Intent intent = new Intent("ru.dornezo.zarchiver.APP_INSTALL_RESULT",
                    uri.toUri(), context, ZArchiver.class);
            // FLAG_MUTABLE lets the installer add its status extras when the intent fires;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
            // code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );

            session.commit(pendingIntent.getIntentSender());
            // Closing after commit only releases this process's handle on the session; the
            // committed install continues.
            session.close();
            return true;
        } catch (Throwable error) {
            // Both abandon calls run, the first through the open session and the second by id,
            // which also covers openSession failing after createSession succeeded; either may fail
            // silently.
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ignored) {}
            }
            if (installer != null && sessionId != 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {}
            }
            if (session != null) {
                session.close();
            }
        }
        return false;

    }

    /**
     * Installs the named APK files of one folder as a single split set, each name resolved
     * relative to dir. A null folder returns false, and an empty name array throws an index
     * exception from apkNames[0] that is not caught here.
     */
    public static boolean installFiles(app.browse.ArchivePath dir, String[] apkNames) throws PermissionPromptException {
        if(dir == null) {
            return false;
        }

        // without the install permission, hand back an intent for the dialog that asks for it
        if ((Build.VERSION.SDK_INT >= 26) && !app.util.PermissionUtils.canInstallPackages()) {
            Intent intent = new Intent(ZApp.instance, InstallApkDlg.class);
            intent.putExtra("dir_path", dir);
            intent.putExtra("name_list", apkNames);
            throw new PermissionPromptException(intent);
        }

        // the longest name stands for the whole set
        String packageName = apkNames[0];
        ArrayList<app.browse.ArchivePath> packages = new ArrayList<>(apkNames.length);
        for (String apk : apkNames) {
            if (packageName.length() < apk.length()) {
                packageName = apk;
            }
            packages.add(new app.browse.ArchivePath(apk, dir));
        }

        // PackageInstaller exists only from API 21, so below that a message is shown and false
        // returned.
        if(Build.VERSION.SDK_INT < 21){
            ZApp.showMessage(R.string.ERROR_UNSUPORTED_METOD);
            return false;
        }

        return installApks(new app.browse.ArchivePath(packageName, dir),
                packages.toArray(new app.browse.ArchivePath[0]));
    }

    /**
     * Installs every .apk entry of a zip bundle as one session, with clazz as the activity that
     * receives the result intent. Returns true after commit, false when the zip can't be opened or
     * anything throws; expansion files are left to installExpansions.
     */
    public static boolean installXapk(app.browse.ArchivePath packagePath, Class<?> clazz) throws PermissionPromptException {
        // without the install permission, hand back an intent for the dialog that asks for it
        if ((Build.VERSION.SDK_INT >= 26) && !app.util.PermissionUtils.canInstallPackages()) {
            Intent intent = new Intent(ZApp.instance, InstallApkDlg.class);
            intent.putExtra("apk_path", packagePath);
            throw new PermissionPromptException(intent);
        }
        PackageInstaller installer = null;
        NArc archive = null;
        PackageInstaller.Session session = null;
        int sessionId = 0;
        try {
            Context context = ZApp.instance;
            installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if(Build.VERSION.SDK_INT >= 26) {
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            }
            if (Build.VERSION.SDK_INT >= 33) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE);
            }

            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);

            // setting total file size
            long packageSize = 0;

            byte[] buffer = new byte[64 * 1024];


            // Returning here happens before any session exists, so there is nothing to abandon.
            archive = NArc.openZip(packagePath.getRealPath());
            if (archive == null) {
                return false;
            }
            // Two passes over the items: the first sums the sizes of .apk entries for the size
            // hint, the second streams them; both skip null items and null paths.
            int count = archive.getItemCount();
            for (int i = 0; i < count; ++i) {
                NArc.NArcItem archiveItem = archive.getItem(i);
                if (archiveItem == null) continue;
                String path = archiveItem.getPath();
                if (path == null) continue;
                if (path.endsWith(".apk")) {
                    long size = archiveItem.getSize();
                    if (size > 0) {
                        packageSize += size;
                    }
                }
            }
            params.setSize(packageSize);

            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            ZApp za = ZApp.instance;
            if(za != null) {
                za.onInstallStarted();
            }

            for (int i = 0; i < count; ++i) {
                NArc.NArcItem archiveItem = archive.getItem(i);
                if (archiveItem == null) continue;
                String path = archiveItem.getPath();
                if (path == null) continue;

                if (path.endsWith(".apk")) {
                    // The full entry path, folders included, names the stream inside the session.
                    copyIntoSession(session, path, archiveItem.getSize(), archive.getStream(i, path), buffer);
                }
            }

            Intent intent = new Intent("ru.dornezo.zarchiver.APP_INSTALL_RESULT",
                    packagePath.toUri(), context, clazz);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );

            session.commit(pendingIntent.getIntentSender());
            // On success the archive and session are closed here; the catch closes them on
            // failure.
            archive.close();
            session.close();
            return true;
        } catch (Throwable error) {
            if (session != null) {
                try {
                    session.abandon();
                } catch (Exception ignored) {}
            }
            if (installer != null && sessionId != 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {}
            }
            if (archive != null) {
                archive.close();
            }
            if (session != null) {
                session.close();
            }
        }
        return false;

    }

    /**
     * Parses compiled binary XML with the platform's hidden XmlBlock class through reflection,
     * then inflates it as a drawable, with a resource context when the package has a resource
     * table. Any failure, including the class or methods not being reachable on this device,
     * returns null.
     */
    public static app.attr.DrawableInflater parseBinaryXml(apkfile.PackageSource source, byte[] data) {

        try {
            Class<?> xmlBlockClass = Class.forName("android.content.res.XmlBlock");
            Constructor<?> xmlBlockConstructor = xmlBlockClass.getConstructor(byte[].class);
            Method xmlBlockMethodNewParser = xmlBlockClass.getDeclaredMethod("newParser");
            xmlBlockConstructor.setAccessible(true);
            xmlBlockMethodNewParser.setAccessible(true);

            Object xmlBlock = xmlBlockConstructor.newInstance(new Object[]{data});
            XmlPullParser parser =(XmlPullParser) xmlBlockMethodNewParser.invoke(xmlBlock);
            if (parser == null) {
                return null;
            }

            // The attribute set reads from the same parser, so it reflects whichever tag the
            // parser stands on.
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // step past the document start
            while (parser.next() == XmlPullParser.START_DOCUMENT) {
            }
            app.resources.ResourceTable resources = source.resources;
            return app.attr.DrawableInflater.inflate((resources == null)?null:new apkfile.ResourceContext(resources), parser, attrs);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Rejects null and any path with a segment that is exactly .., splitting on both slash kinds:
     * Android/obb/../data fails, while Android/obb/a..b passes.
     */
    private static boolean isWithinRoot(String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extracts the expansion files listed in an XAPK's manifest.json through the archive service.
     * Returns 0 when no entry qualifies, 3 with no service client, 2 when a target folder on a
     * storage volume can't be reached through SAF, and 1 once the work has been handed over;
     * manifest problems throw XapkException.
     */
    public static int installExpansions(ArchiveServiceClient serviceClient, app.browse.ArchivePath apk) throws XapkException {
        String manifestStr = null;
        {
            NArc archive = null;
            app.archive.ArchiveEntryStream stream = null;
            // any failure while reading leaves manifestStr null
            try {
                // The XapkExceptions thrown inside are caught by the outer catch as well, so their
                // messages never reach the caller, who sees only the Bad manifest.json error.
                try {
                    archive = NArc.open(apk.getRealPath(), "zip", null);
                    if (archive == null) {
                        throw new XapkException("XAPK file not found");
                    }
                    stream = archive.getStream(-1, "manifest.json");
                    if (stream == null) {
                        throw new XapkException("manifest.json not found");
                    }
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(stream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    manifestStr = sb.toString();
                } finally {
                    if (archive != null) {
                        // closeWith is handed the stream too, which is still null when
                        // manifest.json was not found.
                        archive.closeWith(stream);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (manifestStr == null) {
            throw new XapkException("Bad manifest.json");
        }

        storage.ApkInfoReader.VolumeInfo vol = storage.ApkInfoReader.getPrimaryVolume();
        app.browse.ArchivePath root;
        String cmd;

        root = new app.browse.ArchivePath(vol.path);
        int threads = app.device.DeviceFlags.getThreadCount();

        // Switches are joined with backslashes: 4 threads give \-y\-mmt=4, and 0 or a negative
        // count gives just \-y.
        if (threads > 0) {
            cmd = "\\-y\\-mmt=" + threads;
        } else {
            cmd = "\\-y";
        }

        ArrayList<String> archiveNames = null;
        ArrayList<String> archivePaths = null;
        ArrayList<app.browse.ArchivePath> obbsPaths = null;
        ArrayList<String> cmdLines = null;

        {
            try {
                JSONTokener manifestTokenizer = new JSONTokener(manifestStr);
                JSONObject manifest = new JSONObject(manifestTokenizer);
                // A missing expansions key leaves all four lists null, which returns 0 below.
                JSONArray expansions = (JSONArray) manifest.opt("expansions");
                if (expansions != null) {
                    int count = expansions.length();
                    archiveNames = new ArrayList<>(count);
                    archivePaths = new ArrayList<>(count);
                    obbsPaths = new ArrayList<>(count);
                    cmdLines = new ArrayList<>(count);
                    // The four lists grow together, so index i names the same expansion in each:
                    // entry name, path inside the archive, target folder and command line.
                    for (int i = 0; i < count; ++i) {
                        JSONObject obj = expansions.getJSONObject(i);
                        // getString throws JSONException for a missing key, which aborts the whole
                        // manifest instead of skipping that entry.
                        String location = obj.getString("install_location");
                        if (!"EXTERNAL_STORAGE".equalsIgnoreCase(location)) {
                            continue;
                        }
                        String apkName = obj.getString("file");
                        String path = obj.getString("install_path");
                        // Values shorter than two characters are skipped, as are targets stepping
                        // out with ..; targets are placed under the primary volume's root.
                        if (apkName.length() < 2 || path.length() < 2) {
                            continue;
                        }
                        String targetPath = app.task.BitFlags.normalizePath(path);
                        if (!isWithinRoot(targetPath)) {
                            continue;
                        }

                        archiveNames.add(app.task.BitFlags.getFileName(apkName));
                        // For file Android/obb/x/main.obb the archive path is
                        // \Android/obb/x/main.obb, and the slash at index 7 appends \-z with the
                        // normalized file path to the command; a bare main.obb keeps the plain
                        // command.
                        archivePaths.add("\\" + apkName);
                        obbsPaths.add(new app.browse.ArchivePath(targetPath, root));

                        int n = apkName.indexOf('/');
                        if (n > 0) {
                            cmdLines.add(cmd + "\\-z" + app.task.BitFlags.normalizePath(apkName));
                        } else {
                            cmdLines.add(cmd);
                        }
                    }
                }
            } catch (JSONException exception) {
                throw new XapkException("manifest.json: " + exception.getMessage());
            }
        }
        // Also reached when every manifest entry was skipped.
        if (archivePaths == null || archivePaths.size() == 0) {
            return 0;
        }

        // Checked only after parsing, so a bad manifest still throws even without a service
        // client.
        if (serviceClient == null) {
            return 3;
        }

        {
            // resolve target folders on storage volumes, through SAF where needed
            int obbsPathsFlags = 0;
            // Targets are resolved in place: the ArchivePath objects in obbsPaths are rewritten to
            // SAF paths where needed, and the extraction below uses the rewritten objects.
            for (app.browse.ArchivePath item : obbsPaths) {
                String path = item.path;
                storage.ApkInfoReader.VolumeInfo vol1 = storage.StorageUtils.resolveVolume(path);
                if (vol1 != null) {
                    // With this device flag set, the target is left as is, bit 1 is passed to the
                    // service, and no folder is created.
                    if (app.device.DeviceFlags.hasFeature(67108864)) {
                        obbsPathsFlags |= 1;
                        continue;
                    }
                    // On API 33 and up a path under /Android/obb/ skips SAF and falls through to
                    // mkdirs, as does a path on no known volume.
                    if ((Build.VERSION.SDK_INT < 33) || !path.contains("/Android/obb/")) {
                        path = vol1.getRelativePath(path);
                        String path1 = SAF.getAndroidPathRoot(path);
                        if ((path1 != null) && vol1.isAccessible(path1)) {
                            app.browse.ArchivePath tmp = SAF.buildStorageFile(vol1, path);
                            if (tmp != null) {
                                item.setPath(tmp.path);
                                item.setScheme(tmp.scheme);
                                continue;
                            }
                        }
                        // One unreachable target ends the call with 2 before anything is
                        // extracted; folders already created for earlier targets stay.
                        return 2;
                    }
                }
                // Folders are created only for targets that were neither redirected through SAF
                // nor covered by the device flag.
                app.browse.ArchiveFile.fileFor(item)
                        .mkdirs(null);
            }
            // Bit 0x40 is set on every call that reaches extraction.
            obbsPathsFlags |= 0x40;
            // When the service is gone nothing is extracted yet 1 is still returned; exceptions
            // from the service calls are dropped the same way.
            ArchiverServiceConnect service = serviceClient.serviceRef.get();
            if (service != null) {
                try {
                    if (archiveNames.size() == 1) {
                        service.ArchiveExtract(archiveNames.get(0), apk, cmdLines.get(0), archivePaths.get(0),
                                obbsPaths.get(0), obbsPathsFlags);
                    } else {
                        ArrayList<app.browse.ArchivePath> zipList =
                                new ArrayList<>();
                        // The same XAPK is repeated once per expansion so every list passed to
                        // ArchiveExtractMulti has the same length.
                        for (int i = 0, count = archiveNames.size(); i<count;++i) {
                            zipList.add(apk);
                        }
                        service.ArchiveExtractMulti(archiveNames, zipList, cmdLines, archivePaths, obbsPaths, obbsPathsFlags);
                    }
                } catch (Exception e) {
                }
            }
        }
        return 1;
    }
}
