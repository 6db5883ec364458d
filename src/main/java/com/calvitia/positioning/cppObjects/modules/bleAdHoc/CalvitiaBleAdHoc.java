/*
 * Connects the native ad-hoc BLE callbacks to Android's BLE advertiser and scanner. Advertising
 * sends the given bytes as service data under one fixed service UUID. Scanning accepts every
 * advertisement but keeps only service data under that UUID that is exactly 10 or 20 bytes long.
 * It wraps that data with the sender's address, advertised tx power and RSSI, and passes it to the
 * api on one background thread. The adapter is fetched once, but the advertiser and scanner are
 * fetched again before each call, and each operation is skipped without any report when Bluetooth
 * or a permission is unavailable.
 */
package com.calvitia.positioning.cppObjects.modules.bleAdHoc;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BleAdHocCallback;
import com.calvitia.corepositioning.cppObjects.swig.BleAdHocProp;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.cppObjects.models.bleAdhoc.BleAdHocData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalvitiaBleAdHoc implements BleAdHocCallback {

    /**
     * Only service data of exactly this length or shortDataLength is accepted from scans.
     */
    private final int longDataLength = 20; //20 bytes
    private final int shortDataLength = 10; // 10 bytes
    private final String serviceUuidString = "CDB7950D-73F1-4D4D-8E47-C090502DBD63";
    /**
     * These request codes go to requestPermissions so the activity's permission-result callback
     * can tell the two requests apart.
     */
    private final int fineLocationRequestCode = 1365;
    private final int coarseLocationRequestCode = 1364;

    /**
     * These static values are shared by all instances and read at each start of advertising. They
     * go as raw ints to setTxPowerLevel and setAdvertiseMode, so they must be values those builder
     * methods accept.
     */
    public static int bleTxPower = 0;
    public static int bleTxMode = 2;
    private final Context context;
    private ParcelUuid serviceUuid = new ParcelUuid(UUID.fromString(serviceUuidString));
    /**
     * This is null on a device without Bluetooth; the update methods check for that before using
     * it.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    /**
     * Each public call refreshes this flag first, so it reflects the adapter's state at that call.
     */
    private boolean advertisingAvailable;
    private boolean scanningAvailable;
    private final CalvitiaPrivateApi api;

    //region ble callbacks
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {

        @Override
        public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        }

        @Override
        public final void onStartFailure(int errorCode) {
        }

    };
    /**
     * startScan and stopScan must receive this same instance, or the scan cannot be stopped.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public final void onScanResult(int callbackType, final ScanResult result) {
            // Results without a device are skipped because the device address becomes the bssid.
            if (result == null || result.getDevice() == null) {
                return;
            }
            BleAdHocData data = null;
            // Records with no service data at all are rejected before the lookup by UUID.
            if (result.getScanRecord() != null && result.getScanRecord().getServiceData() != null && result.getScanRecord().getServiceData().size() != 0) {
                byte[] array;
                // Reads only the service data stored under this class's service UUID.
                array = result.getScanRecord().getServiceData(serviceUuid);
                // Any other length is dropped; for example, a 16-byte payload never reaches the
                // api.
                if (array != null && (array.length == longDataLength || array.length == shortDataLength)) {
                    BleAdHocProp prop = new BleAdHocProp();
                    prop.setBssid(result.getDevice().getAddress());
                    // ScanRecord returns Integer.MIN_VALUE here when the advertisement carries no
                    // tx power field.
                    prop.setTxPower(result.getScanRecord().getTxPowerLevel());
                    prop.setRxPower(result.getRssi());

                    data = new BleAdHocData(prop, array);


                }
            }
            if (data != null) {
                // Delivery goes through onBleAdHocDataReady, so the api is called on the executor
                // and not on the scan callback thread.
                onBleAdHocDataReady(data.getBleAdHocProp(), data.getBleServiceData());
            }

        }

        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            if (results == null) {
                return;
            }

            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                if (result == null || result.getDevice() == null) {
                    continue;
                }

                BleAdHocData data = null;
                if (result.getScanRecord() != null && result.getScanRecord().getServiceData() != null && result.getScanRecord().getServiceData().size() != 0) {
                    byte[] array;
                    array = result.getScanRecord().getServiceData(serviceUuid);
                    if (array != null && (array.length == longDataLength || array.length == shortDataLength)) {
                        BleAdHocProp prop = new BleAdHocProp();
                        prop.setBssid(result.getDevice().getAddress());
                        prop.setTxPower(result.getScanRecord().getTxPowerLevel());
                        prop.setRxPower(result.getRssi());

                        data = new BleAdHocData(prop, array);


                    }
                }
                if (data != null) {
                    onBleAdHocDataReady(data.getBleAdHocProp(), data.getBleServiceData());
                }
            }
        }

        @Override
        public final void onScanFailed(int errorCode) {

        }
    };
    //endregion

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The adapter is read once here, so a device without Bluetooth keeps a null adapter and every
     * operation becomes a no-op.
     */
    public CalvitiaBleAdHoc(Context context, CalvitiaPrivateApi api) {
        this.context = context;
        this.api = api;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateAdvertiser();
        updateScanner();
    }

    @Override
    public void startAdvertisingBleAdHoc(byte[] serviceData) {
        // Bluetooth may have been switched off or on since the last call, so the advertiser is
        // fetched again.
        updateAdvertiser();
        if (!advertisingAvailable) {
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(bleTxMode)
                .setTxPowerLevel(bleTxPower)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(true)
                .addServiceData(serviceUuid, serviceData)
                .build();
        // Without BLUETOOTH_ADVERTISE granted, nothing is advertised and the caller is not told.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) {
            advertiser.startAdvertising(settings, data, advertiseCallback);
        }
    }

    @Override
    public void stopAdvertisingBleAdHoc() {
        updateAdvertiser();
        if (!advertisingAvailable) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    @Override
    public void startListeningBleAdHoc() {
        // Bluetooth may have been switched off or on since the last call, so the scanner is
        // fetched again.
        updateScanner();

        if (!scanningAvailable) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Requesting permissions needs the context to be an Activity, and the cast fails when it
        // is not. The request runs asynchronously, so the code below does not wait for the user's
        // answer.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) context),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    fineLocationRequestCode);
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) context),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    coarseLocationRequestCode);
        }
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // With no filters, every nearby advertisement reaches scanCallback, and payloads are
        // selected by service UUID and length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        scanner.startScan(/*filters*/null, scanSettings, scanCallback);

    }

    @Override
    public void stopListeningBleAdHoc() {
        updateScanner();
        if (!scanningAvailable) {
            return;
        }
        // When scan permission is missing the stop is skipped, so a scan started before the
        // permission was revoked is left running.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Each payload is queued on the single-thread executor. Any exception thrown by the api is
     * caught and dropped, so the caller never sees a failed delivery.
     */
    @Override
    public void onBleAdHocDataReady(BleAdHocProp prop, byte[] data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.onBleAdHocDataReady(prop, data);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Advertising is unavailable when the adapter is missing or disabled, or when it returns no
     * advertiser. The field can then keep an old advertiser, but the flag stops it from being
     * used.
     */
    private void updateAdvertiser() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertisingAvailable = advertiser != null;
        } else {
            advertisingAvailable = false;
        }
    }

    /**
     * Mirrors updateAdvertiser for the scanner; scanningAvailable guards every use of the field.
     */
    private void updateScanner() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanningAvailable = scanner != null;
        } else {
            scanningAvailable = false;
        }
    }
}
