package ru.dornezo.zarchiver.ui.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Checkable button of the view options popup: a click flips the checked state (the popup reads
 * it after the click, or forces it for the radio-like groups). It takes the theme's toggle button
 * style, whose background marks the checked state, but keeps the text given in the layout.
 */
public class MenuToggleButton extends CompoundButton
{
    public MenuToggleButton(Context context)
    {
        this(context, null);
    }

    public MenuToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.buttonStyleToggle);
    }
}
