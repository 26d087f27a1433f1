package app.db;

import android.content.pm.ActivityInfo;

/**
 * One row of table FA: the activity that opens files of an extension. type 0 is the "always"
 * choice, 1 the last "once" choice; scheme 0 means the app was given a file:// URI, 1 any other.
 */
public final class ActivityTarget {
    public String extension;
    public String packageName;
    public String className;
    public int scheme;
    public int type;

    public ActivityTarget() {
    }

    public ActivityTarget(ActivityInfo info) {
        packageName = info.packageName;
        className = info.name;
    }
}
