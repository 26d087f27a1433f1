package app.shell;

/**
 * Shell through Shizuku (or Sui). Shizuku is another app that hands out a privileged process
 * through its binder; no Shizuku is present here, so the session never attaches and reports the
 * service as not running (broken 2, shown as MES_SHIZUKU_IS_NOT_RUNNING).
 */
public final class ShizukuShellSession extends ShellSession {
	/** The isAvailable probe: 0 unknown, 1 unavailable, 2 available. */
	public static byte shizukuState;

	public ShizukuShellSession() {
		// no Shizuku binder to start "sh" through
		broken = 2;
	}

	@Override
	public int getShellType() {
		return 2;
	}
}
