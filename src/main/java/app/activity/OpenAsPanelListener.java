/*
 * Closes the open-as sheet by calling dismissSheet(false) once the sliding panel settles in the
 * collapsed state.
 */
package app.activity;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class OpenAsPanelListener implements SlidingUpPanelLayout.PanelSlideListener {
    public final OpenAsDlg dialog;

    public OpenAsPanelListener(OpenAsDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public final void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState panelExpansion) {
        if (panelExpansion == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            dialog.dismissSheet(false);
        }
    }
}
