/*
 * Connects the native positioning core's wireless requests to Android sources: Wi-Fi scans, Wi-Fi
 * connectivity polling, BLE and fused GPS, each with its own AtomicBoolean listening flag. Start
 * requests for Wi-Fi, connectivity and BLE queue a worker on a lazily created thread pool, and
 * each worker checks its flag again before starting. Data from the listeners comes back through
 * the add and update callbacks, which queue a forward to privateApi on the same pool so the
 * callback returns at once. Wi-Fi scanning uses one WifiListener variant, picked at construction
 * from the saved scan mode and Android version and swapped in onScanModeChange.
 * getLatestGpsLocation blocks on a latch while a one-shot request runs on a dedicated
 * HandlerThread.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.WirelessCallback;
import com.calvitia.corepositioning.cppObjects.swig.BleDataVector;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.SdkMode;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;
import com.calvitia.corepositioning.cppObjects.swig.ThrottleMode;
import com.calvitia.corepositioning.cppObjects.swig.WifiConnectivityState;
import com.calvitia.corepositioning.cppObjects.swig.WifiDataVector;
import com.calvitia.positioning.CalvitiaPrivateApi;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class CalvitiaWireless implements WirelessCallback,
        BleListener.DataListener,
        BleListener.StatusListener,
        WifiConnectivityListener.DataListener,
        WifiListener.DataListener,
        WifiListener.ScanModeListener
{
    private final Context context;
    private final CalvitiaPrivateApi privateApi;
    private ExecutorService executor;
    private HandlerThread locationThread;
    private WifiListener wifiListener;
    private final WifiConnectivityListener wifiConnectivityListener;
    private final BleListener bleListener;
    private final FusedGpsLocationManager gpsLocationManager;
    /**
     * Each new scan mode is sent to these listeners in the order they were added; a listener added
     * twice is called twice, and each remove drops one occurrence.
     */
    private final List<Consumer<Integer>> wifiThrottleListeners = new LinkedList<>();

    private final AtomicBoolean wifiListening = new AtomicBoolean(false);
    private final AtomicBoolean wifiConnectivityListening = new AtomicBoolean(false);
    private final AtomicBoolean bleListening = new AtomicBoolean(false);
    private final AtomicBoolean gpsCellularListening = new AtomicBoolean(false);
    /**
     * Refreshed from the SDK mode when the Wi-Fi worker starts or the scan mode changes; the
     * constructor reads it before any refresh has happened.
     */
    private boolean isSdkCalibration;

    // Public Methods

    public CalvitiaWireless(Context context, CalvitiaPrivateApi privateApi)
    {
        this.context = context;
        this.privateApi = privateApi;

        this.gpsLocationManager = new FusedGpsLocationManager(context);
        this.wifiConnectivityListener = new WifiConnectivityListener(context, this);
        this.bleListener = new BleListener(context, this);

        // Mode numbers follow onScanModeChange: -1 unavailable, 1 throttled, 2 unthrottled scans,
        // 3 unthrottled system, and any other value (0 is saved for it) unknown.
        int throttleState = WifiListener.loadScanMode(context);
        // A saved -1 takes precedence over every version check, and nothing is saved back in this
        // branch.
        if (throttleState == -1) {
            wifiListener = new WifiUnavailableListener(context, this, this, isSdkCalibration);
        }
        // Check for supported Android versions that throttle their WiFi scans
        else if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the system reports throttling directly, so the saved mode is overwritten
            // on every construction; for example, with throttling disabled, 3 is saved and the
            // unthrottled system listener is used.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (!wifiManager.isScanThrottleEnabled()) {
                WifiListener.saveScanMode(context, 3);
                wifiListener = new WifiUnthrottledSystemListener(context, this, this, isSdkCalibration);
            } else {
                WifiListener.saveScanMode(context, 1);
                wifiListener = new WifiThrottledListener(context, this, this, isSdkCalibration);
            }
        } else if (Build.VERSION.SDK_INT == 29) {
            if (isSdkCalibration) {
                wifiListener = new WifiUnthrottledSystemListener(context, this, this, isSdkCalibration);
            } else if (throttleState == 2) {
                WifiListener.saveScanMode(context, 2);
                wifiListener = new WifiUnthrottledScansListener(context, this, this, isSdkCalibration);
            } else {
                WifiListener.saveScanMode(context, 0);
                wifiListener = new WifiUnknownThrottleListener(context, this, this, isSdkCalibration);
            }
        } else if (Build.VERSION.SDK_INT == 28){
            WifiListener.saveScanMode(context, 1);
            wifiListener = new WifiThrottledListener(context, this, this, isSdkCalibration);
        } else {
            WifiListener.saveScanMode(context, 3);
            wifiListener = new WifiUnthrottledSystemListener(context, this, this, isSdkCalibration);
        }
    }

    /**
     * Listeners are stopped before the pool is shut down, so no new forwards are queued into a
     * dying pool; shutdownNow drops forwards still queued. A later start or data call rebuilds the
     * pool through getExecutor, and getLatestGpsLocation builds a new location thread.
     */
    public synchronized void onDestroy() {
        unRegisterListeners();
        bleListener.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;
        if (locationThread != null && locationThread.isAlive()) {
            locationThread.quit();
        }
        locationThread = null;
    }

    // WirelessCallback methods ...

    /// Wifi listener start.
    @Override
    public void startListeningWifi() {
        // The flag is set here before the worker is queued, so a second call made after that
        // returns here.
        if (!wifiListening.compareAndSet(false, true)) return;
        getExecutor().execute(this::startWifiWorker);
    }

    /// Wifi Worker start.
    private synchronized void startWifiWorker() {
        // Checked again because a stop may have run between queueing and execution; both methods
        // are synchronized, so they cannot interleave.
        if (!wifiListening.get()) return;
        isSdkCalibration = privateApi.getSdkMode() == SdkMode.SDK_CALIBRATION;
        // Falls back to the unavailable listener when none is set.
        if (wifiListener == null) {
            wifiListener = new WifiUnavailableListener(context, this, this, isSdkCalibration);
        }
        wifiListener.setShowThrottleToast(isSdkCalibration);
        wifiListener.start();
    }

    /// Wifi listener stop.
    @Override
    public synchronized void stopListeningWifi() {
        try {
            // The flag is cleared first so an already queued worker returns without starting, even
            // if stop throws.
            wifiListening.set(false);
            if (wifiListener != null) {
                wifiListener.stop();
            }
        } catch (Exception ignored) {}
    }

    /// Wifi connectivity listener start.
    @Override
    public void startListeningWifiConnectivity() {
        if (!wifiConnectivityListening.compareAndSet(false, true)) return;
        getExecutor().execute(this::startWifiConnectivityWorker);
    }

    /// Wifi connectivity worker start.
    private synchronized void startWifiConnectivityWorker() {
        // Same re-check as the Wi-Fi worker: a stop that ran after queueing cancels the start.
        if (!wifiConnectivityListening.get()) return;
        try {
            wifiConnectivityListener.start();
        } catch (RuntimeException e) {
            // Clearing the flag lets a later start call retry; the rethrow happens on the pool
            // thread, not in the caller.
            wifiConnectivityListening.set(false);
            throw e;
        }
    }

    /// Wifi connectivity stop.
    @Override
    public synchronized void stopListeningWifiConnectivity() {
        try {
            wifiConnectivityListening.set(false);
            wifiConnectivityListener.stop();
        } catch (Exception ignored) {}
    }

    /// Bt listener start.
    @Override
    public void startListeningBle(StringVector uuids) {
        // The UUID filter is ignored; every start goes through the unfiltered path.
        startListeningBle();
    }

    /// Bt listener start.
    @Override
    public void startListeningBle() {
        if (!bleListening.compareAndSet(false, true)) return;
        getExecutor().execute(this::startBleWorker);
    }

    /// Ble worker start.
    private synchronized void startBleWorker() {
        if (!bleListening.get()) return;
        try {
            bleListener.startListening();
        } catch (RuntimeException e) {
            bleListening.set(false);
            throw e;
        }
    }

    /// Ble listener stop.
    @Override
    public synchronized void stopListeningBle() {
        try {
            bleListening.set(false);
            bleListener.stopListening();
        } catch (Exception ignored) {}
    }

    /// Gps Cellular start.
    @Override
    public void startListeningGpsCellular() {
        // Unlike the other starts, this runs on the caller's thread, and the flag is set only
        // after requestUpdates succeeds, so any failure, including a missing permission, leaves it
        // false without reporting.
        if (gpsCellularListening.get()) return;

        try
        {
            // Gps Cellular listener.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                throw new SecurityException("ACCESS_FINE_LOCATION Permission not granted.");
            }

            gpsLocationManager.requestUpdates(this::handleLocation);
            gpsCellularListening.set(true);
        }
        catch (Exception ignored) {
            gpsCellularListening.set(false);
        }
    }

    /// Handle new gps cellular location.
    private void handleLocation(Location location) {
        // Only latitude, longitude and accuracy are passed on; other Location fields are dropped.
        addGpsCellularData(new LatLng(location.getLatitude(), location.getLongitude()), location.getAccuracy());
    }

    /// Gps Cellular listener stop.
    @Override
    public void stopListeningGpsCellular() {
        try {
            gpsCellularListening.set(false);
            gpsLocationManager.stopAll();
        } catch (Exception ignored) {
        }
    }

    public boolean isGpsCellularListening() {
        return gpsCellularListening.get();
    }

    /// Add Gps Cellular Data from sdk.
    private void forwardGpsCellularData(LatLng location, float accuracy) {
        privateApi.addGpsCellularData(location, accuracy);
    }

    /**
     * Only the queueing is synchronized; the forward runs on a pool thread, and with more than one
     * pool thread forwards may reach privateApi out of queue order.
     */
    public synchronized void addGpsCellularData(LatLng location, float accuracy) {
        getExecutor().execute(() -> forwardGpsCellularData(location, accuracy));
    }

    /// Add Wifi Data from sdk.
    private void forwardWifiData(WifiDataVector wifiData) {
        privateApi.addWifiData(wifiData);
    }

    @Override
    public synchronized void addWifiData(WifiDataVector wifiData) {
        getExecutor().execute(() -> forwardWifiData(wifiData));
    }

    /// Add Bluetooth Data from sdk.
    private void forwardBleData(BleDataVector bleData) {
        privateApi.addBleData(bleData);
    }

    @Override
    public synchronized void addBleData(BleDataVector bleData) {
        getExecutor().execute(() -> forwardBleData(bleData));
    }

    /// Add wifi connectivity from sdk.
    private void forwardWifiConnectivity(WifiConnectivityState connectivity) {
        privateApi.onWifiConnectivityUpdate(connectivity);
    }

    @Override
    public synchronized void onWifiConnectivityUpdate(WifiConnectivityState connectivity) {
        getExecutor().execute(() -> forwardWifiConnectivity(connectivity));
    }

    /// Get latest gps location. Returns (0, 0) if none.
    public LatLng getLatestGpsLocation() {
        // Scratch object filled in by copyLocation; a new Location starts at zero latitude,
        // longitude and accuracy.
        Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        CountDownLatch latch = new CountDownLatch(1);
        if (locationThread == null) {
            locationThread = new HandlerThread("CalvitiaWireless");
        }
        if (!locationThread.isAlive()) {
            locationThread.start();
        }
        // getLooper waits until the freshly started thread has prepared its looper.
        Looper looper = locationThread.getLooper();
        Handler handler = new Handler(looper);
        Runnable runnable = () -> requestOneShotLocation(location, latch);
        handler.post(runnable);

        try {
            // On interrupt the scratch location may still be all zeros, which gives the (0, 0)
            // result; the interrupt status is not restored.
            latch.await();
        } catch (InterruptedException ignored) {
        }

        // All three zero is the "no fix" marker written by copyLocation for a null location or
        // left by an interrupt.
        if (location.getAccuracy() == 0f && location.getLatitude() == 0f && location.getLongitude() == 0f) {
            return new LatLng(0.0, 0.0);
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            return new LatLng(latitude,longitude);
        }
    }

    private void requestOneShotLocation(Location location, CountDownLatch latch) {
        try {
            privateApi.getLocationOneShot(context, loc -> copyLocation(location, latch, loc), true);
        } catch (Exception ignored) {
            // Counting down here keeps the caller from hanging when the request throws; if it
            // returns normally, the callback must count down instead.
            latch.countDown();
        }
    }

    /**
     * A null source writes zeros, matching the check in getLatestGpsLocation, and the latch is
     * released in both branches.
     */
    private static void copyLocation(Location target, CountDownLatch latch, Location source) {
        if (source == null) {
            target.setAccuracy(0f);
            target.setLatitude(0f);
            target.setLongitude(0f);
        } else {
            target.setAccuracy(source.getAccuracy());
            target.setLatitude(source.getLatitude());
            target.setLongitude(source.getLongitude());
        }
        latch.countDown();
    }

    /**
     * Returns null before any listener exists instead of a mode number.
     */
    public Integer getWifiThrottleMode() {
        if (wifiListener != null) {
            return wifiListener.getScanMode();
        } else {
            return null;
        }
    }

    public void addWifiThrottleModeListener(Consumer<Integer> listener) {
        wifiThrottleListeners.add(listener);
    }

    public void removeWifiThrottleModeListener(Consumer<Integer> listener) {
        wifiThrottleListeners.remove(listener);
    }

    @Override
    public boolean isBleListening() {
        return bleListening.get();
    }

    /**
     * Each flag is cleared before its listener is stopped so queued workers skip their start;
     * Wi-Fi uses release rather than stop, and the pool is left running.
     */
    public synchronized void unRegisterListeners() {
        wifiListening.set(false);
        if (wifiListener != null) {
            wifiListener.release();
        }
        wifiConnectivityListening.set(false);
        wifiConnectivityListener.stop();
        bleListening.set(false);
        bleListener.stopListening();
        stopListeningGpsCellular();
    }

    @Override
    public synchronized void onScanModeChange(int mode) {
        if (wifiListener != null) {
            wifiListener.release();
            wifiListener = null;
        }

        isSdkCalibration = privateApi.getSdkMode() == SdkMode.SDK_CALIBRATION;
        switch (mode) {
            case 1:
                wifiListener = new WifiThrottledListener(context, this, this, isSdkCalibration);
                privateApi.updateThrottleStatus(ThrottleMode.THROTTLED);
                break;
            case 2:
                wifiListener = new WifiUnthrottledScansListener(context, this, this, isSdkCalibration);
                privateApi.updateThrottleStatus(ThrottleMode.UNTHROTTLED_SCANS);
                break;
            case 3:
                wifiListener = new WifiUnthrottledSystemListener(context, this, this, isSdkCalibration);
                privateApi.updateThrottleStatus(ThrottleMode.UNTHROTTLED_SYSTEM);
                break;
            case -1:
                wifiListener = new WifiUnavailableListener(context, this, this, isSdkCalibration);
                privateApi.updateThrottleStatus(ThrottleMode.SCANNING_UNAVAILABLE);
                break;
            default:
                wifiListener = new WifiUnknownThrottleListener(context, this, this, isSdkCalibration);
                privateApi.updateThrottleStatus(ThrottleMode.UNKNOWN_THROTTLE);
                break;
        }

        if (wifiListening.get() && wifiListener != null) {
            wifiListener.start();
        }

        WifiListener.describeScanMode(mode);
        wifiThrottleListeners.forEach(l -> l.accept(mode));
    }


    // Private Methods

    private synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        return executor;
    }
}
