/*
 * Fills a FileInfo with a directory's size by running du through a shell session, and returns
 * whether the command exited with 0. The coreutils tool is preferred when present, and only that
 * tool's output also supplies the modified time.
 */
package app.archive2;

import app.browse.Archives;
import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;

public final class SizeCalculator extends ShellUtils {

    public static boolean calculateSize(ShellSession ms, String dir, Archives.FileInfo fi) {
        if (dir == null) return false;
        final boolean useFastTool = isCoreutilsAvailable();
        // Plain du is limited to depth 10, and this path never sets modifiedTime.
        if (!ms.run(useFastTool
                ? coreutilsPath() + " du -s '" + dir.replace("'", "'\\''") + "'"
                : "du -s -d 10 '" + dir.replace("'", "'\\''") + "'")) return false;

        String line, aline[];
        // With the coreutils tool, lines for the root directory need three fields to count.
        int min_field_count = (useFastTool && "/".equals(dir)) ? 3 : 2;
        try {
            while ((line = ms.readLine(true)) != null) {
                if (line.isEmpty()) continue;
                aline = TextHelper.splitByChar(line, '\t');
                if (aline.length < min_field_count) continue;
                // Each accepted line overwrites size, so the last such line read decides the
                // result.
                fi.size = BitFlags.parseLong(0L, aline[0]);
                if (useFastTool)
                    fi.modifiedTime = BitFlags.parseInt(0, aline[1]);
            }
        } catch (Exception ignored) {
        }
        return ms.exitCode == 0;
    }
}
