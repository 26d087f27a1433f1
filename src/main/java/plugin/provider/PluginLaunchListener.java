package plugin.provider;

import android.content.Intent;
import android.preference.Preference;

import app.util.PermissionUtils;

/**
 * Settings, plugins page: opens the plugin's own screen (the intent SettingsDlg put in the
 * preference's extras).
 */
@SuppressWarnings("deprecation")
public final class PluginLaunchListener implements Preference.OnPreferenceClickListener {
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = preference.getExtras().getParcelable("intent");
		if (intent != null)
			PermissionUtils.startActivitySafely(preference.getContext(), intent);
		return true;
	}
}
