package com.calvitia.ui.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.databinding.BindingAdapter;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.calvitia.ui.R;

/** Binding adapters of the UI's layouts. */
public final class CustomBindingAdapters {
    private CustomBindingAdapters() {
    }

    /** What shows while an image loads: the placeholder colour (no spinner library is in the build). */
    public static Drawable getCircularProgressDrawable(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, R.color.placeholder));
    }

    /** Loads the image at the URL into the view (app:imageUrl); the view is cleared for no URL. */
    @BindingAdapter("imageUrl")
    public static void loadImageUrl(ImageView imageView, String url) {
        Glide.with(imageView).load(url).into(imageView);
    }
}
