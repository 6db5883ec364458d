package com.calvitia.positioning.cppObjects.modules.licence;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.LicenceRetrievalCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.LicenceStatusCallback;
import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.DeviceInfoUtils;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.R;
import com.calvitia.positioning.core.listeners.CalvitiaPositionNotification;
import com.calvitia.positioning.core.models.licences.ClientLicenceFile;
import com.calvitia.positioning.core.models.licences.ReadClientLicenceManager;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthLogin;

/**
 * CalvitiaLicence provides the licence to the core, retrieves an updated licence from the server
 * and tracks the licence status reported by the core. <br/><br/>
 * <p>
 * Each status change is stored in {@link #currentStatus} and posted to the position notification listeners.
 */
public class CalvitiaLicence implements LicenceRetrievalCallback, LicenceStatusCallback {
    private final Context context;
    private final ReadClientLicenceManager licenceManager;
    /**
     * Null until the core first reports a status through onLicenceStatusChanged.
     */
    private LicenceStatus currentStatus;

    // Receives progress messages, null when constructed without a callback
    private final CoreApi.CoreInitCallback initCallback;

    /**
     * Without a callback, getLicenceFromServer posts no progress message.
     */
    public CalvitiaLicence(Context context) {
        this(context, null);
    }

    /**
     * Initializes an instance of {@link CalvitiaLicence}
     *
     * @param context      context used to read the licence file and resources
     * @param initCallback callback receiving progress messages, may be null
     */
    public CalvitiaLicence(Context context, CoreApi.CoreInitCallback initCallback) {
        Logger.dStacktrace("CalvitiaLicence: Stack trace");

        // Set from the onLicenceStatusChanged callback
        currentStatus = null;
        this.context = context;
        this.initCallback = initCallback;
        // Reads and writes the licence file for this context; both the file and server paths go
        // through it.
        licenceManager = new ReadClientLicenceManager(context);
    }

    /**
     * Fetches local member that tracks the licence status. This status
     * is received from the onLicenceStatusChanged callback.
     *
     * @return LicenceStatus, null if no status has been received yet
     */
    public LicenceStatus getCurrentLicenceStatus() {
        return currentStatus;
    }

    /**
     * Reads the licence file from disk and returns its key.
     *
     * @return The Calvitia licence from file, or an empty string if no licence was found.
     */
    @Override
    public String getLicenceFromFile() {
        // The file is re-read on every call, so a licence replaced on disk is picked up here.
        licenceManager.readJsonFileData();

        if (licenceManager.getLicence() == null) {
            Logger.wtf("LicenceManager -> (Java) Licence file cannot found after read from disk. Did you put licence file under asset folder?");
            // An empty string is returned, not null, when no licence could be read.
            return "";
        }
        return licenceManager.getLicence().getKey();
    }

    /**
     * Get the public licence key from auth server and update licence to local storage.
     *
     * @param oldLicenceKey old licence key
     * @return True if the new licence is retrieved.
     */
    @Override
    public boolean getLicenceFromServer(String oldLicenceKey) {
        boolean result;
        try {
            if (initCallback != null) {
                // The progress message goes out before the file check, so it is sent even when no
                // request follows.
                initCallback.onMessage(MessageType.CHECK_LICENCE, context.getString(R.string.retrieving_licence_from_server));
            }
            // Uses the licence held by the manager from its last read; getLicenceFromServer does
            // not re-read the file.
            ClientLicenceFile file = licenceManager.getLicence();

            // let's get out if null license file
            if (file == null) {
                Logger.wtf("LicenceManager -> (Java) Licence file cannot found.");
                return false;
            }

            // we pass the stored license key to validate and get the new one
            String deviceUid = DeviceInfoUtils.getDeviceInfo(context).getUserId();
            // Sends the device user id and the stored key; a null result means no new licence was
            // issued.
            String newLicenceKey = new AuthLogin.Api().validateAndUpdateLicence(deviceUid, file.getKey());
            if (newLicenceKey != null) {
                result = true;
                // The file is only rewritten when a new key came back; on null the stored licence
                // stays.
                licenceManager.updateJsonFileData(newLicenceKey);
            } else {
                result = false;
            }
        } catch (Exception ex) {
            // Any failure, including network errors, is logged and reported to the core as false.
            ErrorHelper.getError(ex);
            result = false;
        }

        return result;
    }

    /**
     * Licence callback so that we know something has changed regarding the licence status.<br/>
     * The new status is stored and posted to all listeners.
     *
     * @param licenceStatus the new licence status
     */
    @Override
    public void onLicenceStatusChanged(LicenceStatus licenceStatus) {
        // keep the status at Java level
        currentStatus = licenceStatus;

        // Post to all listeners
        CalvitiaPositionNotification.post(CalvitiaPositionNotification.Type.licenseStatusChanged, currentStatus.toString());
    }

    /**
     * Goes through overrideJsonFileData, not the updateJsonFileData call used after a server
     * refresh.
     */
    public boolean updateLicenceJson(String newLicenceKey) {
        return licenceManager.overrideJsonFileData(newLicenceKey);
    }

    /**
     * Returns the Licence error display Message whenever we intercept an error in the licence.
     *
     * @param licenceStatus Enum class of licence
     * @return Error Message, or null if the status is not an error or is not handled
     */
    public String getLicenceErrorMessage(LicenceStatus licenceStatus) {
        // VERIFIED and AWAITING_VERIFICATION return null on purpose, since neither is an error.
        String errorMessage = null;

        // A positive response
        if (licenceStatus == LicenceStatus.VERIFIED) {
            errorMessage = null;
            // Not verified yet
        } else if (licenceStatus == LicenceStatus.AWAITING_VERIFICATION) {
            errorMessage = null;
        } else if (licenceStatus == LicenceStatus.ERR_INVALID) {
            errorMessage = context.getString(R.string.licence_is_valid);
        } else if (licenceStatus == LicenceStatus.ERR_EXPIRED) {
            errorMessage = context.getString(R.string.licence_is_expired);
        } else if (licenceStatus == LicenceStatus.ERR_SYNC_REQUIRED) {
            errorMessage = context.getString(R.string.neteork_issue_to_download_map);
        } else if (licenceStatus == LicenceStatus.ERR_INSUFFICIENT_INFO) {
            errorMessage = context.getString(R.string.licence_is_invalid_insufficient_info);
        } else if (licenceStatus == LicenceStatus.ERR_INCORRECT_FORMAT) {
            errorMessage = context.getString(R.string.licence_is_invalid_incorrect_format);
        } else if (licenceStatus == LicenceStatus.ERR_INCORRECT_LICENCE_FILE) {
            errorMessage = context.getString(R.string.licence_is_invalid_incorrect_file);
        } else {
            // A null status and any status not listed above also end here, get logged and return
            // null.
            Logger.wtf("LicenceManager -> (Java) Licence Status Type Not Handled. No Error Message Displayed. Status: " + licenceStatus);
            errorMessage = null;
        }
        return errorMessage;
    }
}
