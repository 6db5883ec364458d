/*
 * Holds the values of a property-list request. The licence id from the API and the app's package
 * name are fixed at construction. The test flag stays false and the device info stays null until
 * their setters run.
 */
package com.calvitia.positioning.core.models.Requests;

import android.content.Context;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.models.beans.DeviceInfo;

/** Body of POST MapData/PropertyList/: who asks (licence, app, device) and whether it is a test request. */
public class PropertyListRequest {

    private final String licenceId;
    private final String appPackageName;
    private boolean requestTesting;
    private DeviceInfo deviceInfo;

    public PropertyListRequest(Context context, CalvitiaPrivateApi api) {
        this.licenceId = api.getLicenceId();
        this.appPackageName = context.getPackageName();
    }

    public void setRequestTesting(boolean requestTesting) {
        this.requestTesting = requestTesting;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
