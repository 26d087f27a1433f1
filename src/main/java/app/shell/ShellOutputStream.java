/*
 * OutputStream that feeds the stdin of a shell session running the coreutils helper with "sv" on
 * the target path. Every write goes straight to the shell. On close, the stream sends an end
 * marker and waits briefly for the shell to exit, unless a failed write has turned that off.
 */
package app.shell;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.archive2.ShellUtils;
import io.norvania.ShellInputStream;

public final class ShellOutputStream extends OutputStream {
	public final ShellSession shell;
	public boolean sendEofOnClose;

	public ShellOutputStream(ShellSession shell) {
		this.shell = shell;
		sendEofOnClose = true;
	}

	public static ShellOutputStream openFile(int mode, String path) throws FileNotFoundException {
		if (!ShellUtils.isCoreutilsAvailable()) throw new FileNotFoundException("coreutils is not available");
		ShellSession s = ShellSession.create(mode);
		// The path is wrapped in single quotes, with each quote written as '\''. waitForOutput(20,
		// 16) waits about 20 seconds for at least 16 bytes of output, and any failure closes the
		// session and throws with its error text.
		if (!s.isReady() || !s.send(ShellUtils.coreutilsPath()+" sv '"+path.replace("'", "'\\''")+"' ; exit $? ;\r\n") || !s.waitForOutput(20, 16)) {
			String msg = ShellInputStream.errorMessage(s);
			try {
				s.close();
			} catch (Exception ignored) {
			}
			throw new FileNotFoundException(msg);
		}
		return new ShellOutputStream(s);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// ProxyFileCallback clears this after a refused or failed write, and then close only tears
		// the session down.
		if (sendEofOnClose) {
			// A shell that has already exited turns close into an IOException carrying its stderr
			// text or "Bad FD".
			if (shell.hasExited()) {
				shell.close();
				throw new IOException(shell.errorOutput != null ? shell.errorOutput : "Bad FD");
			} else {
				try {
					OutputStream os = shell.stdin;
					if (os != null) {
						// end-of-data marker
						os.write("^ZA_EOF#".getBytes("UTF-8"));
						os.flush();
						os.close();
						// Waits for the shell to exit for at most ten 200 ms pauses, about two
						// seconds.
						for (int i = 0; i < 10; ++i) {
							if (shell.hasExited()) break;
							shell.pause(200);
						}
					}
				} catch(Exception e) {
					shell.close();
					throw new IOException(e);
				}
			}
		}
		shell.close();
	}

	@Override
	public void write(int oneByte) throws IOException {
		OutputStream os = shell.stdin;
		if (os == null) {
			throw new IOException(shell.errorOutput != null ? shell.errorOutput : "Bad FD");
		} else {
			os.write(oneByte);
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		OutputStream os = shell.stdin;
		// Unlike the single-byte write, this one also checks for an exited shell and flushes on
		// every call.
		if (os == null || shell.hasExited()) {
			throw new IOException(shell.errorOutput != null ? shell.errorOutput : "Bad FD");
		} else {
			os.write(buf, off, len);
			os.flush();
		}
	}
}
