package ru.dornezo.zarchiver;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: descriptors as on a device. Robolectric's ParcelFileDescriptor.createPipe is one temp
 * file opened twice (a reader that starts first reads nothing), and its detachFd fails (it looks
 * for FileDescriptor.getOwnerId$). Here createPipe makes an OS pipe, and detachFd hands over the
 * raw descriptor and closes the ParcelFileDescriptor without it. Set for the start and every test
 * in robolectric.properties (a test's own @Config would miss descriptors of subclasses, such as
 * ContentResolver's, whose shadow an earlier test fixed).
 */
@Implements(ParcelFileDescriptor.class)
public class FdShadow extends ShadowParcelFileDescriptor {
    /** The pipes' channels are kept: their descriptors belong to the ParcelFileDescriptors. */
    private static final List<Pipe> PIPES = new ArrayList<>();

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        Pipe pipe = Pipe.open();
        synchronized (PIPES) {
            PIPES.add(pipe);
        }
        return new ParcelFileDescriptor[]{new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(pipe.source(), "fd")),
                new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(pipe.sink(), "fd"))};
    }

    @Implementation
    protected int detachFd() throws IOException {
        FileDescriptor fd = getFileDescriptor();
        int raw = ReflectionHelpers.getField(fd, "fd");
        // set(-1) also drops the descriptor's cleaner, so nothing closes raw later
        ReflectionHelpers.callInstanceMethod(fd, "set", ClassParameter.from(int.class, -1));
        close();
        return raw;
    }
}
