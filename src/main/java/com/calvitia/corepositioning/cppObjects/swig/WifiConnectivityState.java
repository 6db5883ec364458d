/*
 * A mutable holder for the device's current Wi-Fi connection, filled through its setters. Until a
 * setter runs, connected is false, rss and frequency are 0, and bssid and ssid are empty strings
 * rather than null, so getBssid returns non-null unless null is set.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** The Wi-Fi network the device is connected to, if any. */
public class WifiConnectivityState {
    private boolean connected;
    private String bssid = "";
    private String ssid = "";
    private int rss;
    private int frequency;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setRss(int rss) {
        this.rss = rss;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
