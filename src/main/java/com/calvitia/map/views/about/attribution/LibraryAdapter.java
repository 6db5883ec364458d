package com.calvitia.map.views.about.attribution;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.map.R;

import java.util.ArrayList;

/**
 * Adapter that contains all the libraries used in this application.
 */

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder>{


    /**
     * Contains all the library items provided
     */
    private ArrayList<LibraryItem> libraries;

    /**
     * Create a new viewHolder for the libraries adapter.
     *
     * @param parent
     * @param i
     * @return
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflated with attachToRoot false because RecyclerView attaches rows itself.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View libView = inflater.inflate(R.layout.attribution_lib_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(libView);
        return viewHolder;
    }

    /**
     * Binds the data for a library item to the item view holder.
     *
     * @param viewHolder
     * @param i
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Every field comes from item i. A null value shows as empty text.
        viewHolder.titleView.setText(libraries.get(i).title);
        viewHolder.authorView.setText((libraries.get(i)).author);
        viewHolder.descView.setText((libraries.get(i)).desc);
        viewHolder.urlView.setText((libraries.get(i)).url);
        viewHolder.licenseView.setText((libraries.get(i)).license);
        // An empty url hides the link view. The author colour is black at half alpha: Color.rgb(0,
        // 0, 0) is 0xFF000000, and masking it with 0x80FFFFFF gives 0x80000000.
        viewHolder.urlView.setVisibility(viewHolder.urlView.getText().equals("") ? View.GONE : View.VISIBLE);
        // stylize the library author text
        viewHolder.authorView.setTextColor(Color.rgb(0, 0, 0) & 0x80FFFFFF);
    }

    /**
     * Constructs the library adapter.
     *
     * @param libraries
     */
    LibraryAdapter(ArrayList<LibraryItem> libraries){
        // The list is shared with the caller, not copied, so item count and binding always read
        // its current contents.
        this.libraries = libraries;
    }

    /**
     * Get the number of library items.
     *
     * @return - full length of the set.
     */
    @Override
    public int getItemCount() {
        // An empty list gives 0, and no rows are shown.
        return libraries.size();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView authorView;
        private TextView descView;
        private TextView urlView;
        private TextView licenseView;

        /**
         * Looks up the five text views once per row, so binding does not search the view tree
         * again.
         */
        public ViewHolder(View itemView){
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_lib_title);
            authorView = itemView.findViewById(R.id.tv_lib_author);
            descView = itemView.findViewById(R.id.tv_lib_desc);
            urlView = itemView.findViewById(R.id.tv_lib_url);
            licenseView = itemView.findViewById(R.id.tv_lib_license);
        }
    }
}
