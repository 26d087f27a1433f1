/*
 * A dialog preference that lets the user pick one colour from a ColorListAdapter and stores it as
 * an int. The dialog marks the stored colour, picking a row saves it and closes the dialog, and
 * the summary shows the colour's name.
 */
package ru.dornezo.zarchiver.ui.preference;

import app.task.BitFlags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import ru.dornezo.zarchiver.ui.preference.ColorListAdapter;

public class ColorPreference extends DialogPreference {
  /**
   * Read from the first attribute in BitFlags.ATTRS, with 0x00FFFFFF as the fallback; it is passed
   * on to the adapter.
   */
  public final int defaultColor;
  
  public int selectedColor;
  
  public ColorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, BitFlags.ATTRS);
    if (a != null) {
      defaultColor = a.getInt(0, 0x00FFFFFF);
      a.recycle();
    }
    else defaultColor = 0x00FFFFFF;
  }
  
  @Override
  public final void onBindView(View view) {
    // Reads 0 when nothing is stored yet.
    selectedColor = getPersistedInt(0);
    setSummary(ColorListAdapter.colorName(getContext(), selectedColor));
    super.onBindView(view);
  }
  
  @Override
  public final void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // Persists whatever the result is; if no row was picked, selectedColor still holds the value
    // loaded when the dialog was built.
    persistInt(selectedColor);
    setSummary(ColorListAdapter.colorName(getContext(), selectedColor));
    notifyChanged();
  }
  
  @Override
  public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);
    
    final ColorListAdapter adapter = new ColorListAdapter(getContext(), defaultColor);
    selectedColor = getPersistedInt(0);
    
    // The stored colour's row is the checked one.
    int checked = -1;
    // If no row matches, checked stays -1 and no row is checked; with duplicate colours the last
    // match wins.
    for (int i = 0; i < adapter.items.size(); i++)
      if (((ColorListAdapter.ColorItem) adapter.items.get(i)).color == selectedColor)
        checked = i;
    builder.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectedColor = ((ColorListAdapter.ColorItem) adapter.items.get(which)).color;
        // Reports a positive click to DialogPreference before dismissing, so the close counts as
        // positive.
        ColorPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
      }
    });
    // Picking an item closes the dialog, so no positive button is shown
    builder.setPositiveButton(null, null);
  }
}
