package app.archive;

import java.util.List;

/**
 * Name lists as the engine and the shell take them: each name after a backslash, e.g. "a.txt" and
 * "dir" give "\a.txt\dir" (TextHelper.splitByChar(list, '\\') splits it again).
 */
public final class NameLists {

    public static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names)
            sb.append('\\').append(name);
        return sb.toString();
    }
}
