/*
 * A horizontal row of toggle chips built from ChipInfo entries. The first chip stays pinned at
 * index 0, and selected chips are kept in a run from pinnedCount up to nextIndex minus one, right
 * after it. setChips builds that order from the given values, onClick moves a toggled chip to the
 * edge of the run, and getChips returns the selected values in child order.
 */
package ru.dornezo.zarchiver.ui.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.TextHelper;

import xx.helldevs.hellarchiver.R;

import app.icons.ThemeUtils;
import app.icons.ViewAnimations;

public final class ChipsLayout extends LinearLayout implements View.OnClickListener {

  public static final class ChipInfo {
    public final String name;
    public final int drawableRes;
    public final int iconRes;
    public final int textRes;
    public final int tintColor;

    public ChipInfo(String name, int drawableRes, int iconRes, int textRes, int tintColor) {
      this.name = name;
      this.drawableRes = drawableRes;
      this.iconRes = iconRes;
      this.textRes = textRes;
      this.tintColor = tintColor;
    }
  }

  public ChipsLayout(Context context) {
    super(context, null);
    setOrientation(HORIZONTAL);
    final int pad = ThemeUtils.dpToPx(4);
    // The top padding is 4 dp below API 21 and 0 from API 21 on.
    setPadding(pad, Build.VERSION.SDK_INT < 21 ? pad : 0, pad, pad);
  }

  /**
   * Count of leading chips that clicks never move; setChips sets it to 1.
   */
  public int pinnedCount = 0;
  /**
   * One past the last selected chip after the pinned ones.
   */
  public int nextIndex = 0;

  public void setChips(ChipInfo[] items, String[] values) {
    removeAllViews();
    // The first chip added is always appended at index 0 whether or not it is selected, because
    // the insert below needs getChildCount() to be at least pinnedCount.
    nextIndex = pinnedCount = 1;
    final Resources res = getResources();
    // One LayoutParams object is shared by every chip; the margins are 2 px.
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        (int) res.getDimension(R.dimen.chips_item_height));
    lp.leftMargin = 2;
    lp.rightMargin = 2;
    final int textColor = ThemeUtils.getColorAttr(getContext(), android.R.attr.actionMenuTextColor);
    for (ChipInfo item : items) {
      final Drawable icon = ThemeUtils.loadThemedDrawable(res, null, item.drawableRes);
      if (icon!=null) {
        boolean checked = false;
        if (values!=null) {
          for (String value : values) {
            if (TextHelper.equalsNullSafe(value, item.name)) {
              checked = true;
              break;
            }
          }
        }
        // Example: A unselected, B unselected, C selected gives A at 0 and B at 1, then C raises
        // nextIndex to 2 and is inserted at 1, so the order is A,C,B.
        if (checked && getChildCount()>=pinnedCount) nextIndex++;
        Chip chip = new Chip(getContext(), icon, item.iconRes, item.tintColor, textColor);
        chip.setLayoutParams(lp);
        // Side padding is a quarter of the chip height, for example 8 px for a 32 px chip.
        int i = lp.height / 4;
        chip.setPadding(i, 0, i, 0);
        chip.setText(item.textRes == 0 ? "" : res.getString(item.textRes));
        chip.setSelected(checked);
        chip.setGravity(Gravity.CENTER);
        chip.setOnClickListener(this);
        chip.value = item.name;
        if (checked && getChildCount()>=pinnedCount) addView(chip, nextIndex - 1);
        else addView(chip);
      }
    }
  }

  public String[] getChips() {
    int cnt = 0;
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i).isSelected()) cnt++;
    }
    int pos = 0;
    // Returns null, not an empty array, when nothing is selected; every child is assumed to be a
    // Chip.
    if (cnt == 0) return null;
    String[] res = new String[cnt];
    for (int i = 0; i < getChildCount(); i++) {
      Chip chip = (Chip) getChildAt(i);
      if (chip.isSelected()) res[pos++] = chip.value;
    }
    return res;
  }

  @Override
  public void onClick(View v) {
    // Selection flips before the move, so the branches below see the new state.
    v.setSelected(!v.isSelected());
    int ind = indexOfChild(v);
    int target;
    if (ind < pinnedCount) {
      return;
    }
    else if (v.isSelected()) {
      target = nextIndex;
      // A chip that is already at the run's edge stays put. With A,C,B and nextIndex 2, selecting
      // B at index 2 only grows the run to 3.
      if (ind < ++nextIndex) return;
    }
    else {
      // Example: A,C,B with nextIndex 3, deselect C at 1: target becomes 2, and C moves to the
      // end, giving A,B,C.
      target = --nextIndex;
      if (ind > target) return;
    }
    removeViewAt(ind);
    addView(v, target);
  }

  /**
   * A TextView chip with a start-side icon that turns white, like its text, when selected; an
   * optional second icon replaces the base icon while selected.
   */
  public static final class Chip extends TextView {
    public String value;
    public final Drawable baseIcon;
    public final int tintColor;
    public Drawable icon;
    public final int textColor;
    public Drawable normalBackground;
    public Drawable selectedBackground;

    public Chip(Context context, Drawable icon, int iconRes, int tintColor, int textColor) {
      super(context, null);
      setClickable(true);
      baseIcon = icon;
      this.tintColor = tintColor;
      if (iconRes!=0) {
        this.icon = ThemeUtils.loadThemedDrawable(getResources(), null, iconRes);
      }
      this.textColor = textColor;
      setTextColor(textColor);

      normalBackground = getResources().getDrawable(R.drawable.bg_chips);
      normalBackground.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
      selectedBackground = getResources().getDrawable(R.drawable.bg_chips_select);
      selectedBackground.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

      // From API 21 a StateListDrawable switches the background; below that, setSelected swaps it
      // by hand.
      if (Build.VERSION.SDK_INT>=21) {
        StateListDrawable dr = new StateListDrawable();
        dr.addState(new int[] { android.R.attr.state_selected }, selectedBackground);
        dr.addState(new int[] { android.R.attr.state_enabled }, normalBackground);
        ViewAnimations.setBackgroundCompat(this, dr);
      }
    }

    @Override
    public void setSelected(boolean selected) {
      super.setSelected(selected);
      Drawable icon = (selected && this.icon!=null) ? this.icon : baseIcon;
      ViewAnimations.tintDrawable(icon, selected ? Color.WHITE : tintColor);
      boolean isRtl = ViewAnimations.isRtl(this);
      // The icon goes on the left in LTR and on the right in RTL.
      setCompoundDrawablesWithIntrinsicBounds(isRtl ? null : icon, null, isRtl ? icon : null, null);
      setTextColor(selected ? Color.WHITE : textColor);
      if (Build.VERSION.SDK_INT<21) {
        ViewAnimations.setBackgroundCompat(this, selected ? selectedBackground : normalBackground);
      }
    }
  }
}
