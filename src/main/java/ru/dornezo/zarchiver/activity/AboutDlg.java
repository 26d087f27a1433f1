/*
 * Shows the installed version, taken from the package manager, and attaches click listeners to the
 * terms and privacy-policy texts. The Up button closes the screen.
 */
package ru.dornezo.zarchiver.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import app.activity.PrivacyPolicyClickListener;
import app.activity.TermsClickListener;
import app.device.DeviceFlags;
import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

/** The About screen: the app's name and version, the terms of service and the privacy policy. */
public class AboutDlg extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and locale are applied before super.onCreate and setContentView so the layout is
		// inflated with them.
		ThemeUtils.applyActivityTheme(this, false);
		ThemeUtils.setAppLocale(this, DeviceFlags.locale);
		super.onCreate(savedInstanceState);
		setTitle(R.string.MENU_ABOUT);
		if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.dlg_about);
		String version = null;
		try {
			// If the package can't be found, version stays null and the version field is left
			// empty.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)findViewById(R.id.tvVersion)).setText(version != null ? getString(R.string.ABT_VERSION, version) : "");
		findViewById(R.id.tvTerms).setOnClickListener(new TermsClickListener(this));
		findViewById(R.id.tvPrivacy).setOnClickListener(new PrivacyPolicyClickListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up just finishes instead of navigating to a parent activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
