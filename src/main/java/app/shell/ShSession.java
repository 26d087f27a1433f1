/*
 * Session running a plain sh process; if starting it fails, nothing is attached and isReady()
 * stays false.
 */
package app.shell;

public final class ShSession extends ShellSession {
	public ShSession() {
		try {
			attach(new ProcessBuilder().command("sh").start());
		} catch(Exception e) {}
	}

	@Override
	public int getShellType() {
		return 0;
	}
}
