package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import ru.dornezo.zarchiver.ui.preference.ColorListAdapter;
import xx.helldevs.hellarchiver.R;

/**
 * The app's settings, read from the default SharedPreferences that the settings pages write
 * (res/xml/pref_*.xml). They are packed into several words, and each word has its own test:
 * <pre>
 * flags      hasFlag      0xFF theme generation, 0x700 theme (0x100 dark, 0x300 light, 0x500 black,
 *                         0x700 e-ink), 0xF000 icon set, 0xF0000 background, 0x300000 external files
 * display    isSet        1 "..", 2 two panels, 4 crop thumbnails, 16 transparent button,
 *                         32 animation, 4096 size, 8192 date, 16384 time, 32768 fast scroll
 * viewFlags  hasViewFlag  4 hidden files, 0xF8 sort, 0xF00 layout, 0x3F0000 thumbnail types
 * options    hasFeature   1 ask on overwrite, 4 UTF-8 names, 2048 extract menu, 4096 archives as
 *                         folders, 0x200000 thumbnails in archives, 0x2000000 keep time,
 *                         0x4000000 root for Android/data and obb
 * uiFlags    hasUiFlag    1 all action buttons
 * dontShow   isDontShow   "don't show again" answers, stored by setDontShow
 * </pre>
 */
public class DeviceFlags {
	public static int flags, display, viewFlags, options, uiFlags, dontShow;

	/** Set by the settings screen; the next load reloads. */
	public static int changed;

	/** Shell type for root work: 0 none, 1 su, 2 Shizuku. */
	public static int shellMode;

	/** Code page for names in archives, handed to the archive library. */
	public static int archiveOptions;

	/** Style of the current theme. */
	public static int themeStyle = R.style.AppTheme;

	/** The picked title bar colour (iGUIColor) as a style applied over the theme; 0: the theme's own. */
	public static int colorStyle;

	/** Colour styles in the order of ColorListAdapter.PALETTE. */
	private static final int[] COLOR_STYLES = { R.style.Color_Red, R.style.Color_Pink, R.style.Color_Purple,
			R.style.Color_Indigo, R.style.Color_Blue, R.style.Color_Teal, R.style.Color_Green, R.style.Color_Orange,
			R.style.Color_Brown, R.style.Color_Grey };

	public static String locale = "";

	/** Home folder of each panel. */
	public static String[] types = new String[] { "/", "/" };

	/** List item (icon) size and thumbnail edge in px, text size in sp, a text line in px: never 0. */
	public static int itemSize = 96, density = 154, textSize = 16, lineHeight = 32;

	private static int threads;
	private static boolean rootAll, loaded;

	/** Reads the settings unless they are loaded and unchanged; prefs null means the default ones. */
	public static synchronized void load(Context ctx, boolean force, SharedPreferences prefs) {
		if (loaded && !force && changed == 0) return;
		if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		flags = (Build.VERSION.SDK_INT >= 21 ? 2 : 1)
				| (getInt(prefs, "iGUITheme", 0x100) & 0x700)
				| (getInt(prefs, "iGUIIcons", 0x3000) & 0xF000)
				| (getInt(prefs, "iGUIBackground", 0) & 0xF0000)
				| (getInt(prefs, "iOpenExtFiles", 0) & 0x300000);
		themeStyle = (flags & 0x300) == 0x300 ? R.style.AppTheme_Light : R.style.AppTheme;
		// A colour outside the palette, such as the transparent default, keeps the theme's own.
		int color = getInt(prefs, "iGUIColor", 0);
		colorStyle = 0;
		for (int i = 0; i < COLOR_STYLES.length; i++)
			if (ColorListAdapter.PALETTE[i] == color) colorStyle = COLOR_STYLES[i];

		display = bit(prefs, "bFMShowUpDir", true, 1) | bit(prefs, "iTwoTab", false, 2)
				| bit(prefs, "bFMThumbCrop", false, 4) | bit(prefs, "bGUIFabTransparent", false, 16)
				| bit(prefs, "bGUIAnimation", true, 32) | bit(prefs, "bFMShowSize", true, 4096)
				| bit(prefs, "bFMShowDate", true, 8192) | bit(prefs, "bFMShowTime", false, 16384)
				| bit(prefs, "bGUIFastScroll", true, 32768);

		viewFlags = bit(prefs, "bFMShowHidden", false, 4) | bit(prefs, "bFMSortDesc", false, 8)
				| (getInt(prefs, "iFMSortBy", 0) & 0xF0)
				| (getInt(prefs, "iFMViewMode", 0x100) & 0xF00)
				| bit(prefs, "bFMThumbImage", true, 0x10000) | bit(prefs, "bFMThumbApk", true, 0x20000)
				| bit(prefs, "bFMThumbDoc", false, 0x40000) | bit(prefs, "bFMThumbVideo", true, 0x80000)
				| bit(prefs, "bFMThumbAudio", false, 0x100000);

		options = bit(prefs, "bAskOverwrite", true, 1) | bit(prefs, "bCompUTF8", false, 4)
				| bit(prefs, "bFMExtractMenu", false, 2048) | bit(prefs, "bFMArchiveAsFolder", true, 4096)
				| bit(prefs, "bFMThumbArchive", false, 0x200000) | bit(prefs, "bRootKeepTime", false, 0x2000000)
				| bit(prefs, "bRootAndroidDir", false, 0x4000000);

		uiFlags = bit(prefs, "bGUIAllActions", false, 1);
		dontShow = getInt(prefs, "iDontShow", 0);

		rootAll = prefs.getBoolean("bRoot", false);
		// The stored root type is an index: 0 su, 1 Shizuku/SUI.
		shellMode = rootAll || hasFeature(0x4000000) ? getInt(prefs, "iRootType", 0) + 1 : 0;
		archiveOptions = getInt(prefs, "iArcCodepage", 0);
		threads = Math.max(0, getInt(prefs, "iCompThreads", 0));
		locale = prefs.getString("sLanguage", "");

		String home = prefs.getString("iFMHomePath", null);
		if (home == null || home.isEmpty())
			home = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Two panels may have their own home folders, stored as "first;#;second".
		int sep = home.indexOf(";#;");
		types = sep < 0 ? new String[] { home, home } : new String[] { home.substring(0, sep), home.substring(sep + 3) };

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		itemSize = Math.max(1, Math.round(Math.max(16, getInt(prefs, "iGUIItemSize", 48)) * dm.density));
		// Thumbnails are made for the largest place they show, a grid cell.
		density = Math.round(itemSize * 1.6f);
		textSize = Math.max(6, getInt(prefs, "iGUITextSize", 16));
		lineHeight = Math.max(1, Math.round(textSize * dm.scaledDensity));

		loaded = true;
		changed = 0;
	}

