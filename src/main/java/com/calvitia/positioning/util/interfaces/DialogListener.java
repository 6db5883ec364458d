package com.calvitia.positioning.util.interfaces;

import android.app.Dialog;

/** The two buttons of a dialog; the listener dismisses the dialog itself. */
public interface DialogListener {
    void OnPositiveClick(Dialog dialog);

    void OnNegativeClick(Dialog dialog);
}
