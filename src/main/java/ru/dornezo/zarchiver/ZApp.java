package ru.dornezo.zarchiver;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.device.DeviceFlags;
import rikka.shizuku.Shizuku;

/**
 * The application: one static reference to itself, the main-thread Handler, and toasts and logs
 * that any thread may call. The settings are loaded at start.
 */
public class ZApp extends Application {
    public static ZApp instance;

    /** True once Shizuku's binder has arrived; ShellSession then skips its package probe. */
    public static boolean shizukuAvailable;

    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DeviceFlags.load(this, true, null);
        Shizuku.addBinderReceivedListenerSticky(() -> shizukuAvailable = true);
    }

    /** Called by ApkInstaller when a package installer session is opened. */
    public void onInstallStarted() {
    }

    /** Callers catch InvalidObjectException (the handler could not be had). */
    public static synchronized Handler getHandler() throws java.io.InvalidObjectException {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** The application context of ctx, or the application itself when ctx is null. */
    public static Context getAppContext(Context ctx) {
        if (ctx == null) return instance;
        Context app = ctx.getApplicationContext();
        return app != null ? app : ctx;
    }

    public static ContentResolver getResolver() {
        return getResolver(null);
    }

    public static ContentResolver getResolver(Context ctx) {
        Context c = getAppContext(ctx);
        return c != null ? c.getContentResolver() : null;
    }

    public static void showMessage(int resId) {
        if (instance != null) showMessage(instance.getString(resId));
    }

    /** Shows a short toast; from a background thread it is posted to the main thread. */
    public static void showMessage(final String text) {
        final Context ctx = instance;
        if (ctx == null || text == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } else {
            try {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (java.io.InvalidObjectException ignored) {
            }
        }
    }

    public static void log(String message) {
        Log.i("ZArchiver", message);
    }

    public static void logError(String message) {
        Log.e("ZArchiver", message);
    }
}
