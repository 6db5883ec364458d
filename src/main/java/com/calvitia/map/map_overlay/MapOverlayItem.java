/*
 * Wraps one overlay response item, copying its ids, localized name and tooltip when constructed
 * and keeping the item itself so its geometry can be rebuilt later. The position is cached.
 * getPosition builds the Carto elements on first use and stores the polygon's centre. setPosition
 * lets a caller that has already built the elements store that centre directly, so no rebuild is
 * needed. The nested Gson adapter writes the Mercator position as an object with X and Y entries.
 */
package com.calvitia.map.map_overlay;

import android.util.Pair;

import com.carto.core.MapPos;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem;
import com.calvitia.map.utils.PlotHelper;

import java.io.IOException;

/**
 * Map overlay item built from a map overlay response item
 */
public class MapOverlayItem {

    String id;
    String name;
    int propertyId;
    int buildingId;
    int floorId;
    String tooltip;
    @JsonAdapter(MercatorGsonTypeAdapter.class)
    private Mercator position;
    private final MapOverlayResponseItem responseItem;


    /**
     * Name and tooltip are read once here through the localized getters, and the fields keep those
     * values afterwards.
     */
    public MapOverlayItem(MapOverlayResponseItem item) {
        super();
        id = item._id;
        name = item.getLocalizedName();
        propertyId = item.propertyId;
        buildingId = item.buildingId;
        floorId = item.floorId;
        tooltip = item.getLocalizedToolTipText();
        this.responseItem = item;
    }



    public String getId() {
        return id;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getFloorId() {
        return floorId;
    }

    public String getTooltip() {
        return tooltip;
    }

    public Mercator getPosition() {
        // A null cache means neither setPosition nor an earlier call has stored a centre. If the
        // item's shape cannot be converted, this returns null and the conversion is tried again on
        // the next call.
        if(position  == null) {
            //  Get elements from response items and return if null
            Pair<VectorElement, Text> elements = MapOverlayResponseConverter.toElements(responseItem);
                if(elements == null) {
                    return null;
                } else
                {
                    // Only the centre is kept; the polygon and label built to find it are
                    // discarded.
                    position = PlotHelper.convert(elements.first.getGeometry().getCenterPos());
                }
        }
        return position;
    }

    /**
     * Gets the response item this item was built from
     */
    public MapOverlayResponseItem getMapOverlayResponseItem() {
        return responseItem;
    }




    public class MercatorGsonTypeAdapter extends TypeAdapter<Mercator> {

        @Override
        public void write(JsonWriter out, Mercator value) throws IOException {
            out.beginObject();
            out.name("X").value(value.getX());
            out.name("Y").value(value.getY());
            out.endObject();
        }

        @Override
        public Mercator read(JsonReader in) throws IOException {
            // A missing X or Y key leaves that coordinate at 0, and the third Mercator component
            // is always 0.
            double x = 0, y = 0;
            in.beginObject();
            while (in.hasNext()) {
                String propertyName = in.nextName();
                if (propertyName.equals("X")) {
                    x = in.nextDouble();
                } else if (propertyName.equals("Y")) {
                    y = in.nextDouble();
                }
            }
            in.endObject();
            Mercator position = new Mercator(x, y, 0);
            return position;
        }
    }


    public void setPosition(MapPos pos) {
        this.position = PlotHelper.convert(pos);
    }
}
