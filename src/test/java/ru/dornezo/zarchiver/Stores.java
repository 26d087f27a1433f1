package ru.dornezo.zarchiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import standin.FolderDocumentsProvider;
import standin.FolderPluginProvider;
import storage.ApkInfoReader;

/**
 * Host wiring for storage that belongs to a device or to other apps: a removable card whose
 * SAF tree the stand-in documents provider serves, and a file plugin (stubs/standin).
 * Test classes that use the card add @Config(shadows = DocumentsQueryShadow.class).
 */
public final class Stores {
    public static final String CARD_ID = "1234-ABCD";

    /**
     * Mounts a removable card "1234-ABCD" at mountPoint and serves dir as its SAF tree; a
     * mountPoint that doesn't exist is a card that can't be read as files.
     */
    public static void mountCard(File dir, File mountPoint) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", mountPoint, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(false).setIsRemovable(true).setFsUuid(CARD_ID).build());
        FolderDocumentsProvider.mount(CARD_ID, dir);
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = new ProviderInfo();
        ri.providerInfo.authority = info.authority;
        ri.providerInfo.packageName = "com.android.externalstorage";
        ri.providerInfo.name = FolderDocumentsProvider.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
        ApkInfoReader.init(app);
    }

    /** Installs a plugin app "pkg" (its provider's authority) with one account over dir. */
    public static void installPlugin(String pkg, String account, int flags, File dir) {
        FolderPluginProvider.mount(account, account, flags, dir);
        Robolectric.setupContentProvider(FolderPluginProvider.class, pkg);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("ru.dornezo.zarchiver.plugin.PLUGIN_APPLICATION"), ri);
    }
}
