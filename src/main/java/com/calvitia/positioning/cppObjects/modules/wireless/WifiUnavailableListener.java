/*
 * Registers a receiver for Wi-Fi scan-result broadcasts on the listener's handler. It then runs
 * requestScan every second on the shared executor, starting at once, until the WifiManager accepts
 * one scan request. That acceptance is recorded and stops the repetition. start is synchronized
 * and does nothing while isStarted is true.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.content.IntentFilter;

import java.util.concurrent.TimeUnit;

final class WifiUnavailableListener extends WifiListener
{
    private final long scanIntervalMillis;

    public WifiUnavailableListener(final Context context, final DataListener dataListener, final ScanModeListener scanModeListener, final boolean flag) {
        super(context, dataListener, scanModeListener, flag);
        scanIntervalMillis = 1000L;
    }

    @Override
    public final synchronized void start() {
        wifiManager.isScanAlwaysAvailable();
        if (isStarted()) {
            return;
        }
        clearReceiver();
        scanning.set(true);
        scanReceiver = new ScanResultReceiver(this);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        context.registerReceiver(scanReceiver, intentFilter, null, handler);
        if (scanning.get()) {
            final WifiUnavailableListener listener = this;
            // retry until a scan request is accepted
            scheduledFuture = getExecutor().scheduleAtFixedRate(new Runnable() {
                public final void run() {
                    listener.requestScan();
                }
            }, 0L, scanIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * While scanning is off or startScan refuses the request, this returns without effect, so the
     * next tick tries again.
     */
    private void requestScan() {
        if (!scanning.get() || !wifiManager.startScan()) {
            return;
        }
        recordScan(System.currentTimeMillis());
        if (scheduledFuture != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            scheduledFuture.cancel(false);
        }
    }
}
