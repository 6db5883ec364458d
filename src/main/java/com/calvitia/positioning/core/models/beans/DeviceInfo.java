package com.calvitia.positioning.core.models.beans;

/** This device as the core and the server see it: user id, hardware, OS, carrier and screen. */
public class DeviceInfo {

    private final String userId;
    private final String manufacturer;
    private final String model;
    private final int osVersion;
    private final String carrierName;
    private final ScreenRes screenRes;

    public DeviceInfo(String userId, String manufacturer, String model, int osVersion, String carrierName, ScreenRes screenRes) {
        this.userId = userId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.osVersion = osVersion;
        this.carrierName = carrierName;
        this.screenRes = screenRes;
    }

    public String getUserId() {
        return userId;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public ScreenRes getScreenRes() {
        return screenRes;
    }

    /** Screen size in pixels and density in pixels per inch. */
    public static class ScreenRes {
        public int widthPixel;
        public int heightPixel;
        public float pixelPerInch;

        public ScreenRes(int widthPixel, int heightPixel, float pixelPerInch) {
            this.widthPixel = widthPixel;
            this.heightPixel = heightPixel;
            this.pixelPerInch = pixelPerInch;
        }
    }
}
