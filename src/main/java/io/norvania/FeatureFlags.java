package io.norvania;

import android.content.Context;
import android.os.Build;

/**
 * How files reach other places: KitKat (API 19-20) writes to a removable card through KitKatExtSD
 * instead of SAF; file:// URIs go to other apps while StrictMode allows them (before API 24, or
 * while the app targets below 24).
 */
public final class FeatureFlags {

    public static boolean useKitKat = Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20;

    public static boolean useFileUri = Build.VERSION.SDK_INT < 24;

    public static void init(Context context) {
        useFileUri = Build.VERSION.SDK_INT < 24 || context.getApplicationInfo().targetSdkVersion < 24;
    }
}
