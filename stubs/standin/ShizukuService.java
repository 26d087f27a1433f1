/*
 * Stand-in for Shizuku (or Sui), which is another app: a privileged service that hands out a
 * process over its binder. A local Binder whose interface is the client library's aidl
 * moe.shizuku.server.IShizukuService, answering only what the library calls on the way to a
 * shell: attachApplication (the library's raw transact when it gets the binder; the reply gives
 * the service's version and uid and the granted permission), getVersion, checkSelfPermission and
 * newProcess; the ping is Binder's own. newProcess starts its command as stubs/bin/su starts its
 * shell (through "su -c"), in the device's full view of the files, and hands back an
 * IRemoteProcess: the process's streams through pipes, its exit value, waitFor and destroy.
 * The start and the tests hand it to the library as Shizuku's provider does (Host.startShizuku).
 */
package standin;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

public class ShizukuService extends Binder {
    private static final String DESCRIPTOR = "moe.shizuku.server.IShizukuService";
    /** IShizukuService's attachApplication, the 14th method of the aidl. */
    private static final int ATTACH_APPLICATION = FIRST_CALL_TRANSACTION + 13;
    private static final int VERSION = 13;

    public ShizukuService() {
        attachInterface(new IShizukuService.Default() {
            @Override
            public int getVersion() {
                return VERSION;
            }

            @Override
            public boolean checkSelfPermission() {
                return true;
            }

            @Override
            public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
                StringBuilder line = new StringBuilder("exec");
                for (String arg : cmd)
                    line.append(" '").append(arg.replace("'", "'\\''")).append('\'');
                try {
                    return new RemoteProcess(Runtime.getRuntime().exec(new String[] {"su", "-c", line.toString()}, env,
                            dir == null ? null : new File(dir)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                return ShizukuService.this;
            }
        }, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ATTACH_APPLICATION)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        IShizukuApplication app = IShizukuApplication.Stub.asInterface(data.readStrongBinder());
        Bundle attached = new Bundle();
        attached.putInt("shizuku:attach-reply-uid", Process.myUid());
        attached.putInt("shizuku:attach-reply-version", VERSION);
        attached.putBoolean("shizuku:attach-reply-permission-granted", true);
        app.bindApplication(attached);
        reply.writeNoException();
        return true;
    }

    /** A started process behind the aidl's IRemoteProcess; its streams go through pipes. */
    private static final class RemoteProcess extends IRemoteProcess.Default {
        private final java.lang.Process process;
        private final ParcelFileDescriptor stdin, stdout, stderr;
        private final Binder binder = new Binder();

        RemoteProcess(java.lang.Process process) {
            this.process = process;
            try {
                ParcelFileDescriptor[] in = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
                pump(new ParcelFileDescriptor.AutoCloseInputStream(in[0]), process.getOutputStream());
                pump(process.getInputStream(), new ParcelFileDescriptor.AutoCloseOutputStream(out[1]));
                pump(process.getErrorStream(), new ParcelFileDescriptor.AutoCloseOutputStream(err[1]));
                stdin = in[1];
                stdout = out[0];
                stderr = err[0];
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            binder.attachInterface(this, "moe.shizuku.server.IRemoteProcess");
        }

        /** Copies from one stream to the other on a thread of its own, then closes both. */
        private static void pump(InputStream from, OutputStream to) {
            new Thread(() -> {
                try (InputStream in = from; OutputStream out = to) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                }
            }).start();
        }

        @Override
        public ParcelFileDescriptor getOutputStream() {
            return stdin;
        }

        @Override
        public ParcelFileDescriptor getInputStream() {
            return stdout;
        }

        @Override
        public ParcelFileDescriptor getErrorStream() {
            return stderr;
        }

        @Override
        public int waitFor() {
            try {
                return process.waitFor();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int exitValue() {
            return process.exitValue();
        }

        @Override
        public void destroy() {
            process.destroy();
        }

        @Override
        public boolean alive() {
            return process.isAlive();
        }

        @Override
        public boolean waitForTimeout(long timeout, String unit) {
            try {
                return process.waitFor(timeout, TimeUnit.valueOf(unit));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return binder;
        }
    }
}
