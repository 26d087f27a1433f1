/*
 * Runs as a Runnable that asks the stored Activity to start the stored Intent and to report back
 * under requestCode, so the result arrives in that Activity's onActivityResult. A missing target
 * Activity is reported only through errorMessage. Any other failure is logged and shown to the
 * user instead of being thrown.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import ru.dornezo.zarchiver.ZApp;

/**
 * Runnable для запуска Activity for Result.
 */
public final class ActivityIntentStarter implements Runnable {
    public final Activity activity;
    public final Intent intent;
    public final int requestCode;
    /**
     * Shown when no Activity can handle the intent; when it is null, that case produces no message
     * at all.
     */
    public final String errorMessage;

    public ActivityIntentStarter(Activity activity, Intent intent, int requestCode, String errorMessage) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (errorMessage != null) ZApp.showMessage(errorMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            ZApp.showMessage("Failed to start activity: " + e.getMessage());
        }
    }
}
