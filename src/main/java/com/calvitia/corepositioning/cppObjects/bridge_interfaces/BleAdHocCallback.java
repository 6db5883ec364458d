package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.BleAdHocProp;

/** The core drives device-to-device BLE advertising and scanning through this. */
public interface BleAdHocCallback {
    void startAdvertisingBleAdHoc(byte[] serviceData);

    void stopAdvertisingBleAdHoc();

    void startListeningBleAdHoc();

    void stopListeningBleAdHoc();

    void onBleAdHocDataReady(BleAdHocProp property, byte[] data);
}
