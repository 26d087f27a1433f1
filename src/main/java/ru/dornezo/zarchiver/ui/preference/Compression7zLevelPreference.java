/*
 * A list preference for compression level whose dialog uses a CompressionLevelAdapter filled from
 * the preference's entries. Some higher levels are disabled when the memory level is low, unless
 * the stored iExtIgnoreRAMLimit flag is true.
 */
package ru.dornezo.zarchiver.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.archiveinfo.CompressionLevelAdapter;

import app.archive.ArgFormatter;

import java.util.ArrayList;

public class Compression7zLevelPreference  extends ListPreference {
  public Compression7zLevelPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public Compression7zLevelPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public Compression7zLevelPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Compression7zLevelPreference(Context context) {
    super(context);
  }

  @Override
  public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    CompressionLevelAdapter adapter = new CompressionLevelAdapter(builder.getContext());
    ArrayList<String> names = adapter.names;
    ArrayList<Boolean> enabled = adapter.enabled;
    // The adapter's lists are replaced with the entries, each enabled at first.
    names.clear();
    enabled.clear();
    for (CharSequence item : getEntries()) {
      names.add(item.toString());
      enabled.add(true);
    }

    // Disable the higher levels on low memory unless the RAM limit is ignored
    SharedPreferences pref = getSharedPreferences();
    // Missing SharedPreferences count as the limit being in force.
    if (pref==null || !pref.getBoolean("iExtIgnoreRAMLimit", false)) {
      // Example: a memory level of 6 is below 9 and below 7 but not below 5, so adapter levels 5
      // and 4 are disabled.
      int lev = ArgFormatter.getMemoryLevel(false);
      if (lev<9) adapter.disableLevel(5);
      if (lev<7) adapter.disableLevel(4);
      if (lev<5) adapter.disableLevel(3);
      if (lev<3) adapter.disableLevel(2);
    }

    // The adapter is set first, then the superclass's own setup runs.
    builder.setAdapter(adapter, null);
    super.onPrepareDialogBuilder(builder);
  }

}
