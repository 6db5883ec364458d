package com.calvitia.ui.base;

import android.widget.ImageView;

import androidx.databinding.BindingAdapter;

import com.bumptech.glide.Glide;

/** Binding adapters of the UI's layouts. */
public final class CustomBindingAdapters {
    private CustomBindingAdapters() {
    }

    /** Loads the image at the URL into the view (app:imageUrl); the view is cleared for no URL. */
    @BindingAdapter("imageUrl")
    public static void loadImageUrl(ImageView imageView, String url) {
        Glide.with(imageView).load(url).into(imageView);
    }
}
