/*
 * Decides throttling from system state, scanning every second from the moment start runs. On API
 * 30 and later, isScanThrottleEnabled returning true sets scan mode 1, saves it, optionally shows
 * a toast, stops the schedule and notifies scanModeListener. Otherwise accepted requests are
 * recorded: on API 29 with the toast enabled they go through isThrottled, which may trigger the
 * toast. Rejected requests go to checkScanStalled. Unlike its siblings, start builds its own
 * receiver filter and adds the scan-availability action on API 30 and later.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvitia.positioning.R;

import java.util.concurrent.TimeUnit;

final class WifiUnthrottledSystemListener extends WifiListener {

    /**
     * Records now in every case. It returns true only when the history was already full and its
     * oldest entry is at least throttleWindowMillis older than now; for example, oldest 0, now
     * 130000 and a window of 120000 give true.
     */
    boolean isThrottled(long now) {
        if (scanHistory.size() < maxHistorySize) {
            // there is still room for a next scan
            // add caller to history
            recordScan(now);
            return false;
        } else {
            // history is full, old timestamps will be overwritten
            // check if first timestamp is old enough
            long firstTimestamp = scanHistory.get(0);
            // add caller to history
            recordScan(now);
            // check if time since first timestamp is greater or equal to 2 minutes
            return now - firstTimestamp >= throttleWindowMillis;
        }
    }

    public WifiUnthrottledSystemListener(Context context, DataListener scanResultsListener, ScanModeListener scanModeListener, boolean showThrottleToast) {
        super(context, scanResultsListener, scanModeListener, showThrottleToast);
    }


    @Override public final synchronized void start() {
        // Prevent additional loops
        if (isScanning()) return;
        // start a fresh scanning run
        stopScanning();
        scanning.set(true);
        scanReceiver = new ScanResultReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // ACTION_WIFI_SCAN_AVAILABILITY_CHANGED exists only from API 30, so it is added to the
        // filter only there.
        if (Build.VERSION.SDK_INT >= 30) {
            filter.addAction(WifiManager.ACTION_WIFI_SCAN_AVAILABILITY_CHANGED);
        }
        context.registerReceiver(scanReceiver, filter, null, this.handler);
        if (scanning.get()) {
            scheduledFuture = getExecutor().scheduleAtFixedRate(this::scanTick, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void scanTick() {
        if (scanning.get()) {
            // isScanThrottleEnabled is an API 30 method; the && short-circuits, so it is never
            // called on older releases.
            if (Build.VERSION.SDK_INT >= 30 && wifiManager.isScanThrottleEnabled()) {
                scanMode.set(1);
                saveScanMode();
                if (showThrottleToast) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show());
                }
                if (scheduledFuture != null) scheduledFuture.cancel(false);
                if (scanModeListener != null) scanModeListener.onScanModeChange(1);
            } else {
                final boolean scanStarted = wifiManager.startScan();
                long now = System.currentTimeMillis();
                if (scanStarted) {
                    // Only API 29 with the toast enabled goes through isThrottled; every other
                    // accepted request is simply recorded.
                    if (Build.VERSION.SDK_INT == 29 && showThrottleToast) {
                        boolean throttle = isThrottled(now);
                        if (throttle) {
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show());
                        }
                    } else {
                        recordScan(now);
                    }
                } else {
                    checkScanStalled(now);
                }
            }
        }
    }
}
