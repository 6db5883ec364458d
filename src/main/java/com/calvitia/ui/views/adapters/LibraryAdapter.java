/*
 * Supplies a RecyclerView with attribution rows. Each LibraryItem's title, author, description,
 * URL and license fill one inflated row, and the ViewHolder looks up the five TextViews once so
 * that binding only sets text. The adapter keeps the caller's list reference as given, and
 * getItemCount reads that list's size on each call.
 */
package com.calvitia.ui.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.map.views.about.attribution.LibraryItem;
import com.calvitia.ui.R;

import java.util.ArrayList;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder> {

    private ArrayList<LibraryItem> items;

    public LibraryAdapter(ArrayList<LibraryItem> in_items){
        items = in_items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row layout's params resolve against the
        // RecyclerView without attaching the row, since RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attribution_lib_row,parent,false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleView.setText(items.get(position).title);
        holder.authorView.setText(items.get(position).author);
        holder.descView.setText(items.get(position).desc);
        holder.urlView.setText(items.get(position).url);
        holder.getLicenseView().setText(items.get(position).license);
        // Holders are recycled, so both branches are needed: a row without URL text hides the
        // line, and a later row with a URL must show it again.
        if(holder.urlView.getText().equals("")){
            holder.urlView.setVisibility(View.GONE);
        } else {
            holder.urlView.setVisibility(View.VISIBLE);
        }
        // ARGB value, black at half alpha.
        holder.authorView.setTextColor(0x80000000);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private TextView authorView;
        private TextView descView;
        private TextView urlView;
        private TextView licenseView;

        public ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_lib_title);
            authorView = (TextView) view.findViewById(R.id.tv_lib_author);
            descView = (TextView) view.findViewById(R.id.tv_lib_desc);
            urlView = (TextView) view.findViewById(R.id.tv_lib_url);
            licenseView = (TextView) view.findViewById(R.id.tv_lib_license);
        }

        public TextView getLicenseView(){ return licenseView; }
    }

}
