package app.util2;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.os.Parcelable;
import android.os.StrictMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.activity.OpenAsDlg;
import ru.dornezo.zarchiver.io.KitKatExtSD;
import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.provider.ArchiveFileProvider;
import ru.dornezo.zarchiver.provider.FileProvider;

import xx.helldevs.hellarchiver.R;

import app.browse.ArchivePath;
import archive.cache.ArchiveCacheManager;
import app.task.BitFlags;
import app.db.ActivityTarget;
import app.util.PermissionUtils;
import app.device.DeviceFlags;
import app.archive.ArchiveState;
import io.norvania.FeatureFlags;
import io.norvania.IoUtils;

public final class IntentHelper {

    /**
     * Returns URI of the specified file. The file may be inside an archive
     * @param context Caller context
     * @param fileName Full file name to get URL (may be inside archive)
     * @return URI of the specified file or null
     */
    public static Uri resolveUri(final ZArchiver context, final ArchivePath fileName,
                                 final long extra, final String mimeType, final boolean open) {
        Uri uri = null;
        // Archive entries, plugin paths, SAF paths and root paths always go through buildUri,
        // which can return null below API 26.
        if (fileName.isArchive() || fileName.isPlugin() || fileName.isSaf() || fileName.isRoot()) {
            uri = buildUri(context, fileName, extra, mimeType);
        }
        else if (open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < 29 && allowFileUris() ) {
            // On the manufacturer matched by isSamsungDevice, a path whose BitFlags.getFileType is
            // 9 is first looked up as a media URI. If that gives null, the plain file URI is used.
            if (DeviceUtils.isSamsungDevice()) {
                final String path = fileName.getRealPath();
                if (BitFlags.getFileType(path) == 9) {
                    uri = SAF.findMediaUri(context, path);
                }
            }
            if (uri == null) {
                uri = KitKatExtSD.getFileUri(fileName);
            }
        }
        else if (FeatureFlags.useFileUri) {
            uri = KitKatExtSD.getFileUri(fileName);
        }
        else {
            uri = SAF.getUriForFile(context, fileName, true);
        }
        return uri;
    }

