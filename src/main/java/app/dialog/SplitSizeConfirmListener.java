/*
 * Handles OK in the custom split-size dialog: the typed whole number and the unit spinner's
 * selected text are joined and passed to startSplit, so 700 with an item reading MB becomes
 * "700MB".
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import xx.helldevs.hellarchiver.R;

public final class SplitSizeConfirmListener implements DialogInterface.OnClickListener {
   public final EditText sizeField;
   public final Context context;
   public final Spinner unitSpinner;
   public final SplitArchiveDialog dialog;

   public SplitSizeConfirmListener(SplitArchiveDialog dialog, EditText sizeField, Context context, Spinner unitSpinner) {
      this.dialog = dialog;
      this.sizeField = sizeField;
      this.context = context;
      this.unitSpinner = unitSpinner;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      // Does nothing once the split dialog has been closed.
      if (this.dialog.dialog == null) {
         return;
      }

      try {
         // Non-numeric or empty text throws here and lands in the catch, so nothing starts; zero
         // and negative values are dropped by the check below.
         int typeIndex = Integer.parseInt(this.sizeField.getText().toString());
         Spinner spinner = (Spinner)this.dialog.dialog.findViewById(R.id.spn_split);
         if (typeIndex > 0 && spinner != null) {
            this.dialog.startSplit(this.context, typeIndex + this.unitSpinner.getSelectedItem().toString());
         }
      } catch (Exception e) {
         // invalid input is ignored
      }

   }
}
