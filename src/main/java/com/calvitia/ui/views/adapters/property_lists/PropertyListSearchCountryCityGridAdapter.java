/*
 * Shows region names as a grid of buttons, styled by whether the grid lists countries or cities,
 * and sizes its own GridView to fit the rows. The constructor turns dimension resources and screen
 * metrics into a column count and a height cap. swapItems replaces the data, notifies the grid and
 * recomputes its height. getView builds or reuses buttons and reports each click to the listener
 * as a position plus the type, which callers can turn into a region id through getId.
 */
package com.calvitia.ui.views.adapters.property_lists;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import androidx.core.content.ContextCompat;

import com.calvitia.ui.R;
import com.calvitia.ui.interfaces.property_list.PropertySearchCountryCityButtonOnClickListener;
import com.calvitia.ui.models.beans.buildings.BuildingRegions.RegionIdNamePair;

import java.util.ArrayList;

public class PropertyListSearchCountryCityGridAdapter extends BaseAdapter {

    public enum Type {
        Country,
        City
    }

    public static final String TAG = "com.calvitia.ui.views.adapters.property_lists.PropertyListSearchCountryCityGridAdapter";
    /**
     * Pixel sizes cached by the constructor so swapItems can compute grid height without reading
     * resources again.
     */
    private double gridItemHeight = 0;
    private double verticalSpace = 0;
    private double columns = 0;
    private double maxHeight = 0;

    private Context context;
    private Type type;
    private GridView gridView;
    private PropertySearchCountryCityButtonOnClickListener buttonClickListener;

    /**
     * Starts empty so getCount works before the first swapItems call.
     */
    private ArrayList<RegionIdNamePair> regions = new ArrayList<RegionIdNamePair>();

    public PropertyListSearchCountryCityGridAdapter(Context context, Type type, GridView gridView) {
        this.context = context;
        this.type = type;
        this.gridView = gridView;

        // region calculations of number of items to be displayed
        gridItemHeight = this.context.getResources().getDimension(R.dimen.building_search_country_city_grid_height);
        double gridItemWidth = this.context.getResources().getDimension(R.dimen.building_search_country_city_grid_width);
        double horizontalSpace = this.context.getResources().getDimension(R.dimen.building_search_country_city_grid_horizontal_space);
        verticalSpace = this.context.getResources().getDimension(R.dimen.building_search_country_city_grid_vertical_space);
        double w = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Each item carries one trailing gap, so the width gets one gap added: with a 1080px
        // screen, 300px items and 20px gaps, (1080+20)/(300+20)=3.44, which floors to 3 columns.
        columns = Math.floor((w + horizontalSpace) / (gridItemWidth + horizontalSpace));
        // Caps the grid at 30% of the full screen height, for example 576px on a 1920px screen.
        maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels * 0.3;

        // endregion calculations of number of items to be displayed
    }

    public void setButtonListener(PropertySearchCountryCityButtonOnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * index is a grid position, the same value the click listener receives.
     */
    public int getId(int index) {
        return regions.get(index).getId();
    }

    public void swapItems(ArrayList<RegionIdNamePair> in_regions) {
        regions = in_regions;
        notifyDataSetChanged();

        // Partial rows count as full rows: 7 regions in 3 columns give 3 rows.
        int rows = (int) Math.ceil(regions.size() / columns);
        // Example: 100px items, 10px gaps and 3 rows give 320px. An empty list gives 0 rows and a
        // result of minus one gap, so the visibility check below hides the grid.
        double calculatedHeight = (gridItemHeight * rows) + verticalSpace * (rows - 1);

        if (calculatedHeight < maxHeight) {
            gridView.getLayoutParams().height = (int) calculatedHeight;
        } else {
            gridView.getLayoutParams().height = (int) maxHeight;
        }

        int calculatedViewHeight = gridView.getLayoutParams().height;

        // requestLayout makes the changed layout params take effect.
        gridView.setVisibility(calculatedViewHeight > 0 ? View.VISIBLE : View.GONE);
        gridView.requestLayout();
    }

    @Override
    public int getCount() {
        return regions.size();
    }

    /**
     * Items are not exposed here; callers use getId with the clicked position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button button;

        if (convertView == null) {
            // Size comes from the same dimensions used in the column calculation, so the grid
            // matches that calculation; setPadding takes raw pixels.
            button = new Button(context);
            int width = (int)context.getResources().getDimension(R.dimen.building_search_country_city_grid_width);
            int height = (int)context.getResources().getDimension(R.dimen.building_search_country_city_grid_height);
            button.setLayoutParams(new AbsListView.LayoutParams(width, height));

            button.setPadding(8, 8, 8, 8);
        } else {
            button = (Button) convertView;
        }

        // Text and style are set on every call because a reused button still carries its previous
        // row's values.
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setText(regions.get(position).getName());
        
        // A fresh listener captures this position and replaces the one left on a reused button;
        // clicks are ignored until setButtonListener is called.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if(buttonClickListener != null) {
                    buttonClickListener.onButtonClicked(position, type);
                }
            }
        });

        switch (type) {
            case City:
                button.setTextColor(ContextCompat.getColor(context, R.color.Red_RedLightPink));
                button.setBackgroundResource(R.drawable.bkgnd_round_corner_tiny_red_border);
                break;
            case Country:
                button.setTextColor(ContextCompat.getColor(context, R.color.Black_OffBlack));
                button.setBackgroundResource(R.drawable.bkgnd_round_corner_tiny_dark_gray_border);
                break;
        }

        return button;
    }
}
