package com.calvitia.positioning.deeplink;

import android.net.Uri;

/** Handles the deeplinks meant for the SDK. */
public class DeeplinkProcessor {

    /** Told what a deeplink asked for. */
    public interface Callback {
    }

    /** Whether the link was meant for the SDK (and then handled). */
    public boolean processDeepLink(Uri uri, Callback callback) {
        throw new UnsupportedOperationException("deeplinks");
    }
}
