/*
 * Builds real APKs with the aapt tool, and zips of them as .apks and .xapk, in the test storage.
 * It then shows that folder on the main screen and drives the tap menu's Install entry. A
 * committed install session appears in SessionShadow.COMMITTED, a list of maps from file name to
 * bytes, and committed() waits for exactly one. setUp clears that list and grants install
 * permission before each test. The installer's answer comes back as a started APP_INSTALL_RESULT
 * intent, which deliverInstallResult finds and hands to onNewIntent before the toast is checked.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.archiveinfo.MenuEntry;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.filelist.BaseFileListAdapter;
import ru.dornezo.zarchiver.activity.InstallApkDlg;

import xx.helldevs.hellarchiver.R;

/** APK files on the main screen: their details, and installing APK, split APKs, .apks and .xapk. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionShadow.class)
public class ApkInstallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File sd;
    /** pathData of a blue vector launcher icon that the APK holds beside its PNG, when set. */
    private String vectorIcon;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        // The preference is committed before DeviceFlags.load, so the reloaded flags see
        // animations off.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("bGUIAnimation", false).commit();
        DeviceFlags.load(Host.app(), true, null);
        // COMMITTED is static and outlives a test, so it is cleared here; otherwise committed()
        // would count an earlier test's session.
        SessionShadow.COMMITTED.clear();
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** A real APK made with aapt: label as a string resource, version 4.2 (42), a red launcher icon. */
    private File apk(File out, String split) throws Exception {
        // Each call builds in its own temporary folder, so the sources of two APKs made in one
        // test never mix.
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The split attribute is written only when split is given, which makes the output a split
        // APK such as config.en.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"org.example.demo\"" + (split == null ? "" : " split=\"" + split + "\"")
                + " android:versionCode=\"42\" android:versionName=\"4.2\">"
                + "<application android:label=\"@string/app_name\" android:icon=\"@mipmap/ic_launcher\"/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File values = new File(dir, "res/values/strings.xml");
        values.getParentFile().mkdirs();
        Files.write(values.toPath(), "<resources><string name=\"app_name\">Demo App</string></resources>".getBytes(StandardCharsets.UTF_8));
        File png = new File(dir, "res/mipmap-mdpi/ic_launcher.png");
        png.getParentFile().mkdirs();
        // A 48 by 48 image filled with 0xff0000 is solid red, the colour the tests read back at
        // the icon's centre.
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                icon.setRGB(x, y, 0xff0000);
        ImageIO.write(icon, "png", png);
        // The vector goes into mipmap-anydpi-v26 beside the PNG. Its test expects the install view
        // to show the blue vector rather than the red PNG.
        if (vectorIcon != null) {
            File vector = new File(dir, "res/mipmap-anydpi-v26/ic_launcher.xml");
            vector.getParentFile().mkdirs();
            Files.write(vector.toPath(), ("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\" android:width=\"48dp\""
                    + " android:height=\"48dp\" android:viewportWidth=\"48\" android:viewportHeight=\"48\">"
                    + "<path android:fillColor=\"#FF0000FF\" android:pathData=\"" + vectorIcon + "\"/></vector>").getBytes(StandardCharsets.UTF_8));
        }
        // aapt packages the manifest and resources against framework-res.apk at a fixed system
        // path. Errors are merged into stdout, so the log holds all output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", new File(dir, "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor. The log becomes the assertion message when
        // the exit code is not 0.
        String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, aapt.waitFor());
        return out;
    }

    /** A zip of name, file pairs. */
    private File zip(File out, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // entries alternate name and content: a File is copied by its bytes, and any other
            // value is cast to String and written as UTF-8. For example, zip(out, "base.apk", b,
            // "x", "text") gives two entries, while an odd count throws on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof File ? Files.readAllBytes(((File) entries[i + 1]).toPath())
                        : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        // The archive is built in memory and written to out in one call, after closing the zip
        // stream has finished it.
        Files.write(out.toPath(), bytes.toByteArray());
        return out;
    }

    private ZArchiver start() {
        ZArchiver za = Host.startMain();
        if (!za.currentState().currentPath.path.equals(sd.getPath()))
            za.reloadFolder(null, new ArchivePath(sd.getPath()), false);
        // Any name of sd proves the listing has loaded, so the first entry of sd.list() is
        // awaited. Each test creates its file before start(), so that list is not empty.
        assertTrue(Host.waitFor(() -> Host.indexOf(za, sd.list()[0]) >= 0));
        return za;
    }

    /** A tap on the entry (the others selected before), then "Install" in its menu. */
    private static void install(ZArchiver za, String... names) {
        BaseFileListAdapter a = za.filePanel.getListAdapter();
        // With several names, each is added to the selection through selectRange(index, 1) before
        // the last one is tapped. A single name is tapped with no selection.
        if (names.length > 1)
            for (String name : names)
                a.selectRange(Host.indexOf(za, name), 1);
        AbsListView list = za.filePanel.pages[za.filePanel.currentPage];
        int pos = Host.indexOf(za, names[names.length - 1]);
        // Clicking the last entry's view opens its tap menu. idle(50) gives the dialog time to
        // show before it is read.
        list.performItemClick(a.getView(pos, null, list), pos, pos);
        Host.idle(50);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        StringBuilder titles = new StringBuilder();
        // Scans the menu's MenuEntry titles for Install and clicks that item. The collected titles
        // become the failure message when none matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            String title = ((MenuEntry) menu.getAdapter().getItem(i)).title;
            titles.append(title).append(',');
            if (title.equals(za.getString(R.string.MENU_INSTALL))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
                Host.idle(50);
                return;
            }
        }
        throw new AssertionError("no Install in the menu: " + titles);
    }

    /** Hands the installer's status (a start of the main screen, singleTask) to the running screen. */
    private static void deliverInstallResult(ZArchiver za) {
        Intent[] result = new Intent[1];
        // Other started activities are taken off and dropped until one carries the
        // APP_INSTALL_RESULT action. The one-slot array lets the lambda store it.
        assertTrue(Host.waitFor(() -> {
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null && "ru.dornezo.zarchiver.APP_INSTALL_RESULT".equals(next.getAction()))
                result[0] = next;
            return result[0] != null;
        }));
        za.onNewIntent(result[0]);
        Host.idle(50);
    }

    private static Map<String, byte[]> committed() {
        // Waits for exactly one committed session and returns its map of file names to bytes.
        assertTrue(Host.waitFor(() -> SessionShadow.COMMITTED.size() == 1));
        return SessionShadow.COMMITTED.get(0);
    }

    @Test
    public void showsLabelPackageVersionAndIconInListAndInstallView() throws Exception {
        apk(new File(sd, "demo.apk"), null);
        ZArchiver za = start();
        BaseFileListAdapter adapter = za.filePanel.getListAdapter();
        // The list item's tag must become the version name "4.2", and its thumbnail must exist,
        // before the shown icon is checked.
        assertTrue(Host.waitFor(() -> "4.2".equals(ThumbnailsTest.item(adapter, "demo.apk").tag)
                && ThumbnailsTest.thumbnail(za, "demo.apk", 6) != null));
        Bitmap listIcon = ThumbnailsTest.shown(za, "demo.apk");
        assertEquals(Color.RED, listIcon.getPixel(listIcon.getWidth() / 2, listIcon.getHeight() / 2));

        install(za, "demo.apk");
        AlertDialog view = ShadowAlertDialog.getLatestAlertDialog();
        TextView name = view.findViewById(R.id.tvProgressName), info = view.findViewById(R.id.tvProgressCaption);
        assertTrue(Host.waitFor(() -> info.getVisibility() == View.VISIBLE));
        assertEquals("Demo App", name.getText().toString());
        // The caption is the package name, a line break, then the version name with the version
        // code in brackets: "4.2 (42)".
        assertEquals("org.example.demo\nVersion: 4.2 (42)", info.getText().toString());
        Bitmap icon = ((BitmapDrawable) name.getCompoundDrawables()[0]).getBitmap();
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void showsAVectorIconInTheInstallView() throws Exception {
        // A disc of radius 8 in the middle, two arcs whose flags stand without separators.
        vectorIcon = "M24,16A8,8 0 1124,32A8,8 0 1124,16z";
        apk(new File(sd, "demo.apk"), null);
        ZArchiver za = start();
        install(za, "demo.apk");
        TextView name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvProgressName);
        assertTrue(Host.waitFor(() -> name.getCompoundDrawables()[0] != null));
        Bitmap icon = ((BitmapDrawable) name.getCompoundDrawables()[0]).getBitmap();
        int size = icon.getWidth();
        // The disc spans 16 to 32 of the 48-unit viewport, a third to two thirds of the width.
        // size / 5 lies at a fifth of the width, left of the disc, where the background reads
        // black.
        assertEquals(Color.BLUE, icon.getPixel(size / 2, size / 2));
        assertEquals("outside the disc", Color.BLACK, icon.getPixel(size / 5, size / 2));
    }

    @Test
    public void installsApkAfterAskingForThePermission() throws Exception {
        File apk = apk(new File(sd, "demo.apk"), null);
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
        ZArchiver za = start();
        install(za, "demo.apk");

        // InstallApkDlg opens the unknown-sources setting; the user allows it there.
        Intent[] ask = new Intent[1];
        // Without the permission, the main screen starts InstallApkDlg. Its intent is kept to
        // build that activity and to route its result back.
        assertTrue(Host.waitFor(() -> (ask[0] = shadowOf(za).getNextStartedActivity()) != null));
        assertEquals(InstallApkDlg.class.getName(), ask[0].getComponent().getClassName());
        InstallApkDlg dlg = Robolectric.buildActivity(InstallApkDlg.class, ask[0]).setup().get();
        Intent settings = shadowOf(dlg).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The permission is granted before the settings screen returns, and the dialog is handed
        // RESULT_CANCELED. It must still finish, and its own result is forwarded to the main
        // screen so the install goes on.
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(dlg).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(dlg.isFinishing());
        shadowOf(za).receiveResult(ask[0], shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());

        Map<String, byte[]> files = committed();
        // The committed bytes must equal the APK file, stored under its own name.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), files.get("demo.apk"));
        deliverInstallResult(za);
        assertEquals(za.getString(R.string.MES_INSTALL_APP_DONE), ShadowToast.getTextOfLatestToast());
        // No listener of that kind is left once the install has ended.
        assertNull(za.taskManager.findListener(12, 0, -1));
    }

    @Test
    public void installsSplitApksOfAFolder() throws Exception {
        apk(new File(sd, "base.apk"), null);
        apk(new File(sd, "split_config.en.apk"), "config.en");
        ZArchiver za = start();
        // Both APKs are selected and go into one session, so committed() sees a single map holding
        // two files.
        install(za, "base.apk", "split_config.en.apk");
        assertEquals(2, committed().size());
        deliverInstallResult(za);
        assertEquals(za.getString(R.string.MES_INSTALL_APP_DONE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installsApksOfTwoSplits() throws Exception {
        // The .apks holds base.apk and split_config.en.apk, built from two APKs of one package,
        // the second as split config.en.
        zip(new File(sd, "demo.apks"), "base.apk", apk(tmp.newFile("b.apk"), null),
                "split_config.en.apk", apk(tmp.newFile("s.apk"), "config.en"));
        ZArchiver za = start();
        install(za, "demo.apks");
        Map<String, byte[]> files = committed();
        assertEquals("[base.apk, split_config.en.apk]", files.keySet().toString());
        deliverInstallResult(za);
        assertEquals(za.getString(R.string.MES_INSTALL_APP_DONE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installsXapkAndExtractsItsObb() throws Exception {
        // The OBB entry path is reused in manifest.json's expansions list and as the expected
        // location under sd.
        String obb = "Android/obb/org.example.demo/main.42.org.example.demo.obb";
        zip(new File(sd, "demo.xapk"), "org.example.demo.apk", apk(tmp.newFile("b.apk"), null),
                "manifest.json", "{\"package_name\":\"org.example.demo\",\"expansions\":[{\"file\":\"" + obb
                        + "\",\"install_location\":\"EXTERNAL_STORAGE\",\"install_path\":\"Android/obb/org.example.demo\"}]}",
                obb, "expansion data");
        ZArchiver za = start();
        install(za, "demo.xapk");
        // Only the APK is committed; manifest.json and the OBB stay out of the session.
        assertEquals("[org.example.demo.apk]", committed().keySet().toString());
        deliverInstallResult(za);
        File placed = new File(sd, obb);
        // 14 is the length of "expansion data", so the wait ends once the OBB has been fully
        // placed at its path under sd.
        assertTrue(Host.waitFor(() -> placed.isFile() && placed.length() == 14));
        assertEquals("expansion data", new String(Files.readAllBytes(placed.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void damagedApkIsReported() throws Exception {
        // ISO-8859-1 turns each character into one byte. The content is no package that aapt
        // built, and the installer reports it as not an APK.
        Files.write(new File(sd, "broken.apk").toPath(), "PK\3\4 not a package".getBytes(StandardCharsets.ISO_8859_1));
        ZArchiver za = start();
        install(za, "broken.apk");
        // The broken file is still committed; the failure arrives only with the install result.
        committed();
        deliverInstallResult(za);
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith(za.getString(R.string.MES_INSTALL_APP_FAILED) + ": INSTALL_PARSE_FAILED_NOT_APK"));
        assertNull(ThumbnailsTest.item(za.filePanel.getListAdapter(), "broken.apk").tag);
    }
}
