/*
 * Builds and tracks the service's Android notifications in three kinds: status (70 plus id),
 * message (80 plus id) and per-task progress. The first progress notification takes id 69, moves
 * the service into the foreground and is stored under its task id. Later progress notifications
 * use 60 plus the task id and are registered only when show is called. dismiss passes id 69 to
 * another stored progress notification so the service can stay in the foreground while tasks
 * remain. The static map and flags are guarded by the class lock in the static methods; show locks
 * only its own instance.
 */
package ru.dornezo.zarchiver.service;

import app.task.BitFlags;
import app.util.SynchronizedSparseArray;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import xx.helldevs.hellarchiver.R;

// Notification ids: 60 + task for progress (69 is the foreground one), 70 + id for status, 80 + id for messages
public final class ServiceNotification {
    /**
     * Mutable because dismiss can move the foreground id 69 from one progress notification to
     * another, and can give the old holder back 60 plus its task id.
     */
    public int id;
    public int slot;
    /**
     * 60, 70 or 80, the offset of the factory that made it; build uses it to choose the extra
     * notification flags.
     */
    public final int kind;
    public long timestamp;
    public final Notification.Builder builder;

    /**
     * Progress notifications keyed by task id. The foreground one is added by newProgress, and the
     * others are added by show.
     */
    public static final SynchronizedSparseArray<ServiceNotification> notifications = new SynchronizedSparseArray<>();
    public static boolean channelsCreated = false;
    /**
     * True while some progress notification holds id 69, so the next newProgress uses 60 plus its
     * task id instead.
     */
    public static boolean progressShown = false;

    public ServiceNotification(final Context context, int id, int kind) {
        this.id = id;
        this.kind = kind;

        builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setWhen(System.currentTimeMillis());
    }