	/** Reads the settings, then gives the activity its theme with the picked colour over it. */
	public static void applyTheme(Activity activity, boolean force, SharedPreferences prefs) {
		load(activity, force, prefs);
		// ThemeUtils.applyActivityTheme's setTheme with the same resource keeps the colour.
		activity.setTheme(getThemeRes());
		if (colorStyle != 0) activity.getTheme().applyStyle(colorStyle, true);
	}

	/** The activities' theme. */
	public static int getThemeRes() {
		return themeStyle;
	}

	public static boolean hasFlag(int mask) {
		return (flags & mask) == mask;
	}

	public static boolean isSet(int mask) {
		return (display & mask) == mask;
	}

	public static boolean hasViewFlag(int mask) {
		return (viewFlags & mask) == mask;
	}

	public static boolean hasFeature(int mask) {
		return (options & mask) == mask;
	}

	public static boolean hasUiFlag(int mask) {
		return (uiFlags & mask) == mask;
	}

	public static boolean isDontShow(int mask) {
		return (dontShow & mask) == mask;
	}

	/** Remembers a "don't show again" answer in the preferences. */
	public static synchronized void setDontShow(Context ctx, int mask) {
		dontShow |= mask;
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("iDontShow", dontShow).apply();
	}

	/** Icon set: 4096, 8192 or 12288. */
	public static int getDisplayType() {
		return flags & 0xF000;
	}

	/** The settings word for the archive service: flags with the shell type in the top byte. */
	public static int getFlags() {
		return flags | shellMode << 24;
	}

	/** The service's own option bits (ZArchiverService.hasOption): 1 ask on overwrite, 2 UTF-8 names, 4 keep time. */
	public static int getServiceOptions() {
		return (options & 1) | (hasFeature(4) ? 2 : 0) | (hasFeature(0x2000000) ? 4 : 0);
	}

	/** Threads for the archive library; 0 leaves the choice to it. */
	public static int getThreadCount() {
		return threads;
	}

	/** Whether the root shell serves this path: any path with root on, else Android/data and obb. */
	public static boolean isRootPath(String path) {
		if (shellMode == 0 || path == null) return false;
		return rootAll || hasFeature(0x4000000) && (path.contains("/Android/data") || path.contains("/Android/obb"));
	}

	private static int bit(SharedPreferences prefs, String key, boolean def, int mask) {
		return prefs.getBoolean(key, def) ? mask : 0;
	}

	/** List preferences store strings, sliders ints; either is read. */
	private static int getInt(SharedPreferences prefs, String key, int def) {
		Object v = prefs.getAll().get(key);
		if (v instanceof Integer) return (Integer) v;
		if (v instanceof String) {
			try {
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
}
