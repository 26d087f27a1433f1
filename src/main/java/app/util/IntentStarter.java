/*
 * Runnable that starts the stored Intent from the stored Context without expecting a result. A
 * missing handler Activity is caught, and other failures are logged and shown as a message, so
 * callers can run it on a background executor without exceptions escaping.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import ru.dornezo.zarchiver.ZApp;

public final class IntentStarter implements Runnable {
    public final Context context;
    public final Intent intent;
    public final String errorMessage;

    public IntentStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // The only constructor leaves errorMessage null, so an ActivityNotFoundException here
        // produces no message.
        this.errorMessage = null;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            this.context.startActivity(this.intent);
        } catch (ActivityNotFoundException e) {
            String message = this.errorMessage;
            if (message != null) {
                ZApp.showMessage(message);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ZApp.showMessage("Failed to start activity: " + e.getMessage());
        }
    }
}
