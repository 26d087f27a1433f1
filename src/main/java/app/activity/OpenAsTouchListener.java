/*
 * Dismisses the open-as sheet with dismissSheet(true) when a touch goes down above the top of the
 * sup_container view. Returning false lets the touch carry on to the view as usual.
 */
package app.activity;

import android.view.MotionEvent;
import android.view.View;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

import xx.helldevs.hellarchiver.R;

public final class OpenAsTouchListener implements View.OnTouchListener {
    public final OpenAsDlg dialog;
    public final View container;

    public OpenAsTouchListener(OpenAsDlg dialog) {
        this.dialog = dialog;
        // The container is looked up once here, so the dialog's content must already be set when
        // this listener is created.
        this.container = dialog.findViewById(R.id.sup_container);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getY() < container.getTop()) {
                dialog.dismissSheet(true);
            }
        }
        return false;
    }
}
