/*
 * Text field with an optional accent-tinted icon on its end side that works as a button. setButton
 * loads the icon and places it, and onTouchEvent turns a finger lift near that icon into a call to
 * the registered listener. The icon goes on the left under right-to-left layout and on the right
 * otherwise. The touch test checks which side holds a drawable to decide the edge it measures
 * from.
 */
package ru.dornezo.zarchiver.ui.text;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.icons.ThemeUtils;

public class BtnEditText extends ExEditText {
    public int buttonRes;
    public OnClickListener buttonClickListener;

    public BtnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonRes = 0;
        buttonClickListener = null;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only a lift (ACTION_UP) counts, and only when a listener and a non-zero icon resource
        // are both set and the field is enabled.
        if (buttonClickListener != null && (event.getAction() == MotionEvent.ACTION_UP) && isEnabled() && buttonRes != 0) {
            Drawable[] d = getCompoundDrawables();
            // touch coordinates are relative to this view
            int x = (int) event.getX();
            // The hit zone is the icon width plus a 50-pixel margin, measured from the side that
            // holds the drawable. For example, a 48-pixel icon on the right of a 600-pixel field
            // gives a boundary of 502, so any x from 502 up hits.
            int boundary = 0;
            if (d[0] != null) {
                boundary = d[0].getBounds().width() + 50;
            } else if (d[2] != null) {
                boundary = getWidth() - d[2].getBounds().width() - 50;
            }
            if (d[0] != null ? x <= boundary : x >= boundary) {
                buttonClickListener.onClick(this);
                // Turning the event into a cancel before it reaches the superclass makes the
                // superclass handle it as an aborted gesture rather than a tap.
                event.setAction(MotionEvent.ACTION_CANCEL);
                performClick();
            }
        }
        return super.onTouchEvent(event);
    }

    public void setButton(int buttonRes) {
        this.buttonRes = buttonRes;
        // Zero removes all compound drawables, and it also turns off the touch test above.
        if (buttonRes == 0) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            setMaxLines(1);
            Context context = getContext();
            int color = ThemeUtils.getAccentColor(context);
            Drawable img = ThemeUtils.loadContextDrawable(context, this.buttonRes);
            // If the drawable fails to load, the method stops before changing the compound
            // drawables.
            if (img == null)
                return;
            // mutate gives this view its own drawable state, so the accent tint does not spread to
            // other users of the same resource.
            img = img.mutate();
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            boolean isRtl;
            // Layout direction is read from the configuration only from API 17 on; older releases
            // are treated as left-to-right.
            if (Build.VERSION.SDK_INT >= 17)
                isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            else
                isRtl = false;
            setCompoundDrawablesWithIntrinsicBounds(isRtl ? img : null, null, isRtl ? null : img, null);
        }
    }

    public int getButton() {
        return buttonRes;
    }

    public void setOnBtnClickListener(OnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }
}
