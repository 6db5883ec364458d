package com.calvitia.positioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calvitia.positioning.core.models.beans.DeviceInfo;

import java.util.UUID;

/** Describes this device to the core and the server. */
public class DeviceInfoUtils {

    /**
     * The user id is made once per installation and kept in the SDK's preferences, so the server
     * sees one id for one device.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
        String userId = preferences.getString("USER_UID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("USER_UID", userId).apply();
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DeviceInfo.ScreenRes screenRes = new DeviceInfo.ScreenRes(metrics.widthPixels, metrics.heightPixels, metrics.xdpi);

        return new DeviceInfo(userId, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT,
                carrierName != null ? carrierName : "", screenRes);
    }
}
