/*
 * Builds and caches the bitmaps shown as file-type icons, plus the small badges painted on top of
 * them. rebuildIcons sets the shared sizes (baseSize, iconSize, offsetX, offsetY) and fills
 * typeBitmaps from one of three icon sets chosen by the display value. It then drops cached badges
 * whose width no longer matches iconSize. getTypeIcon reads typeBitmaps, while drawOverlay and
 * drawCentered paint a badge or drawable into the badge square of a copied bitmap. loadCachedBadge
 * renders badges on first use from drawableIds into bitmapCache. All state is static, so until
 * rebuildIcons has run, the sizes come from the static initializer and typeBitmaps is empty.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;

import app.apk.ResourceBitmaps;
import app.device.DeviceFlags;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

public final class FileIconCache {

    /**
     * Edge length in pixels of the square badge area. loadCachedBadge renders badges below type 28
     * at this size, and drawCentered scales drawables to this width.
     */
    static public int iconSize;
    /**
     * Left edge of the badge square inside a base icon. rebuildIcons sets it per icon set, and it
     * is 0 before then.
     */
    static public int offsetX;
    static public int offsetY;

    /**
     * Badge drawables indexed by type minus one, so type 1 renders ic_android and type 31 renders
     * ic_play_circle. Types 28 to 31 (entries 27 to 30) are rendered at the full baseSize rather
     * than at iconSize.
     */
    static public final int[] drawableIds = {
            R.drawable.ic_android,          /* 0  */
            R.drawable.ic_alarm,            /* 1  */
            R.drawable.ic_app,              /* 2  */
            R.drawable.ic_bin,              /* 3  */
            R.drawable.ic_camera,           /* 4  */
            R.drawable.ic_dev,              /* 5  */
            R.drawable.ic_document,         /* 6  */
            R.drawable.ic_download,         /* 7  */
            R.drawable.ic_home,             /* 8  */
            R.drawable.ic_music,            /* 9  */
            R.drawable.ic_notifications,    /* 10 */
            R.drawable.ic_phone,            /* 11 */
            R.drawable.ic_picture,          /* 12 */
            R.drawable.ic_podcast,          /* 13 */
            R.drawable.ic_ringtone,         /* 14 */
            R.drawable.ic_root,             /* 15 */
            R.drawable.ic_settings,         /* 16 */
            R.drawable.ic_storage,          /* 17 */
            R.drawable.ic_trash,            /* 18 */
            R.drawable.ic_video,            /* 19 */
            R.drawable.ic_bluetooth,        /* 20 */
            R.drawable.ic_framework,        /* 21 */
            R.drawable.ic_font,             /* 22 */
            R.drawable.ic_book,             /* 23 */
            R.drawable.ic_archive,          /* 24 */
            R.drawable.ic_tree,             /* 25 */
            R.drawable.ic_clone,            /* 26 */
            R.drawable.fs_encrypt,          /* 27 */
            R.drawable.fs_assumption,       /* 28 */
            R.drawable.fs_compressed,       /* 29 */
            R.drawable.ic_play_circle,      /* 30 */
    };

    /**
     * One base icon per file type, slots 0 to 27, filled by rebuildIcons. In the first icon set,
     * several slots hold the very same Bitmap object.
     */
    static public final Bitmap[] typeBitmaps = new Bitmap[28];
    /**
     * Badges keyed by type, filled lazily by loadCachedBadge. rebuildIcons clears it when the
     * sizes change.
     */
    static public final SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    /**
     * Taken from DeviceFlags.itemSize when the class loads, and recomputed by every rebuildIcons
     * call.
     */
    static public int baseSize = DeviceFlags.itemSize;

    static {
        // Until rebuildIcons runs, the badge is a quarter of the base size, e.g. 96 gives 24, with
        // the badge at the top-left corner.
        iconSize = baseSize / 4;
        offsetX = offsetY = 0;
    }

    /**
     * Negative types are clamped to slot 0. A type of 28 or more is outside the array.
     */
    static public Bitmap getTypeIcon(int type) {
        if (type < 0) type = 0;
        Bitmap b = typeBitmaps[type];
        // An empty slot, before rebuildIcons or for a slot never assigned, decodes fs_unknown
        // again on every call, because this result is not stored.
        if (b == null)
            b = ResourceBitmaps.decodeScaledResource(ZApp.instance.getResources(), R.drawable.fs_unknown, baseSize, baseSize);
        return b;
    }

    /**
     * Returns source unchanged for types outside 1 to 31, so drawableIds[type - 1] in
     * loadCachedBadge stays in range. Otherwise the badge is drawn on a mutable copy.
     */
    static public Bitmap drawOverlay(Context context, Bitmap source, int type) {
        if (type <= 0 || type >= 32) return source;
        // Type 30 gets its badge only when the display type is 12288.
        if (type == 30 && DeviceFlags.getDisplayType() != 12288) return source;
        Bitmap overlay = FileIconCache.loadCachedBadge(context, type);
        // A badge only one pixel tall is treated as empty, and the source is returned without
        // copying.
        if (overlay.getHeight() == 1) return source;
        // Drawing goes onto a copy, so the caller's bitmap, which may be an entry shared through
        // typeBitmaps, stays unchanged.
        source = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(source);
        // overlays from 28 on are full size, smaller ones sit at the badge offset
        if (type >= 28)
            canvas.drawBitmap(overlay, 0, 0, null);
        else
            canvas.drawBitmap(overlay, FileIconCache.offsetX, FileIconCache.offsetY, null);
        return source;
    }

    /**
     * Scales the drawable so its width equals iconSize, keeping its aspect ratio, and centres it
     * in the badge square of a copy of source. For iconSize 40 and a 24x32 drawable: wScale is
     * about 1.667, w = 40, h = 53, x = offsetX, and y = offsetY + (40 - 53) / 2 = offsetY - 6, so
     * a tall drawable spills above and below the square.
     */
    static public Bitmap drawCentered(Bitmap source, Drawable drawable) {
        // With either argument null, the input bitmap, possibly null, is returned as is.
        if (drawable == null || source == null) return source;
        int w, h, x, y;
        float wScale = FileIconCache.iconSize / (float)drawable.getIntrinsicWidth();
        w = (int)(drawable.getIntrinsicWidth() * wScale);
        h = (int)(drawable.getIntrinsicHeight() * wScale);
        x = FileIconCache.offsetX + (FileIconCache.iconSize - w) / 2;
        y = FileIconCache.offsetY + (FileIconCache.iconSize - h) / 2;
        source = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(source);
        drawable.setBounds(x, y, x + w, y + h);
        drawable.draw(canvas);
        return source;
    }

    /**
     * Renders and caches the badge for one type, which must lie between 1 and 31 because
     * drawableIds is read at type - 1. A cached bitmap is returned without looking at the current
     * flags again.
     */
    static public Bitmap loadCachedBadge(Context context, int type) {
        Bitmap b = bitmapCache.get(type);
        if (b == null) {
            int mono = 0;
            // The last renderResource argument is black only when flag 1536 is set and the display
            // type is 8192, and 0 otherwise.
            if (DeviceFlags.hasFlag(1536) && DeviceFlags.getDisplayType() == 8192) {
                mono = 0xFF000000;
            }
            Resources resources = context.getResources();
            // Badges below type 28 fill the iconSize square. Types 28 and up are rendered at
            // baseSize, so drawOverlay can place them at 0,0 over the whole icon.
            if (type < 28) {
                b = ResourceBitmaps.renderResource(resources, null, drawableIds[type - 1], iconSize, iconSize, mono);
            } else {
                b = ResourceBitmaps.renderResource(resources, null, drawableIds[type - 1], baseSize, baseSize, mono);
            }
            bitmapCache.put(type, b);
        }
        return b;
    }

    /**
     * Recomputes the sizes and reloads all base icons for the given display value. Example:
     * itemSize 80 with wallpapering gives 128, a display below 12288 caps it to 100, and iconSize
     * becomes 40. In the first icon set, offsetX = (int)(100 / 1.9) = 52 and offsetY = (int)(100 /
     * 2.75) = 36, so the badge covers 52..92 by 36..76 inside the 100-pixel icon.
     */
    static public void rebuildIcons(Context context, int display, final boolean wallpapering) {
        baseSize = DeviceFlags.itemSize;
        if (wallpapering) {
            baseSize = (int) (baseSize * 1.6f);
        }
        // The cap of 100 pixels applies to every display value below 12288, which includes 8192,
        // but not to 12288 itself.
        if (display < 12288 && baseSize > 100) {
            baseSize = 100;
        }
        iconSize = (int) (0.4f * baseSize);

        // Any display value other than 8192 and 12288 takes this set, decoded with
        // decodeScaledResource. Slots 1 and 2 decode fs_archive separately, so they are distinct
        // objects with the same picture.
        if (display != 8192 && display != 12288) {
            Bitmap[] b = FileIconCache.typeBitmaps;
            offsetX = (int)(baseSize / 1.9f);
            offsetY = (int)(baseSize / 2.75f);
            Resources resources = context.getResources();
            b[0] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_unknown, baseSize, baseSize);
            b[3] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_up, baseSize, baseSize);
            b[4] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_folder, baseSize, baseSize);
            b[5] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_word, baseSize, baseSize);
            b[6] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_apk, baseSize, baseSize);
            b[1] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_archive, baseSize, baseSize);
            b[2] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_archive, baseSize, baseSize);
            b[7] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_audio, baseSize, baseSize);
            b[8] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_excel, baseSize, baseSize);
            b[9] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_picture, baseSize, baseSize);
            b[10] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_powerpoint, baseSize, baseSize);
            b[11] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_text, baseSize, baseSize);
            b[12] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_web, baseSize, baseSize);
            b[13] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_acrobat, baseSize, baseSize);
            b[14] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_video, baseSize, baseSize);
            b[16] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_xml, baseSize, baseSize);
            b[15] = ResourceBitmaps.decodeScaledResource(resources, R.drawable.fs_ebook, baseSize, baseSize);
            // the basic set has no own icons for these types
            b[19] = b[1];
            b[18] = b[1];
            b[17] = b[1];
            // These assignments share objects rather than copy them. Slots 17 to 19 and 25 are the
            // archive bitmap, slot 20 is the apk bitmap, and 21 to 24, 26 and 27 are the unknown
            // bitmap, so drawing into one in place would show in all of them.
            b[21] = b[0];
            b[22] = b[0];
            b[20] = b[6];
            b[23] = b[0];
            b[24] = b[0];
            b[25] = b[1];
            b[26] = b[0];
            b[27] = b[0];
        } else if (display == 8192) {
            Bitmap[] b = FileIconCache.typeBitmaps;
            offsetX = (int)(baseSize / 2);
            offsetY = (int)(baseSize / 2.5f);
            Resources resources = context.getResources();
            b[0] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_unknown, baseSize, baseSize);
            // With flag 1536, the up and folder icons come from the eink variants. Otherwise they
            // are rendered through a theme built from DeviceFlags.themeStyle, so theme attributes
            // in those drawables resolve against that style.
            if (DeviceFlags.hasFlag(1536)) {
                b[3] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_up_eink, baseSize, baseSize);
                b[4] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_folder_eink, baseSize, baseSize);
            } else {
                Resources.Theme theme = resources.newTheme();
                theme.applyStyle(DeviceFlags.themeStyle, true);
                b[3] = ResourceBitmaps.renderResource(resources, theme, R.drawable.fsm_up, baseSize, baseSize, Color.TRANSPARENT);
                b[4] = ResourceBitmaps.renderResource(resources, theme, R.drawable.fsm_folder, baseSize, baseSize, Color.TRANSPARENT);
            }
            b[5] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_word, baseSize, baseSize);
            b[6] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_apk, baseSize, baseSize);
            b[1] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_archive, baseSize, baseSize);
            b[2] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_cd_image, baseSize, baseSize);
            b[7] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_audio, baseSize, baseSize);
            b[8] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_excel, baseSize, baseSize);
            b[9] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_picture, baseSize, baseSize);
            b[10] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_powerpoint, baseSize, baseSize);
            b[11] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_text, baseSize, baseSize);
            b[12] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_web, baseSize, baseSize);
            b[13] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_acrobat, baseSize, baseSize);
            b[14] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_video, baseSize, baseSize);
            b[16] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_xml, baseSize, baseSize);
            b[15] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_ebook, baseSize, baseSize);
            b[19] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_archive_7z, baseSize, baseSize);
            b[18] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_archive_zip, baseSize, baseSize);
            b[17] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_archive_rar, baseSize, baseSize);
            b[21] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_lib, baseSize, baseSize);
            b[22] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_dex, baseSize, baseSize);
            b[20] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_apks, baseSize, baseSize);
            b[23] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_obb, baseSize, baseSize);
            b[24] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_game_rom, baseSize, baseSize);
            b[25] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_backup, baseSize, baseSize);
            b[26] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_fonts, baseSize, baseSize);
            b[27] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsm_theme, baseSize, baseSize);
        } else {
            // Only display 12288 reaches this branch. Here baseSize is not capped, and the up and
            // folder icons are always rendered through the themed path.
            Bitmap[] b = FileIconCache.typeBitmaps;
            offsetX = baseSize / 2;
            offsetY = (int)(baseSize / 2.5f);
            Resources resources = context.getResources();
            Resources.Theme theme = resources.newTheme();
            theme.applyStyle(DeviceFlags.themeStyle, true);
            b[0] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_unknown, baseSize, baseSize);
            b[3] = ResourceBitmaps.renderResource(resources, theme, R.drawable.fsn_up, baseSize, baseSize, Color.TRANSPARENT);
            b[4] = ResourceBitmaps.renderResource(resources, theme, R.drawable.fsn_folder, baseSize, baseSize, Color.TRANSPARENT);
            b[5] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_word, baseSize, baseSize);
            b[6] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_apk, baseSize, baseSize);
            b[1] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_archive, baseSize, baseSize);
            b[2] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_cd_image, baseSize, baseSize);
            b[7] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_audio, baseSize, baseSize);
            b[8] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_excel, baseSize, baseSize);
            b[9] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_picture, baseSize, baseSize);
            b[10] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_powerpoint, baseSize, baseSize);
            b[11] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_text, baseSize, baseSize);
            b[12] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_web, baseSize, baseSize);
            b[13] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_acrobat, baseSize, baseSize);
            b[14] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_video, baseSize, baseSize);
            b[16] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_xml, baseSize, baseSize);
            b[15] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_ebook, baseSize, baseSize);
            b[19] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_archive_7z, baseSize, baseSize);
            b[18] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_archive_zip, baseSize, baseSize);
            b[17] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_archive_rar, baseSize, baseSize);
            b[21] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_lib, baseSize, baseSize);
            b[22] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_dex, baseSize, baseSize);
            b[20] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_apks, baseSize, baseSize);
            b[23] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_obb, baseSize, baseSize);
            b[24] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_game_rom, baseSize, baseSize);
            b[25] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_backup, baseSize, baseSize);
            b[26] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_font, baseSize, baseSize);
            b[27] = ResourceBitmaps.loadResourceBitmap(resources, R.drawable.fsn_theme, baseSize, baseSize);
        }
        // cached badges were made for the old size
        synchronized (FileIconCache.bitmapCache) {
            // SparseArray keeps keys sorted, so valueAt(0) is the lowest cached type, and only its
            // width is compared. If only full-size types 28 and up are cached, that width is
            // baseSize, which differs from iconSize, so the cache is cleared.
            if (bitmapCache.size() > 0) {
                Bitmap b = bitmapCache.valueAt(0);
                if (b != null && b.getWidth() != iconSize) {
                    bitmapCache.clear();
                }
            }
        }
    }

    /**
     * Maps a folder id from -2 to 12 to a folder drawable of the set for the given display. Any
     * other id falls through to the set's default folder.
     */
    public static int getFolderIconRes(int display, int id) {
        switch (display) {
            case 12288: {
                switch (id) {
                    case -2: return R.drawable.foldern_root;
                    case -1: return R.drawable.foldern_internal;
                    case 0: return R.drawable.foldern_usb;
                    case 1: return R.drawable.foldern_sd;
                    case 2: return R.drawable.foldern_home;
                    case 3: return R.drawable.foldern_archive;
                    case 4: return R.drawable.foldern_document;
                    case 5: return R.drawable.foldern_download;
                    case 6: return R.drawable.foldern_music;
                    case 7: return R.drawable.foldern_picture;
                    case 8: return R.drawable.foldern_video;
                    case 9: return R.drawable.foldern_games;
                    case 10: return R.drawable.foldern_cloud;
                    case 11: return R.drawable.foldern_image;
                    case 12: return R.drawable.foldern_ftp;
                }
                return R.drawable.fsn_folder;
            }
            case 8192: {
                switch (id) {
                    case -2: return R.drawable.folderm_root;
                    case -1: return R.drawable.folderm_internal;
                    case 0: return R.drawable.folderm_usb;
                    case 1: return R.drawable.folderm_sd;
                    case 2: return R.drawable.folderm_home;
                    case 3: return R.drawable.folderm_archive;
                    case 4: return R.drawable.folderm_document;
                    case 5: return R.drawable.folderm_download;
                    case 6: return R.drawable.folderm_music;
                    case 7: return R.drawable.folderm_picture;
                    case 8: return R.drawable.folderm_video;
                    case 9: return R.drawable.folderm_games;
                    case 10: return R.drawable.folderm_cloud;
                    // For 8192, ids 11 and 12 use drawables named for the 12288 set. Id 11 does so
                    // only from Lollipop on, and below that it breaks out to folderm_default.
                    case 11: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return R.drawable.foldern_image;
                        break;
                    case 12: return R.drawable.foldern_ftp;
                }
                return R.drawable.folderm_default;
            }
            // Every display value other than 12288 and 8192 uses this set.
            default: {
                switch (id) {
                    case -2: return R.drawable.folder_root;
                    case -1: return R.drawable.folder_internal;
                    case 0: return R.drawable.folder_usb;
                    case 1: return R.drawable.folder_sd;
                    case 2: return R.drawable.folder_home;
                    case 3: return R.drawable.folder_archive;
                    case 4: return R.drawable.folder_document;
                    case 5: return R.drawable.folder_download;
                    case 6: return R.drawable.folder_music;
                    case 7: return R.drawable.folder_picture;
                    case 8: return R.drawable.folder_video;
                    case 9: return R.drawable.folder_games;
                    case 10: return R.drawable.folder_cloud;
                    case 11: return R.drawable.folder_image;
                    case 12: return R.drawable.folder_ftp;
                }
                return R.drawable.folder_default;
            }
        }
    }
}
