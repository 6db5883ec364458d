/*
 * Drives the Wi-Fi scan-mode listeners and CalvitiaWireless through the modes they report: -1 when
 * scanning is unavailable, 0 when unknown, 1 when throttled, 2 for unthrottled scans and 3 when
 * the system is unthrottled. A shadow lets each test set the platform throttle setting. Each
 * listener reads its starting mode from the stored value, then reports a change through
 * modeListener into a blocking queue, which the test polls with a timeout because the reports come
 * from timers and broadcasts. Scans forwarded through dataListener go to a second queue. Every
 * listener started through start() is stopped in tearDown.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.calvitia.corepositioning.cppObjects.swig.SdkMode;
import com.calvitia.corepositioning.cppObjects.swig.ThrottleMode;
import com.calvitia.corepositioning.cppObjects.swig.WifiDataVector;
import com.calvitia.positioning.CalvitiaPrivateApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Wi-Fi scan-mode state machine the positioning feed rests on (Robolectric runs API 35): which
 * listener and ThrottleMode CalvitiaWireless picks, which mode each listener moves to from the
 * platform's throttle setting, that the mode is persisted, and that the change is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WifiScanModeTest.ThrottleSettingShadow.class)
public class WifiScanModeTest {

    /** The developer-option "Wi-Fi scan throttling", which ShadowWifiManager does not model. */
    @Implements(WifiManager.class)
    public static class ThrottleSettingShadow extends ShadowWifiManager {
        /**
         * Static so the shadow instance and the test share one flag; volatile so a value set on
         * the test thread is seen by any thread that calls isScanThrottleEnabled.
         */
        static volatile boolean throttled;

        @Implementation
        protected boolean isScanThrottleEnabled() {
            return throttled;
        }
    }

    private Context context;
    /**
     * The two queues are the only channel from the listeners back to the test; poll with a timeout
     * doubles as the wait for an asynchronous report.
     */
    private final BlockingQueue<Integer> modes = new LinkedBlockingQueue<>();
    private final BlockingQueue<WifiDataVector> scans = new LinkedBlockingQueue<>();
    private final WifiListener.ScanModeListener modeListener = modes::add;
    private final WifiListener.DataListener dataListener = scans::add;
    /**
     * Stopped in tearDown, so a failed assertion does not leave a listener scanning into the next
     * test.
     */
    private final List<WifiListener> started = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The static flag would otherwise carry one test's setting into the next.
        ThrottleSettingShadow.throttled = false;
    }

    @After
    public void tearDown() {
        for (WifiListener listener : started) listener.stop();
    }

    /**
     * Registered before start is called, so the listener is stopped in tearDown even if start
     * throws.
     */
    private <T extends WifiListener> T start(T listener) {
        started.add(listener);
        listener.start();
        return listener;
    }

    private int nextMode() throws InterruptedException {
        // Five seconds covers the listener's scan delay; a null poll means nothing was reported,
        // and the test fails with that message.
        Integer mode = modes.poll(5, TimeUnit.SECONDS);
        assertNotNull("no scan-mode change reported", mode);
        return mode;
    }

    /**
     * EXTRA_RESULTS_UPDATED true marks the results as fresh; false marks them as stale, and the
     * tests expect stale results to decide nothing.
     */
    private void sendScanResults(boolean updated) {
        Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated);
        context.sendBroadcast(intent);
    }

    @Test
    public void calvitiaWirelessSwapsListenerAndTellsTheCoreOnEachModeChange() throws Exception {
        // A thread-safe list, because the core callback may run off the test thread while the test
        // reads it.
        List<ThrottleMode> toCore = new CopyOnWriteArrayList<>();
        // Captures what would reach the core and pins the SDK mode to navigation.
        CalvitiaPrivateApi api = new CalvitiaPrivateApi(context) {
            @Override public void updateThrottleStatus(ThrottleMode mode) { toCore.add(mode); }
            @Override public SdkMode getSdkMode() { return SdkMode.SDK_NAVIGATION; }
        };
        // API 30+ with throttling on: the throttled mode is stored and its listener built.
        ThrottleSettingShadow.throttled = true;
        // Throttling is on at construction, so mode 1 is both reported and stored.
        CalvitiaWireless wireless = new CalvitiaWireless(context, api);
        assertEquals(Integer.valueOf(1), wireless.getWifiThrottleMode());
        assertEquals(1, WifiListener.loadScanMode(context));
        // Mode changes from CalvitiaWireless go to the same queue that nextMode polls.
        wireless.addWifiThrottleModeListener(modes::add);
        try {
            // Throttling turned off: the first throttled scan reports 3, the system-unthrottled
            // listener takes over and the core hears UNTHROTTLED_SYSTEM.
            ThrottleSettingShadow.throttled = false;
            // Listening starts with the throttled listener for mode 1; its first scan reads the
            // setting, now off, and reports 3.
            wireless.startListeningWifi();
            assertEquals(3, nextMode());
            assertEquals(Collections.singletonList(ThrottleMode.UNTHROTTLED_SYSTEM), toCore);
            assertEquals(Integer.valueOf(3), wireless.getWifiThrottleMode());

            // Scanning lost: the probing listener runs until fresh results name the mode again.
            WifiListener.saveScanMode(context, -1);
            // The mode is saved first, because a newly built listener takes its starting mode from
            // the stored value.
            wireless.onScanModeChange(-1);
            assertEquals(-1, nextMode());
            assertEquals(ThrottleMode.SCANNING_UNAVAILABLE, toCore.get(1));
            assertEquals(Integer.valueOf(-1), wireless.getWifiThrottleMode());
            // Fresh results with throttling still off bring the probing listener back to 3, and
            // that mode is stored.
            sendScanResults(true);
            assertEquals(3, nextMode());
            assertEquals(ThrottleMode.UNTHROTTLED_SYSTEM, toCore.get(2));
            assertEquals(3, WifiListener.loadScanMode(context));
        } finally {
            // Run in finally so the listeners of this instance stop even when an assertion fails.
            wireless.onDestroy();
        }

        // Built while the stored mode says scanning is unavailable: it keeps that mode and probes.
        WifiListener.saveScanMode(context, -1);
        // A stored -1 wins over the setting: throttling is off here, yet the new instance stays at
        // -1.
        CalvitiaWireless probing = new CalvitiaWireless(context, api);
        assertEquals(Integer.valueOf(-1), probing.getWifiThrottleMode());
        assertEquals(-1, WifiListener.loadScanMode(context));
        probing.onDestroy();
    }

    @Test
    public void storedModeIsReadBackAndUnknownWhenAbsent() {
        // Nothing has been stored yet, and that reads as 0 (unknown).
        assertEquals(0, WifiListener.loadScanMode(context));

        WifiListener.saveScanMode(context, 2);
        assertEquals(2, WifiListener.loadScanMode(context));
        // A listener built afterwards starts in the stored mode.
        assertEquals(Integer.valueOf(2),
                new WifiUnthrottledScansListener(context, dataListener, modeListener, false).getScanMode());
    }

    @Test
    public void unknownAndScansModesSettleFromTheSystemThrottleSetting() throws Exception {
        // From API 30 the platform says whether throttling is on: 1 if it is, 3 if not.
        ThrottleSettingShadow.throttled = true;
        WifiListener.saveScanMode(context, 0);
        // Starting from 0 with throttling on settles at 1.
        WifiListener unknown = start(new WifiUnknownThrottleListener(context, dataListener, modeListener, false));
        assertEquals(1, nextMode());
        assertEquals(Integer.valueOf(1), unknown.getScanMode());
        assertEquals(1, WifiListener.loadScanMode(context));

        ThrottleSettingShadow.throttled = false;
        WifiListener.saveScanMode(context, 2);
        // Starting from 2 with throttling off settles at 3.
        start(new WifiUnthrottledScansListener(context, dataListener, modeListener, false));
        assertEquals(3, nextMode());
        assertEquals(3, WifiListener.loadScanMode(context));
    }

    @Test
    public void onAndroid10CalibrationForcesSystemModeAndProbesReportUnknown() throws Exception {
        // API 29 cannot read the throttle setting: with the throttle toast (SDK calibration) the
        // unknown listener forces 3; a probe from the unavailable state reports 0.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // SDK_INT is restored to 35 in finally, so later tests do not run as API 29.
        try {
            WifiListener.saveScanMode(context, 0);
            // The last argument set to true is the calibration case described above, which forces
            // 3 on API 29.
            start(new WifiUnknownThrottleListener(context, dataListener, modeListener, true));
            assertEquals(3, nextMode());
            assertEquals(3, WifiListener.loadScanMode(context));

            WifiListener.saveScanMode(context, -1);
            // The test waits until the probe has recorded its scan, so the broadcast arrives as
            // the answer to that probe; on API 29 the answer is 0.
            WifiUnavailableListener probe = start(new WifiUnavailableListener(context, dataListener, modeListener, false));
            long deadline = System.currentTimeMillis() + 5000;
            while (probe.scanHistory.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            sendScanResults(true);
            assertEquals(0, nextMode());
            assertEquals(0, WifiListener.loadScanMode(context));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void systemUnthrottledListenerDropsToThrottledWhenThrottlingIsOn() throws Exception {
        WifiListener.saveScanMode(context, 3);
        ThrottleSettingShadow.throttled = true;
        // Starting from 3, turning throttling on drops the listener to 1.
        start(new WifiUnthrottledSystemListener(context, dataListener, modeListener, false));
        assertEquals(1, nextMode());
        assertEquals(1, WifiListener.loadScanMode(context));
    }

    @Test
    public void throttledListenerMovesToSystemModeOnceThrottlingIsOff() throws Exception {
        WifiListener.saveScanMode(context, 1);
        ThrottleSettingShadow.throttled = false;
        WifiThrottledListener listener = start(new WifiThrottledListener(context, dataListener, modeListener, false));
        // The first scan of the cycle runs after 500 ms; it is recorded, then the setting is read.
        assertEquals(3, nextMode());
        // Exactly one scan was recorded before the mode was reported.
        assertEquals(1, listener.scanHistory.size());
        assertEquals(3, WifiListener.loadScanMode(context));
    }

    @Test
    public void throttledListenerDoesNotStartOnceStoppedOrWithWifiOff() throws Exception {
        // Started, either would scan after 500 ms and report 3 (throttling is off).
        WifiListener.saveScanMode(context, 1);
        WifiThrottledListener stopped = new WifiThrottledListener(context, dataListener, modeListener, false);
        // Stopped before it is ever started, so start must not begin scanning.
        stopped.stop();
        start(stopped);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi off and scan-always-available off: the second listener has no way to scan.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        WifiThrottledListener off = start(new WifiThrottledListener(context, dataListener, modeListener, false));
        // The 1500 ms wait is longer than the 500 ms first-scan delay, so any scan would have
        // reported 3 by then.
        assertNull(modes.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals(0, stopped.scanHistory.size() + off.scanHistory.size());
    }

    @Test
    public void unavailableListenerProbesThenReportsTheModeFromFreshResults() throws Exception {
        WifiListener.saveScanMode(context, -1);
        ThrottleSettingShadow.throttled = true;
        WifiUnavailableListener listener = start(new WifiUnavailableListener(context, dataListener, modeListener, false));
        // The stored -1 is the listener's starting mode.
        assertEquals(Integer.valueOf(-1), listener.getScanMode());

        // The accepted probe is recorded; stale results do not decide anything.
        long deadline = System.currentTimeMillis() + 5000;
        while (listener.scanHistory.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // Exactly one probe was accepted before any results arrived.
        assertEquals(1, listener.scanHistory.size());
        sendScanResults(false);
        // Stale results produce no report within 300 ms.
        assertNull(modes.poll(300, TimeUnit.MILLISECONDS));

        // Fresh results with throttling on name mode 1, which is then stored and adopted.
        sendScanResults(true);
        assertEquals(1, nextMode());
        assertEquals(1, WifiListener.loadScanMode(context));
        assertEquals(Integer.valueOf(1), listener.getScanMode());
    }

    @Test
    public void failedScansWithNoRecentSuccessMarkScanningUnavailable() throws Exception {
        // Without any accepted scan in the 2-minute window a failed start marks scanning
        // unavailable.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setStartScanSucceeds(false);
        // Every startScan fails and no scan was accepted in the window, so starting from 3 ends at
        // -1.
        WifiListener.saveScanMode(context, 3);
        start(new WifiUnthrottledSystemListener(context, dataListener, modeListener, false));
        assertEquals(-1, nextMode());
        assertEquals(-1, WifiListener.loadScanMode(context));
    }

    @Test
    public void systemUnthrottledListenerForwardsFreshResults() throws Exception {
        // A single access point with an upper-case BSSID, used to check the forwarded form.
        ScanResult result = new ScanResult();
        result.BSSID = "AA:BB:CC:DD:EE:FF";
        result.SSID = "venue";
        result.level = -55;
        result.frequency = 2412;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(result));
        WifiListener.saveScanMode(context, 3);
        start(new WifiUnthrottledSystemListener(context, dataListener, modeListener, false));

        // Fresh results are read from the WifiManager and sent to dataListener.
        sendScanResults(true);
        WifiDataVector vector = scans.poll(5, TimeUnit.SECONDS);
        assertNotNull("no scan forwarded", vector);
        assertEquals(1, vector.size());
        // The BSSID arrives lower-cased.
        assertEquals("aa:bb:cc:dd:ee:ff", vector.get(0).getBssid());
        // Forwarding scan results leaves the mode unchanged.
        assertNull(modes.poll(200, TimeUnit.MILLISECONDS));
    }
}
