/*
 * Hosts the settings screen: a header list whose pages SettingsFragment builds from a "settings"
 * argument, a plugin page listing activities that answer a plugin intent, and a menu that backs up
 * or restores the default shared preferences through a file picker. The picker result comes back
 * to onActivityResult, which opens a stream on the chosen URI and hands it to BackupTask or
 * RestoreTask; each task closes it and reports the outcome as a message. While resumed, the
 * activity checks shell availability before root options stay on and flags each preference change
 * in DeviceFlags.changed.
 */
package ru.dornezo.zarchiver.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dornezo.zarchiver.ZApp;

import app.device.DeviceFlags;
import app.util2.DeviceUtils;
import io.norvania.IoUtils;
import app.menu.MenuXmlInflater;
import plugin.provider.PluginLaunchListener;
import plugin.provider.PluginProvider;
import plugin.provider.PluginSearchListener;
import app.shell.ShellSession;
import storage.FilePicker;
import task.BackgroundTask;
import task.LifecycleHelper;
import app.icons.ThemeUtils;
import app.task.BitFlags;

import xx.helldevs.hellarchiver.R;

public class SettingsDlg extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public final boolean isValidFragment(String fragmentName) {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void finishAndRemoveTask() {
		// finishAndRemoveTask exists only from API 21, so older versions fall back to a plain
		// finish().
		if (Build.VERSION.SDK_INT < 21) finish();
		else super.finishAndRemoveTask();
	}

	@SuppressWarnings("deprecation")
	@Override
	public final MenuInflater getMenuInflater() {
		if (Build.VERSION.SDK_INT < 21) return new MenuXmlInflater(this);
		return super.getMenuInflater();
	}

