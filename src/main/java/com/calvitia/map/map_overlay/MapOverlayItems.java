/*
 * Static helpers that wrap response items and flatten a list of overlay items into one Carto
 * element vector for a layer.
 */
package com.calvitia.map.map_overlay;

import android.util.Pair;

import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem;

import java.util.List;

public class MapOverlayItems {

    private MapOverlayItems() {
    }


    public static MapOverlayItem from(MapOverlayResponseItem item) {
        return new MapOverlayItem(item);
    }


    /**
     * Each convertible item adds its polygon followed by its label, so the vector holds pairs in
     * item order; items whose conversion returns null add nothing. Converting also stores each
     * polygon's centre on its item, so later getPosition calls skip the rebuild.
     */
    public static VectorElementVector convert(List<MapOverlayItem> mapOverlayItems, float zoom) {

        VectorElementVector elements = new VectorElementVector();
        //  Add the polygon and its text label for each item
        for (MapOverlayItem mapOverlayItem : mapOverlayItems) {
            Pair<VectorElement, Text> element = MapOverlayResponseConverter.toElements(mapOverlayItem.getMapOverlayResponseItem());
            if (element != null) {
                if (element.first != null) {
                    elements.add(element.first);
                    mapOverlayItem.setPosition(element.first.getGeometry().getCenterPos());
                }
                if (element.second != null) {
                    elements.add(element.second);
                }
            }
        }

        return  elements ;
    }

}
