package com.calvitia.ui.models.beans.map;

import android.content.res.Resources;

import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;

import java.util.Objects;

/** One itinerary stop: the user's location, a tag, a place, or an empty slot (no name); stored as JSON without its place, found again by name. */
public class ItineraryStop {
    private String name = "";
    private int propertyId = -1;
    private boolean myLocation;
    private Tag tag;
    private transient SearchEntity searchEntity;

    private ItineraryStop() {
    }

    /** The user's location, named by the my-location text of the given resources. */
    public static ItineraryStop createFromMyLocation(Resources resources) {
        ItineraryStop stop = new ItineraryStop();
        stop.name = resources.getString(R.string.plan_my_route_my_location);
        stop.myLocation = true;
        return stop;
    }

    public static ItineraryStop createEmptyStop() {
        return new ItineraryStop();
    }

    public static ItineraryStop createFromTag(Tag tag) {
        ItineraryStop stop = new ItineraryStop();
        stop.tag = tag;
        stop.name = tag.getName();
        stop.propertyId = tag.getPropertyId();
        return stop;
    }

    /** A map overlay item as a stop: a tag named by its tooltip at its position. */
    public static ItineraryStop createFromMapOverlayItem(MapOverlayItem item) {
        Mercator position = item.getPosition();
        return createFromTag(new Tag(Tag.TAG_TYPE_DEFAULT, item.getTooltip(), new MercatorZone(item.getPropertyId(),
                item.getBuildingId(), item.getFloorId(), position.getX(), position.getY())));
    }

    public static ItineraryStop createFromSearchEntity(SearchEntity searchEntity) {
        ItineraryStop stop = new ItineraryStop();
        stop.searchEntity = searchEntity;
        stop.name = searchEntity.getName();
        stop.propertyId = searchEntity.getPropertyId();
        return stop;
    }

    public String getName() {
        return name;
    }

    /** -1 for the user's location and an empty slot. */
    public int getPropertyId() {
        return propertyId;
    }

    public Tag getTag() {
        return tag;
    }

    /** Found again by name after the stop was read back from the preferences. */
    public void setSearchEntity(SearchEntity searchEntity) {
        this.searchEntity = searchEntity;
    }

    /** Where the stop leads: its place, else its tag; null for the user's location and an empty slot. */
    public ISearchable getSearchable() {
        return searchEntity != null ? searchEntity : tag;
    }

    /** The user's location, or a tag the user has set as the start point (where the user stands). */
    public boolean isMyLocation() {
        return myLocation || (tag != null && tag.isSetAsStartPoint());
    }

    public boolean isEmptyStop() {
        return !isMyLocation() && (name == null || name.isEmpty());
    }

    /** Same kind, name and property, and the same tag id for tag stops. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItineraryStop)) return false;
        ItineraryStop other = (ItineraryStop) o;
        return myLocation == other.myLocation && propertyId == other.propertyId
                && Objects.equals(name, other.name)
                && (tag == null ? other.tag == null : other.tag != null && tag.getId() == other.tag.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(myLocation, propertyId, name);
    }
}