    // SAF - android.provider.document
    // ZA ExternalProvider
    // ZA FileProvider
    public static Uri buildUri(final Context context, final ArchivePath path, final long extra, String mime) {
        // Archive entries need API 26. A missing MIME type falls back to the value stored in
        // ArchiveState, and an empty string is treated as none.
        if (path.isArchive()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }
            if (mime == null) {
                mime = ArchiveState.getInstance().getValueFor(path.path, false);
                if (mime.isEmpty()) {
                    mime = null;
                }
            }
            String src;
            // The archive type is passed only when ArchiveCacheManager.matchesName accepts this
            // path; otherwise it is null.
            if (ArchiveCacheManager.getInstance().matchesName(path.path)) {
                src = ArchiveCacheManager.getInstance().getArchiveType();
            }
            else {
                src = null;
            }
            // DeviceFlags.archiveOptions fills the upper 16 bits, and feature 4 adds bit 4. For
            // example, options 3 with the feature give 0x30004.
            int flags = DeviceFlags.archiveOptions << 16;
            if (DeviceFlags.hasFeature(4)) flags |= 4;
            return ArchiveFileProvider.buildUri(context, path, src, extra, mime, flags);
        }
        if (path.isPlugin()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }
            // Plugin paths also need API 26. Scheme "plglocal" uses the plugin authority, with the
            // whole path string as the path and the display name as the fragment. Other schemes
            // use the external authority with path /u/<host>/<fragment><path>: host h, fragment f
            // and path /a.txt give /u/h/f/a.txt.
            if ("plglocal".equals(path.scheme)) {
                final String name = path.getDisplayName();
                return new Uri.Builder()
                        .scheme("content")
                        .authority("ru.dornezo.zarchiver.plugin")
                        .path(path.toString())
                        .fragment(name)
                        .build();
            }
            return new Uri.Builder()
                    .scheme("content")
                    .authority("ru.dornezo.zarchiver.external")
                    .path("/u/" + path.host + "/" + path.fragment + path.path)
                    .build();
        }
        // SAF paths delegate to SAF.resolveUriSafe. Past this point only root paths and plain
        // local paths remain, and below API 24 both get a file URI.
        if (path.isSaf()) {
            return SAF.resolveUriSafe(0, path.getRealPath());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return KitKatExtSD.getFileUri(path);
        }
        if (path.isRoot()) {
            // On API 26 or later, root paths that DeviceFlags.isRootPath accepts go through the
            // external provider. The fragment packs extra and the shell mode: extra 5 and mode 2
            // give R:5:0:2. Other root paths get a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DeviceFlags.isRootPath(path.getRealPath())) {
                final String realPath = path.getRealPath();
                final int mode = DeviceFlags.shellMode;
                return new Uri.Builder()
                        .scheme("content")
                        .authority("ru.dornezo.zarchiver.external")
                        .path(realPath)
                        .fragment("R:" + extra + ":0:" + mode)
                        .build();
            }
            else {
                return KitKatExtSD.getFileUri(path);
            }
        }
        return FileProvider.buildFileUri(path.getRealPath());
    }

    public static void openFile(final ZArchiver context, final ArchivePath file, final long extra,
                                final String mimeType, final ActivityTarget preferred, final Bundle extras)
            throws FileUriException {
        Intent intent;
        // open records whether uri came from resolveUri. A file URI that fails to launch is
        // cleared later, so the chooser resolves its own.
        boolean open = false;
        Uri uri;
        // The default intent's MIME type comes from the display name's extension. The mimeType
        // argument only reaches resolveUri.
        final String mime = BitFlags.getMimeType(BitFlags.getExtension(file.getDisplayName()));
        if (preferred != null) {
            // A preferred target with scheme 0 wants a file URI. If an archive entry has none,
            // FileUriException is thrown instead of falling back. Any other scheme uses
            // resolveUri.
            if (preferred.scheme == 0) {
                uri = KitKatExtSD.getFileUri(file);
                if (uri == null && file.isArchive()) {
                    throw new FileUriException();
                }
            }
            else {
                uri = resolveUri(context, file, extra, mimeType, false);
                open = true;
            }
            if (uri != null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(preferred.packageName, preferred.className);
                intent.setDataAndType(uri, "*/*");
            }
            else {
                intent = null;
            }
        }
        else {
            uri = null;
            intent = null;
        }
        // If neither route yields a URI, nothing is launched and the method returns silently.
        if (uri == null) {
            uri = resolveUri(context, file, extra, mimeType, false);
            if (uri == null) {
                return;
            }
            open = true;
        }

        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(uri, mime);
        }

        // Every launch carries a boolean marker extra and the caller's extras. Plain files also
        // get their real path as AbsolutePath.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isZA", true);
        intent.putExtras(extras);
        if (file.isFile()) {
            intent.putExtra("AbsolutePath", file.getRealPath());
        }
        // On API 24 and later, non-file URIs get an explicit read grant. Write is granted only for
        // local paths that IoUtils does not report as read-only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!"file".equals(uri.getScheme())) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (file.isLocal()) {
                    if (!IoUtils.isReadOnly(file.path)) {
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        int res = startActivitySafely(context, intent);
        if (res == -2) {
            uri = resolveUri(context, file, extra, mimeType, false);
            intent.setDataAndType(uri, intent.getType());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            res = startActivitySafely(context, intent);
        }
        else if (!open) {
            uri = null;
        }
        // Any non-zero code, including a failed retry, falls back to the open-with chooser.
        if (res != 0) {
            showOpenChooser(context, file, uri, extra, mimeType, extras);
        }
    }

    public static void showOpenChooser(final ZArchiver context, final ArchivePath file,
                                       final Uri uri, long extra, String mimeType, Bundle extras) {
        // Before Lollipop the system chooser is used, with the given URI or one from resolveUri in
        // opening mode, which may yield a file URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri != null ? uri : resolveUri(context, file, extra, mimeType, true), "*/*");
            intent.putExtra("isZA", true);
            startActivitySafely(context, Intent.createChooser(intent, context.getString(R.string.MENU_OPEN)));
            return;
        }

        final List<Intent> targets = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isZA", true);
        // The base intent starts with a file URI so the first query finds handlers for that form.
        // The data is swapped to uriTarget before the second query, so an app can be listed once
        // for each URI form.
        intent.setDataAndType(KitKatExtSD.getFileUri(file), "*/*");

        final boolean fileUriExposure = file.isFile() && allowFileUris();
        if (fileUriExposure) {
            // Apps targeting API 28 or lower are offered the file:// URI
            final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            for (final ResolveInfo resolve : resInfo) {
                if (resolve.activityInfo.applicationInfo.targetSdkVersion <= 28) {
                    final Intent target = new Intent(intent);
                    target.setPackage(resolve.activityInfo.packageName);
                    target.setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name);
                    targets.add(target);
                }
            }
        }

        final Uri uriTarget;
        // A null resolved URI ends the method without showing any chooser, even when file-URI
        // targets were already collected.
        if (uri == null) {
            uriTarget = resolveUri(context, file, extra, mimeType, false);
            if (uriTarget == null) {
                return;
            }
        }
        else {
            uriTarget = uri;
        }
        intent.setDataAndType(uriTarget, "*/*");
        intent.putExtra("AbsolutePath", file.getRealPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!"file".equals(uriTarget.getScheme())) {
                // setFlags replaces the intent's earlier flags with the read grant before the
                // second set of targets is copied. Write is added only for local, writable paths.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (file.isLocal()) {
                    if (!IoUtils.isReadOnly(file.path)) {
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for (final ResolveInfo resolve : resInfo) {
            final Intent target = new Intent(intent);
            target.setPackage(resolve.activityInfo.packageName);
            target.setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name);
            targets.add(target);
        }

        // The targets, the display name and the caller's extras go to the app's own OpenAsDlg
        // activity, which is started directly rather than through startActivitySafely.
        final Intent chooser = new Intent(context, OpenAsDlg.class);
        chooser.addFlags(1077936128);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
        chooser.putExtra("OpenAsDlg.EXTRA_FILE_NAME", file.getDisplayName());
        chooser.putExtra("OpenAsDlg.EXTRA_EXTRA", extras);
        context.startActivity(chooser);
    }

    public static void shareFile(Context context, Uri uri, String fileName) {
        if (uri == null) {
            ZApp.showMessage(R.string.ERROR_UNSUPORTED_METOD);
            return;
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("*/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        // From API 24 the URI is also placed in ClipData, so the read grant flag covers it for the
        // chosen receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sharingIntent.setClipData(ClipData.newRawUri(null, uri));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivitySafely(context, Intent.createChooser(
                sharingIntent,
                context.getResources()
                        .getString(R.string.MENU_SHARE)));
    }

    public static void shareFiles(final ZArchiver context, final ArrayList<Uri> uriList) {
        if (uriList.size() == 0) {
            ZApp.showMessage(R.string.ERROR_UNSUPORTED_METOD);
            return;
        }
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("*/*");
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // ClipData is seeded with the first URI and the rest are appended in order, so the
            // read grant covers every shared URI.
            final ClipData cd = new ClipData(null, new String[]{"*/*"},
                    new ClipData.Item(uriList.get(0)));
            for (int i = 1, end = uriList.size(); i < end; ++i) {
                cd.addItem(new ClipData.Item(uriList.get(i)));
            }
            sharingIntent.setClipData(cd);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(
                sharingIntent,
                context.getResources().getString(R.string.MENU_SHARE)));
    }

    /**
     * The hidden StrictMode.disableDeathOnFileUriExposure is tried first, and true is returned if
     * it can be invoked. Otherwise the result of the hidden vmFileUriExposureEnabled is returned.
     * A missing method, a null result or any exception gives false.
     */
    public static boolean allowFileUris() {
        try {
            final Method disableDeathOnFileUriExposure = BitFlags.findMethod(StrictMode.class, "disableDeathOnFileUriExposure");
            if (disableDeathOnFileUriExposure != null) {
                disableDeathOnFileUriExposure.invoke(null);
                return true;
            }
        }
        catch (Exception ignored) {
        }
        try {
            final Method vmFileUriExposureEnabled = BitFlags.findMethod(StrictMode.class, "vmFileUriExposureEnabled");
            if (vmFileUriExposureEnabled != null) {
                Object exposureEnabled = vmFileUriExposureEnabled.invoke(null);
                if (exposureEnabled != null) {
                    return (boolean) exposureEnabled;
                }
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Return codes: 0 means started, -1 no matching activity, -3 permission denied with a message
     * shown, and -100 any other failure with the exception text shown. -2 is a
     * FileUriExposedException and shows no message, so callers can retry. The API 24 check keeps
     * that class, which older versions lack, from being referenced there.
     */
    public static int startActivitySafely(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
            return 0;
        }
        catch (ActivityNotFoundException ignored) {
            return -1;
        }
        catch (SecurityException e) {
            ZApp.showMessage(R.string.MES_ACCESS_DENIED);
            return -3;
        }
        catch (Throwable e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (e instanceof FileUriExposedException) {
                    return -2;
                }
            }
            ZApp.showMessage("Failed to start activity: " + e.getMessage());
            return -100;
        }
    }

    /**
     * Thrown by openFile when a preferred target needs a file URI that an archive entry cannot
     * provide.
     */
    public static final class FileUriException extends Exception {

        public FileUriException() {
            super("Need file://");
        }
    }
}
