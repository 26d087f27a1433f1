/*
 * Tests panel listings of folders and archives by running DirectoryListTask.doInBackground
 * directly on the test thread. The test then inspects the returned LoadState: its items, and its
 * providerType, which carries an error message id when the listing fails. The zip helper builds a
 * three-entry archive with fixed sizes and times. The ArchiveState singleton is reset before each
 * test, so a password stored by one test can't affect another. The search test drives
 * Archives.findFiles through a listener that collects the hits.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.ArchiveState;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.filelist.FileItem;
import app.filelist.ItemList;
import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import xx.helldevs.hellarchiver.R;

/** A panel's listing of archives and folders: DirectoryListTask through Archives' providers and the engine. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListingTest {
    static final long TIME = 1577880000000L; // 2020-01-01 12:00 UTC
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        // ArchiveState holds per-archive data such as the passwords stored with set; resetting it
        // isolates the tests.
        ArchiveState.getInstance().reset();
    }

    static LoadState list(ArchivePath path) {
        // Calls doInBackground synchronously, skipping the task's executor, and casts its result
        // to LoadState.
        return (LoadState) new DirectoryListTask(new ArchiveActivity(0), path, false, null, 0, 0, null, null).doInBackground();
    }

    static List<String> names(ItemList items) {
        List<String> out = new ArrayList<>();
        for (FileItem item : items)
            if (!item.isUpEntry())
                out.add(item.name);
        return out;
    }

    static FileItem find(ItemList items, String name) {
        for (FileItem item : items)
            if (item.name.equals(name))
                return item;
        // The message lists the names that were found, so a failing test shows what the listing
        // held.
        throw new AssertionError(name + " not in " + names(items));
    }

    File zip(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // A folder entry with no data, a 3-byte file inside it and a 5-byte file at the top:
            // the two files total 8 bytes.
            for (String[] e : new String[][]{{"dir/", null}, {"dir/b.txt", "bbb"}, {"a.txt", "aaaaa"}}) {
                ZipEntry entry = new ZipEntry(e[0]);
                // Every entry gets the same time, so a listed date can be compared with TIME.
                entry.setLastModifiedTime(FileTime.fromMillis(TIME));
                out.putNextEntry(entry);
                if (e[1] != null)
                    out.write(e[1].getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void listsZipFoldersAndEntries() throws Exception {
        File z = zip("t.zip");
        LoadState root = list(new ArchivePath("arch", z.getPath(), ""));
        assertEquals(List.of("dir", "a.txt"), names(root.items));
        FileItem a = find(root.items, "a.txt");
        assertEquals(5, a.size);
        assertEquals(TIME, a.date);
        assertTrue(find(root.items, "dir").isFolder());
        // the panel's space line shows the archive's total size
        assertEquals(8, Archives.getSpace(root.path).total);

        // The archive root is the empty fragment; a subfolder is named with a leading slash.
        LoadState dir = list(new ArchivePath("arch", z.getPath(), "/dir"));
        assertEquals(List.of("b.txt"), names(dir.items));
        assertEquals(3, find(dir.items, "b.txt").size);
    }

    @Test
    public void damagedArchiveAndWrongPasswordSaySo() throws Exception {
        File bad = tmp.newFile("bad.zip");
        // The zip local header signature PK\3\4 makes the file look like a zip, but the rest can't
        // be read. The listing comes back empty and reports MES_CORRUP_ARCHICHE through
        // providerType instead of throwing.
        Files.write(bad.toPath(), "PK\3\4 this is not an archive".getBytes());
        LoadState damaged = list(new ArchivePath("arch", bad.getPath(), ""));
        assertEquals(List.of(), names(damaged.items));
        assertEquals(R.string.MES_CORRUP_ARCHICHE, damaged.providerType);

        File dir = tmp.newFolder("src");
        Files.write(new File(dir, "s.txt").toPath(), "secret text".getBytes());
        File enc = new File(tmp.getRoot(), "enc.zip");
        // The native engine must be loaded before cCompress can build the AES-encrypted archive
        // with password "secret".
        assertTrue(C2JBridge.load());
        assertTrue(C2JBridge.cCompress(1, enc.getPath(), "\\-psecret\\-mem=AES256", "\\s.txt", dir.getPath()));

        // Listing reads the password stored for the archive's path; a wrong one yields an empty
        // listing and ERROR_WRONG_PASSWORD.
        ArchiveState.getInstance().set(enc.getPath(), "wrong");
        LoadState wrong = list(new ArchivePath("arch", enc.getPath(), ""));
        assertEquals(R.string.ERROR_WRONG_PASSWORD, wrong.providerType);
        // Retrying the same archive with the right password succeeds, so the failed attempt leaves
        // no state behind.
        ArchiveState.getInstance().set(enc.getPath(), "secret");
        LoadState right = list(new ArchivePath("arch", enc.getPath(), ""));
        assertEquals(List.of("s.txt"), names(right.items));
        assertEquals(28, find(right.items, "s.txt").flags);   // the encrypted badge
    }

    @Test
    public void searchFindsNamesInSubfoldersOfFoldersAndArchives() throws Exception {
        File dir = tmp.newFolder("d");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b1.txt").toPath(), new byte[1]);
        Files.write(new File(dir, "b2.bin").toPath(), new byte[1]);
        Files.write(new File(dir, "c.txt").toPath(), new byte[1]);
        List<String> hits = new ArrayList<>();
        Archives.ExtractListener collect = new Archives.ExtractListener() {
            @Override
            public void onFile(Archives.FileInfo fi, ArchivePath src, String name, String tag) {
                // Folder hits are recorded as the source path plus the name; archive hits as the
                // fragment inside the archive plus the name.
                hits.add(src.fragment.isEmpty() ? src.path + "/" + name : src.fragment + "/" + name);
            }

            @Override
            public void onProgress(int n) {
            }
        };
        // Flag 0 searches subfolders too: "txt" finds c.txt and sub/b1.txt but not b2.bin.
        Archives.findFiles(new ArchivePath(dir.getPath()), "txt", null, 0, collect, null);
        // The hits are sorted first, because the test doesn't fix the order in which findFiles
        // reports them.
        assertEquals(List.of(dir + "/c.txt", dir + "/sub/b1.txt"), hits.stream().sorted().toList());
        hits.clear();
        // flag 1: only the folder's own entries
        Archives.findFiles(new ArchivePath(dir.getPath()), "txt", null, 1, collect, null);
        assertEquals(List.of(dir + "/c.txt"), hits);

        File z = zip("s.zip");
        list(new ArchivePath("arch", z.getPath(), ""));
        hits.clear();
        // Inside the archive, "b.t" finds only dir/b.txt, reported as the fragment /dir plus the
        // name.
        Archives.findFiles(new ArchivePath("arch", z.getPath(), ""), "b.t", null, 0, collect, null);
        assertEquals(List.of("/dir/b.txt"), hits);
    }
}
