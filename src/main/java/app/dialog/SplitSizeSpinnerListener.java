/*
 * Watches the split-size spinner of SplitArchiveDialog and, when the entry at customSizeIndex is
 * chosen, opens a second AlertDialog with a number field and a unit spinner. Its OK button is
 * handled by SplitSizeConfirmListener, which receives those same two fields. Other positions are
 * ignored here.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import xx.helldevs.hellarchiver.R;

public final class SplitSizeSpinnerListener implements AdapterView.OnItemSelectedListener {
   public final SplitArchiveDialog splitDialog;

   public SplitSizeSpinnerListener(SplitArchiveDialog splitDialog) {
      this.splitDialog = splitDialog;
   }

   @Override
   public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (position == this.splitDialog.customSizeIndex) {
         // The secondary dialog is built on the split dialog's context, so nothing opens once that
         // dialog is gone.
         Dialog dialog = this.splitDialog.dialog;
         if (dialog == null) {
            return;
         }

         final Context context = dialog.getContext();
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(R.string.app_name);
         View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_split_size, null, false);
         final EditText sizeField = (EditText)dialogView.findViewById(R.id.etSplitSize);
         final Spinner unitSpinner = (Spinner)dialogView.findViewById(R.id.spSplitSize);
         // The unit spinner starts at its third entry.
         unitSpinner.setSelection(2);
         builder.setView(dialogView);
         builder.setPositiveButton(R.string.BTN_OK, new SplitSizeConfirmListener(this.splitDialog, sizeField, context, unitSpinner));
         final Dialog customDialog = builder.create();
         customDialog.show();
         // Only OK is wired, so the dialog ends through OK or the back key; outside taps are
         // disabled after show.
         customDialog.setCanceledOnTouchOutside(false);
      }
   }

   @Override
   public final void onNothingSelected(AdapterView<?> parent) {
   }
}
