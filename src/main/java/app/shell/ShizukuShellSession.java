package app.shell;

import rikka.shizuku.Shizuku;

/**
 * Shell through Shizuku (or Sui). Shizuku is another app that hands out a privileged process
 * through its binder; without that binder the session reports the service as not running
 * (broken 2, shown as MES_SHIZUKU_IS_NOT_RUNNING).
 */
public final class ShizukuShellSession extends ShellSession {
	/** The isAvailable probe: 0 unknown, 1 unavailable, 2 available. */
	public static byte shizukuState;

	public ShizukuShellSession() {
		try {
			if (!Shizuku.pingBinder()) {
				broken = 2;
				return;
			}
			attach(Shizuku.newProcess(new String[] {"sh"}, null, null));
		} catch (Exception e) {}
	}

	@Override
	public int getShellType() {
		return 2;
	}
}
