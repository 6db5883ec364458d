package com.calvitia.corepositioning.cppObjects.swig;

/** One BLE advertisement: the device address, its signal and, for a beacon, uuid, major and minor. */
public class BleData {
    private final String address;
    private final String name;
    private final float rssi;
    private final String uuid;
    private final int major;
    private final int minor;

    public BleData(String address, String name, float rssi, String uuid, int major, int minor) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getAddress() {
        return address;
    }

    public float getRssi() {
        return rssi;
    }

    /** 32 hex characters, or "" when the advertisement is not a beacon. */
    public String getUuid() {
        return uuid;
    }

    /** -1 when the advertisement is not a beacon. */
    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
