/*
 * Sends the user to the system screen that controls installing from unknown sources for the
 * package "ru.dornezo.zarchiver". When that screen returns, it reports to its caller whether
 * installing is now allowed.
 */
package ru.dornezo.zarchiver.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.util.PermissionUtils;

public class InstallApkDlg extends Activity {
	@Override
    public final void finishAndRemoveTask() {
    	// finishAndRemoveTask only exists from API 21, so older systems fall back to plain finish.
    	if (android.os.Build.VERSION.SDK_INT < 21)
    		finish();
    	else
            super.finishAndRemoveTask();
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		// The result counts as OK if the settings screen returned OK, or if installing is allowed
		// anyway. The caller gets its own launch intent back.
		setResult((resultCode == RESULT_OK || PermissionUtils.canInstallPackages())? RESULT_OK : RESULT_CANCELED, getIntent());
		finish();
	}
	
	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.fromParts("package", "ru.dornezo.zarchiver", null));
        try {
        	startActivityForResult(intent, 0);
        } catch(Throwable t) {
        	// If the settings screen cannot be started, the activity closes without setting a
        	// result, so the caller sees the default RESULT_CANCELED.
        	finishAndRemoveTask();
        }    	
    } 
}
