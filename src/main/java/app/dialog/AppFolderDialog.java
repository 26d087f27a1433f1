/*
 * Picks an installed app's package name to be used with a folder name. The main dialog has a
 * read-only text box and a Select button. Select opens a second list dialog and starts
 * LoadAppsTask through the LifecycleHelper, and onTaskResult fills the list with the sorted
 * entries. Each filter edit replaces the pending FilterTask on the app handler, which runs after a
 * delay unless the search action runs it sooner. Picking an entry writes its package name into the
 * text box. OK or Cancel copy that text into packageName, notify the validator or cancel listener,
 * and close, which detaches the loader, cancels tasks and dismisses both dialogs.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ui.text.ExEditText;

import app.archiveinfo.AppListAdapter;
import app.task.BitFlags;
import task.BackgroundTask;
import task.LifecycleHelper;

import xx.helldevs.hellarchiver.R;

public final class AppFolderDialog
extends BaseDialog
implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener,
View.OnClickListener,
AdapterView.OnItemClickListener,
LifecycleHelper.LifecycleListener,
TextWatcher {
	/**
	 * Raises the current thread to maximum priority while reading packages and building entries,
	 * and restores the previous priority on every return path. It returns null when there is no
	 * package list or no application context.
	 */
	public static final class LoadAppsTask extends BackgroundTask {
		@Override
		public LifecycleHelper.TaskResult doInBackground() {
			Thread thread = Thread.currentThread();
			int priority = thread.getPriority();

			thread.setPriority(Thread.MAX_PRIORITY);

			List<PackageInfo> packages = BitFlags.getInstalledPackages();
			if(packages == null) {
				thread.setPriority(priority);
				return null;
			}

			Context context = ZApp.instance;
			if(context == null) {
				thread.setPriority(priority);
				return null;
			}

			PackageManager pm = context.getPackageManager();
			AppListAdapter.AppEntry entry;
			ArrayList<AppListAdapter.AppEntry> apps = new ArrayList<>(packages.size());
			for(PackageInfo info : packages) {
				entry = new AppListAdapter.AppEntry(info, pm);
				apps.add(entry);
			}

			// Order comes from AppEntry's own compareTo.
			Collections.sort(apps);

			thread.setPriority(priority);

			return new AppListResult(apps);
		}

		@Override
		public int getTaskId() {
			return 0;
		}
	}

	/**
	 * Carries the sorted entry list from the background task to onTaskResult.
	 */
	public static final class AppListResult implements LifecycleHelper.TaskResult {
		public final ArrayList<AppListAdapter.AppEntry> apps;

		public AppListResult(ArrayList<AppListAdapter.AppEntry> a) {
			this.apps = a;
		}

		@Override
		public int getType() {
			return 0;
		}
	}

	/**
	 * Snapshot of the dialog and query, posted to the app handler after a delay. The match is a
	 * case-insensitive substring test on label or package name. For example, query "Cam" becomes
	 * "cam" and keeps an entry labelled "Camera".
	 */
	public static final class FilterTask implements Runnable {
		public final Dialog dialog;
		public final CharSequence query;

		public FilterTask(Dialog d, CharSequence q) {
			this.dialog = d;
			this.query = q;
		}

		@Override
		public void run() {
			ListView listView = (ListView)this.dialog.findViewById(R.id.lvPopupList);
			if(listView != null) {
				AppListAdapter adapter = (AppListAdapter)listView.getAdapter();
				ArrayList<AppListAdapter.AppEntry> allApps = adapter.allApps;

				// An empty query restores the full list and clears filterText.
				if(this.query.length() != 0) {
					String filter = this.query.toString();
					String lowerFilter = filter.toLowerCase();
					// match label or package name
					ArrayList<AppListAdapter.AppEntry> filtered = new ArrayList<>(allApps.size());
					for(AppListAdapter.AppEntry entry : allApps) {
						if(!entry.label.toLowerCase().contains(lowerFilter)
						&& !entry.info.packageName.toLowerCase().contains(lowerFilter))
							continue;

						filtered.add(entry);
					}
					// Only visibleApps is replaced. allApps stays whole, so each filter starts
					// from every loaded entry.
					adapter.visibleApps = filtered;
					adapter.filterText = filter;
				} else {
					adapter.visibleApps = allApps;
					adapter.filterText = null;
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

	public final LifecycleHelper appLoader = new LifecycleHelper();
	public AlertDialog dialog,
					   filterDialog;
	public final String folderName;
	/**
	 * Both start empty. packageName holds the last text read from the box or the last picked
	 * entry.
	 */
	public String packageName = "",
				  lastFilter = "";
	/**
	 * Last scheduled FilterTask, kept so the next edit or the search action can remove it from the
	 * handler.
	 */
	public FilterTask pendingFilter;

	public AppFolderDialog(TaskManager handler, Context context, String name) {
		super();

		this.manager = handler;
		this.folderName = name;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.NF_TTL_NEW_FOLDER);

		LayoutInflater factory = LayoutInflater.from(context);
		View root = factory.inflate(R.layout.dlg_app_folder_name, null, false);
		builder.setView(root);

		builder.setPositiveButton(R.string.BTN_OK, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		builder.setOnCancelListener(this);

		ExEditText textBox = (ExEditText)root.findViewById(R.id.edt_text);
		// Without a key listener the box cannot be typed into, so only a list pick sets its text.
		textBox.setKeyListener(null);
		textBox.setText(this.packageName);

		Button select = (Button)root.findViewById(R.id.btn_select);
		select.setOnClickListener(this);

		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(false);
		applyLegacyStyleOnShow(this.dialog);

		this.register();
	}

	@Override
	public void close() {
		// Detaching first keeps a late load result from reaching this dialog after it is closed.
		LifecycleHelper loader = this.appLoader;
		loader.detach(this);
		loader.cancelTasks(Integer.MAX_VALUE, 1, -1);

		if(this.filterDialog != null) {
			this.filterDialog.dismiss();
			this.filterDialog = null;
		}

		// The text is read before dismissal because the field is nulled right after.
		if(this.dialog != null) {
			EditText textBox = (EditText)this.dialog.findViewById(R.id.edt_text);
			if(textBox != null)
				this.packageName = textBox.getText().toString();

			this.dialog.dismiss();
			this.dialog = null;
		}

		this.unregister();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(cancelListener != null)
			cancelListener.onCancelled(this);

		this.close();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Reading the box first lets the validator see the chosen package name in packageName.
		if(this.dialog != null) {
			EditText textBox = (EditText)this.dialog.findViewById(R.id.edt_text);
			if(textBox != null)
				this.packageName = textBox.getText().toString();
		}

		if(which == DialogInterface.BUTTON_POSITIVE
		&& validator != null)
			validator.validate(this);

		if(which == DialogInterface.BUTTON_NEGATIVE
		&& cancelListener != null)
			cancelListener.onCancelled(this);
		this.close();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Ignores positions outside the adapter's range and a null view.
		if(i < 0
		|| adapterView == null
		|| i >= adapterView.getCount())
			return;

		Object obj = adapterView.getItemAtPosition(i);
		// The cast relies on the list adapter holding AppEntry items.
		AppListAdapter.AppEntry entry = (AppListAdapter.AppEntry)obj;
		this.packageName = entry.info.packageName;

		if(this.dialog != null) {
			EditText textBox = (EditText)this.dialog.findViewById(R.id.edt_text);
			textBox.setText(this.packageName);
		}

		if(this.filterDialog != null)
			this.filterDialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		// This listener is also the filter box's action listener, so the view id separates the
		// search action from the Select button.
		if(view.getId() == R.id.etFilter) {
			// editor action on the filter: apply the pending filter at once
			try {
				Handler handler = ZApp.getHandler();

				// Handler.hasCallbacks exists only from API 29. Below that the search action does
				// not flush the filter early, and the delay runs out instead.
				if(Build.VERSION.SDK_INT >= 29
				&& this.pendingFilter != null) {
					if(handler.hasCallbacks(this.pendingFilter)) {
						handler.removeCallbacks(this.pendingFilter);
						// Reposting runs the filter from the handler queue at once instead of
						// after the remaining delay.
						handler.post(this.pendingFilter);

						this.pendingFilter = null;
					}
				}
			} catch(InvalidObjectException ignored) {}

			ExEditText etFilter = (ExEditText)view;
			// After a search action the keyboard is hidden and no pending focus request is kept.
			etFilter.pendingFocus = false;
			InputMethodManager imm = (InputMethodManager)etFilter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etFilter.getWindowToken(), 0);

			return;
		}

		// From here on this handles the Select button.
		if(this.dialog == null)
			return;

		Context context = this.dialog.getContext();
		if(context == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.NF_TTL_NEW_FOLDER);

		LayoutInflater factory = LayoutInflater.from(context);
		View root = factory.inflate(R.layout.dlg_app_list, null, false);
		builder.setView(root);

		ListView listView = (ListView)root.findViewById(R.id.lvPopupList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);

		ExEditText etFilter = (ExEditText)root.findViewById(R.id.etFilter);
		etFilter.setRawInputType(InputType.TYPE_CLASS_TEXT);
		etFilter.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etFilter.actionListener = this;
		etFilter.setOnEditorActionListener(etFilter);
		etFilter.actionId = 0;

		// A null listener lets Cancel simply dismiss the list dialog.
		builder.setNegativeButton(R.string.BTN_CANCEL, null);

		this.filterDialog = builder.create();
		this.filterDialog.setCanceledOnTouchOutside(false);
		applyLegacyStyleOnShow(this.filterDialog);

		// The list is shown before loading starts. onTaskResult later hides pbLoading and makes
		// the filter box visible.
		this.filterDialog.show();

		// start loading the app list
		this.appLoader.attach(this, this);
		// Attaching before start ensures the result is delivered to onTaskResult. Each Select
		// press starts a new load.
		new LoadAppsTask().start(this.dialog.getContext(), this.appLoader);
	}

	@Override
	public void onTaskResult(LifecycleHelper.TaskResult result) {
		AppListResult res = (AppListResult)result;
		// A result that arrives after the list dialog is gone is dropped.
		if(this.filterDialog == null)
			return;

		ListView listView = (ListView)this.filterDialog.findViewById(R.id.lvPopupList);
		// With nothing to show, the list dialog is dismissed instead of staying in its loading
		// state.
		if(listView == null || res.apps == null) {
			this.filterDialog.dismiss();
			return;
		}

		this.filterDialog.findViewById(R.id.pbLoading).setVisibility(View.INVISIBLE);
		ExEditText etFilter = (ExEditText)this.filterDialog.findViewById(R.id.etFilter);
		etFilter.setVisibility(View.VISIBLE);

		AppListAdapter adapter = new AppListAdapter(this.filterDialog.getContext(), res.apps);
		listView.setAdapter(adapter);

		// keep the keyboard request pending if it could not be shown now
		etFilter.pendingFocus = !(etFilter.requestFocus()
			&& ((InputMethodManager)etFilter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(etFilter, InputMethodManager.SHOW_IMPLICIT));

		// The text listener is added only after the adapter is set, so a FilterTask always finds
		// an AppListAdapter to cast.
		etFilter.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		try {
			Handler handler = ZApp.getHandler();

			// Each edit cancels the previous pending filter, so only the latest query runs.
			if(this.pendingFilter != null)
				handler.removeCallbacks(this.pendingFilter);

			if(this.filterDialog == null
			|| charSequence == null)
				return;

			this.pendingFilter = new FilterTask(this.filterDialog, charSequence);

			// The delay is 4000 ms on API 29+, where the search action can flush it, and 2000 ms
			// below.
			if(Build.VERSION.SDK_INT >= 29)
				handler.postDelayed(this.pendingFilter, 4000);
			else
				handler.postDelayed(this.pendingFilter, 2000);
		} catch(InvalidObjectException ignored) {}
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

	@Override
	public void afterTextChanged(Editable editable) {}

	@Override
	public int getType() {
		return 17;
	}
}
