package com.calvitia.ui.interfaces;

/** Told that an action (a connectivity check…) has finished, with its outcome. */
public interface OnActionCompleteCallback {
    void onActionComplete(boolean result);
}
