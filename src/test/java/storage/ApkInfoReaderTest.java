package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    String internal, card;

    @Before
    public void mountVolumes() throws Exception {
        internal = tmp.newFolder("emulated", "0").getPath();
        card = tmp.newFolder("1234-ABCD").getPath();
        Application app = RuntimeEnvironment.getApplication();
        StorageManager sm = app.getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(volume("internal", internal, Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(volume("card", card, Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-ABCD").build());
        shadowOf(sm).addStorageVolume(volume("usb", tmp.getRoot() + "/usb", Environment.MEDIA_UNMOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("9999-0000").build());
        ApkInfoReader.init(app);
    }

    private static StorageVolumeBuilder volume(String id, String path, String state) {
        return new StorageVolumeBuilder(id, new File(path), id, Process.myUserHandle(), state);
    }

    @Test
    public void volumesAreFoundByIdAndByPathOnSegmentBoundaries() {
        ApkInfoReader.VolumeInfo sd = ApkInfoReader.findVolume("1234-ABCD");
        assertEquals(card, sd.path);
        assertTrue((sd.flags & 2) != 0);
        assertEquals("primary", ApkInfoReader.getPrimaryVolume().getId());
        assertNull(ApkInfoReader.findVolume("9999-0000"));            // not mounted
        assertSame(sd, ApkInfoReader.findVolume(card + "/DCIM/a.jpg"));
        assertSame(sd, ApkInfoReader.findByRoot(card));
        assertNull(ApkInfoReader.findByPath(card + "x/a.jpg"));        // sibling folder, same prefix
        assertEquals("", sd.getRelativePath(card));
        assertEquals("DCIM/a.jpg", sd.getRelativePath(card + "/DCIM/a.jpg"));
        assertEquals(card + "/Android/data/pkg/f",
                ApkInfoReader.toRootPath("/SAF/1234-ABCD%3AAndroid%2Fdata/pkg/f"));
        assertEquals(internal, ApkInfoReader.toRootPath("/SAF/primary%3A"));
        assertNull(ApkInfoReader.toRootPath("/SAF/0000-0000%3AMusic"));
    }
}
