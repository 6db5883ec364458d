/*
 * Runs positioning as an Android foreground service that holds one CalvitiaPrivateApi, created in
 * onCreate and torn down in onDestroy. A bound client reaches the service through the inner binder
 * and then calls init. init posts the ongoing notification via startForeground, runs the API's
 * initialization on a single-thread executor, and every ten minutes stores the current time in
 * shared preferences, which lastActiveTimestampMs reads back. The notification's stop action sends
 * a "stopService" intent back to onStartCommand, which cancels the core worker and ends the
 * process.
 */
package com.calvitia.positioning;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.LifecycleService;

import com.calvitia.positioning.core.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that owns the CalvitiaPrivateApi instance. Bound clients get this service
 * through the binder and then call init() to start positioning.
 */
public class CalvitiaForegroundService extends LifecycleService {
    public final String TAG = CalvitiaForegroundService.class.getSimpleName();
    /**
     * Returned from onBind; its one method hands back this service instance.
     */
    private final CalvitiaForegroundServiceBinder binder = new CalvitiaForegroundServiceBinder();
    /**
     * Created lazily in init and recreated there if a previous one was shut down; runs API
     * initialization off the caller's thread.
     */
    private ExecutorService executorService;
    /**
     * Created lazily in init; drives the periodic last-active timestamp write.
     */
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Assigned only in the API 26+ branch of createNotification, so it stays null on older
     * devices, which is why the stop path checks it.
     */
    private NotificationManager notificationManager;
    /**
     * Replaced in onCreate through newInstanceCalvitiaPrivateApi and set to null in onDestroy, so
     * the getter can return null outside that window.
     */
    protected CalvitiaPrivateApi calvitiaPrivateApi;

