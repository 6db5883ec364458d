package com.calvitia.positioning;

/** What an app hears while the SDK and its map start. */
public interface CalvitiaInitCallback {
    void onCoreInitialized();

    void onMapInitialized();

    void onSuccess();

    void onFailure(SdkError sdkError);

    void onMessage(MessageType messageType, String message);
}
