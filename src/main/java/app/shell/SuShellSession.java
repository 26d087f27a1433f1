/*
 * Session running su. On first construction it confirms root by running id and requiring "uid" in
 * the output along with a zero exit status, and success is cached in rootGranted so later sessions
 * skip the check. A failed check closes the session and sets broken to 1.
 */
package app.shell;

import java.io.InputStream;

public final class SuShellSession extends ShellSession {
	public static boolean rootGranted;
	public static byte rootState;

	public SuShellSession() {
		try {
			attach(new ProcessBuilder().command("su").start());
			if (rootGranted) return;
			String idOut = checkUid();
			if (idOut != null && !idOut.isEmpty() && exitCode == 0) {
				rootGranted = true;
			} else {
				// Closing the session ends su and clears the streams, which makes isReady() false,
				// so callers treat the session as unusable.
				close();
				broken = 1;
			}
		} catch (Exception e) {}
	}

	@Override
	public int getShellType() {
		return 1;
	}

	/**
	 * Sends id with the exit marker, then polls every 10 ms. Whenever at least 6 bytes are
	 * readable, it drains them without carriage returns and parses the marker into exitCode. It
	 * gives up after 60000 polls (about 10 minutes) only while "uid" is still unseen. It returns
	 * the collected text when "uid" appeared, and null otherwise or when su exits.
	 */
	public final String checkUid() {
		closed = false;
		exitCode = -1;
		try {
			StringBuilder idBuf = new StringBuilder();
			boolean uidFound = false;
			int maxI = 60 * 1000, i = maxI;
			String cmd = "id ; echo -e \"\\n#@#[$?]#@#\\n\" \r\n";
			stdin.write(cmd.getBytes("UTF-8"));
			stdin.flush();
			while (!closed) {
				pause(10);
				if (stdout.available() >= 6) {
					// take everything available, dropping '\r'
					InputStream in = stdout;
					byte[] readBuf = new byte[1024];
					int len = 0;
					while (in.available() > 0) {
						int b = in.read();
						if (b == -1) break;
						if (b != 13) {
							readBuf[len] = (byte)b;
							len++;
						}
					}
					String line;
					if (len == 0) line = null;
					else line = new String(readBuf, 0, len, "UTF-8");
					if (line != null) {
						idBuf.append(line);
						if (!uidFound) uidFound = (idBuf.indexOf("uid") != -1);
						int startIdx = idBuf.indexOf("#@#["), endIdx = idBuf.indexOf("]#@#");
						if (startIdx != -1 && endIdx != -1) {
							closed = true;
							startIdx += 4;
							try {
								exitCode = Integer.parseInt(idBuf.substring(startIdx, endIdx));
							} catch (Exception e) {
								exitCode = -1;
							}
						}
					}
				}
				if (!uidFound && --i <= 0) break;
				if (hasExited()) {
					closed = true;
					return null;
				}
			}
			if (uidFound) return idBuf.toString();
		} catch (Exception e) {
			closed = true;
		}
		return null;
	}
}
