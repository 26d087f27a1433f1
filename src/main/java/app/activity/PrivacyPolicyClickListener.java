/*
 * Opens the privacy policy address held in the ABT_PRIVATE_POLICY_URL string with whatever app
 * handles ACTION_VIEW, launched from the About dialog through PermissionUtils.startActivitySafely.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.PermissionUtils;

import ru.dornezo.zarchiver.activity.AboutDlg;

import xx.helldevs.hellarchiver.R;

public final class PrivacyPolicyClickListener implements View.OnClickListener {

    public final AboutDlg dialog;

    public PrivacyPolicyClickListener(AboutDlg dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(dialog.getString(R.string.ABT_PRIVATE_POLICY_URL)));
        PermissionUtils.startActivitySafely(dialog, intent);
    }
}
