/*
 * Base for sessions that drive a shell process through its three streams. Each command is sent
 * with an echo that prints "#@#[status]#@#", and readLine turns that line into exitCode. The
 * closed flag means both "session closed" and "current command finished"; send clears it for each
 * new command. create picks a subclass by shell type, and isAvailable probes and caches whether
 * root or Shizuku can be used.
 */
package app.shell;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import io.norvania.IoUtils;
import ru.dornezo.zarchiver.ZApp;

public abstract class ShellSession implements Closeable {
	public String errorOutput;
	public Process process;
	public DataInputStream stdout, stderr;
	public DataOutputStream stdin;
	public volatile boolean closed;

	public int mode = 0;
	public String label = null;

	public int exitCode = 0;
	public int broken = 0;

	/**
	 * Types 2 and 3 use Shizuku on API 23 and later and otherwise fall through to su; type 1 is
	 * su, and anything else gets sh.
	 */
	public static ShellSession create(int shellType) {
		switch (shellType) {
		case 2:
		case 3: {
			if (Build.VERSION.SDK_INT >= 23) return new ShizukuShellSession();
		}
		/* fallthrough */
		case 1: return new SuShellSession();
		}
		return new ShSession();
	}

	public static boolean isAvailable(int shellType) {
		switch (shellType) {
		case 1: {
			// rootState 0 means untested. It is set to 1 before probing, so a failed or timed-out
			// probe stays 1 and is never retried; it becomes 2 only when "su -v" exits 0.
			if (SuShellSession.rootState == 0) {
				SuShellSession.rootState = 1;
				ShellSession shell = new ShSession();
				if (shell.isReady() && shell.runWithTimeout(5, "su -v")) {
					StringBuilder output = new StringBuilder();
					while (true) {
						String line = shell.readLine(true);
						if (line == null) break;
						output.append(line).append('\n');
					}
					if (shell.exitCode == 0) SuShellSession.rootState = 2;
				}
				shell.close();
			}
			return SuShellSession.rootState == 2;
		}
		case 2:
		case 3: {
			if (Build.VERSION.SDK_INT < 23) return false;
			// Cached the same way: 2 when the app flag is set or the installed package's
			// versionCode is at least 502, otherwise 1.
			if (ShizukuShellSession.shizukuState == 0) {
				if (ZApp.shizukuAvailable) {
					ShizukuShellSession.shizukuState = 2;
				} else {
					PackageInfo info = null;
					Context context = ZApp.instance;
					if (context != null) {
						try {
							info = context.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0);
						} catch (Throwable e) {}
					}
					if (info != null && info.versionCode >= 502) ShizukuShellSession.shizukuState = 2;
					else ShizukuShellSession.shizukuState = 1;
				}
			}
			return ShizukuShellSession.shizukuState == 2;
		}
		}
		// Plain sh and any other type are always reported as available.
		return true;
	}

	public final boolean isReady() {
		return process != null &&
			stdin != null && stdout != null;
	}

	public final synchronized boolean runWithTimeout(int seconds, String cmd) {
		// The appended echo prints the command's exit status between markers on a line of its own;
		// mode 2 returns as soon as two bytes are readable.
		if (!send(cmd + " ; echo -e \"\\n#@#[$?]#@#\\n\" \r\n")) return false;
		return waitForOutput(seconds, 2);
	}

	public final synchronized boolean run(@SuppressWarnings("SameParameterValue") String cmd) {
		return runWithTimeout(600, cmd);
	}

	@SuppressWarnings("EmptyCatchBlock")
	@Override public final synchronized void close() {
		// Setting closed and notifying wakes any thread blocked in pause(), so polling loops in
		// readLine and waitForOutput end.
		closed = true;
		synchronized (this) {
			notifyAll();
		}
		IoUtils.closeQuietly(stdin);
		stdin = null;
		IoUtils.closeQuietly(stdout);
		stdout = null;
		IoUtils.closeQuietly(stderr);
		stderr = null;
		if (process != null) {
			try {
				process.destroy();
			} catch (Exception e) {}
			process = null;
		}
	}

	public final void attach(Process process) {
		closed = false;
		this.process = process;
		stdin = new DataOutputStream(this.process.getOutputStream());
		stdout = new DataInputStream(this.process.getInputStream());
		stderr = new DataInputStream(this.process.getErrorStream());
	}

	public abstract int getShellType();

	// true when there is no process or it has already exited
	public final boolean hasExited() {
		if (process == null) return true;
		try {
			process.exitValue();
			if (!closed) {
				try {
					Thread.sleep(300);
				} catch (Exception e) {}
				readErrors();
				closed = true;
			}
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public final void readErrors() {
		try {
			if (stderr != null && stderr.available() > 0) {
				StringBuilder errorBuilder = new StringBuilder();
				while (!closed) {
					String line = IoUtils.readLine(stderr, false);
					if (line == null) break;
					errorBuilder.append(line).append('\n');
				}
				// Output of two characters or fewer, such as a lone blank line, leaves errorOutput
				// unchanged.
				if (errorBuilder.length() > 2) {
					errorOutput = errorBuilder.toString();
				}
			}
		} catch (Exception e) {}
	}

	public final void pause(long delay) throws InterruptedException {
		synchronized (this) {
			wait(delay);
		}
	}

	/**
	 * Polls stdout every 100 ms. With limited true it returns the first output line; otherwise it
	 * returns the last line read before the marker or close. A marker such as "#@#[1]#@#" sets
	 * exitCode to 1, collects stderr for a nonzero status and ends the loop.
	 */
	public final synchronized String readLine(boolean limited) {
		String line = null;
		try {
			while (!closed && stdout != null && (!limited || line == null)) {
				if (stdout.available() <= 0) {
					pause(100);
				} else {
					if (closed) return line;
					String str = IoUtils.readLine(stdout, true);
					if (str == null) continue;
					// exit code marker printed after each command
					if (str.startsWith("#@#[") && str.endsWith("]#@#")) {
						try {
							exitCode = Integer.parseInt(str.substring(4, str.length() - 4));
						} catch (Exception e) {
							exitCode = -1;
						}
						if (exitCode != 0) readErrors();
						closed = true;
						continue;
					}
					line = str;
				}
			}
		} catch (Exception e) {}
		return line;
	}

	/**
	 * Timeout is in seconds, counted as 100 polls of 10 ms each, so 5 gives about 500 polls. The
	 * mode argument is the minimum number of readable bytes. The result is true only when the wait
	 * ends before the count runs out, and false on timeout, exit or any exception.
	 */
	public final synchronized boolean waitForOutput(int timeout, int mode) {
		timeout *= 100;
		while (true) {
			try {
				pause(10);
				int avail = stdout.available();
				if (stdout == null || (avail >= mode
					|| (--timeout <= 0 || closed))) break;
				if (hasExited()) {
					closed = true;
					return false;
				}
			} catch (Exception e) {
				closed = true;
				return false;
			}
		}
		return timeout > 0;
	}

	public final void writeLine(String str) {
		if (closed || stdin == null) return;
		try {
			str += "\r\n";
			stdin.write(str.getBytes("UTF-8"));
			stdin.flush();
		} catch (Exception e) {}
	}

	/**
	 * Resets closed and exitCode for the new command and discards any pending stdout and stderr
	 * bytes, so later reads see only this command's output.
	 */
	public final synchronized boolean send(String cmd) {
		closed = false;
		exitCode = -1;
		if (stdin == null) return false;
		try {
			errorOutput = null;
			if (stdout != null && stdout.available() > 0) stdout.skip(stdout.available());
			if (stderr != null && stderr.available() > 0) stderr.skip(stderr.available());
			stdin.write(cmd.getBytes("UTF-8"));
			stdin.flush();
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}
}
