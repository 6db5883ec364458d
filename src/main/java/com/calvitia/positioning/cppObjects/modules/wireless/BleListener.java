/*
 * Runs a low-latency Bluetooth LE scan and turns each result into a BleData for a DataListener.
 * Scan callbacks are reposted to a dedicated HandlerThread, so conversion and delivery run on that
 * one thread in arrival order. Each result carries the lowercased device address and RSSI. It also
 * carries a UUID, major and minor read from manufacturer data when an entry is long enough;
 * otherwise those are empty and -1. On devices without Bluetooth the scanner is null, so start and
 * stop do nothing.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.calvitia.corepositioning.cppObjects.swig.BleData;
import com.calvitia.corepositioning.cppObjects.swig.BleDataVector;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.util.Arrays;
import java.util.List;

public class BleListener {

    private final Handler handler;
    private final BluetoothAdapter adapter;
    private final BluetoothLeScanner scanner;
    private final DataListener dataListener;

    public BleListener(Context context, DataListener dataListener) {
        HandlerThread handlerThread = new HandlerThread(BleListener.class.getSimpleName());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        this.adapter = manager.getAdapter();
        // the adapter is null on devices without Bluetooth
        this.scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;

        this.dataListener = dataListener;
    }

    public void onDestroy() {
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
            if (adapter != null) adapter.cancelDiscovery();
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
        // quitSafely runs messages that are already due, then stops the thread. Results posted
        // after that are not processed.
        handler.getLooper().quitSafely();
    }

    /**
     * Start and stop are synchronized on this object, so a start and a stop from different threads
     * do not interleave.
     */
    public synchronized void startListening () {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                ;

        ScanSettings scanSettings = scanSettingsBuilder.build();
        // A null filter list reports every advertiser the scanner sees.
        try { if (scanner != null) scanner.startScan(null, scanSettings, scanCallback); }
        catch (Exception e) { ErrorHelper.getError(e); }
    }

    public synchronized void stopListening() {
        try { if (scanner != null) scanner.stopScan(scanCallback); }
        catch (Exception e) { ErrorHelper.getError(e); }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Moves the conversion off the scanner's callback thread onto the handler thread.
            handler.post(() -> addResult(scanResult));
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        /**
         * Callback when batch results are delivered.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // An empty batch is skipped without posting any work.
            if (results.size() == 0) return;
            handler.post(() -> addResults(results));
        }

        private void addResult(ScanResult result) {
            BleDataVector scanResult = new BleDataVector();
            scanResult.add(toBleData(result));
            // Each single result is delivered as a vector of one element.
            if (dataListener != null) dataListener.addBleData(scanResult);
        }
        private void addResults(List<ScanResult> results) {
            BleDataVector scanResults = new BleDataVector();
            for (ScanResult result : results) {
                scanResults.add(toBleData(result));
            }
            if (scanResults.size() > 0 && dataListener != null) {
                dataListener.addBleData(scanResults);
            }
        }
    };

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Encodes each byte as two uppercase hex digits. For example, bytes {0x1A, 0xFF} give "1AFF":
     * 0x1A>>>4 is 1 and 0x1A&0x0F is 10, which maps to 'A'.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length << 1]; // two chars per byte
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so both nibble indexes stay
            // within 0..15.
            int unsignedByte = bytes[i] & 0xFF;
            int index = i << 1;
            chars[index] = HEX_DIGITS[unsignedByte >>> 4]; // same as: v / 16
            chars[index + 1] = HEX_DIGITS[unsignedByte & 0x0F]; // same as: v % 16
        }
        return new String(chars);
    }

    /**
     * Convert Android's ScanResult to internal data type.
     *
     * @param result Scan result from API
     * @return the appropriate BleData
     */
    static BleData toBleData (ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        BluetoothDevice device = result.getDevice();
        // A null address becomes an empty string rather than failing.
        String deviceAddress = device.getAddress() != null ? device.getAddress().toLowerCase() : "";
        float rssi = result.getRssi();
        SparseArray<byte[]> manufacturerData = scanRecord != null ? scanRecord.getManufacturerSpecificData() : null;
        if (manufacturerData == null) return new BleData(deviceAddress, "", rssi, "", -1, -1);
        // The first manufacturer entry with at least 23 bytes decides the result; any later
        // entries are not examined.
        for (int i = 0; i < manufacturerData.size(); i++) {
            byte[] data = manufacturerData.valueAt(i);
            if (data != null) if (data.length >= 23) {
                // Bytes 2 to 17 become the 32-character hex identifier.
                String shortUUIDReversed = toHex(Arrays.copyOfRange(data, 2, 18));
                // Major is bytes 18-19 and minor is bytes 20-21, each read big-endian in the range
                // 0..65535. For example, 0x00,0x2A gives "002A", which is 42.
                int major = Integer.parseInt(toHex(Arrays.copyOfRange(data, 18, 20)), 16),
                        minor = Integer.parseInt(toHex(Arrays.copyOfRange(data, 20, 22)), 16);
                return new BleData(deviceAddress, "", rssi, shortUUIDReversed, major, minor);
            }
        }
        // Reached when no entry is long enough; the UUID is empty and major and minor are -1.
        return new BleData(deviceAddress, "", rssi, "", -1, -1);
    }

    public interface StatusListener {
        boolean isBleListening();
    }

    interface DataListener {
        void addBleData(BleDataVector data);
    }
}
