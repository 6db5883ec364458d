package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;
import com.calvitia.positioning.CoreApi;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Something the user can search for and go to: a place of the map data, a tag, a search result. */
public interface ISearchable {
    int getPropertyId();

    int getBuildingId();

    int getFloorId();

    String getName();

    String getCategoryName();

    String getCategoryUid();

    Set<String> getCategoryTags();

    Set<String> getCategoryTagUIDs();

    /** Extra words the item is found by, separated by spaces. */
    String getAggregateKeywords();

    String getIconUrl();

    /** The part of the item that matched the last search, for highlighting. */
    String getMatchWord();

    void setMatchWord(String matchWord);

    void getLocations(CoreApi coreApi, Consumer<List<MercatorZone>> locationsConsumer);

    MercatorZoneVector getLocations();

    Set<EntityZone> getEntityZones();
}
