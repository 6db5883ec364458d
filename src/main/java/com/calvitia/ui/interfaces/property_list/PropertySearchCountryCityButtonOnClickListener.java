package com.calvitia.ui.interfaces.property_list;

import com.calvitia.ui.views.adapters.property_lists.PropertyListSearchCountryCityGridAdapter;

/** Told which country or city button of the property search grid was tapped. */
public interface PropertySearchCountryCityButtonOnClickListener {
    void onButtonClicked(int position, PropertyListSearchCountryCityGridAdapter.Type type);
}
