/*
 * Calls startScan every second after a 0.5 s delay, once applySystemScanMode and
 * applyAndroid10Mode both decline, and records each accepted request. When a request is rejected
 * and checkScanStalled returns false, it measures the time since the latest recorded success. If
 * the scan mode is 2 and at least 15 s have passed, it switches to mode 1, saves it, stops
 * polling, optionally shows a toast on the main looper and notifies scanModeListener.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvitia.positioning.R;

import java.util.concurrent.TimeUnit;

final class WifiUnthrottledScansListener extends WifiListener {

    private final long initialDelayMillis = 500L;
    private final long periodMillis = 1000L;
    private final long thresholdMillis = 15000L;

    public WifiUnthrottledScansListener(Context context, DataListener dataListener, ScanModeListener scanModeListener, boolean showThrottleToast) {
        super(context, dataListener, scanModeListener, showThrottleToast);
    }

    @Override public final synchronized void start() {
        if (applySystemScanMode()) return;
        if (applyAndroid10Mode()) return;
        // Prevent additional loops
        if (isScanning()) return;
        // start a fresh scanning run
        stopScanning();
        scanning.set(true);
        registerScanReceiver();
        if (scanning.get()) {
            scheduledFuture = getExecutor().scheduleAtFixedRate(this::pollScan, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void pollScan() {
        if (scanning.get()) {
            final boolean scanStarted = wifiManager.startScan();
            long now = System.currentTimeMillis();
            if (scanStarted) {
                recordScan(now);
            } else {
                boolean stalled = checkScanStalled(now);
                if (!stalled) {
                    // Reads the latest recorded success, so scanHistory must hold at least one
                    // entry when a request is rejected here.
                    long lastSuccessTimestamp = scanHistory.get(scanHistory.size() - 1);
                    // Example: last success at 10000 and now at 26000 gives 16000 >= 15000, so the
                    // threshold is met; with 1 s polling that takes about fifteen refused requests
                    // in a row.
                    boolean throttleThreshold = now - lastSuccessTimestamp >= thresholdMillis;
                    if (scanMode.get() == 2 && throttleThreshold) {
                        scanMode.set(1);
                        saveScanMode();
                        if (scheduledFuture != null) scheduledFuture.cancel(false);
                        if (showThrottleToast) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    Toast.makeText(context, context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show());
                        }
                        if (scanModeListener != null)
                            scanModeListener.onScanModeChange(1);
                    }
                }
            }
        }
    }
}
