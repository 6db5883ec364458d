package com.calvitia.ui.interfaces;

import android.app.Dialog;

/** The two buttons of a CalvitiaDialog; the listener dismisses the dialog where the dialog leaves it open. */
public interface DialogListener {
    void onPositiveClick(Dialog dialog);

    void onNegativeClick(Dialog dialog);
}
