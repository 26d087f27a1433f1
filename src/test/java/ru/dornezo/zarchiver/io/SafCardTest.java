package ru.dornezo.zarchiver.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.archive.task.ArchiveTask;
import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.filelist.ItemList;
import ru.dornezo.zarchiver.DocumentsQueryShadow;
import ru.dornezo.zarchiver.MediaShadows;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.service.ZArchiverService;
import storage.ApkInfoReader;

/** A removable card reached through its SAF tree (stand-in documents provider). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentsQueryShadow.class, MediaShadows.Os.class})
public class SafCardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File card;

    @Before
    public void mount() throws Exception {
        card = tmp.newFolder("card");
        new File(card, "Docs").mkdir();
        Files.write(new File(card, "Docs/a.txt").toPath(), "on the card".getBytes(StandardCharsets.UTF_8));
        Stores.mountCard(card);
        Stores.grantCardTree();
    }

    static String names(ItemList items) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            out.add(items.get(i).name);
        Collections.sort(out);
        return out.toString();
    }

    /** Runs the service's copy job and waits for it. */
    static void copy(ArchivePath src, ArchivePath destDir) throws Exception {
        ZArchiverService svc = Robolectric.buildService(ZArchiverService.class).create().get();
        svc.binder.FileCopy(Collections.singletonList(src), destDir, false, 0);
        for (ArchiveTask t : svc.tasks)
            if (t != null)
                t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseAndCopyOnTheCard() throws Exception {
        ApkInfoReader.StorageVolume2 volume = ApkInfoReader.findVolume(Stores.CARD_ID);
        assertTrue((volume.flags & 8) != 0);
        ArchivePath docs = new ArchivePath("Docs", SAF.buildStorageFile(volume, ""));
        assertEquals("/SAF/1234-ABCD%3A/Docs", docs.path);

        ItemList items = new ItemList(0);
        boolean listed = false;
        for (ArchiveProvider p : Archives.getProviders())
            if (listed = p.sortEntries(docs, items, 0))
                break;
        assertTrue(listed);
        assertEquals("saf", docs.scheme);
        assertEquals("[a.txt]", names(items));

        File local = tmp.newFolder("local");
        copy(new ArchivePath("a.txt", docs), new ArchivePath(local.getPath()));
        assertEquals("on the card", new String(Files.readAllBytes(new File(local, "a.txt").toPath()), StandardCharsets.UTF_8));

        Files.write(new File(local, "b.txt").toPath(), "to the card".getBytes(StandardCharsets.UTF_8));
        copy(new ArchivePath(local.getPath() + "/b.txt"), docs);
        assertEquals("to the card", new String(Files.readAllBytes(new File(card, "Docs/b.txt").toPath()), StandardCharsets.UTF_8));
    }
}
