package com.calvitia.ui.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads images from the web into image views with Glide. */
public final class GlideUtils {
    private GlideUtils() {
    }

    /** Shows the placeholder while the image loads, and keeps it when there is no URL or the load fails. */
    public static void loadImageUrl(ImageView imageView, String url, int placeholder) {
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .into(imageView);
    }
}
