package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.filelist.FileListAdapter2;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
    }

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A real APK made with aapt: label as a resource, version 4.2 (42) and a red 48 px launcher icon. */
    File apk(File out, String split) throws Exception {
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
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
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, 0xff0000);
        ImageIO.write(img, "png", png);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", new File(dir, "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).redirectErrorStream(true).start();
        String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, aapt.waitFor());
        return out;
    }

    @Test
    public void listShowsApk() throws Exception {
        apk(new File(sd, "demo.apk"), null);
        ZArchiver za = Host.startMain();
        assertTrue(Host.waitFor(() -> ThumbnailsTest.row(za, "demo.apk") != null));
        FileListAdapter2 adapter = za.filePanel.getListAdapter();
        Host.waitFor(() -> ThumbnailsTest.item(adapter, "demo.apk").tag != null);
        Host.idle(500);
        System.out.println("TAG " + ThumbnailsTest.item(adapter, "demo.apk").tag);
        Bitmap b = ThumbnailsTest.shown(za, "demo.apk");
        System.out.println("BMP " + b + " " + (b == null ? "" : b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(b.getWidth()/2, b.getHeight()/2))));
    }
}
