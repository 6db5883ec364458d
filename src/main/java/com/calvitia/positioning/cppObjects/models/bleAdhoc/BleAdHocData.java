/*
 * Mutable holder pairing a BleAdHocProp with raw BLE service data bytes. The constructor, getters
 * and setters store and return the references exactly as given, so changes to the byte array are
 * visible to every holder of it.
 */
package com.calvitia.positioning.cppObjects.models.bleAdhoc;

import com.calvitia.corepositioning.cppObjects.swig.BleAdHocProp;

public class BleAdHocData {
    private BleAdHocProp bleAdHocProp;
    private byte[] bleServiceData;

    public BleAdHocData(BleAdHocProp bleAdHocProp, byte[] bleServiceData) {
        this.bleAdHocProp = bleAdHocProp;
        this.bleServiceData = bleServiceData;
    }

    public BleAdHocProp getBleAdHocProp() {
        return bleAdHocProp;
    }

    public void setBleAdHocProp(BleAdHocProp bleAdHocProp) {
        this.bleAdHocProp = bleAdHocProp;
    }

    public byte[] getBleServiceData() {
        return bleServiceData;
    }

    public void setBleServiceData(byte[] bleServiceData) {
        this.bleServiceData = bleServiceData;
    }
}
