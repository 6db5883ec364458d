/*
 * Wraps Android Wi-Fi scanning for a positioning pipeline: subclasses override start() to schedule
 * scans on the executor from getExecutor, and registerScanReceiver delivers results on a private
 * HandlerThread. handleScanResults turns each ScanResult into a WifiData and passes the batch to
 * the DataListener. The times of accepted scans go into a small history, and an integer scan mode
 * is kept alongside it; both are stored as JSON in shared preferences and reloaded by the
 * constructor. Mode changes are persisted and reported through ScanModeListener. stop() marks the
 * listener stopped and tears down the receiver, the pending task and the executor; release()
 * additionally ends the receiver thread.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvitia.corepositioning.cppObjects.swig.WifiData;
import com.calvitia.corepositioning.cppObjects.swig.WifiDataVector;
import com.calvitia.positioning.core.models.math.CircularArrayList;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class WifiListener {

    /**
     * Shared by instances and the static helpers; the mode is stored as a JSON integer string such
     * as "1", the history as a JSON array of longs.
     */
    protected static final Gson gson = new Gson();
    protected final Context context;
    protected final WifiManager wifiManager;
    protected final SharedPreferences preferences;
    protected final DataListener dataListener;
    protected final ScanModeListener scanModeListener;
    /**
     * Null whenever no receiver is registered; clearReceiver and stopScanning check this before
     * unregistering.
     */
    protected BroadcastReceiver scanReceiver = null;
    protected final AtomicBoolean scanning = new AtomicBoolean(false);
    // -1 scanning unavailable, 1 throttled, 2 unthrottled, 3 unthrottled by the system
    protected final AtomicInteger scanMode = new AtomicInteger(0);
    /**
     * Created lazily by getExecutor, then shut down and set to null by stopScanning.
     */
    protected ScheduledExecutorService executor = null;
    /**
     * Cancelled with cancel(false), so a run already in progress is not interrupted, when scanning
     * stops or the mode becomes -1.
     */
    protected ScheduledFuture<?> scheduledFuture = null;
    /**
     * Bound to the looper of the thread started in the constructor; the scan receiver's callbacks
     * run there, not on the main thread.
     */
    protected Handler handler;
    /**
     * In the code here it only gates the Android 10 switch in applyAndroid10Mode.
     */
    protected boolean showThrottleToast;
    // Set by stop(): a stopped listener is not started again.
    private volatile boolean stopped = false;

    public final void setShowThrottleToast(boolean show) {
        showThrottleToast = show;
    }


    /**
     * 0 until a mode is restored or chosen; 0 is not among the listed modes and is described as
     * "Unknown".
     */
    public final Integer getScanMode() {
        return scanMode.get();
    }


    interface ScanModeListener {

        void onScanModeChange(int newMode);
    }

    interface DataListener {

        void addWifiData(WifiDataVector wifiDataVector);
    }

    protected final int maxHistorySize = 4;
    /**
     * 120000 ms, two minutes; used both to drop old history entries and to judge fresh or stalled
     * scans.
     */
    protected final long throttleWindowMillis = 2 * 60 * 1000L;
    /**
     * Guarded by synchronizing on itself; the entry at size() - 1 is treated as the latest scan.
     */
    protected final CircularArrayList<Long> scanHistory = new CircularArrayList<>(maxHistorySize);

    public WifiListener(Context context, DataListener scanResultsListener, ScanModeListener scanModeListener, boolean showThrottleToast) {
        this.showThrottleToast = showThrottleToast;
        // The thread must be running before getLooper can return its looper for the handler.
        HandlerThread handlerThread = new HandlerThread("WifiListener");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.context = context;
        this.dataListener = scanResultsListener;
        this.scanModeListener = scanModeListener;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.preferences = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
        // History is loaded before the mode; a missing or empty stored mode leaves mode 0.
        loadScanHistory();
        String persisted = preferences.getString("WIFI_SCAN_MODE", "");
        if (persisted != null && !persisted.isEmpty()) {
            scanMode.set(gson.fromJson(persisted, Integer.class));
        } else {
            scanMode.set(0);
        }
        describeScanMode(scanMode.get());
    }

    /**
     * Empty here; only subclasses begin scanning, while stop and release are final.
     */
    public synchronized void start() {
        // Override in subclasses
    }

    public final synchronized void stop() {
        // Set before teardown, so isStopped is already true while stopScanning runs.
        stopped = true;
        stopScanning();
    }

    /** Stops the listener and quits its receiver thread; for a listener that is not used again. */
    public final synchronized void release() {
        stop();
        // quitSafely lets messages already due run and then ends the thread, so the handler
        // delivers nothing afterwards.
        handler.getLooper().quitSafely();
    }

    protected final boolean isStopped() {
        return stopped;
    }

    /** Wi-Fi is off and the platform does not scan without it, so no scan can run. */
    protected final boolean isDisabled() {
        // isScanAlwaysAvailable covers scans the platform allows while Wi-Fi itself is off.
        return !wifiManager.isWifiEnabled() && !wifiManager.isScanAlwaysAvailable();
    }

    /** Set by start() and cleared by stopScanning. */
    protected final boolean isStarted() {
        return scanning.get();
    }

    /** Unregisters the scan receiver, if one is registered. */
    protected final void clearReceiver() {
        try {
            if (scanReceiver != null) {
                context.unregisterReceiver(scanReceiver);
                scanReceiver = null;
            }
        } catch (Exception e) {
            // Unregister failures are passed to ErrorHelper rather than thrown to the caller.
            ErrorHelper.getError(e);
        }
    }

    /** Common reset + teardown; safe to call from any mode’s start() before re-scheduling. */
    protected final void stopScanning() {
        try {
            // Cleared first so isStarted and isScanning report false from the start of teardown.
            scanning.set(false);
            if (scheduledFuture != null) scheduledFuture.cancel(false);
            if (scanReceiver != null) {
                context.unregisterReceiver(scanReceiver);
                scanReceiver = null;
            }
            shutdownExecutor();
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }

    protected final boolean isScanning() {
        // Also needs a live executor, so it is false after stopScanning has set the executor to
        // null.
        return scanning.get() && executor != null && !executor.isShutdown();
    }


    protected final void registerScanReceiver() {
        scanReceiver = new BroadcastReceiver() {
            @Override public final void onReceive(Context c, Intent intent) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // False means the scan did not complete and getScanResults would return older
                    // results, so only fresh results are forwarded.
                    boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    if (updated) {
                        handleScanResults();
                    }
                }
                if (Build.VERSION.SDK_INT >= 30 && intent.getAction().equals(WifiManager.ACTION_WIFI_SCAN_AVAILABILITY_CHANGED)) {
                    boolean isAvailable = intent.getBooleanExtra(WifiManager.EXTRA_SCAN_AVAILABLE, false);
                    // The != -1 guard notifies the listener only once per loss; regained
                    // availability is not handled here.
                    if (!isAvailable && scanMode.get() != -1) {
                        scanMode.set(-1);
                        saveScanMode();
                        if (scheduledFuture != null) scheduledFuture.cancel(false);
                        if (scanModeListener != null) scanModeListener.onScanModeChange(-1);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (Build.VERSION.SDK_INT >= 30) {
            filter.addAction(WifiManager.ACTION_WIFI_SCAN_AVAILABILITY_CHANGED);
        }
        // Passing the handler makes onReceive run on the WifiListener thread; no permission is
        // required of the broadcaster.
        context.registerReceiver(scanReceiver, filter, null, this.handler);
    }

    protected final boolean handleScanResults() {
        // Returns true only when a non-empty batch was built; with no results the DataListener is
        // not called.
        WifiDataVector wifiDataVector = new WifiDataVector();
        for (ScanResult result : wifiManager.getScanResults()) {
            // The BSSID is lowercased so one access point always has the same key. The width
            // constant maps as 2^w * 20 MHz, e.g. 2 becomes 80; from 80+80 upward one step
            // lower, so 80+80 becomes 160 and 320 becomes 320.
            WifiData wifiData = new WifiData(
                    result.BSSID != null ? result.BSSID.toLowerCase() : "",
                    result.SSID != null ? result.SSID : "",
                    result.level,
                    (float) 0.0,
                    1,
                    result.frequency,
                    result.centerFreq0,
                    result.centerFreq1,
                    (int) Math.pow(2, result.channelWidth >= ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ
                            ? result.channelWidth - 1 : result.channelWidth) * 20
            );
            wifiDataVector.add(wifiData);
        }
        if (wifiDataVector.isEmpty()) {
            return false;
        } else {
            if (dataListener != null) {
                dataListener.addWifiData(wifiDataVector);
            }
            return true;
        }
    }

    // ---------------- Shared scan history + scan-mode logic ----------------

    protected final void recordScan(long now) {
        // The timestamp is added, then a copy is taken under the lock so that Gson serialises a
        // plain list outside it.
        synchronized (scanHistory) {
            scanHistory.add(now);
        }
        List<Long> exportList;
        synchronized (scanHistory) {
            exportList = new ArrayList<>(scanHistory.subList(0, scanHistory.size()));
        }
        String persistedHistory = gson.toJson(exportList);
        // apply() writes asynchronously, so the stored history may trail memory briefly.
        preferences.edit().putString("WIFI_SCAN_HISTORY", persistedHistory).apply();
    }

    private void loadScanHistory() {
        // Called only from the constructor; entries are kept in their stored order.
        String persistedHistory = preferences.getString("WIFI_SCAN_HISTORY", "");

        synchronized (scanHistory) {
            scanHistory.clear();

            final long now = System.currentTimeMillis();

            if (persistedHistory != null && !persistedHistory.isEmpty()) {
                Type type = new TypeToken<ArrayList<Long>>() {}.getType();
                ArrayList<Long> toLoad = gson.fromJson(persistedHistory, type);
                for (int i = 0; i < toLoad.size(); i++) {
                    Long timestamp = toLoad.get(i);
                    // With now = 1000000, an entry of 900000 (age 100000) is kept, 850000 (age
                    // 150000) is dropped as too old, and 1000500 is dropped as lying in the
                    // future.
                    if (timestamp == null || timestamp >= now) {
                        // missing or future timestamp, skip it
                        continue;
                    }
                    if (now - timestamp >= throttleWindowMillis) {
                        // timestamp is too old to be considered, skip it
                        continue;
                    }
                    scanHistory.add(timestamp);
                }
            }
        }
    }

    protected final void saveScanMode() {
        // The description string is computed and discarded; the mode is then stored as its JSON
        // text.
        describeScanMode(scanMode.get());
        String persisted = gson.toJson(scanMode.get());
        preferences.edit().putString("WIFI_SCAN_MODE", persisted).apply();
    }

    protected final boolean applySystemScanMode() {
        // API below 28 gives mode 3 and API 28 gives mode 1; API 30+ gives 3 when throttling is
        // off, else 1; API 29 sets nothing and returns false. isScanThrottleEnabled, which exists
        // from API 30, is only reached there thanks to short-circuiting.
        if ((Build.VERSION.SDK_INT >= 30 && !wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT < 28) {
            scanMode.set(3);
            saveScanMode();
            if (scanModeListener != null) scanModeListener.onScanModeChange(3);
            return true;
        }

        if ((Build.VERSION.SDK_INT >= 30 && wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT == 28) {
            scanMode.set(1);
            saveScanMode();
            if (scanModeListener != null) scanModeListener.onScanModeChange(1);
            return true;
        }
        return false;
    }


    protected final boolean applyAndroid10Mode() {
        // Only on API 29 with the toast flag set; the != 3 check makes repeated calls notify only
        // once.
        if (Build.VERSION.SDK_INT == 29 && showThrottleToast && scanMode.get() != 3) {
            scanMode.set(3);
            saveScanMode();
            if (scanModeListener != null) scanModeListener.onScanModeChange(3);
            return true;
        }
        return false;
    }


    /**
     * True when a scan was accepted within the 120000 ms before now, so its results are still
     * fresh.
     */
    protected final boolean hasFreshResults(long now) {
        synchronized (scanHistory) {
            if (scanHistory.isEmpty()) return false;
            Long last = scanHistory.get(scanHistory.size() - 1);
            // With the last scan at 100000, now = 220000 gives a difference of 120000 and counts
            // as fresh, while 220001 does not.
            return last != null && now - last <= throttleWindowMillis;
        }
    }

    /**
     * The counterpart of hasFreshResults: an empty history, or a latest scan more than 120000 ms
     * old, marks scanning unavailable; a null latest entry leaves the mode as it is.
     */
    protected final boolean checkScanStalled(long now) {
        boolean shouldMarkUnavailable = false;
        synchronized (scanHistory) {
            if (scanHistory.isEmpty()) {
                shouldMarkUnavailable = true;
            } else {
                Long last = scanHistory.get(scanHistory.size() - 1);
                if (last != null) {
                    long timeSinceLast = now - last;
                    if (timeSinceLast > throttleWindowMillis) {
                        shouldMarkUnavailable = true;
                    }
                }
            }
        }
        // The mode is changed outside the history lock, so listener callbacks never run while
        // holding it.
        if (shouldMarkUnavailable) {
            scanMode.set(-1);
            saveScanMode();
            if (scheduledFuture != null) scheduledFuture.cancel(false);
            if (scanModeListener != null) scanModeListener.onScanModeChange(-1);
            return true;
        }
        return false;
    }

    // ---------------- Executor utils ----------------

    protected final ScheduledExecutorService getExecutor() {
        // A new single-thread scheduler replaces a shut-down one, so a subclass can reschedule
        // after stopScanning.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }

    private void shutdownExecutor() {
        if (executor != null) {
            // shutdown() lets a running task finish but accepts no new ones; the field is cleared
            // either way.
            if (!executor.isShutdown()) executor.shutdown();
        }
        executor = null;
    }

    // ---------------- Static helpers ----------------

    public static int loadScanMode(Context context) {
        // Reads the same key as the constructor, for callers without an instance; it returns 0
        // when nothing is stored.
        SharedPreferences preferences = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
        int scanMode = 0;
        String persisted = preferences.getString("WIFI_SCAN_MODE", "");
        if (persisted != null && !persisted.isEmpty()) {
            scanMode = gson.fromJson(persisted, Integer.class);
        }
        describeScanMode(scanMode);
        return scanMode;
    }

    public static void saveScanMode(Context context, int mode) {
        // Writes only the stored value; no instance's scanMode field or listener is updated.
        String persisted = gson.toJson(mode);
        context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("WIFI_SCAN_MODE", persisted).apply();
        describeScanMode(mode);
    }

    /**
     * Maps a mode to a label; 0 and any value not listed give "Unknown".
     */
    public static String describeScanMode(int mode) {
        String describe;
        switch (mode) {
            case 1:
                describe = "Throttled";
                break;

            case 2:
                describe = "Unthrottled";
                break;

            case -1:
                describe = "Scanning_Unavailable";
                break;

            case 3:
                describe = "Unthrottled_System";
                break;

            default:
                describe = "Unknown";
        }
        return describe;
    }
}
