/*
 * Lists files by running ls through a shell session and turning each output line into a FileEntry.
 * When the coreutils helper is available, its tab-separated columns are parsed. Otherwise the
 * system ls output is split on spaces, with column positions chosen by SDK level. The depth
 * argument is a bit set: 1 lists the path itself, 2 follows links, 4 shows hidden entries, 8
 * resolves symlinks in the plain-ls path, and 16 passes the path unescaped so listFilesArgs can
 * join several quoted paths. Lines that fail to parse are skipped, and the boolean result follows
 * the shell exit code.
 */
package app.archive2;

import android.os.Build;

import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class ShellLister extends ShellUtils
{
	public static final class FileEntry
	{
		public String name;
		public String owner;
		public String group;

		public long size;
		public long modifiedTime;
		public int mode;

		public boolean directory;
		public boolean symlink;
		public String linkTarget;
	}

	/**
	 * Converts a ten-character ls mode string to a decimal that reads like octal: "drwxr-x---"
	 * gives owner 4+2+1=7, group 4+1=5 and other 0, so 750. Letters such as 's' or 't' in an x
	 * slot add nothing, and a short or null string returns -1.
	 */
	public static int parseMode(String str)
	{
		try
		{
			// owner
			int owner = 0;
			if(str.charAt(1) == 'r')
				owner += 4;
			if(str.charAt(2) == 'w')
				owner += 2;
			if(str.charAt(3) == 'x')
				owner += 1;

			// group
			int group = 0;
			if(str.charAt(4) == 'r')
				group += 4;
			if(str.charAt(5) == 'w')
				group += 2;
			if(str.charAt(6) == 'x')
				group += 1;

			// others
			int other = 0;
			if(str.charAt(7) == 'r')
				other += 4;
			if(str.charAt(8) == 'w')
				other += 2;
			if(str.charAt(9) == 'x')
				other += 1;

			return owner * 100 + group * 10 + other;

		} catch(Exception ex) {}

		return -1;
	}

	public static boolean listFiles(ShellSession sh, ArrayList<FileEntry> ls, String path, int depth, boolean details)
	{
		// Without the helper tool the plain ls path is used, which parses space-separated columns instead of
		// tab-separated ones.
		if(!isCoreutilsAvailable())
			return listFilesLs(sh, ls, path, depth, details);

		StringBuilder cmd = new StringBuilder();
		cmd.append(coreutilsPath());
		cmd.append(" ls -l");

		if((depth & (1)) == (1))
			cmd.append("d");
		if((depth & (2)) == (2))
			cmd.append("L");
		if((depth & (4)) == (4))
			cmd.append("A");

		cmd.append(" '");
		// With bit 16 the caller has already escaped the names and joined them with ' ', so
		// escaping again would break that quoting.
		if((depth & (16)) == (16))
			cmd.append(path);
		else
			cmd.append(path.replace("'", "'\\''"));
		cmd.append("'");

		if(!sh.run(cmd.toString()))
			return false;

		String str;
		while((str = sh.readLine(true)) != null)
		{
			try
			{
				String[] entry = TextHelper.splitByChar(str, '\t');
				// Expected columns are mode, owner, group, size, mtime and name. For symlinks an
				// optional seventh column holds the target's type char at index 0, and the target
				// path starts at index 2.
				if(entry.length < 6 || entry[0] == null || entry[0].length() < 10 || entry[5] == null)
					continue;

				FileEntry fp = new FileEntry();
				fp.directory = entry[0].charAt(0) == 'd';
				fp.symlink = entry[0].charAt(0) == 'l';
				fp.size = fp.directory || fp.symlink? 0: BitFlags.parseLong(0, entry[3]);
				// The column is treated as seconds, so multiplying by 1000 gives milliseconds like
				// the Date-based plain-ls path.
				fp.modifiedTime = BitFlags.parseLong(0, entry[4]) * 1000L;
				fp.name = entry[5];
				if(details)
				{
					fp.mode = parseMode(entry[0]);
					fp.owner = entry[1];
					fp.group = entry[2];
				}

				if(fp.symlink && entry.length > 6)
				{
					fp.linkTarget = entry[6].substring(2);
					fp.directory = entry[6].charAt(0) == 'd';
				}

				ls.add(fp);

			} catch(Exception ex) {}
		}

		// Entries added before a nonzero exit stay in ls even though false is returned.
		if(sh.exitCode != 0)
			return false;
		return true;
	}

	/**
	 * Lists several names under one directory in one ls call. Each escaped name gets the escaped
	 * base as a prefix, and the pieces are joined by ' '. With bits 1 and 16, listFiles then wraps
	 * the whole string in quotes: base /a with names x and y becomes '/a/x' '/a/y'.
	 */
	public static boolean listFilesArgs(ShellSession sh, ArrayList<FileEntry> ls, String path, String[] paths, int depth, boolean details)
	{
		// reformat paths
		StringBuilder cmd = new StringBuilder();

		String base = BitFlags.withTrailingSlash(path.replace("'", "'\\''"));

		boolean second = true;
		for(String str: paths)
		{
			if(second)
				second = false;
			else
				cmd.append("' '");
			cmd.append(base).append(str.replace("'", "'\\''"));
		}

		// call
		if(!listFiles(sh, ls, cmd.toString(), depth | (1) | (16), details))
			return false;

		// reformat output
		int cutOffset = BitFlags.withTrailingSlash(path).length();
		// Returned names are full paths, so the length of the base plus slash is cut off: with /a/
		// the name /a/x becomes x. Every entry in ls longer than the base is trimmed, including
		// entries that were present before the call.
		for(FileEntry entry: ls)
		{
			if(entry.name.length() <= cutOffset)
				continue;
			entry.name = entry.name.substring(cutOffset);
		}
		return true;
	}

	public static boolean listFilesLs(ShellSession sh, ArrayList<FileEntry> ls, String path, int depth, boolean details)
	{
		StringBuilder cmd = new StringBuilder();
		cmd.append("ls -l");

		// The ls flags differ by SDK: H when not listing the path itself on 26+, L only on 23+,
		// and A on 28+ with a elsewhere.
		if((depth & (1)) == (1))
			cmd.append('d');
		else if(Build.VERSION.SDK_INT >= 26)
			cmd.append('H');

		if(Build.VERSION.SDK_INT >= 23)
		{
			if((depth & (2)) == (2))
				cmd.append('L');
		}

		if((depth & (4)) == (4))
		{
			if(Build.VERSION.SDK_INT >= 28) // Android 9 (Pie)
				cmd.append('A');
			else
				cmd.append('a');
		}

		cmd.append(" '").append(path.replace("'", "'\\''")).append("'");
		if(!sh.run(cmd.toString()))
			return false;

		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// newer ls output has an extra column between the mode and the owner
		int ownerColumn = Build.VERSION.SDK_INT > 23? 2: 1;
		boolean hasSizeColumn = Build.VERSION.SDK_INT > 23;
		String str;
		while((str = sh.readLine(true)) != null)
		{
			try
			{
				String[] entry = TextHelper.splitByChar(str, ' ');
				if(entry.length < 6 || entry[0] == null || entry[0].length() < 10)
					continue;

				char type = entry[0].charAt(0);
				if(type == '/')
					continue;

				boolean isDevice = type == 'b' || type == 'c';

				FileEntry fp = new FileEntry();
				fp.directory = type == 'd';
				fp.symlink = type == 'l';
				if(details)
					fp.mode = parseMode(entry[0]);
				int next = ownerColumn;
				fp.owner = entry[next++];
				fp.group = entry[next++];

				// size, date and more, depends on format
				if(fp.directory || fp.symlink || isDevice)
				{
					fp.size = 0;
					// device info skip
					if(hasSizeColumn)
						++next;
					else if(isDevice)
						next += 2;
				}
				else
					fp.size = BitFlags.parseLong(0, entry[next++]);

				// date
				fp.modifiedTime = 0;
				try
				{
					// Date and time are separate columns joined for the yyyy-MM-dd HH:mm parser.
					// An unparseable date leaves 0, but both columns are still skipped.
					fp.modifiedTime = fmt.parse(entry[next] + " " + entry[next + 1]).getTime();
				}
				catch(Exception ex) {}
				next += 2;

				// name process, there are variable parts
				for(fp.name=null,fp.linkTarget=null;next < entry.length;++next)
				{
					if(fp.symlink)
					{
						if(fp.linkTarget != null)
							fp.linkTarget += " " + entry[next];
						else if("->".equals(entry[next]))
							fp.linkTarget = entry[++next];
						else
							fp.name = fp.name != null? fp.name + " " + entry[next]: entry[next];
					}
					else
						fp.name = fp.name != null? fp.name + " " + entry[next]: entry[next];
				}

				// Dot entries are dropped because the lowercase a flag used before SDK 28 lists
				// them.
				if(fp.name == null || ".".equals(fp.name) || "..".equals(fp.name))
					continue;

				ls.add(fp);

			} catch(Exception ex) {}
		}

		if(sh.exitCode != 0)
			return false;

		// Bit 8 lists each symlink's target with bits 1, 2 and 4 and without bit 8, so there is no
		// further recursion. Relative targets are joined to path. A single result copies the
		// target's type and size, and several results mark the link as a directory.
		if((depth & (8)) == (8))
		{
			ArrayList<FileEntry> exp = new ArrayList<>();
			for(FileEntry entry: ls)
			{
				if(!entry.symlink || entry.linkTarget == null)
					continue;

				String lnk = entry.linkTarget.startsWith("/")? entry.linkTarget: path + "/" + entry.linkTarget;
				exp.clear();
				listFilesLs(sh, exp, lnk, 1 | (2) | (4), false);

				if(exp.size() == 1)
				{
					entry.directory = exp.get(0).directory;
					entry.size = exp.get(0).size;
				}
				else if(exp.size() > 1)
					entry.directory = true;
			}
		}

		return true;
	}
}
