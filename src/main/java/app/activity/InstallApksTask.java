/*
 * Installs the expansions in an archive entry on behalf of InstallApksDlg and reports the outcome
 * back to it. The result of ApkInstaller.installExpansions picks the next step: 3 hands the work
 * to ZArchiverService, any other value finishes the dialog as a success, and an XapkException
 * finishes it as a failure with the exception's message.
 */
package app.activity;

import android.content.Intent;

import app.apk.ApkInstaller;
import app.browse.ArchivePath;
import app.util.PermissionUtils;

import ru.dornezo.zarchiver.ArchiveServiceClient;
import ru.dornezo.zarchiver.activity.InstallApksDlg;
import ru.dornezo.zarchiver.service.ZArchiverService;

public final class InstallApksTask implements Runnable {

    public final InstallApksDlg dialog;
    /**
     * Service client handed to the installer; the dialog itself is the Context used for the
     * service intent.
     */
    public final ArchiveServiceClient context;
    public final ArchivePath apkInfo;

    public InstallApksTask(InstallApksDlg dialog, ArchiveServiceClient context, ArchivePath apkInfo) {
        this.dialog = dialog;
        this.context = context;
        this.apkInfo = apkInfo;
    }

    @Override
    public final void run() {
        final ArchivePath apks = apkInfo;
        final InstallApksDlg installDlg = dialog;
        try {
            final int action = ApkInstaller.installExpansions(context, apks);
            // Result 3 hands work to the service. The path is stored on the dialog for the
            // connection, and bound is set once the service connects.
            if (action == 3) {
                installDlg.pendingPath = apks;
                final Intent intent = new Intent(installDlg, ZArchiverService.class);
                PermissionUtils.startAndBind(installDlg, intent, installDlg.serviceLink);
            } else {
                installDlg.finishInstall(null, true);
            }
        } catch (ApkInstaller.XapkException ex) {
            installDlg.finishInstall(ex.getMessage(), false);
        }
    }
}
