package device;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import app.archiveinfo.PathItem;
import app.browse.ArchivePath;
import app.task.BitFlags;
import app.util2.TextHelper;
import plugin.provider.PluginProvider;
import ru.dornezo.zarchiver.ZApp;
import storage.ApkInfoReader;

/**
 * The places of the navigation lists: each mounted storage volume (internal first), the device
 * root, the plugin accounts, then the favourite folders.
 */
public final class StorageList {

    private static ArrayList<PathItem> items;
    /** The volume list that items were built from. */
    private static Iterable<ApkInfoReader.VolumeInfo> source;

    /** Reads the storage volumes again. */
    public static void load() {
        ApkInfoReader.init(ZApp.instance);
    }

    /** Rebuilds the places from the volumes. */
    public static synchronized void update() {
        ArrayList<PathItem> list = new ArrayList<>();
        source = ApkInfoReader.getVolumes();
        for (ApkInfoReader.VolumeInfo v : source) {
            String name = v.name != null ? v.name : BitFlags.getFileName(v.path);
            // Folder icons: -1 internal storage, 1 card. A volume that can't be read as files
            // (flag 4) is opened through its SAF grant (flag 8) once it has one.
            ArchivePath at = v.toSafPath(v.path);
            list.add(new PathItem(name, at != null ? at : new ArchivePath(v.path), (v.flags & 1) != 0 ? -1 : 1));
        }
        list.add(new PathItem("/", new ArchivePath("/"), -2));
        // The accounts of the file plugins (other apps' storage), with the cloud icon.
        for (PluginProvider.AccountEntry a : PluginProvider.entries)
            list.add(new PathItem(a.name, new ArchivePath("plugin", "/", a.account, a.authority), 10));
        for (String record : TextHelper.splitRecords(prefs().getString(FAVORITES, ""))) {
            String[] f = TextHelper.splitByChar(record, '\t');
            if (f.length == 3)
                list.add(new PathItem(f[0], new ArchivePath(f[2]), BitFlags.parseInt(0, f[1])));
        }
        items = list;
    }

    /** Favourite folders: records "name\ticon\tpath" joined by ";#;" in this setting. */
    public static final String FAVORITES = "sFavorites";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ZApp.instance);
    }

    /** Adds a favourite folder (icon -2..13) after the places. */
    public static synchronized void addFavorite(String name, ArchivePath path, int icon) {
        String record = name.replace('\t', ' ') + '\t' + icon + '\t' + path.path;
        String all = prefs().getString(FAVORITES, "");
        prefs().edit().putString(FAVORITES, all.isEmpty() ? record : all + ";#;" + record).apply();
        items = null;
    }

    /**
     * A copy of the places, rebuilt when the volumes were read again; localOnly leaves out the
     * device root and the plugin accounts.
     */
    public static synchronized ArrayList<PathItem> getList(boolean localOnly) {
        if (items == null || source != ApkInfoReader.getVolumes())
            update();
        ArrayList<PathItem> list = new ArrayList<>(items);
        if (localOnly)
            list.removeIf(item -> item.iconType == -2 || item.path.isPlugin());
        return list;
    }
}
