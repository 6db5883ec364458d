/*
 * Probes for scan throttling when applySystemScanMode and applyAndroid10Mode both decline. It
 * registers the scan receiver and calls startScan every 15 s after a 0.5 s delay, recording each
 * accepted request in scanHistory. Once the history holds maxHistorySize entries, an accepted
 * request within throttleWindowMillis of the oldest entry sets scan mode 2. A rejected request
 * with checkScanStalled false sets mode 1, with an optional toast. Either switch saves the mode,
 * stops polling and tells scanModeListener.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvitia.positioning.R;

import java.util.concurrent.TimeUnit;

final class WifiUnknownThrottleListener extends WifiListener {

    private final long initialDelayMillis = 500L;
    private final long periodMillis = 15000L;

    public WifiUnknownThrottleListener(Context context, DataListener dataListener, ScanModeListener scanModeListener, boolean showThrottleToast) {
        super(context, dataListener, scanModeListener, showThrottleToast);
    }

    @Override public final synchronized void start() {
        // If either helper returns true, start ends with no receiver registered and no polling
        // scheduled.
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
                if (scanHistory.size() < maxHistorySize) {
                    recordScan(now);
                } else {
                    // The oldest timestamp is read before recordScan adds now, so the comparison
                    // uses the history as it stood before this scan.
                    long firstTimestamp = scanHistory.get(0);
                    recordScan(now);
                    // Example with a 120000 ms window: oldest entry at 0 and now at 100000 gives
                    // 100000 < 120000, so a full history filled that quickly switches to mode 2.
                    boolean withinThrottleWindow = now - firstTimestamp < throttleWindowMillis;
                    if (scanMode.get() != 2 && withinThrottleWindow) {
                        scanMode.set(2);
                        saveScanMode();
                        if (scheduledFuture != null) scheduledFuture.cancel(false);
                        if (scanModeListener != null)
                            scanModeListener.onScanModeChange(2);
                    }
                }
            } else {
                boolean stalled = checkScanStalled(now);
                if (!stalled) {
                    // Rejections are ignored until a full history of accepted requests exists, so
                    // an early refusal never picks mode 1.
                    if (scanHistory.size() >= maxHistorySize) {
                        scanMode.set(1);
                        saveScanMode();
                        if (scheduledFuture != null) scheduledFuture.cancel(false);
                        if (showThrottleToast) {
                            // pollScan runs on the executor thread, and a Toast has to be shown
                            // from the main looper, so the toast is posted there.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show());
                        }
                        if (scanModeListener != null)
                            scanModeListener.onScanModeChange(1);
                    }
                }
            }
        }
    }
}