    /**
     * newStatus and newMessage do not create channels themselves, so on Android O and later the
     * "za_d" and "za_m" channels exist only after this has run, either directly or from
     * newProgress.
     */
    public synchronized static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelsCreated) {
            return;
        }
        // Set before the manager lookup, so later calls return early even when the manager was
        // null on this call.
        channelsCreated = true;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel("za_d", "Notification", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationChannel.setBlockable(false);
        }
        manager.createNotificationChannel(notificationChannel);
        notificationChannel = new NotificationChannel("za_p", "Progress", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(notificationChannel);
        notificationChannel = new NotificationChannel("za_m", "Message", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * The id is shifted to 70 plus the given id before it serves as both the notification id and
     * the PendingIntent request code. Distinct request codes keep FLAG_UPDATE_CURRENT from
     * replacing the extras of another notification's intent.
     */
    public synchronized static ServiceNotification newStatus(Service service, int id,
                                                             String text, String statusText, Intent activityIntent) {
        id = id + 70;
        ServiceNotification notification = new ServiceNotification(service, id, 70);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.builder.setCategory(Notification.CATEGORY_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.builder.setChannelId("za_d");
        }
        notification.builder.setTicker(statusText);
        notification.builder.setContentTitle(text);
        notification.builder.setContentText(statusText);
        notification.builder.setContentIntent(PendingIntent.getActivity(service, id, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return notification;
    }

    /**
     * Messages go to the high-importance "za_m" channel and cancel themselves when tapped. They
     * are not tracked in the notifications map.
     */
    public synchronized static ServiceNotification newMessage(Service service, int id,
                                                              String text, String statusText,
                                                              int duration, Intent activityIntent) {
        id = id + 80;
        ServiceNotification notification = new ServiceNotification(service, id, 80);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.builder.setChannelId("za_m");
        }
        notification.builder.setTicker(statusText);
        notification.builder.setContentTitle(text);
        notification.builder.setContentText(statusText);
        // The duration in seconds is shown as minutes and seconds: 125 becomes "2:5", and a zero
        // or negative duration shows no sub text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && duration > 0) {
            notification.builder.setSubText(duration / 60 + ":" + (duration % 60));
        }
        notification.builder.setAutoCancel(true);
        notification.builder.setContentIntent(PendingIntent.getActivity(service, id, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return notification;
    }

    /**
     * For example, task 3 started while no progress notification is shown gets id 69 and becomes
     * the foreground notification. Task 5 started after it gets id 65 and is registered once show
     * is called.
     */
    public synchronized static ServiceNotification newProgress(Service service, int taskId,
                                                               String text,
                                                               Intent activityIntent) {
        int id;
        if (progressShown) {
            id = taskId + 60;
        } else {
            progressShown = true;
            // the first progress notification keeps the service in the foreground
            id = 69;
        }

        // This is the only factory that creates the channels, so the progress channel exists
        // before the builder is assigned to it.
        createChannels(service);

        ServiceNotification notification = new ServiceNotification(service, id, 60);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.builder.setCategory(Notification.CATEGORY_PROGRESS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.builder.setChannelId("za_p");
        }
        notification.builder.setTicker(service.getString(R.string.app_name));
        // On API 24 and later the task text is the title, progress is the content text, and Open
        // and Cancel actions are added. Cancel sends the task id to ZArchiverService in a one-shot
        // intent. Older versions put the app name in the title and the task text in the body,
        // which updateProgressText follows.
        if (Build.VERSION.SDK_INT >= 24) {
            int NOTIFICATION_INTENT_FLAGS = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            notification.builder.setContentTitle(text);
            notification.builder.setContentText("0%");
            Intent cancelIntent = new Intent(service, ZArchiverService.class);
            cancelIntent.setAction("ru.dornezo.zarchiver.service.cancel_task");
            cancelIntent.putExtra("iTaskID", taskId);
            PendingIntent pcancelIntent = PendingIntent.getService(service, taskId + 60, cancelIntent, NOTIFICATION_INTENT_FLAGS);
            PendingIntent pIntent = PendingIntent.getActivity(service, taskId + 60, activityIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action action1 = new Notification.Action.Builder(null, service.getText(R.string.MENU_OPEN), pIntent).build();
            Notification.Action action2 = new Notification.Action.Builder(null, service.getText(R.string.BTN_CANCEL), pcancelIntent).build();
            notification.builder.addAction(action1);
            notification.builder.addAction(action2);
        } else {
            notification.builder.setContentTitle(service.getString(R.string.app_name));
            notification.builder.setContentText(text);
            notification.builder.setNumber(0);
            notification.builder.setContentIntent(PendingIntent.getActivity(service, taskId + 60, activityIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Progress starts indeterminate and ongoing, so the user cannot swipe it away while the
        // task runs.
        notification.builder.setProgress(100, 0, true);
        notification.builder.setOngoing(true);
        // startForeground posts the notification itself, so only the foreground one is registered
        // here; on Android Q and later it declares the data-sync service type.
        if (id == 69) {

            Notification n = notification.build();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                service.startForeground(id, n);
            } else {
                service.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            notifications.put(taskId, notification);
        }
        return notification;
    }

    /**
     * The entry is removed from the map first, so a task whose notification is passed on no longer
     * appears as a candidate.
     */
    public synchronized static void dismiss(NotificationManager notificationManager, Service service, int taskId) {
        ServiceNotification notification = notifications.get(taskId);
        notifications.delete(taskId);
        if ((notification == null) || (notificationManager == null)) {
            return;
        }
        // A non-foreground progress notification is simply cancelled, and the service's foreground
        // state stays as it is.
        if (notification.id != 69) {
            notificationManager.cancel(notification.id);
            return;
        }
        // hand the foreground notification over to another running task
        int slot = BitFlags.getNextTaskId(taskId);
        // The notification of the task in the returned slot, if one is stored, is cancelled under
        // its old id and reposted as 69. Because its kind is 60, build then adds the
        // foreground-service flag. The dismissed notification's id is changed so that the check
        // below returns.
        if (slot >= 0) {
            ServiceNotification next = notifications.get(slot);
            if (next != null) {
                notificationManager.cancel(next.id);
                next.id = 69;
                notificationManager.notify(69, next.build());
                notification.id = taskId + 60;
            }
        }
        if (notification.id != 69) {
            return;
        }
        // Nothing took over id 69, so the next newProgress will claim the foreground again.
        progressShown = false;

        // On API 29 and later the last notification is left behind as a finished, dismissible 100%
        // entry, detached from the service. Older versions remove it together with the foreground
        // state.
        if (Build.VERSION.SDK_INT >= 29) {
            notification.builder.setContentText("100%");
            notification.builder.setOngoing(false);
            notification.builder.setProgress(100, 100, false);
            notificationManager.notify(notification.id, notification.build());
            service.stopForeground(Service.STOP_FOREGROUND_DETACH);
        } else {
            //noinspection deprecation
            service.stopForeground(true);
        }
    }

    /**
     * Clears the map and cancels ids 60 to 64 and 70 to 74 only, five of each. Message ids from 80
     * up are not touched by this loop.
     */
    public synchronized static void cancelAll(NotificationManager notificationManager) {
        if (notificationManager == null)
            return;
        notifications.clear();
        for (int i = 0; i < 5; i++) {
            notificationManager.cancel(i + 60);
            notificationManager.cancel(i + 70);
        }
    }

    /**
     * The text goes where newProgress put the task text for that API level, and the notification
     * is reposted under its current id, so it follows a foreground handover.
     */
    public synchronized static void updateProgressText(NotificationManager notificationManager, int taskId, String pText) {
        ServiceNotification progress = notifications.get(taskId);
        if (progress == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progress.builder.setContentText(pText);
        } else {
            progress.builder.setContentTitle(pText);
        }
        notificationManager.notify(progress.id, progress.build());
    }

    /**
     * Builder.build exists only from API 16, so older versions use getNotification. The foreground
     * progress notification gets the foreground-service flag, and status notifications are made
     * non-clearable.
     */
    public final Notification build() {
        Notification n;
        if (Build.VERSION.SDK_INT >= 16) {
            n = builder.build();
        } else {
            n = builder.getNotification();
        }

        switch (kind) {
            case 60:
                if (id == 69) {
                    n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                }
                break;
            case 70:
                n.flags |= Notification.FLAG_NO_CLEAR;
                break;
        }
        return n;
    }

    public final synchronized void show(NotificationManager notificationManager) {
        if (notificationManager == null)
            return;
        Notification notification = build();
        notificationManager.notify(id, notification);
        // Only non-foreground progress notifications are registered here, under id minus 60, which
        // is their task id; the foreground one was stored by newProgress.
        if (kind == 60 && id != 69) {
            notifications.put(id - 60, this);
        }
    }
}