	/**
	 * Builds its screen at runtime: one entry per activity that resolves the plugin action, then a
	 * final entry that starts a plugin search.
	 */
	public static class PluginFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final Context activity = getActivity();
			String[] tmp = PluginProvider.FILE_COLUMNS;
			// Below API 17 the fragment returns before any screen is set, so the page stays empty.
			if (Build.VERSION.SDK_INT < 17) return;
			PackageManager pm = activity.getPackageManager();
			Intent intent = new Intent("ru.dornezo.zarchiver.plugin.PLUGIN_APPLICATION");
			PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(activity);
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
				// Each launch intent is a copy of the query intent pinned to the resolved package
				// and class, with the current locale under "LOCALE", stored in the preference
				// extras under "intent" for the click listener.
				Intent launchIntent = new Intent(intent);
				launchIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				launchIntent.setPackage(info.activityInfo.packageName);
				launchIntent.putExtra("LOCALE", DeviceFlags.locale);
				Preference pref = new Preference(activity);
				pref.setTitle(info.loadLabel(pm));
				pref.getExtras().putParcelable("intent", launchIntent);
				pref.setOnPreferenceClickListener(new PluginLaunchListener());
				prefScreen.addPreference(pref);
			}
			// The search entry is added after the loop, so the screen has one item even when no
			// plugin resolves.
			Preference pref = new Preference(activity);
			pref.setTitle(R.string.OPT_PLUGINS_SEARCH);
			pref.setOnPreferenceClickListener(new PluginSearchListener());
			prefScreen.addPreference(pref);
			setPreferenceScreen(prefScreen);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 400 and 401 match the backup and restore picks started in onOptionsItemSelected; a
		// cancelled pick or one without a data URI does nothing.
		if (resultCode != RESULT_OK) return;
		Uri uri = data != null ? data.getData() : null;
		// If the resolver cannot open the stream, the exception is caught, only the error message
		// is shown and no task starts.
		try {
			if (requestCode == 400 && uri != null) {
				uri.toString();
				// The task takes the stream and closes it in doInBackground.
				new BackupTask(getContentResolver().openOutputStream(uri)).start(null, null);
			} else if (requestCode == 401 && uri != null) {
				uri.toString();
				new RestoreTask(getContentResolver().openInputStream(uri)).start(null, null);
			}
		} catch (Exception e) {
			ZApp.showMessage(R.string.MES_END_WITH_ERROR);
		}
	}

	/**
	 * Writes a backup as two serialized objects: a version string, then the map from getAll() of
	 * the default preferences.
	 */
	public static final class BackupTask extends BackgroundTask {
		public final OutputStream output;

		public BackupTask(OutputStream output) {
			this.output = output;
		}

		@Override
		public final LifecycleHelper.TaskResult doInBackground() {
			OutputStream os = output;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ZApp.instance);
			ObjectOutputStream writer = null;
			// result drops to 0 only on IOException; writer.close() inside the try flushes the
			// object stream so a failed write is reported, and the quiet closes in finally release
			// both streams on the error path.
			int result = 1;
			try {
				//noinspection IOResourceOpenedButNotSafelyClosed
				writer = new ObjectOutputStream(os);
				// RestoreTask only checks that this header starts with "ZA".
				writer.writeObject("ZA 1.0.10");
				writer.writeObject(pref.getAll());
				writer.close();
			} catch (IOException e) {
				result = 0;
			} finally {
				IoUtils.closeQuietly(writer);
				IoUtils.closeQuietly(os);
			}
			ZApp.showMessage(result != 0 ? R.string.MES_SUCESSFUL_END : R.string.MES_END_WITH_ERROR);
			return null;
		}
	}

	/**
	 * Reads a file written by BackupTask and replaces all default preferences with its contents.
	 */
	public static final class RestoreTask extends BackgroundTask {
		/**
		 * resolveClass rejects any class not named here, so only these types can be built from the
		 * file; Number is listed because reading an Integer also resolves its superclass
		 * descriptor.
		 */
		private static final Set<String> BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
				"java.lang.String",
				"java.lang.Boolean",
				"java.lang.Number",
				"java.lang.Integer",
				"java.lang.Long",
				"java.lang.Float",
				"java.util.HashMap",
				"java.util.LinkedHashMap",
				"java.util.HashSet",
				"java.util.LinkedHashSet"));

		public final InputStream input;

		public RestoreTask(InputStream input) {
			this.input = input;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final LifecycleHelper.TaskResult doInBackground() {
			InputStream is = input;
			ObjectInputStream reader = null;
			// 0 - restored, 1 - error, 2 - invalid format
			int result = 2;
			boolean loaded = false;
			Map<String, ?> itemsMap = null;
			try {
				reader = new ObjectInputStream(is) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!BACKUP_CLASSES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Unsupported class in settings file");
						return super.resolveClass(desc);
					}
				};
				// A first object that is not a String, or uses a rejected class, throws while
				// result is still 2; a String without the "ZA" prefix also leaves it at 2.
				String version = (String)reader.readObject();
				if (version.startsWith("ZA")) {
					result = 1;
					itemsMap = (Map<String, ?>)reader.readObject();
					// loaded is set only after the map is read, so a failed read leaves the stored
					// preferences untouched.
					loaded = true;
				}
			} catch (Exception e) {
				// a failure after a valid header is reported as an error, otherwise as an invalid format
			} finally {
				IoUtils.closeQuietly(reader);
				IoUtils.closeQuietly(is);
			}
			if (loaded) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ZApp.instance).edit();
				// Clearing first means any key absent from the backup is removed once committed.
				editor.clear();
				// Only Boolean, String and Integer values are written back; a Long, Float or set
				// value in the map is skipped, so that key stays cleared.
				for (Map.Entry<String, ?> item : itemsMap.entrySet()) {
					if (item.getValue() instanceof Boolean)
						editor.putBoolean(item.getKey(), (Boolean)item.getValue());
					else if (item.getValue() instanceof String)
						editor.putString(item.getKey(), (String)item.getValue());
					else if (item.getValue() instanceof Integer)
						editor.putInt(item.getKey(), (Integer)item.getValue());
				}
				// commit() writes synchronously on the background task, and its return value picks
				// between success and error.
				result = editor.commit() ? 0 : 1;
			}
			switch(result) {
				case 0: ZApp.showMessage(R.string.MES_SUCESSFUL_END); break;
				case 1: ZApp.showMessage(R.string.MES_END_WITH_ERROR); break;
				case 2: ZApp.showMessage("Invalid format"); break;
			}
			return null;
		}
	}

	/**
	 * Builds one page from the "settings" argument; an unknown or missing value adds no
	 * preferences.
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Expects arguments holding a "settings" key, as the switchToHeader calls in this
			// activity supply.
			String idx = getArguments().getString("settings");
			if ("general".equals(idx)) {
				addPreferencesFromResource(R.xml.pref_general);
			} else if ("gui".equals(idx)) {
				addPreferencesFromResource(R.xml.pref_gui);
				// getContext() exists only from API 23, so older versions pass null; in TV mode
				// "iTwoTab" is disabled.
				if (ThemeUtils.isTvMode(ZApp.getAppContext(Build.VERSION.SDK_INT >= 23 ? getContext() : null)))
					findPreference("iTwoTab").setEnabled(false);
			} else if ("fm".equals(idx)) {
				addPreferencesFromResource(R.xml.pref_fm);
			} else if ("compression".equals(idx)) {
				addPreferencesFromResource(R.xml.pref_compression);
			} else if ("root".equals(idx)) {
				addPreferencesFromResource(R.xml.pref_root);
			}
		}

		@Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Runs here rather than in onCreate because getView() returns the list only after the
			// fragment's view is created.
			if (Build.VERSION.SDK_INT >= 21 && DeviceUtils.isSamsungDevice()) {
				TextColorAdapter.applyTextColor(getView(), android.R.id.summary, R.attr.defaultTextColorFileListSub);
			}
		}
	}

	/**
	 * Forwards every call to the wrapped adapter and, after each getView, sets the color of the
	 * child with id textId when the row has one.
	 */
	public static final class TextColorAdapter extends BaseAdapter {
		public final ListAdapter adapter;
		public final int textId, textColor;

		public TextColorAdapter(ListAdapter baseAdapter, int textId, int textColor) {
			adapter = baseAdapter;
			this.textId = textId;
			this.textColor = textColor;
		}

		/**
		 * textColorAttr is a theme attribute resolved to a color through ThemeUtils.getColorAttr;
		 * a missing root, list or adapter leaves the list unchanged.
		 */
		public static void applyTextColor(View root, int textId, int textColorAttr) {
			if (root == null) return;
			ListView listView = (ListView)root.findViewById(android.R.id.list);
			if (listView == null) return;
			ListAdapter adapter = listView.getAdapter();
			if (adapter == null) return;
			listView.setAdapter(new TextColorAdapter(adapter, textId, ThemeUtils.getColorAttr(root.getContext(), textColorAttr)));
			listView.setItemChecked(0, true);
		}

		@Override
		public final int getCount() {
			return adapter.getCount();
		}

		@Override
		public final Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public final long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public final int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public final int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public final boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = adapter.getView(position, convertView, parent);
			TextView text = (TextView)view.findViewById(textId);
			// The color is set on every call, so rows recycled through convertView keep it.
			if (text != null) text.setTextColor(textColor);
			return view;
		}
	}

	@Override
	public final void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_header, target);
	}

	/**
	 * Default preferences, set in onCreate; the change listener is registered on them only between
	 * onResume and onPause.
	 */
	public SharedPreferences preferences;

	/** The stored root type (iRootType), to tell a change of it from the root page storing its default. */
	public int rootType;

	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Theme and locale are applied before super.onCreate so the views the preference activity
		// builds use them.
		ThemeUtils.applyActivityTheme(this, false);
		ThemeUtils.setAppLocale(this, DeviceFlags.locale);
		super.onCreate(savedInstanceState);
		setTitle(R.string.OPT_TTL_SETTINGS);
		if (!ThemeUtils.isTvMode(this)) {
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		rootType = BitFlags.parseInt(0, preferences.getString("iRootType", null));
		if (Build.VERSION.SDK_INT >= 21 && DeviceUtils.isSamsungDevice())
			TextColorAdapter.applyTextColor(getWindow().getDecorView(), android.R.id.title, R.attr.defaultTextColorFileList);
		if (DeviceFlags.hasFlag(1536)) {
			ListView listView = (ListView)findViewById(android.R.id.list);
			if (listView != null) listView.setSelector(android.R.color.transparent);
		}
		Intent intent = getIntent();
		// Only on first creation does an intent carrying "settings" open that page directly,
		// titled from its "title" extra; on recreation the restored state keeps the current page.
		if (savedInstanceState == null && intent != null && intent.hasExtra("settings")) {
			Bundle args = new Bundle();
			args.putString("settings", intent.getStringExtra("settings"));
			switchToHeader(SettingsFragment.class.getName(), args);
			setTitle(intent.getStringExtra("title"));
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		if (menu == null) return false;
		// Backup and restore exist only from API 19, matching the checks in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= 19) getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (Build.VERSION.SDK_INT >= 19 && id == R.id.backup) {
			// The picked URI returns to onActivityResult under request code 400 for backup or 401
			// for restore.
			FilePicker.pick(this, "za_settings.txt", true, 400);
			return true;
		} else if (Build.VERSION.SDK_INT >= 19 && id == R.id.restore) {
			FilePicker.pick(this, null, false, 401);
			return true;
		} else if (Build.VERSION.SDK_INT < 26 && id == android.R.id.home) {
			finishAndRemoveTask();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The local rootType shadows the field and is iRootType plus one: stored 0 checks shell
		// type 1 and shows the root-not-found message on failure, stored 1 checks type 2 and shows
		// the Shizuku message.
		if (("bRoot".equals(key) || "bRootAndroidDir".equals(key))
		 && sharedPreferences.getBoolean(key, false)) {
			int rootType = BitFlags.parseInt(0, sharedPreferences.getString("iRootType", null)) + 1;
			boolean error = false;
			if (!ShellSession.isAvailable(rootType)) {
				error = true;
				if (rootType == 1) ZApp.showMessage(R.string.OPT_ROOT_NOT_FOUND);
				else if (rootType == 2) ZApp.showMessage("Shizuku v11+ / SUI not found!");
			}
			if (error) {
				// The option is switched back off and the root page reopened; the callback for the
				// same key, now false, skips the check and sets the change flag that this return
				// skips.
				sharedPreferences.edit().putBoolean(key, false).apply();
				Bundle args = new Bundle();
				args.putString("settings", "root");
				switchToHeader(SettingsFragment.class.getName(), args);
				return;
			}
		}
		// Changing the root type switches both root options off and reopens the root page, so each
		// must be enabled again under the new type. The first open of the page stores the default,
		// the same type, which changes nothing.
		if ("iRootType".equals(key) && rootType != (rootType = BitFlags.parseInt(0, sharedPreferences.getString(key, null)))) {
			// These puts raise callbacks for both keys with false, which skip the availability
			// check.
			sharedPreferences.edit()
				.putBoolean("bRoot", false)
				.putBoolean("bRootAndroidDir", false)
				.apply();
			Bundle args = new Bundle();
			args.putString("settings", "root");
			switchToHeader(SettingsFragment.class.getName(), args);
		}
		// Every change that reaches this line, including the follow-up callbacks above, sets the
		// lowest bit of DeviceFlags.changed.
		DeviceFlags.changed |= 1;
	}
}
