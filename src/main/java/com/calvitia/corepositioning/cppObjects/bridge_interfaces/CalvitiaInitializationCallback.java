package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.Common;

/** The core reports the end of its start through this. */
public interface CalvitiaInitializationCallback {
    void onSuccess();

    void onFailure(Common.SDKErrorType error, String message);
}
