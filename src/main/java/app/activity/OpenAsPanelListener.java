package app.activity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.dornezo.zarchiver.activity.OpenAsDlg;

public final class OpenAsPanelListener implements SlidingUpPanelLayout.d_2 {
    public final OpenAsDlg dialog;

    public OpenAsPanelListener(OpenAsDlg dialog) {
        this.dialog = dialog;
    }

    /**
     * Intentionally empty; only state changes matter.
     */
    @Override
    public final void a() {
    }

    @Override
    public final void b(SlidingUpPanelLayout.e_2 panelExpansion) {
        // A collapsed panel dismisses the sheet, passing false.
        if (panelExpansion == SlidingUpPanelLayout.e_2.COLLAPSED) {
            dialog.dismissSheet(false);
        }
    }
}
