package com.calvitia.corepositioning.cppObjects.swig;

/** Where an ad hoc BLE packet came from: the sender's address, its transmit power and the signal received. */
public class BleAdHocProp {
    private String bssid;
    private int txPower;
    private int rxPower;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getRxPower() {
        return rxPower;
    }

    public void setRxPower(int rxPower) {
        this.rxPower = rxPower;
    }
}
