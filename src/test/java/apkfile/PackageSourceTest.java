/*
 * Builds a real APK and checks what PackageSource reads from it. The test writes a manifest, a
 * default and a French string resource, and blank 4×4 PNG launcher icons at two densities into a
 * temporary folder. It packages them with the aapt tool found on PATH against the framework
 * resources, then parses the APK and checks the label, package, version, minimum SDK, icon order
 * and adaptive icon foreground.
 */
package apkfile;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Builds a small APK with the build's aapt and reads it with the app's own parser. */
public class PackageSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders first, so nested resource paths such as res/values-fr can be
     * written in one call.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsLabelPackageVersionAndIcon() throws Exception {
        File manifest = write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"org.example.demo\" android:versionCode=\"42\" android:versionName=\"1.2.3\">"
                + "<uses-sdk android:minSdkVersion=\"21\"/>"
                + "<application android:label=\"@string/app_name\" android:icon=\"@mipmap/ic_launcher\"/></manifest>");
        write("res/values/strings.xml", "<resources><string name=\"app_name\">Demo App</string></resources>");
        write("res/values-fr/strings.xml", "<resources><string name=\"app_name\">Appli</string></resources>");
        // Two densities let the test check the order of iconPaths, not just that an icon is found.
        for (String dpi : new String[]{"mdpi", "xhdpi"}) {
            File png = new File(tmp.getRoot(), "res/mipmap-" + dpi + "/ic_launcher.png");
            png.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        }
        File apk = new File(tmp.getRoot(), "demo.apk");
        // Needs aapt on PATH and framework-res.apk at this fixed path; -f lets aapt overwrite an
        // existing output file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-S", new File(tmp.getRoot(), "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // The merged output is read before waitFor, so a full pipe can't stall aapt; it also
        // serves as the failure message.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, aapt.waitFor());

        try (InputStream in = new FileInputStream(apk); PackageSource source = new PackageSource(in, 1)) {
            // The @string reference resolves to the default value, not the French one.
            assertEquals("Demo App", source.label);
            assertEquals("org.example.demo", source.manifest.pkgName);
            assertEquals("1.2.3", source.manifest.versionName);
            assertEquals(Long.valueOf(42), source.manifest.verCode);
            assertEquals("21", source.manifest.minSdkVersion);
            // The packaged paths carry a -v4 qualifier that the source folders don't have, and the
            // xhdpi icon at 320 dpi comes before mdpi.
            assertEquals("res/mipmap-xhdpi-v4/ic_launcher.png", source.iconPaths.get(0).path);
            assertEquals(320, source.iconPaths.get(0).density);
            assertEquals("res/mipmap-mdpi-v4/ic_launcher.png", source.iconPaths.get(1).path);
            assertEquals(source.iconPaths.get(0).path, source.adaptiveInfo.foreground);
        }
    }
}
