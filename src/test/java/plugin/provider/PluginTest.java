package plugin.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.task.ArchiveTask;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.util2.IntentHelper;
import ru.dornezo.zarchiver.Stores;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.service.ZArchiverService;

/** A file plugin (another app; stand-in provider over a folder): its storage listed and read. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    static final String PKG = "com.example.files";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ContentResolver cr;

    @Before
    public void install() throws Exception {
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
    public void listAndFetchFromThePlugin() throws Exception {
        assertEquals(Arrays.asList(PKG), PluginProvider.packages);
        assertEquals("me@remote", PluginProvider.entries.get(0).account);
        ArchivePath docs = new ArchivePath("plugin", "/docs", "me@remote", PKG);

        ArchiveFile[] files = ArchiveFile.fileFor(docs).listFiles();
        assertEquals(1, files.length);
        assertEquals("b.txt", files[0].path.getDisplayName());
        assertEquals(11, files[0].lastModified());   // ArchiveFile: lastModified() is the size

        // handed to another app through FileProvider's /u/ paths
        Uri uri = IntentHelper.buildUri(app, files[0].path, 0, null);
        assertEquals("ru.dornezo.zarchiver.external", uri.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(uri)));

        // opened from the app: the service fetches it into the plugin folder, served as plglocal
        ZArchiverService svc = Robolectric.buildService(ZArchiverService.class).create().get();
        svc.binder.PluginOpenFile(files[0].path, 0);
        for (ArchiveTask t : svc.tasks)
            if (t != null)
                t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from plugin", new String(Files.readAllBytes(new File(IoUtils.getBasePath(), "b.txt").toPath()), StandardCharsets.UTF_8));
        Uri local = IntentHelper.buildUri(app, new ArchivePath("plglocal", "/docs/b.txt", "me@remote", PKG), 0, null);
        assertEquals("ru.dornezo.zarchiver.plugin", local.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(local)));
        // the remote account (flag 256) is read only for other apps
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cr.openOutputStream(local));
        assertEquals("ZArchiver: Remote storage is read only", e.getMessage());
    }
}
