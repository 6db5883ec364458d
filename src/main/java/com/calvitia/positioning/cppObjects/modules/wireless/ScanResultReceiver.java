/*
 * Dispatches each Wi-Fi broadcast to one of two handlers, depending on which owner field is set.
 * Both handlers read and write the owner's scanMode, scheduledFuture and wifiManager directly,
 * persist each mode change with saveScanMode, and notify scanModeListener, so the receiver and its
 * listener share that state.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import com.calvitia.positioning.R;

/**
 * Receives the broadcasts of two listeners; the constructor used decides which part runs.
 * <p>
 * For WifiUnavailableListener: on each updated scan result, cancels the pending scan retry and
 * sets scanMode from the API level and the throttling setting.
 * <p>
 * For WifiUnthrottledSystemListener: besides forwarding results, every broadcast runs the throttle
 * check and starts another scan. Results can therefore trigger scans in addition to the 1-second
 * timer.
 */
final class ScanResultReceiver extends BroadcastReceiver {
    /**
     * Exactly one of these two fields is non-null, set by the constructor that was used; onReceive
     * depends on that.
     */
    final WifiUnavailableListener application;
    final WifiUnthrottledSystemListener owner;

    ScanResultReceiver(final WifiUnavailableListener application) {
        this.application = application;
        this.owner = null;
    }

    ScanResultReceiver(WifiUnthrottledSystemListener owner) {
        this.application = null;
        this.owner = owner;
    }

    @Override public final void onReceive(final Context context, final Intent intent) {
        if (application != null) {
            deriveScanMode(intent);
        } else {
            forwardAndScan(intent);
        }
    }

    private void deriveScanMode(final Intent intent) {
        // Broadcasts without updated results, or received while the listener is not scanning,
        // leave everything unchanged.
        if (!intent.getBooleanExtra("resultsUpdated", false) || !application.isScanning()) {
            return;
        }
        // cancel(false) stops a pending retry but does not interrupt one that is already running.
        if (application.scheduledFuture != null) {
            application.scheduledFuture.cancel(false);
        }
        // derive the scan mode from the platform's scan throttling
        if ((Build.VERSION.SDK_INT >= 30 && !application.wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT < 28) {
            application.scanMode.set(3);
            application.saveScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(3);
            }
            return;
        }
        else if ((Build.VERSION.SDK_INT >= 30 && application.wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT == 28) {
            application.scanMode.set(1);
            application.saveScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(1);
            }
            return;
        }
        else {
            application.scanMode.set(0);
            application.saveScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(0);
            }
            return;
        }
    }

    private void forwardAndScan(Intent intent) {
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (updated) {
                owner.handleScanResults();
            }
        }
        // On API 30 or later, scanning becoming unavailable sets -1 only once, cancels the pending
        // future and notifies the listener; later unavailable broadcasts return without starting a
        // scan.
        if (Build.VERSION.SDK_INT >= 30 && intent.getAction().equals(WifiManager.ACTION_WIFI_SCAN_AVAILABILITY_CHANGED)) {
            boolean isAvailable = intent.getBooleanExtra(WifiManager.EXTRA_SCAN_AVAILABLE, false);
            if (!isAvailable && owner.scanMode.get() != -1) {
                owner.scanMode.set(-1);
                owner.saveScanMode();
                if (owner.scheduledFuture != null) owner.scheduledFuture.cancel(false);
                if (owner.scanModeListener != null) owner.scanModeListener.onScanModeChange(-1);
                return;
            }
            if (!isAvailable) return;
        }
        // While throttling is on, no scan is started; the mode becomes 1 and the toast is shown
        // only if showThrottleToast is set.
        if (Build.VERSION.SDK_INT >= 30 && owner.wifiManager.isScanThrottleEnabled()) {
            owner.scanMode.set(1);
            owner.saveScanMode();
            if (owner.showThrottleToast) {
                Toast.makeText(owner.context, owner.context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show();
            }
            if (owner.scanModeListener != null) owner.scanModeListener.onScanModeChange(1);
        } else {
            // A scan that fails to start goes to checkScanStalled. A scan that starts is passed to
            // isThrottled on API 29 when the toast is enabled, and is recorded with recordScan in
            // every other case.
            final boolean scanStarted = owner.wifiManager.startScan();
            long now = System.currentTimeMillis();
            if (scanStarted) {
                if (Build.VERSION.SDK_INT == 29 && owner.showThrottleToast) {
                    boolean throttle = owner.isThrottled(now);
                    if (throttle) {
                        Toast.makeText(owner.context, owner.context.getString(R.string.disable_wi_fi_scan_throttling_in_developer_options), Toast.LENGTH_LONG).show();
                    }
                } else {
                    owner.recordScan(now);
                }
            } else {
                owner.checkScanStalled(now);
            }
        }
    }
}
