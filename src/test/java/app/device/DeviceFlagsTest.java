/*
 * Checks how DeviceFlags.load turns stored preferences into its packed int words (flags, display,
 * viewFlags, options, uiFlags) and into derived fields. The tests run under Robolectric and share
 * static state in DeviceFlags. Each test therefore starts from cleared preferences and reloads
 * with the force argument set to true. The tests cover where each setting lands, a separate
 * dont-show store, reloading only after a change, sizes that are never zero, and agreement between
 * the defaults on the settings pages and the defaults of load.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import xx.helldevs.hellarchiver.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceFlagsTest {
    /**
     * The Android XML namespace, used to read the key and defaultValue attributes from the
     * preference XML.
     */
    private static final String NS = "http://schemas.android.com/apk/res/android";
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the cleared state is in place before load reads it.
        prefs.edit().clear().commit();
    }

    @Test
    public void valuesStoredByTheSettingsPagesLandInTheirOwnWords() {
        // The values are stored with the types the settings pages use: strings for list choices,
        // booleans for checkboxes and ints for sliders. iFMHomePath holds two paths joined by
        // ";#;".
        prefs.edit()
                .putString("iGUITheme", "1792").putString("iGUIIcons", "8192").putString("iGUIBackground", "262144")
                .putString("iFMViewMode", "768").putString("iFMSortBy", "32").putBoolean("bFMShowHidden", true)
                .putBoolean("bFMShowSize", false).putBoolean("iTwoTab", true)
                .putBoolean("bRootAndroidDir", true).putString("iRootType", "1")
                .putInt("iGUIItemSize", 40).putInt("iCompThreads", 3)
                .putString("iFMHomePath", "/sdcard/a;#;/sdcard/b").commit();
        // true reloads even when DeviceFlags.changed is 0.
        DeviceFlags.load(ctx, true, null);

        // e-ink theme: light and flat, with the light style
        assertTrue(DeviceFlags.hasFlag(768) && DeviceFlags.hasFlag(1536));
        assertEquals(R.style.AppTheme_Light, DeviceFlags.themeStyle);
        assertEquals(8192, DeviceFlags.getDisplayType());
        // Each mask isolates the bits one setting occupies, so another setting sharing the word
        // can't make the check pass.
        assertEquals(0x40000, DeviceFlags.flags & 0xF0000);
        assertEquals(768, DeviceFlags.viewFlags & 0xF00);
        assertEquals(32, DeviceFlags.viewFlags & 0xF8);
        assertTrue(DeviceFlags.hasViewFlag(4));
        // the same values in another word must not answer
        assertFalse(DeviceFlags.isSet(4096));
        assertTrue(DeviceFlags.isSet(2) && DeviceFlags.isSet(1));
        assertFalse(DeviceFlags.hasFeature(768));

        // Android/data through Shizuku: the service gets the shell type in the top byte
        assertEquals(2, DeviceFlags.shellMode);
        // The top byte of getFlags carries the shell mode 2 chosen by iRootType "1".
        assertEquals(2, DeviceFlags.getFlags() >> 24);
        assertTrue(DeviceFlags.hasFeature(67108864));
        // With bRootAndroidDir set, only paths under Android/data count as root paths; Download
        // does not.
        assertTrue(DeviceFlags.isRootPath("/storage/emulated/0/Android/data/pkg"));
        assertFalse(DeviceFlags.isRootPath("/storage/emulated/0/Download"));

        // iGUIItemSize is stored in dp, and load scales it by the display density and rounds it,
        // e.g. 40 × 2.0 gives 80.
        assertEquals(Math.round(40 * ctx.getResources().getDisplayMetrics().density), DeviceFlags.itemSize);
        assertEquals(3, DeviceFlags.getThreadCount());
        // The stored home paths are split at the separator into DeviceFlags.types.
        assertArrayEquals(new String[] { "/sdcard/a", "/sdcard/b" }, DeviceFlags.types);
    }

    @Test
    public void dontShowAgainIsStoredApartFromTheThemeAndSurvivesReload() {
        prefs.edit().putString("iGUITheme", "256").putBoolean("bGUIAnimation", false).commit();
        DeviceFlags.load(ctx, true, null);
        assertTrue(DeviceFlags.hasFlag(256));
        // A theme value of 256 sets that flag but not dont-show 256.
        assertFalse(DeviceFlags.isDontShow(256));

        // setDontShow writes to its own store. After a reload, 32 reads as dont-show, yet neither
        // hasFlag nor isSet reports it.
        DeviceFlags.setDontShow(ctx, 32);
        DeviceFlags.load(ctx, true, null);
        assertTrue(DeviceFlags.isDontShow(32));
        assertFalse(DeviceFlags.hasFlag(32));
        assertFalse(DeviceFlags.isSet(32));
    }

    @Test
    public void reloadsOnlyAfterAChangeAndSizesAreNeverZero() {
        // Zero sizes must fall back to positive values, since layouts divide and multiply by them.
        prefs.edit().putInt("iGUIItemSize", 0).putInt("iGUITextSize", 0).commit();
        DeviceFlags.load(ctx, true, null);
        assertTrue(DeviceFlags.itemSize > 0 && DeviceFlags.density > 0 && DeviceFlags.textSize > 0 && DeviceFlags.lineHeight > 0);

        prefs.edit().putBoolean("bFMShowUpDir", false).commit();
        // Without force and with changed at 0, load keeps the old state, so isSet(1) still holds
        // after bFMShowUpDir was set to false.
        DeviceFlags.load(ctx, false, null);
        assertTrue(DeviceFlags.isSet(1));
        // Any bit in changed makes the next unforced load re-read the preferences, and that load
        // clears changed back to 0.
        DeviceFlags.changed |= 1;
        DeviceFlags.load(ctx, false, null);
        assertFalse(DeviceFlags.isSet(1));
        assertEquals(0, DeviceFlags.changed);
    }

    @Test
    public void defaultsOfTheSettingsPagesMatchTheDefaultsOfLoad() throws Exception {
        DeviceFlags.load(ctx, true, null);
        // The five words as load builds them from empty preferences, that is, its own defaults.
        int[] before = { DeviceFlags.flags, DeviceFlags.display, DeviceFlags.viewFlags, DeviceFlags.options, DeviceFlags.uiFlags };
        SharedPreferences.Editor editor = prefs.edit();
        for (int page : new int[] { R.xml.pref_general, R.xml.pref_gui, R.xml.pref_fm, R.xml.pref_compression, R.xml.pref_root }) {
            XmlResourceParser xml = ctx.getResources().getXml(page);
            for (int ev = xml.next(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                // Only start tags that have an android:key attribute are considered, and only
                // those with a defaultValue are stored.
                String key = ev == XmlPullParser.START_TAG ? xml.getAttributeValue(NS, "key") : null;
                String def = key != null ? xml.getAttributeValue(NS, "defaultValue") : null;
                if (def == null) continue;
                // "true" and "false" become booleans; every other default is stored as a string,
                // as list preferences keep them.
                if (def.equals("true") || def.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(def));
                else editor.putString(key, def);
            }
            xml.close();
        }
        editor.commit();
        DeviceFlags.load(ctx, true, null);
        // If any page's default differed from the fallback in load, at least one of the five words
        // would differ.
        assertArrayEquals(before, new int[] { DeviceFlags.flags, DeviceFlags.display, DeviceFlags.viewFlags, DeviceFlags.options, DeviceFlags.uiFlags });
    }
}
