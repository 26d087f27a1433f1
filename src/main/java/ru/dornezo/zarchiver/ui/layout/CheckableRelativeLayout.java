/*
 * A RelativeLayout that implements Checkable and shows its checked state as a translucent
 * primary-colour background. setChecked stores the flag and refreshes the drawable state, and
 * onCreateDrawableState then adds state_checked, which selects the coloured entry of the
 * StateListDrawable built in the constructor.
 */
package ru.dornezo.zarchiver.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import xx.helldevs.hellarchiver.R;

import app.icons.ThemeUtils;

class CheckableRelativeLayout extends RelativeLayout implements Checkable {
  public boolean checked = false;
  public CheckableRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
 
    final int primaryColor = ThemeUtils.getColorAttr(getContext(), R.attr.colorPrimary);
    final StateListDrawable background = new StateListDrawable();
    // Fades out over 400 ms when unchecked; alpha 45 of 255 keeps the tint faint.
    background.setExitFadeDuration(400);
    background.setAlpha(45);
    background.addState(new int[] {
        android.R.attr.state_checked }, new ColorDrawable(primaryColor));
    // Added after the checked entry because a StateListDrawable uses the first state that matches;
    // the wildcard matches everything.
    background.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
    setBackground(background);
  }

  @Override
  public final int[] onCreateDrawableState(int extraSpace) {
    if (checked) {
      // One extra slot is reserved for the state_checked merged in next.
      final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
      mergeDrawableStates(drawableState, new int[] { android.R.attr.state_checked });
      return drawableState;
    }
    return super.onCreateDrawableState(extraSpace);
  }

  @Override
  public final void setChecked(boolean checked) {
    this.checked = checked;
    refreshDrawableState();
  }

  @Override
  public final boolean isChecked() {
    return checked;
  }

  @Override
  public final void toggle() {
    setChecked(!checked);
  }
}
