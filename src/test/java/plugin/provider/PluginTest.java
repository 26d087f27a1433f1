package plugin.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.browse.ArchivePath;
import app.util2.IntentHelper;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.ZArchiver;

/** A file plugin (another app; stand-in provider over a folder): its account a place of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    static final String PKG = "com.example.files";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ContentResolver cr;

    @Before
    public void install() throws Exception {
        Host.setUpStorage();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        File dir = tmp.newFolder("remote");
        new File(dir, "docs").mkdir();
        Files.write(new File(dir, "docs/b.txt").toPath(), "from plugin".getBytes(StandardCharsets.UTF_8));
        Stores.installPlugin(PKG, "me@remote", 256, dir);
        PluginProvider.initialized = false;
        PluginProvider.discoverPlugins(app);   // as PluginFileProvider.onCreate does at start
    }

    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void accountIsAPlaceWhoseFilesListAndOpen() throws Exception {
        ZArchiver za = Host.startMain();
        Host.openPlace(za, "me@remote");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("docs"))));
        Host.click(za, "docs");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("b.txt"))));
        ArchivePath file = new ArchivePath(za.currentState().currentPath);
        file.appendPath("b.txt");
        assertEquals("plugin", file.scheme);

        // handed to another app as it is, through FileProvider's /u/ paths
        Uri uri = IntentHelper.buildUri(app, file, 0, null);
        assertEquals("ru.dornezo.zarchiver.external", uri.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(uri)));

        // opened with a tap: the service fetches it into the plugin folder, served as plglocal
        Host.click(za, "b.txt");
        Uri local = Host.startedActivity().getData();
        assertEquals("ru.dornezo.zarchiver.plugin", local.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(local)));
        assertEquals("from plugin", new String(Files.readAllBytes(new File(IoUtils.getBasePath(), "b.txt").toPath()), StandardCharsets.UTF_8));
        // the remote account (flag 256) is read only for other apps
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cr.openOutputStream(local));
        assertEquals("ZArchiver: Remote storage is read only", e.getMessage());
    }
}
