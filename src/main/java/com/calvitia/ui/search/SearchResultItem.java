/*
 * Holds the data for one search result row: its view type, title, optional icon and subtitles, and
 * the object a click refers to, whether Poi, SearchEntity or MapOverlayItem. Equality and hashing
 * use only type and text, which the adapter's diff relies on to match rows.
 */
package com.calvitia.ui.search;

import androidx.annotation.NonNull;

import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.util.Objects;

public class SearchResultItem {
    public String id;
    public int type;
    public String text;
    public String iconUrl;
    /**
     * Zero means no drawable; the adapter loads a drawable only when this is positive.
     */
    public int iconDrawableRes;
    public String subTitle1;
    public String subTitle2;
    Poi poi;
    SearchEntity searchEntity;
    MapOverlayItem mapOverlayItem;
    private int propertyId;
    /**
     * Set once at construction and left out of equals and hashCode.
     */
    private final long timestamp;

    public SearchResultItem(int type, String text, int propId) {
        this.timestamp  = System.currentTimeMillis();
        this.type = type;
        this.text = text;
        this.propertyId = propId;
    }

    /**
     * Setting a URL clears the drawable and setIcon clears the URL, so only one icon source is
     * kept.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        this.iconDrawableRes = 0;
    }

    public void setIcon(int iconDrawableRes) {
        this.iconDrawableRes = iconDrawableRes;
        this.iconUrl = null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Two items with type 31 and text "Tower" are equal even when their id, icons or property ids
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResultItem that = (SearchResultItem) o;
        return type == that.type &&
                Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, text);
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public void setMapOverlayItem(MapOverlayItem mapOverlayItem) {
        this.mapOverlayItem = mapOverlayItem;
    }

    public void setSearchEntity(SearchEntity searchEntity) {
        this.searchEntity = searchEntity;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "SearchResultItem{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", text='" + text + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", subTitle1='" + subTitle1 + '\'' +
                ", subTitle2='" + subTitle2 + '\'' +
                ", poi=" + poi +
                ", searchEntity=" + searchEntity +
                ", timestamp=" + timestamp +
                '}';
    }
}
