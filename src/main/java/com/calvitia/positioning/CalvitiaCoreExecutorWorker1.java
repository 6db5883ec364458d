/*
 * Background WorkManager job that runs only when the foreground service has been idle for more
 * than ten minutes: it starts a temporary private API, waits for one position, posts it and tears
 * the API down. Control runs from doWork to initialization; onSuccess registers a position
 * listener, and the listener posts the position and releases a latch that doWork blocks on for up
 * to four minutes. The job reports success in every branch, so WorkManager sees no failed runs.
 */
package com.calvitia.positioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.cppObjects.modules.positioning.PostUserPosition;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Deprecated
public class CalvitiaCoreExecutorWorker1 extends Worker {
    public static final String TAG = "MapstedCoreExecutorWorker1";
    /**
     * Package-visible and created anew on each run; the position listener and the init callback
     * reach the API through this field.
     */
    CalvitiaPrivateApi privateApi;
    private final Context context;

    public CalvitiaCoreExecutorWorker1(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        String message;
        if (context != null) {
            long lastActiveTimestampMs = CalvitiaForegroundService.lastActiveTimestampMs(context);
            long nowTimestampMs = System.currentTimeMillis();
            long diff = nowTimestampMs - lastActiveTimestampMs;
            // toMinutes truncates, so an idle time of 10 minutes 59 seconds gives 10 and the job
            // is skipped, while 660000 ms gives 11 and it runs.
            long serviceLastActiveMinAgo = TimeUnit.MILLISECONDS.toMinutes(diff);

            if (serviceLastActiveMinAgo > 10) {
                message = "calling initCoreService(), serviceLastActiveMinAgo:" + serviceLastActiveMinAgo + " minutes ago";
                // Only the position listener releases the latch; if initialization fails, nothing
                // counts it down and the wait lasts the full four minutes.
                CountDownLatch latch = new CountDownLatch(1);
                try {
                    this.privateApi = new CalvitiaPrivateApi(context);
                    CalvitiaCoreDetail coreDetail = new CalvitiaCoreDetail.Builder(context).build();
                    CoreApi.LocationManager.PositionChangeListener listener = new CoreApi.LocationManager.PositionChangeListener() {
                        @Override
                        public void accept(Position position) {
                            // The listener removes itself before posting, so later positions from
                            // this API are not posted.
                            if (privateApi != null) {
                                privateApi.removePositionListener(this);
                            }
                            PostUserPosition.getInstance().post(position);
                            latch.countDown();
                        }
                    };
                    privateApi.initializeCalvitiaPrivateApi(context, coreDetail, new CoreApi.CoreInitCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.recordCustomKey("coreApi initialization", "success");
                            if (privateApi != null) {
                                privateApi.addPositionListener(listener);
                            }
                        }

                        @Override
                        public void onFailure(SdkError e) {
                            Logger.recordCustomKey("coreApi initialization", "failure");
                            Logger.wtf("onFailure: %s", e);
                        }

                        @Override
                        public void onMessage(MessageType severity, String message) { }
                    });
                    // Blocks the worker thread; the teardown that follows runs the same way after
                    // a position has arrived or after the timeout.
                    latch.await(4, TimeUnit.MINUTES);
                    privateApi.onDestroy();
                } catch (InterruptedException ex) {
                    if (privateApi != null) {
                        privateApi.onDestroy();
                    }
                }
            } else {
                message = "skipping initCoreService(), serviceLastActiveMinAgo: " + serviceLastActiveMinAgo + " minutes ago";
            }
        } else {
            message = "doWork() called, but context was null";
        }
        Logger.recordCustomKey("doWork", message);
        Logger.wtf("doWork: NOT AN ERROR %s", message);
        return Result.success();
    }
}
