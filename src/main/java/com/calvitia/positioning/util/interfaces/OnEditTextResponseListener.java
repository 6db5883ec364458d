package com.calvitia.positioning.util.interfaces;

/** Receives the text entered in an input dialog. */
public interface OnEditTextResponseListener {
    void onEditTextResponse(String text);
}
