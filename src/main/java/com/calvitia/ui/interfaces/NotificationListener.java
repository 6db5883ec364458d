package com.calvitia.ui.interfaces;

import android.app.Dialog;

/** Told when a one-button notice is dismissed or cancelled. */
public interface NotificationListener {
    void onDismiss(Dialog dialog);
}
