/*
 * Forwards every position chosen in the split-type spinner to SplitArchiveDialog.selectType,
 * passing a null name alongside the position.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

public final class SplitTypeSpinnerListener implements AdapterView.OnItemSelectedListener {
   public final SplitArchiveDialog splitDialog;

   public SplitTypeSpinnerListener(SplitArchiveDialog splitDialog) {
      this.splitDialog = splitDialog;
   }

   @Override
   public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      this.splitDialog.selectType((String)null, position);
   }

   @Override
   public final void onNothingSelected(AdapterView<?> parent) {
   }
}
