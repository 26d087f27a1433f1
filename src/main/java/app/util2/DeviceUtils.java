/*
 * Probes device traits from build constants, system properties, framework resources, hidden APIs
 * reached by reflection, and /proc/meminfo. The reflective and resource-based probes catch their
 * own failures and return a fixed fallback instead of throwing. The heap estimate builds on the
 * memory reader, and the manufacturer test feeds the large-tablet check.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import ru.dornezo.zarchiver.ZApp;

import app.task.BitFlags;
import app.device.DeviceFlags;

public final class DeviceUtils {

    /**
     * The result is in KB. Only pre-Lollipop runtimes that are not ART use total RAM plus swap
     * minus a fixed reserve. Below API 18 that reserve is 210*1024, so 1,048,576 KB total gives
     * 833,536. Every other case divides the runtime's max heap in bytes by 1024.
     */
    public static long getHeapSizeKb() {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            // ART reports a VM version starting with "2"
            final String vmVersion = System.getProperty("java.vm.version");
            final boolean isArt = vmVersion != null && vmVersion.startsWith("2");
            if (!isArt) {
                return sdk < 18
                        ? (getTotalMemKb() - 210 * 1024)
                        : (getTotalMemKb() - 310 * 1024);
            }
        }
        return Runtime.getRuntime().maxMemory() / 1024;
    }

    /**
     * Calls the hidden SystemProperties.get(key, null) by reflection. Any failure to find or
     * invoke it yields null.
     */
    public static String getSystemProperty(final String key) {
        try {
            final Class clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz
                    .getMethod("get", String.class, String.class)
                    .invoke(clazz, key, null);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    public static long getTotalMemKb() {
        long total = 0;
        try {
            final RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line;
            while ((line = reader.readLine()) != null) {
                // Only MemTotal and SwapTotal lines count. For "MemTotal:   3891204 kB", the text
                // between the last colon and the last space is trimmed and parsed as 3891204. A
                // line containing "mB" is scaled by 1000. A failure midway returns the sum
                // gathered so far.
                if (line.contains("MemTotal") || line.contains("SwapTotal")) {
                    final int m = line.contains("mB") ? 1000 : 1;
                    line = line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf(" ")).trim();
                    total += Long.parseLong(line) * m;
                }
            }
            reader.close();
        }
        catch (Exception ignored) {
        }
        return total;
    }

    public static boolean isLargeSamsungTablet(final Configuration config) {
        // Needs all of these: API 32 or later, the manufacturer match, a large or extra-large
        // screen class, and a device codename with one of the listed prefixes or equal to the one
        // exact name.
        if (Build.VERSION.SDK_INT >= 32 && isSamsungDevice() && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            final String device = Build.DEVICE;
            if (device != null) {
                return device.startsWith("gta")
                        || device.startsWith("gts")
                        || device.startsWith("q")
                        || device.equals("f2q");
            }
        }
        return false;
    }

    public static boolean hasNavigationBar(final Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the qemu.hw.mainkeys property decides first: "1" means no bar and "0"
            // means a bar. Otherwise the framework bool config_showNavigationBar is used when it
            // exists, and the answer defaults to true.
            final String qemu = getSystemProperty("qemu.hw.mainkeys");
            if ("1".equals(qemu))
                return false;
            else if ("0".equals(qemu)) {
                return true;
            }
            else if (context != null) {
                final int config = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
                if (config > 0)
                    return context.getResources().getBoolean(config);
            }
            return true;
        }
        // Older versions reflect into the "window" service and call its hasNavigationBar method if
        // BitFlags.findMethod finds it. A null manager, a missing method or any exception all
        // answer true.
        try {
            final Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            final IBinder windowService = (IBinder) serviceManager
                    .getMethod("getService", String.class)
                    .invoke(serviceManager, "window");
            final Class<?> iWindowManagerStub = Class.forName("android.view.IWindowManager$Stub");
            final Object windowManager = iWindowManagerStub
                    .getMethod("asInterface", IBinder.class)
                    .invoke(iWindowManagerStub, windowService);
            if (windowManager == null)
                return true;
            final Method hasNavBarMethod = BitFlags.findMethod(windowManager.getClass(), "hasNavigationBar");
            if (hasNavBarMethod != null) {
                return (boolean) hasNavBarMethod.invoke(windowManager);
            }
        }
        catch (Exception ignored) {
        }
        return true;
    }

    public static boolean isEInkDevice() {
        // The 60 Hz default keeps a failed display query from triggering the under-20 Hz rule.
        float hz = 60.0f;
        try {
            final WindowManager wm = ((WindowManager) ZApp.instance.getSystemService(Context.WINDOW_SERVICE));
            hz = wm.getDefaultDisplay().getRefreshRate();
        }
        catch (Exception ignored) {
        }
        if (hz < 20.0f)
            return true;
        // The lowercased manufacturer must equal one of two names exactly, while the lowercased
        // brand only has to contain one of three.
        String company = Build.MANUFACTURER;
        if (company != null) {
            company = company.toLowerCase();
            if (company.contentEquals("onyx") || "kobo".contentEquals(company))
                return true;
        }
        company = Build.BRAND;
        if (company != null) {
            company = company.toLowerCase();
            return company.contains("boyue")
                    || company.contains("onyx")
                    || company.contains("tolino");
        }
        return false;
    }

    public static boolean isPortrait(final Context context) {
        // Undefined and square orientations also count as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isSamsungDevice() {
        final String manufacturer = Build.MANUFACTURER;
        // A null manufacturer gives false. Otherwise the string goes through
        // TextHelper.toLowerAscii before the substring test.
        return manufacturer != null && TextHelper.toLowerAscii(manufacturer).contains("samsung");
    }

    public static boolean usesOverflowMenu(final Context context) {
        // UI flag 1 forces false. From API 24 a screen under 360 dp wide is enough. Earlier
        // versions need the framework integer max_action_buttons to exist and be at most 2.
        // Exceptions give false.
        if (DeviceFlags.hasUiFlag(1)) {
            return false;
        }
        try {
            final Resources resources = context.getResources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return resources.getConfiguration().screenWidthDp < 360;
            }
            else {
                final int actionButtons = resources.getIdentifier("max_action_buttons", "integer", "android");
                return actionButtons != 0 && resources.getInteger(actionButtons) <= 2;
            }
        }
        catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isSplitActionBarNarrow(final Context context) {
        // Checked only before Lollipop and only when UI flag 1 is set, the case usesOverflowMenu
        // rejects outright. A missing framework bool gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && DeviceFlags.hasUiFlag(1)) {
            final Resources resources = context.getResources();
            final int split = resources.getIdentifier("split_action_bar_is_narrow", "bool", "android");
            if (split == 0)
                return false;
            return resources.getBoolean(split);
        }
        return false;
    }
}
