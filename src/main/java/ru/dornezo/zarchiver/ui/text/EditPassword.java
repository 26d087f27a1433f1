/*
 * Password field whose end-side eye icon switches between masked and plain text. The constructor
 * forces a password input type, applies masking according to passwordVisible (false at start) and
 * shows the matching icon. onTouchEvent flips passwordVisible on a lift over the icon, re-applies
 * the transformation while keeping the selection, and swaps the icon through updateIcon.
 * setEnabled removes the icon while the field is disabled and restores it on enable.
 */
package ru.dornezo.zarchiver.ui.text;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import xx.helldevs.hellarchiver.R;

import app.task.BitFlags;
import app.icons.ThemeUtils;
import app.icons.ViewAnimations;

public class EditPassword extends ExEditText {
    /**
     * True shows plain text, and the icon then offers to hide it.
     */
    public boolean passwordVisible;
    public Drawable hideIcon;
    public Drawable showIcon;
    /**
     * Read once at construction; it decides both where updateIcon places the icon and which edge
     * onTouchEvent measures from.
     */
    public boolean isRtl;

    public EditPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
        hideIcon = ThemeUtils.loadContextDrawable(getContext(), R.drawable.ic_visibility_off);
        showIcon = ThemeUtils.loadContextDrawable(getContext(), R.drawable.ic_visibility);

        int color = ThemeUtils.getAccentColor(getContext());
        hideIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        showIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        isRtl = ViewAnimations.isRtl(this);
        // When BitFlags reports that the password variation is not set, the whole input type is
        // replaced by plain text with that variation.
        if (!BitFlags.hasAnyFlag(getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD))
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Changing the transformation method can move the cursor, so the selection is saved first
        // and put back afterwards. A failure to restore it is ignored.
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (passwordVisible)
            setTransformationMethod(null);
        else
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        try {
            setSelection (selStart, selEnd);
        }
        catch (Exception ignored) {
        }

        updateIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setAutofillHints("password");
    }

    public final void updateIcon() {
        // hideIcon shows while the text is visible and showIcon while it is masked, so the icon
        // names the next action.
        Drawable img = passwordVisible ? hideIcon : showIcon;
        setCompoundDrawablesWithIntrinsicBounds(isRtl ? img : null, null, isRtl ? null : img, null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Toggling needs no listener and works whenever the field is enabled. While disabled, the
        // icon is removed and touches pass straight to the superclass.
        if ((event.getAction() == MotionEvent.ACTION_UP) && isEnabled()) {
            // The bounds of showIcon size the hit zone for both icons: the icon width plus 50
            // pixels from the icon's edge. For example, a 48-pixel icon in a 400-pixel
            // left-to-right field gives a boundary of 302.
            Rect bounds = showIcon.getBounds();
            // touch coordinates are relative to this view
            int x = (int) event.getX();
            int boundary;
            if (isRtl)
                boundary = bounds.width() + 50;
            else
                boundary = getWidth() - bounds.width() - 50;
            if (isRtl ? x <= boundary : x >= boundary) {
                passwordVisible = !passwordVisible;
                int selStart = getSelectionStart();
                int selEnd = getSelectionEnd();
                if (passwordVisible)
                    setTransformationMethod(null);
                else
                    setTransformationMethod(PasswordTransformationMethod.getInstance());
                try {
                    setSelection (selStart, selEnd);
                }
                catch (Exception ignored) {
                }
                updateIcon();
                // Cancelling the lift keeps the superclass from treating the toggle tap as an
                // ordinary tap in the text.
                event.setAction(MotionEvent.ACTION_CANCEL);
                performClick();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled)
            updateIcon();
        else
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
}
