package com.calvitia.positioning.util.interfaces;

import android.app.Dialog;

/** Told when a one-button notice is dismissed. */
public interface NotificationListener {
    void onDismiss(Dialog dialog);
}
