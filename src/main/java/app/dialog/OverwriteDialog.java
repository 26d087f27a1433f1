/*
 * Asks the user how to resolve a name clash for one archive entry, offering cancel, rename,
 * replace and skip buttons plus an apply-to-all checkbox. The constructor builds a non-cancelable
 * AlertDialog whose inflated layout sits inside a ScrollView. onConfigChanged swaps that layout
 * when orientation or screen size selects a different one. Any button click copies the checkbox
 * into applyToAll, sets renamed or cancelled, notifies the base class's validator or
 * cancelListener, and then closes the dialog, leaving the choice in the public flags.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZArchiver;

import app.archive.FileRecord;
import app.util2.TextHelper;

import xx.helldevs.hellarchiver.R;

public final class OverwriteDialog extends BaseDialog implements View.OnClickListener {
   /**
    * Copied from the cb_to_all checkbox on each click and on close; it also sets the checkbox's
    * initial checked state.
    */
   public boolean applyToAll;
   public boolean cancelled;
   public boolean renamed;
   /**
    * Every id here must exist in both layouts, since the constructor and onConfigChanged attach
    * this listener to each one through findViewById.
    */
   public static final int[] BUTTON_IDS = new int[]{R.id.btn_cancel, R.id.btn_rename, R.id.btn_replace, R.id.btn_skip};
   public AlertDialog dialog;
   /**
    * True only for landscape on a small or normal screen; passed to setWidthMatchParent when the
    * layout is swapped.
    */
   public boolean landscape;
   /**
    * Layout resource currently inflated, compared in onConfigChanged so that an unchanged choice
    * skips re-inflation.
    */
   public int layoutRes;
   public ScrollView scrollView;

   public OverwriteDialog(TaskManager manager, ZArchiver activity, FileRecord record) {
      this.manager = manager;
      this.applyToAll = false;
      this.cancelled = false;
      this.renamed = false;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(activity.getString(R.string.OVERW_TTL_ASK_OVERWRITE));
      Configuration cfg = activity.getResources().getConfiguration();
      int i = cfg.orientation;
      // landscape or large screens use the wide layout
      if (i == 2 || (cfg.screenLayout & 15) > 3) {
         // With the size mask 15, a size above LARGE means XLARGE, so a normal phone rotated to
         // landscape (orientation 2, size 2) and a tablet in portrait (size 4) both get the wide
         // layout.
         i = R.layout.dlg_ask_overwrite_land;
      } else {
         i = R.layout.dlg_ask_overwrite;
      }

      this.layoutRes = i;
      boolean isLandscape;
      // Unlike the layout choice, this flag excludes large and xlarge screens: the normal phone in
      // landscape gives true, while the xlarge tablet gives false even in landscape.
      if (cfg.orientation == 2 && (cfg.screenLayout & 15) < 3) {
         isLandscape = true;
      } else {
         isLandscape = false;
      }

      this.landscape = isLandscape;
      View content = LayoutInflater.from(activity).inflate(i, null, false);
      // The ScrollView lets tall content scroll on short screens and gives onConfigChanged a fixed
      // parent whose child it can replace.
      this.scrollView = new ScrollView(activity);
      this.scrollView.addView(content);
      builder.setView(this.scrollView);
      ((TextView)content.findViewById(R.id.text)).setText(activity.getString(R.string.OVERW_TEXT)
              .replace("%1", record.path));
      ((TextView)content.findViewById(R.id.tv_src)).setText(formatFileInfo(activity, record.size, record.kind));
      ((TextView)content.findViewById(R.id.tv_dest)).setText(formatFileInfo(activity, record.modifiedTime, record.count));
      ((CheckBox)content.findViewById(R.id.cb_to_all)).setChecked(this.applyToAll);
      int[] ids = BUTTON_IDS;

      // The buttons belong to the custom layout rather than to the AlertDialog's own button bar,
      // so the listeners are set on the inflated content.
      for(i = 0; i < ids.length; ++i) {
         content.findViewById(ids[i]).setOnClickListener(this);
      }

      // The back key and outside taps cannot dismiss the dialog, so leaving it goes through a
      // button click or close().
      builder.setCancelable(false);
      AlertDialog alertDialog = builder.create();
      this.dialog = alertDialog;
      alertDialog.setCanceledOnTouchOutside(false);
      applyLegacyStyleOnShow(this.dialog);
      this.register();
   }

   /**
    * Builds a two-line string: the size formatted with the FINFO_SIZE label, then the
    * last-modified label followed by the locale's date and time formats.
    */
   public static String formatFileInfo(ZArchiver activity, long size, int lastModified) {
      StringBuilder sb = new StringBuilder();
      sb.append(TextHelper.formatSize(size, 0, activity.getString(R.string.FINFO_SIZE)));
      sb.append("\n");
      sb.append(activity.getString(R.string.FINFO_LAST_MOD));
      sb.append(" ");
      // lastModified is in seconds
      sb.append(DateFormat.getDateFormat(activity).format((long)lastModified * 1000L));
      sb.append(" ");
      sb.append(DateFormat.getTimeFormat(activity).format((long)lastModified * 1000L));
      return sb.toString();
   }

   @Override
   public final void close() {
      // The checkbox is read before dismissing, because the dialog field is set to null just
      // below.
      if (this.dialog != null) {
         this.applyToAll = ((CheckBox)this.dialog.findViewById(R.id.cb_to_all)).isChecked();
      }

      AlertDialog current = this.dialog;
      if (current != null) {
         current.dismiss();
         // Clearing the field makes a repeated close() skip the dismiss and the checkbox read;
         // onConfigChanged and onClick test the same field.
         this.dialog = null;
      }

      this.unregister();
   }

   @Override
   public final int getType() {
      return 9;
   }

   @Override
   public final void onConfigChanged(Context activity, Configuration cfg) {
      // Nothing is rebuilt once the dialog has been closed.
      if (this.dialog != null && this.scrollView != null) {
         int i = cfg.orientation;
         if (i == 2 || (cfg.screenLayout & 15) > 3) {
            i = R.layout.dlg_ask_overwrite_land;
         } else {
            i = R.layout.dlg_ask_overwrite;
         }

         // Rotating a phone between portrait and landscape changes the layout, while rotating an
         // xlarge tablet keeps the wide one and returns here.
         if (this.layoutRes == i) {
            return;
         }

         this.layoutRes = i;
         boolean isLandscape;
         if (cfg.orientation == 2 && (cfg.screenLayout & 15) < 3) {
            isLandscape = true;
         } else {
            isLandscape = false;
         }

         this.landscape = isLandscape;
         View newLayout = LayoutInflater.from(activity).inflate(i, null, false);
         // Runs before removeAllViews, while the old widgets are still children of scrollView.
         copyWidgetState(this.scrollView, newLayout);
         setWidthMatchParent(this.dialog, this.landscape);
         int[] ids = BUTTON_IDS;

         // Freshly inflated buttons have no listeners, so they are attached again on every swap.
         for(i = 0; i < ids.length; ++i) {
            newLayout.findViewById(ids[i]).setOnClickListener(this);
         }

         this.scrollView.removeAllViews();
         this.scrollView.addView(newLayout);
      }
   }

   @Override
   public final void onClick(View v) {
      if (this.dialog != null) {
         // Captured first so that the listener called below already sees the current checkbox
         // value.
         this.applyToAll = ((CheckBox)this.dialog.findViewById(R.id.cb_to_all)).isChecked();
      }

      int id = v.getId();
      // Skip reports through cancelListener without setting cancelled, while Cancel sets it first,
      // so the two differ only in the cancelled flag.
      if (id == R.id.btn_skip) {
         if (this.cancelListener != null) {
            this.cancelListener.onCancelled(this);
         }
      } else if (id == R.id.btn_replace) {
         if (this.validator != null) {
            this.validator.validate(this);
         }
      } else if (id == R.id.btn_rename) {
         this.renamed = true;
         if (this.validator != null) {
            this.validator.validate(this);
         }
      } else if (id == R.id.btn_cancel) {
         this.cancelled = true;
         if (this.cancelListener != null) {
            this.cancelListener.onCancelled(this);
         }
      }

      // Every click, even one with an unmatched id, ends by closing the dialog after the listener
      // has run.
      this.close();
   }
}
