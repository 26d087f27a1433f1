/*
 * Lists child names of a path without reading the directory itself. Under /data/app/ and /apex/ it
 * asks the package manager through a shell session. Elsewhere it walks a tree of known paths that
 * is shipped as the "tree" asset and cached in treeCache on first use. listInstalledPackages
 * filters installed package names by whether prefix/name exists.
 */
package app.fs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;

import io.norvania.IoUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zarchiver.ZApp;

public final class PathLister {
    /**
     * Holds the lines of the "tree" asset. It stays null until first loaded, and stays null while
     * ZApp.instance is null.
     */
    public static String[] treeCache;

    /**
     * Returns null below API 33 or when the package list is unavailable. It returns an empty array
     * when no package path exists, so callers can tell these cases apart.
     */
    public static String[] listInstalledPackages(String prefix, boolean allowShared) {
        if (Build.VERSION.SDK_INT < 33) {
            return null;
        }

        List<PackageInfo> packageInfos = BitFlags.getInstalledPackages();
        if (packageInfos == null) {
            return null;
        } else {
            boolean useExistsCheck;
            boolean existsCheckValid;
            ArrayList<String> packageList = null;

            // Shared access before API 34 uses the legacy existence check; every other case uses
            // IoUtils.exists.
            if (allowShared && Build.VERSION.SDK_INT < 34) {
                useExistsCheck = false;
                existsCheckValid = true;
            } else {
                useExistsCheck = true;
                existsCheckValid = useExistsCheck;
            }

            for (PackageInfo packageInfo : packageInfos) {
                String path = prefix + '/' + packageInfo.packageName;
                boolean exists = false;

                if (useExistsCheck) {
                    if (existsCheckValid) {
                        exists = IoUtils.exists(path);
                    }
                } else {
                    exists = IoUtils.existsLegacy(path);
                }

                if (exists) {
                    if (packageList == null) {
                        packageList = new ArrayList<>();
                    }
                    packageList.add(packageInfo.packageName);
                }
            }

            if (packageList != null) {
                return packageList.toArray(new String[0]);
            } else {
                return new String[0];
            }
        }
    }

    public static ArrayList<String> listChildren(String parentPath, ShellSession shell) {
        if (!parentPath.startsWith("/data/app/") && !parentPath.startsWith("/apex/")) {
            String[] tree;
            String[] path;
            int pathDepth;
            ArrayList<String> result;
            int labelStart;

            if (PathLister.treeCache == null) {
                synchronized (PathLister.class) {
                    Context context = ZApp.instance;
                    // The second check inside the lock keeps a racing thread from reading the
                    // asset twice.
                    if (context != null && PathLister.treeCache == null) {
                        ArrayList<String> treeLines = new ArrayList<>();

                        try {
                            InputStream stream = context.getAssets().open("tree");
                            BufferedReader textReader = new BufferedReader(new InputStreamReader(stream));

                            while (textReader.ready()) {
                                treeLines.add(textReader.readLine());
                            }

                            // A read failure keeps the lines read so far as the cache.
                            textReader.close();
                        } catch (Exception exception) {
                            // IGNORED
                        }

                        PathLister.treeCache = treeLines.toArray(new String[0]);
                    }
                }
            }

            if (PathLister.treeCache == null) {
                // With no context, no tree is loaded and the result is empty.
                return new ArrayList<>(0);
            } else {
                path = TextHelper.splitByChar(parentPath, '/');
                pathDepth = 0;
                result = new ArrayList<>();
                tree = PathLister.treeCache;

                // descend the preloaded tree along the path's segments, then collect the entries one level below
                for (String entry : tree) {
                    // A line sits at depth d when its '/' is at index d. Once the whole path is
                    // matched, lines at depth pathDepth are children, and a line with '/' one
                    // index earlier ends the subtree.
                    if (pathDepth >= path.length) {
                        if (pathDepth > 0 && entry.charAt(pathDepth - 1) == '/') {
                            break;
                        }
                        if (entry.charAt(pathDepth) == '/') {
                            // Drops both slashes: at depth 2 the line "  /obb/" yields "obb".
                            result.add(entry.substring(pathDepth + 1, entry.length() - 1));
                        }
                    } else if (entry.charAt(pathDepth) == '/') {
                        String segment = path[pathDepth];
                        // A line at depth d that holds an n-character name has d + n + 2
                        // characters, so only names of the exact length are compared.
                        if (entry.length() - pathDepth - 2 == segment.length()) {
                            labelStart = pathDepth + 1;
                            if (entry.startsWith(segment, labelStart) && entry.charAt(entry.length() - 1) == '/') {
                                // Move down one level. Non-matching lines are skipped while the
                                // depth stays the same.
                                pathDepth = labelStart;
                            }
                        }
                    }
                }

                return result;
            }
        } else {
            ArrayList<String> result = new ArrayList<>();
            String prefix = BitFlags.withTrailingSlash(parentPath);
            int prefixLen = prefix.length();

            char separator;
            if (Build.VERSION.SDK_INT < 21) {
                separator = '=';
            } else {
                separator = '/';
            }

            // Wraps the prefix in single quotes for the shell and turns each inner quote into '\''
            // so it cannot end the quoting.
            String quotedPrefix = "'" + prefix.replace("'", "'\\''") + "'";
            // A failed shell command yields an empty list.
            if (shell.run("pm list packages -f | grep " + quotedPrefix)) {
                while (true) {
                    String line = shell.readLine(true);
                    if (line == null) {
                        break;
                    }
                    if (!line.startsWith("package:")) {
                        continue;
                    }
                    // Strips "package:", which is 8 characters.
                    String name = line.substring(8);
                    if (!name.startsWith(prefix)) {
                        continue;
                    }
                    try {
                        // The search starts one past the prefix, so a child name has at least one
                        // character. For example, on API 21 and later,
                        // "/data/app/com.x-1/base.apk=com.x" gives "com.x-1". A missing separator
                        // throws, and that line is skipped.
                        String child = name.substring(prefixLen, name.indexOf(separator, prefixLen + 1));
                        result.add(child);
                    } catch (Exception exception) {
                        // IGNORED
                    }
                }

                return result;
            } else {
                return result;
            }
        }
    }
}
