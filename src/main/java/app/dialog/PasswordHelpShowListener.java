/*
 * Finishes PasswordDialog's alert when it is shown. It applies legacy title styling and, on API
 * 21+, turns the neutral button into an accent-tinted help icon. Clicking it builds an
 * ArrowTooltip and stores it in the owner's helpPopup so onConfigChanged can hide it. It then
 * shows the tooltip's popup window at its anchor and gravity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import app.icons.ArrowTooltip;
import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

public final class PasswordHelpShowListener implements DialogInterface.OnShowListener {

    public final PasswordDialog owner;
    public final Context context;

    public PasswordHelpShowListener(PasswordDialog owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        final PasswordDialog self = owner;
        final Context ctx = context;

        BaseDialog.applyLegacyTitleStyle(self.alert);

        // Below API 21 no help button was added, so only the title styling applies.
        if (Build.VERSION.SDK_INT < 21 || self.alert == null)
            return;

        Drawable drawable = ctx.getDrawable(R.drawable.l_help);
        if (drawable != null)
            drawable.setColorFilter(ThemeUtils.getAccentColor(ctx), PorterDuff.Mode.SRC_IN);

        Button helpButton = self.alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (helpButton != null) {
            helpButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            // Clearing the text leaves only the icon on the button.
            helpButton.setText("");
            final Button btn = helpButton;
            helpButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Each click creates a new tooltip and overwrites helpPopup.
                                self.helpPopup = new ArrowTooltip(ctx, v, Gravity.TOP, ctx.getString(R.string.HELP_GET_PASSWORD),
                                        ThemeUtils.dpToPx(8), btn.getPaddingTop());
                                ArrowTooltip tooltip = self.helpPopup;
                                PopupWindow popupWindow = tooltip.popup;
                                popupWindow.showAtLocation(tooltip.anchor, tooltip.gravity, 0, 0);
                                // The tooltip itself listens for the pre-draw pass of its
                                // container; any exception while showing is printed and ignored.
                                tooltip.container.getViewTreeObserver().addOnPreDrawListener(tooltip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
    }
}
