/*
 * Polls the Wi-Fi connection every two seconds on a single scheduler thread and reports each
 * result to a DataListener. Each poll reads the Wi-Fi NetworkInfo; when connected it reports the
 * BSSID, SSID, RSSI and frequency, otherwise empty strings and zeros. start and stop are
 * synchronized, and start replaces any previous scheduler with a new one.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvitia.corepositioning.cppObjects.swig.WifiConnectivityState;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class WifiConnectivityListener {
    /**
     * A fixed delay, so two seconds pass between the end of one poll and the start of the next.
     */
    private final int intervalMs = 2000;
    private final Context context;
    private final DataListener listener; // Called on the worker thread
    private final WifiManager wifiManager;

    private ScheduledExecutorService scheduler = null;
    private boolean running;

    interface DataListener {
        /** Called on worker thread with the latest connectivity state. */
        void onWifiConnectivityUpdate(WifiConnectivityState state);
    }

    public WifiConnectivityListener(Context context, DataListener listener) {
        this.context = context;
        this.listener = listener;

        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public synchronized void start() {
        // Returns without change when a live scheduler is already running.
        if (running && scheduler != null && !scheduler.isShutdown()) return;
        // stop clears the scheduler, so the check below always creates a new one.
        stop();
        running = true;

        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // Zero initial delay makes the first report arrive at once.
        scheduler.scheduleWithFixedDelay(this::poll, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        // Without Wi-Fi network info no event is sent this round, so the listener keeps its last
        // state.
        if (wifi == null)  {
            return;
        }
        WifiConnectivityState evt = new WifiConnectivityState();
        if (wifi.isConnected()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            evt.setConnected(true);
            // Lowercased so BSSIDs compare the same whatever case the platform returns; a null
            // BSSID becomes an empty string.
            evt.setBssid(info.getBSSID() != null ? info.getBSSID().toLowerCase() : "");
            evt.setSsid(info.getSSID());
            evt.setRss(info.getRssi());
            evt.setFrequency(info.getFrequency());
        } else {
            evt.setConnected(false);
            evt.setBssid("");
            evt.setSsid("");
            evt.setRss(0);
            evt.setFrequency(0);
        }

        if (listener != null) {
            listener.onWifiConnectivityUpdate(evt);
        }
    }

    public synchronized void stop() {
        releaseScheduler();
    }

    private synchronized void releaseScheduler() {
        try {
            running = false;
            if (scheduler != null && !scheduler.isShutdown()) {
                // shutdown cancels the pending delayed poll but lets one that is running finish,
                // so the listener can get one more event after stop.
                scheduler.shutdown();
            }
            scheduler = null;
        }
        catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }
}
