package app.archive2;

import java.io.File;

import ru.dornezo.zarchiver.ZApp;

/**
 * Base of the shell helpers: finds the bundled helper tool (a multi-call binary in the app's
 * native library folder whose applets ls, rm, mv, cp, du, find and sv print "~"-tagged,
 * tab-separated lines). This build ships no such tool, so every check says so and the callers run
 * the plain shell commands instead.
 */
public class ShellUtils
{
	public static final String TOOL_NAME = "libcoreutils.so";
	public static final String SEVEN_ZIP_NAME = "lib7z.so";

	/** The helper binary of that name in the native library folder, or null when it isn't there. */
	public static File findTool(String name)
	{
		if(ZApp.instance == null)
			return null;
		String dir = ZApp.instance.getApplicationInfo().nativeLibraryDir;
		if(dir == null)
			return null;
		File f = new File(dir, name);
		return f.isFile() && f.canExecute()? f: null;
	}

	/** The binary's path as one single-quoted shell word. */
	public static String quotedTool(String name)
	{
		File f = findTool(name);
		String path = f != null? f.getAbsolutePath(): name;
		return "'" + path.replace("'", "'\\''") + "'";
	}

	public static boolean isCoreutilsAvailable()
	{
		return findTool(TOOL_NAME) != null;
	}

	public static String coreutilsPath()
	{
		return quotedTool(TOOL_NAME);
	}
}