    public CalvitiaForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LifecycleService needs super.onBind to dispatch its lifecycle events; its return value
        // is dropped in favour of this binder.
        super.onBind(intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public CalvitiaPrivateApi getCalvitiaPrivateApi() {
        return calvitiaPrivateApi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any earlier instance is destroyed before a new one is made, so only one
        // CalvitiaPrivateApi is live per service.
        if (this.calvitiaPrivateApi != null) {
            this.calvitiaPrivateApi.onDestroy();
            this.calvitiaPrivateApi = null;
        }
        // Goes through the protected factory so a subclass can supply its own API object.
        this.calvitiaPrivateApi = newInstanceCalvitiaPrivateApi();
    }

    @Override
    public void onDestroy() {
        // Executors are stopped before the API is destroyed: shutdownNow drops queued tasks and
        // interrupts running ones. Nulling the fields lets a later init create fresh executors.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
        executorService = null;

        if (scheduledExecutor != null && !scheduledExecutor.isShutdown()) {
            scheduledExecutor.shutdownNow();
        }
        scheduledExecutor = null;

        if (calvitiaPrivateApi != null) {
            calvitiaPrivateApi.onDestroy();
        }
        calvitiaPrivateApi = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a killed service; with no init call
        // behind it, the service drops its notification and ends the process.
        if (intent == null) {
            stopForeground(true);
            System.exit(0);
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        // This is the intent from the notification's stop action. It cancels the notification
        // under the same id init gave startForeground, cancels CalvitiaCoreWorker, leaves the
        // foreground and exits.
        if ("stopService".equals(action)) {
            if (notificationManager != null) {
                notificationManager.cancel(148165);
            }
            CalvitiaCoreWorker.cancel(getApplicationContext());
            stopForeground(true);
            System.exit(0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    protected CalvitiaPrivateApi newInstanceCalvitiaPrivateApi() {
        return new CalvitiaPrivateApi(this);
    }

    /**
     * Call only after binding; coreDetail must not be null because it is dereferenced at once.
     * startForeground runs first so the service is in the foreground before any work starts. Each
     * call queues another initialization and adds another periodic timestamp task.
     */
    public void init(Context applicationContext, CoreApi.CoreInitCallback callback, CalvitiaCoreDetail coreDetail) {
        CalvitiaForegroundServiceDetails notificationDetails = coreDetail.getForegroundServiceDetails();
        Notification foregroundNotification = createNotification(getApplicationContext(), notificationDetails);

        startForeground(148165, foregroundNotification);

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        // Runs on the single worker thread, so initializations from repeated init calls run one
        // after another, never at the same time.
        executorService.execute(() -> {
            initializeApi(applicationContext, coreDetail, callback);
        });
        if (scheduledExecutor == null || scheduledExecutor.isShutdown()) {
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        // The initial delay of 0 writes a timestamp at once, then again after 10, 20, 30 minutes,
        // and so on until the executor is shut down.
        scheduledExecutor.scheduleAtFixedRate(this::saveLastActiveTimestamp, 0L, 10L, TimeUnit.MINUTES);
    }

    private void initializeApi(Context applicationContext, CalvitiaCoreDetail coreDetail, CoreApi.CoreInitCallback callback) {
        // The API may already be null if the service was destroyed before this queued task ran;
        // initialization is then skipped.
        if (calvitiaPrivateApi != null) {
            calvitiaPrivateApi.initializeCalvitiaPrivateApi(applicationContext, coreDetail, callback);
        }
    }

    private void saveLastActiveTimestamp() {
        // Uses the same file and key that lastActiveTimestampMs reads; apply commits the write
        // asynchronously.
        SharedPreferences preferences = getSharedPreferences("CalvitiaForegroundServicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("LastActiveTimestampMs", System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Needs only a Context, so it works without a running service; returns 0 if no timestamp was
     * ever saved.
     */
    public static long lastActiveTimestampMs(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("CalvitiaForegroundServicePref", Context.MODE_PRIVATE);
        return prefs.getLong("LastActiveTimestampMs", 0);
    }

    /**
     * Builds the notification from default strings and the launcher intent, then lets
     * notificationDetails override the icon, title, text and tap target.
     */
    private Notification createNotification(Context context, CalvitiaForegroundServiceDetails notificationDetails) {
        Notification notification = null;

        Notification.Builder notificationBuilder;

        // On API 26 and later a notification needs a channel, so a low-importance channel is
        // registered on every call before the builder is tied to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String appName = context.getString(R.string.channel_name_forground_service);
            String channelId = "com.calvitia.positioning";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, appName, importance);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification
                    .Builder(this, channelId)
                    .setCategory(Notification.CATEGORY_SERVICE);
        } else {
            // Before API 26 there are no channels, so priority and the ongoing flag are set on the
            // builder directly.
            notificationBuilder = new Notification
                    .Builder(this)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setOngoing(true);
        }

        String notificationTitle = getString(R.string.foreground_service_notification_title);
        String notificationContent = getString(R.string.foreground_service_notification_content);
        // The default tap target is the app's launch intent, which can be null. SINGLE_TOP reuses
        // an existing top instance instead of stacking a new one.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (notificationIntent != null) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // A value of 0 means no custom icon; setSmallIcon is only called for a positive resource
        // id.
        int icon = 0;

        if (notificationDetails != null) {
            icon = notificationDetails.getSmallIcon();
            notificationContent = context.getString(notificationDetails.getContentText());
            notificationTitle = context.getString(notificationDetails.getContentTitle());
            // getActivityClass throws when no activity class was set or the name cannot be loaded.
            // The failure is logged and the launch intent stays in use.
            try {
                notificationIntent = new Intent(CalvitiaForegroundService.this, notificationDetails.getActivityClass());
            } catch (Exception e) {
                Logger.wtf(e, "createForegroundServiceNotification: ");
            }
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (icon > 0) {
            notificationBuilder.setSmallIcon(Icon.createWithResource(context, icon));
        }
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationContent);
        notificationBuilder.setContentIntent(pendingIntent);


        // This explicit intent targets this service; onStartCommand matches its "stopService"
        // action.
        Intent stopIntent = new Intent(this, CalvitiaForegroundService.class);
        stopIntent.setAction("stopService");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                context.getString(R.string.stop), stopPendingIntent).build();
        notificationBuilder.addAction(stopAction);

        notification = notificationBuilder.build();
        return notification;
    }


    /**
     * Lets a client bound in the same process call the service instance directly.
     */
    public class CalvitiaForegroundServiceBinder extends Binder {
        public CalvitiaForegroundService getCalvitiaForegroundService() {
            return CalvitiaForegroundService.this;
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }
}
