/*
 * Pairs a category with a selected and an unselected icon chosen from the category's name, and
 * tracks which icon is current. The constructor starts with the unselected icon, and setCurImage
 * lets callers switch to either one.
 */
package com.calvitia.ui.models.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.ui.R;

public class PointOfInterestItem{

    private Category category = null;
    private Drawable selectedImage, nonSelectedImage, curImage;

    public PointOfInterestItem(Context context, Category category) {
        // With no context nothing is set, so the category stays null, getName and getCategoryId
        // return empty strings and every image is null.
        if (context == null){
            return;
        }
        this.category = category;
        // Matching ignores case, so "Food" and "FOOD" both pick the food icons; any name outside
        // the four cases leaves both images null.
        switch(category.getName().toLowerCase()) {
            case "store":
                selectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_search_stores_red);
                nonSelectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_search_stores_grey);
                break;
            case "food":
                selectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_food_select);
                nonSelectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_food_not_select);
                break;
            case "entertainment":
                selectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_search_hall_red);
                nonSelectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_search_hall_grey);
                break;
            case "service":
                selectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_washroom_select);
                nonSelectedImage = ContextCompat.getDrawable(context, R.drawable.ic_tab_washroom_not_select);
                break;
        }
        // Starts unselected; for an unmatched category this is null.
        curImage = nonSelectedImage;
    }

    public String getName(){
        // Falls back to an empty string when no category was stored.
        if (category != null){
            return category.getName();
        }
        return "";
    }

    public String getCategoryId(){
        if (category != null){
            return category.getCategoryId();
        }
        return "";
    }

    public void setCurImage(Drawable image){
        this.curImage = image;
    }

    public Drawable getCurImage(){
        return this.curImage;
    }

    public Drawable getNonSelectedImage(){
        return this.nonSelectedImage;
    }

    public Drawable getSelectedImage(){
        return this.selectedImage;
    }
}
