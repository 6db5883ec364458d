package com.calvitia.ui.interfaces;

/** Receives the text entered in an input dialog, or null when the dialog is cancelled. */
public interface OnEditTextResponseListener {
    void onEditTextResponse(String text);
}
