package app.archive2;

import app.shell.ShellSession;

public final class FileRemover extends ShellUtils
{
	public static boolean removePath(ShellSession sh, String path, boolean recurse)
	{
		StringBuilder cmd = new StringBuilder();
		// With the helper tool, -f is added so a missing path does not fail; plain rm reports it through a
		// nonzero exit.
		if(isCoreutilsAvailable())
		{
			cmd.append(coreutilsPath());
			cmd.append(" rm -f ");
		}
		else
			cmd.append("rm ");

		if(recurse)
			cmd.append("-r ");
		cmd.append('\'');
		cmd.append(path.replace("'", "'\\''"));
		cmd.append('\'');

		if(!sh.run(cmd.toString()))
			return false;

		sh.readLine(false);
		if(sh.exitCode != 0)
			return false;
		return true;
	}
}
