/*
 * Periodic WorkManager job that runs only when the foreground service has been idle for more than
 * ten minutes and position posting is enabled: it starts a temporary private API, waits for one
 * position, posts it and destroys the API. startWork wraps runStartWork in a future that the
 * AsyncCallback completes. The future succeeds when the run is skipped or a position arrives, and
 * fails when the context is null or initialization does not succeed within one minute. setup
 * schedules the job, and cancel removes it, under the same unique name.
 */
package com.calvitia.positioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.cppObjects.modules.positioning.PostUserPosition;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CalvitiaCoreWorker extends ListenableWorker {
    public static final String TAG = CalvitiaCoreWorker.class.getSimpleName();
    CalvitiaPrivateApi privateApi;
    private final Context context;


    /**
     * Schedules the job only when the app's lowercased package name equals one fixed value; other
     * apps get no periodic work.
     */
    public static void setup(Context appContext) {
        if (appContext.getPackageName().toLowerCase().equals("com.calvitia.demo")) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs at most every 15 minutes, which is the WorkManager minimum interval, and only
            // while a network connection is available.
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(CalvitiaCoreWorker.class, 15, TimeUnit.MINUTES )
                    .setConstraints(constraints)
                    .addTag("calvitiaCorePeriodicWorkRequest")
                    .build();

            // KEEP leaves an already enqueued job with this name untouched, so repeated setup
            // calls do not reset its schedule.
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
        }
    }
    public static void cancel(Context appContext){
        WorkManager.getInstance(appContext).cancelUniqueWork(TAG);
    }

    public CalvitiaCoreWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
        this.context = context;
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull @Override
    public ListenableFuture<Result> startWork() {
        // WorkManager calls startWork on the main thread, so runStartWork must not block; the
        // waiting is moved to a separate thread below.
        return CallbackToFutureAdapter.getFuture(this::runStartWork);
    }

    /**
     * The returned object serves only as the future's debug tag; the result comes from
     * completer.set inside the callback. A set on a completer that has already completed has no
     * effect, so a late onFail after onSuccess does not change the result.
     */
    private Object runStartWork(CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
        AsyncCallback callback = new AsyncCallback() {
            @Override
            public void onSuccess() {
                completer.set(Result.success());
                Logger.wtf("AsyncCallback NOT AN ERROR: onSuccess: ");
            }

            @Override
            public void onFail() {
                completer.set(Result.failure());
                Logger.wtf("AsyncCallback onFail: ");
            }
        };

        if (context == null) {
            String message = "startWork() called, but context was null";
            Logger.recordCustomKey("startWork", message);
            callback.onFail();
            return callback;
        }
        long lastActiveTimestampMs = CalvitiaForegroundService.lastActiveTimestampMs(context);
        long nowTimestampMs = System.currentTimeMillis();
        long diff = nowTimestampMs - lastActiveTimestampMs;
        long serviceLastActiveMinAgo = TimeUnit.MILLISECONDS.toMinutes(diff);

        if (serviceLastActiveMinAgo > 10) {
            String message = "calling initCalvitiaPrivateApi(), serviceLastActiveMinAgo:" + serviceLastActiveMinAgo + " minutes ago";
            Logger.recordCustomKey("startWork", message);
            this.privateApi = new CalvitiaPrivateApi(this.context);

            // The private API is constructed here only to read this setting; when posting is off,
            // the job succeeds without initializing anything.
            if (!privateApi.getEnablePostUserPosition()) {
                Logger.wtf("initCalvitiaPrivateApi: enablePostUserPosition was false");
                callback.onSuccess();
                return callback;
            }

            CalvitiaCoreDetail coreDetail = new CalvitiaCoreDetail.Builder(context).build();
            CoreApi.LocationManager.PositionChangeListener listener = new CoreApi.LocationManager.PositionChangeListener() {
                @Override
                public void accept(Position position) {
                    PostUserPosition.getInstance().post(position);
                    if (privateApi != null) {
                        privateApi.removePositionListener(this);
                        privateApi.onDestroy();
                    }
                    callback.onSuccess();
                }
            };
            // Only a successful initialization counts the latch down; onFailure does nothing, so a
            // failed start is detected through the one-minute timeout.
            CountDownLatch latch = new CountDownLatch(1);
            privateApi.initializeCalvitiaPrivateApi(context, coreDetail, new CoreApi.CoreInitCallback() {
                @Override
                public void onSuccess() {
                    Logger.recordCustomKey("calvitiaPrivateApi init", "success");
                    if (privateApi != null) {
                        privateApi.addPositionListener(listener);
                    }
                    latch.countDown();
                }

                @Override
                public void onFailure(SdkError e) { }

                @Override
                public void onMessage(MessageType severity, String message) { }
            });
            new Thread(() -> {
                try {
                    // Waits only for initialization, not for the position; once init succeeds,
                    // completion depends entirely on the listener receiving a position.
                    boolean b = latch.await(1, TimeUnit.MINUTES);
                    if (!b) {
                        Logger.recordCustomKey("calvitiaPrivateApi init", "failure, latch timeout");
                        privateApi.onDestroy();
                        callback.onFail();
                    }
                } catch (InterruptedException ex) {
                    Logger.recordCustomKey("calvitiaPrivateApi init", "failure, latch interruptedException");
                    privateApi.onDestroy();
                    callback.onFail();
                }
            }).start();
        } else {
            String message = "skipping initCalvitiaPrivateApi(), serviceLastActiveMinAgo: " + serviceLastActiveMinAgo + " minutes ago";
            Logger.recordCustomKey("startWork", message);
            callback.onSuccess();
        }

        return callback;
    }

    interface AsyncCallback {
        void onSuccess();
        void onFail();
    }
}
