/*
 * Copies or moves a path into a directory through a shell session and returns -1 on failure,
 * otherwise the accumulated overwrite answer. Without the coreutils tool, it runs one platform mv,
 * cp or cat command and judges only its exit code. With the tool, it reads tagged output lines,
 * passes progress text and percent to C2JBridge, and answers overwrite prompts by writing a reply
 * line back to the same session. An overwrite answer that carries the all-files bit is folded into
 * result, so later prompts skip the dialog.
 */
package app.archive2;

import android.os.Build;

import ru.dornezo.zarchiver.archiver.C2JBridge;

import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;

final public class ArchiveMover extends ShellUtils {

    public static int copyOrMove(ShellSession ms, boolean move, int result, boolean dereference, String srcFiles, String dstDir) {
        if (!isCoreutilsAvailable()) {
            // Each path is wrapped in single quotes, with embedded quotes rewritten as '\'' so the
            // shell keeps it one literal argument. A null path returns -1 before anything runs.
            // Below SDK 17 the copy is a cat redirect into dstDir plus the source's file name.
            if (srcFiles == null || dstDir == null || !ms.run(move ?
                            "mv " + (Build.VERSION.SDK_INT < 21 ? "" : "-f ")
                                    + "'" + srcFiles.replace("'", "'\\''") + "' '" + dstDir.replace("'", "'\\''") + "'" :
                            (Build.VERSION.SDK_INT < 17 ?
                                    "cat '" + srcFiles.replace("'", "'\\''") + "' > '"
                                            + (dstDir + '/' + BitFlags.getFileName(srcFiles)).replace("'", "'\\''") + "'"
                                    : "cp -Rf '" + srcFiles.replace("'", "'\\''")
                                    + "' '" + dstDir.replace("'", "'\\''") + "'")))
                return -1;
            // Reads one line of command output before the exit code is checked.
            ms.readLine(false);
            return ms.exitCode == 0 ? 0 : -1;
        }
        // Flag 17 of result selects -f instead of the interactive -i.
        boolean forceQuestions = BitFlags.hasFlag(result, 17);

        StringBuilder sb = new StringBuilder();
        sb.append(coreutilsPath());
        if (move) sb.append(forceQuestions ? " mv -f" : " mv -i");
        else sb.append(forceQuestions ? " cp -Rf" : " cp -Ri");
        // Letters are appended to the flag group already written, so a non-forced dereferencing
        // move builds "mv -idp".
        if (dereference) sb.append('d');
        sb.append('p');

        if (!ms.run(sb.append(" '").append(srcFiles.replace("'", "'\\''"))
                .append("' '")
                .append(dstDir.replace("'", "'\\''"))
                .append("'").toString())) {
            return -1;
        }
        String line, aline[];
        try {
            String default_answer = null;
            while ((line = ms.readLine(true)) != null) {
                // Only tab-separated lines starting with '~' are handled; field 1 names the
                // message and the later fields are its arguments.
                if (line.isEmpty() || line.charAt(0) != '~' || (aline = TextHelper.splitByChar(line, '\t')).length < 2
                        || aline[1] == null)
                    continue;
                switch (aline[1]) {
                    case "PT":
                        C2JBridge.jSetProcessText(ms.mode, aline[2]);
                        break;
                    case "PP":
                        C2JBridge.jSetProcessPercent(ms.mode, BitFlags.parseInt(0, aline[2]));
                        break;
                    case "AO": {
                        if (aline.length < 7) break;

                        int answer = result;
                        // A nonzero result is an earlier answer that applies to all files, so it
                        // is reused without asking; an exception from the dialog counts as cancel
                        // (8).
                        if (result == 0) {
                            try {
                                answer = C2JBridge.jAskOverwrite(
                                        ms.mode, aline[6],
                                        BitFlags.parseLong(0L, aline[2]),
                                        BitFlags.parseInt(0, aline[3]),
                                        aline[6],
                                        BitFlags.parseLong(0L, aline[4]),
                                        BitFlags.parseInt(0, aline[5])
                                );
                            } catch (Exception e) {
                                answer = 8;
                            }
                        }

                        default_answer = "$";

                        // The reply is "$" plus one letter per set bit, so answer 0x11 sends
                        // "$YA".
                        if ((answer & 0x01) != 0) default_answer += 'Y';
                        if ((answer & 0x02) != 0) default_answer += 'N';
                        if ((answer & 0x08) != 0) {
                            default_answer += 'C';
                            // After a cancel, the method returns -2 if the command still exits
                            // with 0.
                            result = -2;
                        }
                        if ((answer & 0x04) != 0) default_answer += 'R';

                        if ((answer & 0x10) != 0) {
                            default_answer += 'A';
                            // Once result is nonzero, later prompts reuse it instead of opening
                            // the dialog.
                            result |= answer;
                        }
                        ms.writeLine(default_answer);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return ms.exitCode == 0 ? result : -1;
    }
}
