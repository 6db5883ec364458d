package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvitia.positioning.R;

import java.util.concurrent.TimeUnit;

/**
 * A class which controls WifiManager perform scans and received data from the WifiManager.
 * <p>
 * Scans are limited to 4 per 2 minutes, so they are performed in cycles with one scan
 * roughly every 30 seconds. When fewer than 4 scans are recorded within the 2 minute window,
 * the next scan is scheduled based on the oldest recorded scan.
 */
final class WifiThrottledListener extends WifiListener {
    /**
     * Delay in milliseconds before the first scan of a cycle started immediately.
     */
    private final long firstScanDelayMs = 500L;
    /**
     * Interval between scans: 4 scans per 2 minutes allows one scan every 30 seconds, plus a small margin.
     */
    private final long scanIntervalMs = 30100L;

    public WifiThrottledListener(Context context, DataListener dataListener,
                                 ScanModeListener scanModeListener, boolean disabled) {
        super(context, dataListener, scanModeListener, disabled);
    }

    @Override
    public synchronized void start() {
        // Do nothing if explicitly disabled or stopped.
        if (isDisabled() || isStopped()) return;

        stopScanning();
        scanning.set(true);

        // With no recorded timestamps, the fixed-rate cycle starts after firstScanDelayMs.
        // Otherwise computeDelay() lets earlier scans still count toward the 4-per-2-minutes
        // limit.
        if (scanHistory.isEmpty()) // SCENARIO 1. we are creating a new timeline.
            scheduleScan(true); // schedule a new scan (cycle)
        else // SCENARIO 2. modifies the on-going timeline by scheduling the next scan.
            scheduleNextScan(true);
    }

