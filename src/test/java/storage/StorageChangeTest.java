package storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.archiveinfo.PathItem;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.ZArchiver;
import xx.helldevs.hellarchiver.R;

/** A card put in and taken out while the main screen runs: its places list (large screens) follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-port")
public class StorageChangeTest {

    private static boolean listed(ZArchiver za, File dir) {
        ListAdapter places = ((ListView) za.findViewById(R.id.lvFavorite)).getAdapter();
        for (int i = 0; i < places.getCount(); i++)
            if (dir.getPath().equals(((PathItem) places.getItem(i)).path.path))
                return true;
        return false;
    }

    @Test
    public void placesFollowACardMountedAndRemoved() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File sd = Host.setUpStorage();
        ZArchiver za = Host.startMain();
        File card = Files.createTempDirectory("card").toFile();
        assertFalse(listed(za, card));

        StorageVolume volume = new StorageVolume("1234-5678", card, card, "SD card", false, true, false,
                false, false, 0L, UserHandle.getUserHandleForUid(Process.myUid()), null, "1234-5678",
                Environment.MEDIA_MOUNTED);
        shadowOf(ctx.getSystemService(StorageManager.class)).addStorageVolume(volume);
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        assertTrue(Host.waitFor(() -> listed(za, card)));

        // taken out: only the internal storage is left
        shadowOf(ctx.getSystemService(StorageManager.class)).resetStorageVolumeList();
        Host.setUpStorage();
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        assertTrue(Host.waitFor(() -> !listed(za, card)));
    }
}
