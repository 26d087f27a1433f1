/*
 * A started service that runs one cleanup pass on each start. It clears the Logger, calls
 * ApkInstaller.abandonSessions on Lollipop and later, then stops itself; binding is not offered.
 */
package ru.dornezo.zarchiver.service;

import app.apk.ApkInstaller;
import io.norvania.Logger;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class ZArchiverClearTemp extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Logger.clear(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ApkInstaller.abandonSessions(this);
        }
        // stopSelf with the start id stops the service only if no newer start request has arrived,
        // and START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
}
