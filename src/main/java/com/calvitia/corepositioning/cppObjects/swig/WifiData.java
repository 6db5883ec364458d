/*
 * An immutable record of one access point from a Wi-Fi scan, with every field set once in the
 * constructor and never changed. Only bssid, ssid, rss and frequency have getters; the deviation,
 * sample count, centre frequencies and channel width are stored but not exposed here.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** One access point of a Wi-Fi scan. */
public class WifiData {
    private final String bssid;
    private final String ssid;
    private final int rss;
    private final float rssDeviation;
    private final int sampleCount;
    private final int frequency;
    private final int centerFreq0;
    private final int centerFreq1;
    private final int channelWidthMHz;

    /**
     * Arguments are stored as given, with no checks. Seven adjacent int or float parameters, rss
     * through channelWidthMHz, share near-identical types, so a caller that swaps two of them
     * still compiles.
     */
    public WifiData(String bssid, String ssid, int rss, float rssDeviation, int sampleCount,
                    int frequency, int centerFreq0, int centerFreq1, int channelWidthMHz) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.rss = rss;
        this.rssDeviation = rssDeviation;
        this.sampleCount = sampleCount;
        this.frequency = frequency;
        this.centerFreq0 = centerFreq0;
        this.centerFreq1 = centerFreq1;
        this.channelWidthMHz = channelWidthMHz;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    /** Received signal strength in dBm. */
    public int getRss() {
        return rss;
    }

    public int getFrequency() {
        return frequency;
    }
}
