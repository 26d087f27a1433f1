package plugin.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.util.PermissionUtils;

import xx.helldevs.hellarchiver.R;

/**
 * Settings, plugins page, last entry: searches the app store for plugins of this app.
 */
@SuppressWarnings("deprecation")
public final class PluginSearchListener implements Preference.OnPreferenceClickListener {
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Context context = preference.getContext();
		String query = Uri.encode(context.getString(R.string.app_name) + " plugin");
		PermissionUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query)));
		return true;
	}
}
