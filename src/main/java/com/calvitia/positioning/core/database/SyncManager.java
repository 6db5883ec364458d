/*
 * Queues uploads of the rows waiting in the UnsentData table, posts each stored payload to its URL
 * and clears or keeps the row based on the HTTP status class. Every pass runs on one single-thread
 * executor, so passes never overlap. A pass that leaves rows behind arms a 30-second periodic
 * retry, and a pass that empties the table cancels it. Two atomic flags are shared across threads:
 * one for whether a retry is armed, one for whether a pass is running. onDestroy tears the
 * executor down, and the next requestSync builds a new one.
 */
package com.calvitia.positioning.core.database;

import android.net.ConnectivityManager;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.listeners.OnSyncCompleteListener;
import com.calvitia.positioning.core.models.database.UnsentDataItem;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager {

    /**
     * True while the periodic retry is registered, so startScheduledSync does not register a
     * second one.
     */
    private final AtomicBoolean syncScheduled = new AtomicBoolean(false);

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledFuture;
    private ConnectivityManager connectivityManager = null;

    /**
     * Set for the whole of performSync, so a periodic tick that arrives during a pass adds no
     * extra pass.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    public SyncManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    private synchronized void stopScheduledSync() {
        if (!syncScheduled.get()) return;

        // cancel(false) lets a pass that is already running finish; it only stops future ticks.
        if (scheduledFuture != null) scheduledFuture.cancel(false);

        syncScheduled.set(false);
    }

    /**
     * Called at the end of a pass that left rows behind. The first tick has no delay, and later
     * ticks come every 30 seconds. The executor is rebuilt here if onDestroy shut it down.
     */
    private synchronized void startScheduledSync(CalvitiaPrivateApi calvitiaPrivateApi) {
        if (syncScheduled.get()) return; // if already scheduled then return

        // Declare a Runnable task you want to execute on a schedules basis
        Runnable threadTask = () -> runScheduledSync(calvitiaPrivateApi);

        if (executor == null || executor.isShutdown())
            executor = Executors.newScheduledThreadPool(1);// Creates a new thread pool with a single thread

        scheduledFuture = executor.scheduleAtFixedRate(threadTask, 0, 30, TimeUnit.SECONDS);
        syncScheduled.set(true);
    }

    /**
     * Runs on each periodic tick and queues a full pass through requestSync, unless one is already
     * running.
     */
    private void runScheduledSync(CalvitiaPrivateApi calvitiaPrivateApi) {
        syncScheduled.set(true);

        if (!syncInProgress.get()) {
            requestSync(calvitiaPrivateApi);
        }
    }

    public synchronized void requestSync(CalvitiaPrivateApi calvitiaPrivateApi) {
        requestSync(null, calvitiaPrivateApi);
    }

    /**
     * Each call queues one pass on the single worker thread, so passes run one after another in
     * call order. The listener may be null.
     */
    public synchronized void requestSync(OnSyncCompleteListener syncCompleteListener, CalvitiaPrivateApi calvitiaPrivateApi) {
        if (executor == null || executor.isShutdown())
            executor = Executors.newScheduledThreadPool(1);// Creates a new thread pool with a single thread

        executor.execute(() -> performSync(calvitiaPrivateApi, syncCompleteListener));
    }

    /**
     * Reads every pending row, posts each one, then re-reads the table to decide whether to keep
     * retrying. The listener is called on every exit path, including when the table cannot be
     * read.
     */
    private void performSync(CalvitiaPrivateApi calvitiaPrivateApi, OnSyncCompleteListener syncCompleteListener) {

        syncInProgress.set(true);

        List<UnsentDataItem> dataItemList;
        new UnsentDataTable(calvitiaPrivateApi);

        try {
            // Payloads are read without decompressing, because the files hold gzip data and are
            // sent with postCompressedBytes.
            dataItemList = UnsentDataTable.getAllUnsentDataItems();
            Logger.vv("requestSync: dataItemList Size %d", dataItemList.size());
        } catch (Exception ignored) {
            syncInProgress.set(false);
            if (syncCompleteListener != null) syncCompleteListener.onSyncComplete();
            return;
        }

        Logger.vv("requestSync: NumItems: %d", dataItemList.size());

        for (UnsentDataItem unsentDataItem : dataItemList) {
            Logger.vv("%s -> Prepare to send data to server", unsentDataItem.getUrl());
            // Stays -1 if the post throws or returns null. Since -1 / 100 is 0, no branch below
            // matches and the row is kept for the next pass.
            int httpCode = -1;
            String msg = "";
            try {
                WebApiClient.ByteResponse webResponse
                        = (WebApiClient.getInstance().postCompressedBytes(unsentDataItem.getUrl(), unsentDataItem.getObjectData()));
                if (webResponse != null) {
                    httpCode = webResponse.httpCode;
                    msg = webResponse.msg;
                }
            } catch (Exception ignored) {
            }

            // Integer division picks the status class: 204 gives 2 (success), 404 gives 4 (client
            // error), 503 gives 5 (server error). A 3xx or any other code leaves the row and its
            // history untouched.
            boolean httpSuccess = httpCode / 100 == 2;
            boolean httpClientError = httpCode / 100 == 4;
            boolean httpServerError = httpCode / 100 == 5;

            // Only DataCapture and Calibration rows have a connection-history entry to mark.
            boolean historyUpdated = UnsentDataTable.DataType.updateHistory(unsentDataItem.getDataType());
            String logMsg = String.format(Locale.CANADA, "%s - (size: %d)", unsentDataItem.getUrl(), unsentDataItem.getObjectData().length);
            String respMsg = msg.isEmpty() ? "" : "Msg: " + msg;

            ConnectionHistoryTable connectionHistoryTable = new ConnectionHistoryTable(calvitiaPrivateApi);

            if (httpSuccess) {
                Logger.vv("%s: 200 success... Result received by server. %s. %s",
                        logMsg, historyUpdated ? "Marked history as received" : "skipped history", respMsg);
                // Removes the payload file and the row, matched by data type and timestamp.
                UnsentDataTable.deleteData(unsentDataItem.getDataType(), unsentDataItem.getTimestamp());
                if (historyUpdated)
                    connectionHistoryTable.updateHistoryStatus(unsentDataItem.getTimestamp(), 200);
            } else if (httpClientError) {// httpClientError
                // A client error drops the row for good, so that payload is never retried.
                UnsentDataTable.deleteData(unsentDataItem.getDataType(), unsentDataItem.getTimestamp());
                if (historyUpdated)
                    connectionHistoryTable.updateHistoryStatus(unsentDataItem.getTimestamp(), 400);
            } else if (httpServerError) {// httpServerError
                // A server error keeps the row for a later pass and only records 500 in the
                // history.
                if (historyUpdated)
                    connectionHistoryTable.updateHistoryStatus(unsentDataItem.getTimestamp(), 500);
            }
        }

        try {
            // The re-read also counts rows inserted while this pass was posting, so new data keeps
            // the retry armed.
            dataItemList = UnsentDataTable.getAllUnsentDataItems();
        } catch (Exception ignored) {
            syncInProgress.set(false);
            if (syncCompleteListener != null) syncCompleteListener.onSyncComplete();
            return;
        }

        if (dataItemList.size() == 0) stopScheduledSync();
        else startScheduledSync(calvitiaPrivateApi);

        syncInProgress.set(false);
        if (syncCompleteListener != null) syncCompleteListener.onSyncComplete();
    }

    /**
     * Cancels the periodic task, shuts the executor down and resets both flags, so a later
     * requestSync or startScheduledSync starts from scratch.
     */
    public void onDestroy() {
        if (scheduledFuture != null) scheduledFuture.cancel(false);

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        executor = null;

        syncInProgress.set(false);
        syncScheduled.set(false);
    }
}
