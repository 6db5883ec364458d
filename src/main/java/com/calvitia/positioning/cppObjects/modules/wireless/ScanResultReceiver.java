package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * On each updated scan result, cancels the pending scan retry and sets scanMode from the API level
 * and the throttling setting.
 */
final class ScanResultReceiver extends BroadcastReceiver {
    final ScanThrottleWifiListener application;

    ScanResultReceiver(final ScanThrottleWifiListener application) {
        this.application = application;
    }

    public final void onReceive(final Context context, final Intent intent) {
        // Ignores broadcasts with no new results and any that arrive after listening stopped.
        if (!intent.getBooleanExtra("resultsUpdated", false) || !application.isListening()) {
            return;
        }
        if (application.scanFuture != null) {
            application.scanFuture.cancel(false);
        }
        // derive the scan mode from the platform's scan throttling
        if ((Build.VERSION.SDK_INT >= 30 && !application.wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT < 28) {
            application.scanMode.set(3);
            application.applyScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(3);
            }
            return;
        }
        else if ((Build.VERSION.SDK_INT >= 30 && application.wifiManager.isScanThrottleEnabled()) || Build.VERSION.SDK_INT == 28) {
            application.scanMode.set(1);
            application.applyScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(1);
            }
            return;
        }
        else {
            // Only API 29 reaches this branch.
            application.scanMode.set(0);
            application.applyScanMode();
            if (application.scanModeListener != null) {
                application.scanModeListener.onScanModeChange(0);
            }
            return;
        }
    }
}
