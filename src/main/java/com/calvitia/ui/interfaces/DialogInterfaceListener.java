package com.calvitia.ui.interfaces;

import android.content.DialogInterface;

/** The two buttons of a plain alert dialog. */
public interface DialogInterfaceListener {
    void OnPositiveClick(DialogInterface dialog);

    void OnNegativeClick(DialogInterface dialog);
}
