/*
 * Shows image URLs in a RecyclerView, one ImageView per URL; the view is built in code rather than
 * inflated, and Glide fills it as the row is bound.
 */
package com.calvitia.ui.map.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvitia.ui.R;

import java.util.ArrayList;
import java.util.List;

/** A horizontal strip of images loaded from their URLs (an entity's cover images). */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    private final Context context;
    private final List<String> urls;

    public ImageListAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls == null ? new ArrayList<>() : urls;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        int height = context.getResources().getDimensionPixelSize(R.dimen.entity_cover_image_height);
        // Each image is three times as wide as the configured height, a 3:1 box that matches the
        // placeholder; with a height of 100 px the view is 300 by 100.
        image.setLayoutParams(new RecyclerView.LayoutParams(height * 3, height));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The placeholder shows while Glide loads; the cast holds because onCreateViewHolder only
        // ever makes an ImageView.
        Glide.with(context).load(urls.get(position)).placeholder(R.drawable.placeholder3x1).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(ImageView view) {
            super(view);
        }
    }
}
