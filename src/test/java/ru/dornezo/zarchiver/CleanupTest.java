/*
 * Plants files in the app's temp folder and starts the main screen. It checks that start-up
 * removes an old file and a file paired with a .hash sidecar while keeping a fresh one. It then
 * checks that finishing and destroying the activity starts the ZArchiverClearTemp service.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.norvania.IoUtils;
import ru.dornezo.zarchiver.service.ZArchiverClearTemp;

/** The temp folder is cleared at start, and leaving the app starts the clear-temp service. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
    @Test
    public void staleAndChangedTempCopiesGoFreshOnesStay() throws Exception {
        Host.setUpStorage();
        File tmp = new File(IoUtils.getTempDir());
        tmp.mkdirs();
        // Four hours back: 4 × 3,600,000 ms = 14,400,000 ms before now.
        long old = System.currentTimeMillis() - 4 * 3600_000L;
        File stale = new File(tmp, "stale.bin");
        Files.write(stale.toPath(), new byte[]{1});
        stale.setLastModified(old);
        File fresh = new File(tmp, "fresh.bin");
        Files.write(fresh.toPath(), new byte[]{2});
        File changed = new File(tmp, "changed.txt");
        Files.write(changed.toPath(), "edited".getBytes());
        // changed.txt gets a .hash sidecar; the test expects both to be removed at start even
        // though they were just written.
        File hash = new File(tmp, "changed.txt.hash");
        Files.write(hash.toPath(), "12345\n".getBytes());

        ZArchiver za = Host.startMain();
        // The wait's result is not checked; the assertions below say which file was handled
        // wrongly.
        Host.waitFor(() -> !stale.exists() && !changed.exists());
        assertFalse(stale.exists());
        assertFalse(changed.exists());
        assertFalse(hash.exists());
        assertTrue(fresh.exists());

        za.finish();
        // The service check runs only after the activity is both finished and destroyed through
        // the controller.
        Host.mainController.destroy();
        boolean clearTemp = false;
        for (Intent started : shadowOf(za.getApplication()).getAllStartedServices())
            clearTemp |= ZArchiverClearTemp.class.getName().equals(started.getComponent().getClassName());
        assertTrue(clearTemp);
    }
}
