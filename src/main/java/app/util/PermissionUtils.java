package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.icons.ThemeUtils;
import ru.dornezo.zarchiver.AppReceiver;
import ru.dornezo.zarchiver.ZApp;
import task.BackgroundTask;

public final class PermissionUtils {

    /**
     * Проверяет наличие доступа к хранилищу.
     * Android 13+ и Android 11–12 (если не isTvMode): проверяет MANAGE_EXTERNAL_STORAGE
     * Иначе на Android 6+: проверяет READ/WRITE_EXTERNAL_STORAGE
     * Android <6 или без контекста: возвращает true
     */
    public static boolean hasStoragePermission(Context ctx) {
        if (Build.VERSION.SDK_INT < 23) return true; // Marshmallow+ required

        // A null ctx falls back to ZApp.instance. With neither available, access is assumed
        // granted.
        Context appCtx = (ctx != null ? ctx : ZApp.instance);
        if (appCtx == null) return true;

        // From Android 11 on, all-files access decides, except on Android 11–12 in TV mode, which
        // uses the runtime permissions below. For example, SDK 31 on a TV checks
        // READ/WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 30 && (Build.VERSION.SDK_INT >= 33 || !ThemeUtils.isTvMode(appCtx))) {
            return Environment.isExternalStorageManager();
        }

        // Иначе — runtime-разрешения READ/WRITE_EXTERNAL_STORAGE
        return appCtx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_DENIED
            && appCtx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_DENIED;
    }

    /** Проверяет разрешение на установку APK (Android 8+). */
    public static boolean canInstallPackages() {
        Context ctx = ZApp.instance;
        // With no context this returns false, unlike the other checks here, which default to true.
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        return ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** Проверяет разрешение на показ уведомлений (Android 13+ POST_NOTIFICATIONS). */
    public static boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return true;
        Context ctx = ZApp.instance;
        if (ctx == null) return true;
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_DENIED;
    }

    /** Обёртка: на Android 8+ регистрирует ресивер с флагом RECEIVER_NOT_EXPORTED. */
    public static void registerReceiverCompat(Context ctx, AppReceiver receiver, IntentFilter filter) {
        // The overload with a flags argument exists only from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    /**
     * Стартует сервис и сразу биндится к нему.
     * При ошибке повторяет попытку через 700ms на главном потоке.
     * Возвращает Handler для retry, иначе null.
     */
    public static Handler startAndBind(Context ctx, Intent intent, ServiceConnection connection) {
        // Returns null when the first attempt succeeds. Otherwise it returns the Handler holding
        // the single delayed retry, which the caller can cancel with
        // removeCallbacksAndMessages(null).
        try {
            ctx.startService(intent);
            ctx.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
            return null;
        } catch (IllegalStateException | SecurityException e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ctx.startService(intent);
                        ctx.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
                    } catch (IllegalStateException | SecurityException e2) {
                        e2.printStackTrace();
                    }
                }
            }, 700L);
            return handler;
        }
    }

    /** Запускает Activity через BackgroundTask. */
    public static void startActivitySafely(Context ctx, Intent intent) {
        // Runs IntentStarter, which calls startActivity, through BackgroundTask. Failures are
        // shown as messages, not thrown to the caller.
        BackgroundTask.execute(new IntentStarter(ctx, intent));
    }
}
