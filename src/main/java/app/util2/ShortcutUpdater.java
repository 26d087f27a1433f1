/*
 * Publishes up to four dynamic launcher shortcuts, one for each recent item with a non-empty name,
 * and each one reopens the ZArchiver activity on that item's path. updateShortcuts builds one
 * themed Resources.Theme, renders a 24dp folder icon for each item through ResourceBitmaps, and
 * then replaces the whole set of dynamic shortcuts in one step.
 */
package app.util2;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;

import app.apk.ResourceBitmaps;
import app.archiveinfo.PathItem;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;

public final class ShortcutUpdater {

    public static void updateShortcuts(final ZApp application, final ArrayList<PathItem> recentItems) {
        // ShortcutManager and dynamic shortcuts exist only from API 25, so older devices return
        // without doing anything.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        final ShortcutManager shortcutManager = application.getSystemService(ShortcutManager.class);

        if(shortcutManager == null)
            return;

        final Resources         resources = application.getResources();
        final Resources.Theme    theme     = resources.newTheme();

        // The theme gets the style held in DeviceFlags.themeStyle, so that theme attributes used
        // by the icon drawables resolve when they are rendered outside an activity.
        theme.applyStyle(DeviceFlags.themeStyle, true);
        final int iconSize = ThemeUtils.dpToPx(24);
        final ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        for(final PathItem item : recentItems) {
            if(TextHelper.isNullOrEmpty(item.name)) continue;
            final Intent shortcutIntent = new Intent(application, ZArchiver.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.addCategory("ZA_SHORTCUT");
            // The launched activity receives the item's path under the "shrtct" extra. The item
            // name below serves as both the shortcut ID and its label.
            shortcutIntent.putExtra("shrtct", item.path.path);

            final Bitmap bitmap = ResourceBitmaps.renderResource(resources, theme, FileIconCache.getFolderIconRes(DeviceFlags.getDisplayType(), item.iconType), iconSize, iconSize, 0);
            // Items whose rendered bitmap is only 1 pixel high get no shortcut and do not count
            // toward the limit.
            if(bitmap.getHeight() == 1) continue;
            final ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(application, item.name)
                    .setShortLabel(item.name)
                    .setIcon(Icon.createWithBitmap(bitmap))
                    .setIntent(shortcutIntent)
                    .build();

            shortcuts.add(shortcutInfo);

            // At most four shortcuts are built, and later items in recentItems are ignored.
            if(shortcuts.size() >=4)
                break;
        }

        // The collected list replaces whatever was published before, so an empty list leaves no
        // dynamic shortcuts. An IllegalStateException from the manager is swallowed, and a failed
        // update is simply dropped.
        try {
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        } catch(final IllegalStateException ignored) {
        }
    }
}