    /**
     * Schedules scans repeating every scanIntervalMs.
     *
     * @param startImmediately starts after firstScanDelayMs if TRUE, after scanIntervalMs otherwise.
     */
    private void scheduleScan(boolean startImmediately) {
        registerScanReceiver();
        // Checked after registerScanReceiver(), so no task is scheduled once scanning has stopped.
        if (scanning.get()) // do we still have scanning flag?
            this.scheduledFuture = getExecutor().scheduleAtFixedRate(() -> performScan(),
                    startImmediately ? firstScanDelayMs : scanIntervalMs,
                    scanIntervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Performs a scanning cycle.
     * Run by timer after X ms from the initial scan call.
     */
    private void performScan() {
        if (scanning.get()) { // if scanning is not TRUE, onDestroy() got called first
            boolean success = wifiManager.startScan();
            long timestamp = System.currentTimeMillis();
            if (success)
                recordScan(timestamp);
            else if (!hasFreshResults(timestamp)) { // call failed and there are no fresh results, restart scanning
                // A failed start with no fresh results resets the state and forces scan mode 1.
                // Scheduling then moves to scheduleNextScan(), which takes the recorded timestamps
                // into account.
                stopScanning();
                scanning.set(true);
                if (scanMode.get() != 1) {
                    scanMode.set(1);
                    saveScanMode();
                }
                scheduleNextScan(true); // reschedule immediately
            }
        }

        // On Android 11 and later the app can see whether throttling is off. If it is, scan mode 3
        // applies and pending scans are cancelled without interrupting a running one. The method
        // then returns before the toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!wifiManager.isScanThrottleEnabled()) { // if scan throttling gets disabled for app
                scanMode.set(3); // change scanMode
                saveScanMode(); // and apply
                if (scheduledFuture != null)
                    scheduledFuture.cancel(false); // stop scheduled scans
                if (scanModeListener != null)
                    scanModeListener.onScanModeChange(3); // notify observers
                return; // no warning to users
            }
        }

        if (showThrottleToast)
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this.context, "Please Disable Wi-Fi Scan Throttling in Developer Options", Toast.LENGTH_LONG).show());
    }

    private void scheduleNextScan(boolean startImmediately) {
        long delayMs = this.computeDelay(startImmediately); // compute the delay to the next scan

        if (scanReceiver == null)
            registerScanReceiver();

        if (scanning.get())
            scheduledFuture = getExecutor().schedule(() -> performNearbyScan(), delayMs, TimeUnit.MILLISECONDS); // schedule
    }

    private void performNearbyScan() {
        long timestamp;
        if (scanning.get()) { // we haven't stopped the scanning since
            boolean success = wifiManager.startScan(); // try scanning
            timestamp = System.currentTimeMillis(); // get the timestamp

            if (success) { // if the scan actually started
                // The fixed-rate cycle resumes only when 4 or more timestamps exist and each
                // consecutive pair is at least scanIntervalMs apart. This scan must also be at
                // least scanIntervalMs after the latest one. For example, 0, 30100, 60200, 90300
                // with now at 120400 passes.
                boolean safeToUnRegister = scanHistory.size() >= 4;

                if (scanHistory.size() >= 4) { // we make sure we have 4 timestamps
                    for (int i = 1; i < scanHistory.size(); i++) {
                        long prev = scanHistory.get(i - 1),
                                current = scanHistory.get(i);
                        if ((current - prev < scanIntervalMs)) { // they are not at least our scanIntervalMs apart
                            safeToUnRegister = false; // test failed
                            break;
                        }
                    }
                    if (safeToUnRegister)
                        safeToUnRegister = timestamp - scanHistory.get(scanHistory.size() - 1) >= scanIntervalMs; // and the latest one is at least 1 period away
                }

                recordScan(timestamp);
                if (safeToUnRegister) {
                    if (scanReceiver != null) { // we have scanReceiver enabled
                        context.unregisterReceiver(scanReceiver); // unregister it
                        scanReceiver = null; // nullify it
                    }
                    // Since a scan was just started, the first periodic scan waits a full
                    // scanIntervalMs.
                    scheduleScan(false); // do not start the scan cycle immediately
                } else scheduleNextScan(false); // risky to start a new scan, schedule ourselves again
            } else scheduleNextScan(false); // call failed, try again later
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!wifiManager.isScanThrottleEnabled()) { // if scan throttling gets disabled for app
                scanMode.set(3); // change scanMode
                saveScanMode(); // and apply
                if (scheduledFuture != null)
                    scheduledFuture.cancel(false); // stop scheduled scans
                if (scanModeListener != null)
                    scanModeListener.onScanModeChange(3); // notify observers
                return; // no warning to users
            }
        }

        if (showThrottleToast) {
            String toastText = context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options);
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this.context, toastText, Toast.LENGTH_LONG).show()); // notify user, scan cycle is silently restricted
        }
    }

    private long computeDelay(boolean startImmediately) {
        // Example with fewer than 4 scans: startImmediately gives 0, otherwise the delay is 30100
        // ms.
        if (scanHistory.size() < 4) // if we have N < 4 cumulative scans
            return startImmediately ? 0 : scanIntervalMs; // start immediately or wait scanIntervalMs

        // we have at least 4 cumulative scans, wait until the oldest one leaves the 2 minute window
        long timestamp = System.currentTimeMillis(), subtractive = 120000L /* in ms, 2 minutes */;
        // Example: if the oldest scan was 90000 ms ago, this gives 120000 - 90000 = 30000, and the
        // margin makes it 30100. A result of 0 or less means the oldest scan has already left the
        // window.
        long timeToNewCycle = this.scanHistory.get(0) // oldest one
                + subtractive // plus the window length
                - timestamp; // minus now

        // add a 100 ms margin so the scan is not started exactly at the window boundary
        timeToNewCycle = timeToNewCycle > 0 ? timeToNewCycle + 100 : 0;
        // Clamps the wait to at most 120000 ms. This matters only when the oldest timestamp is
        // later than now.
        timeToNewCycle = Math.min(timeToNewCycle, 120000L); // just in case

        // Without startImmediately the wait is at least scanIntervalMs, so a computed 0 becomes
        // 30100 ms.
        return startImmediately ? timeToNewCycle : Math.max(timeToNewCycle, scanIntervalMs);
    }
}
