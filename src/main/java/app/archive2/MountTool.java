/*
 * Remounts a mount point read-only or read-write through a shell session. On API 29 and up it
 * first refuses a writable remount when tune2fs reports that the volume's filesystem has
 * shared_blocks.
 */
package app.archive2;

import android.os.Build;

import app.shell.ShellSession;
import storage.VolumeTable.Volume;

public final class MountTool
{
	public static final class MountInfo
	{
		public String device;
		public String fsType;
		public String mountPoint;
		public boolean readOnly;
	}

	/**
	 * Returns 0 on success, -1 when a command cannot run or mount exits nonzero, and -2 when the
	 * shared_blocks check matches. A null part skips that check.
	 */
	public static int remountPartition(ShellSession sh, String mountPoint, Volume part, boolean writable)
	{
		if(writable && part != null)
		{
			if(Build.VERSION.SDK_INT >= 29)
			{
				if(!sh.run("tune2fs -l '" + String.valueOf(part.devicePath).replace("'", "'\\''") + "' | grep 'shared_blocks'"))
					return -1;
				sh.readLine(false);
				// grep succeeds when the filesystem has the shared_blocks feature
				if(sh.exitCode == 0)
					return -2;
			}
		}

		if(!sh.run(String.format("mount -o %s,remount '%s'", writable? "rw": "ro", String.valueOf(mountPoint).replace("'", "'\\''"))))
			return -1;
		sh.readLine(false);
		if(sh.exitCode != 0)
			return -1;
		return 0;
	}
}
