package io.norvania;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.shell.ShellSession;

/**
 * Reads a file through a shell of the given mode: the shell runs cat on the path and exits, and
 * the stream is its stdout. The read counterpart of ShellOutputStream.
 */
public final class ShellInputStream extends InputStream {
    public final ShellSession shell;

    public ShellInputStream(ShellSession shell) {
        this.shell = shell;
    }

    public static ShellInputStream open(int mode, String path) throws FileNotFoundException {
        ShellSession s = ShellSession.create(mode);
        // A quote becomes '\'' so the path stays one quoted argument.
        if (!s.isReady() || !s.send("cat '" + path.replace("'", "'\\''") + "' ; exit $? ;\r\n")
                || (!s.waitForOutput(20, 1) && !exitedClean(s))) {
            String message = errorMessage(s);
            s.close();
            throw new FileNotFoundException(message);
        }
        return new ShellInputStream(s);
    }

    /** An empty file gives no output; the shell then has exited with status 0. */
    private static boolean exitedClean(ShellSession s) {
        try {
            return s.process != null && s.process.exitValue() == 0;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static String errorMessage(ShellSession s) {
        return s.errorOutput != null ? s.errorOutput : "Bad FD";
    }

    @Override
    public int read() throws IOException {
        DataInputStream in = shell.stdout;
        return in == null ? -1 : in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        DataInputStream in = shell.stdout;
        return in == null ? -1 : in.read(b, off, len);
    }

    @Override
    public void close() {
        shell.close();
    }
}
