/*
 * Presents either a SearchEntity or a Tag through the ISearchable interface, so both can be
 * handled alike. Each getter delegates to whichever source is set and falls back to -1, an empty
 * string or an empty collection when neither is. Most getters try the entity first, but the
 * category uid, category tag uids and aggregate keywords try the tag first. That order matters
 * only when the copy constructor carries over both. A data-bound distance string notifies
 * observers on change, and equality and hashing come from the entity's name, property id and
 * building id.
 */
package com.calvitia.ui.models.beans.map;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.library.baseAdapters.BR;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class SearchResult extends BaseObservable implements ISearchable {
    private SearchEntity searchEntity = null;
    private Tag tag = null;

    @Bindable
    private String distance = "";

    private String matchWord = "";

    private final CoreApi coreApi;

    public SearchResult(CoreApi coreApi, SearchEntity searchEntity) {
        this.searchEntity = searchEntity;
        this.coreApi = coreApi;
    }

    public SearchResult(CoreApi coreApi, Tag tag) {
        this.tag = tag;
        this.coreApi = coreApi;
    }

    /**
     * Copies the other result's fields by reference, so both results share the entity and tag
     * objects; the CoreApi comes from the argument.
     */
    public SearchResult(CoreApi coreApi, SearchResult searchResult) {
        this.searchEntity = searchResult.searchEntity;
        this.tag = searchResult.tag;
        this.distance = searchResult.distance;
        this.matchWord = searchResult.matchWord;

        this.coreApi = coreApi;
    }

    public SearchEntity getSearchEntity() {
        return this.searchEntity;
    }

    public Tag getTag() {
        return this.tag;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
        notifyPropertyChanged(BR.distance);
    }

    @Override
    public int getPropertyId() {
        if (this.searchEntity != null) {
            return this.searchEntity.getPropertyId();
        } else if (this.tag != null) {
            return this.tag.getPropertyId();
        }

        return -1;
    }

    @Override
    public int getBuildingId() {
        if (this.searchEntity != null) {
            return this.searchEntity.getBuildingId();
        } else if (this.tag != null) {
            return this.tag.getBuildingId();
        }

        return -1;
    }

    @Override
    public int getFloorId() {
        if (this.searchEntity != null) {
            return this.searchEntity.getFloorId();
        } else if (this.tag != null) {
            return this.tag.getFloorId();
        }

        return -1;
    }

    @Override
    public String getName() {
        if (this.searchEntity != null) {
            return this.searchEntity.getName();
        } else if (this.tag != null) {
            return this.tag.getName();
        }

        return "";
    }

    @Override
    public String getCategoryName() {
        if (this.searchEntity != null) {
            return this.searchEntity.getCategoryName();
        } else if (this.tag != null) {
            return this.tag.getCategoryName();
        }

        return "";
    }

    @Override
    public Set<String> getCategoryTags() {
        if (this.searchEntity != null) {
            return this.searchEntity.getCategoryTags();
        } else if (this.tag != null) {
            return this.tag.getCategoryTags();
        }

        return new HashSet<>();
    }

    @Override
    public String getCategoryUid() {
        if (this.tag != null) {
            return this.tag.getCategoryUid();
        }

        if (this.searchEntity != null) {
            return this.searchEntity.getCategoryUid();
        }

        return "";
    }

    @Override
    public Set<String> getCategoryTagUIDs() {
        if (this.tag != null) {
            return this.tag.getCategoryTagUIDs();
        }

        if (this.searchEntity != null) {
            return this.searchEntity.getCategoryTagUIDs();
        }

        return new HashSet<>();
    }

    @Override
    public String getAggregateKeywords() {
        if (this.tag != null) {
            return this.tag.getAggregateKeywords();
        }

        if (this.searchEntity != null) {
            return this.searchEntity.getAggregateKeywords();
        }

        return "";
    }

    @Override
    public void getLocations(CoreApi coreApi, Consumer<List<MercatorZone>> locationsConsumer) {
        if (this.searchEntity != null) {
            this.searchEntity.getLocations(coreApi, locationsConsumer);
        } else if (this.tag != null) {
            locationsConsumer.accept(this.tag.getLocations());
        } else {
            locationsConsumer.accept(new ArrayList<MercatorZone>());
        }
    }

    @Override
    public MercatorZoneVector getLocations() {
        if (this.searchEntity != null) {
            return this.searchEntity.getLocations();
        } else if (this.tag != null) {
            return this.tag.getLocations();
        }

        // Returns a fresh empty vector each time rather than null, so callers can iterate without
        // a null check.
        return new MercatorZoneVector();
    }

    @Override
    public Set<EntityZone> getEntityZones() {
        if (this.searchEntity != null) {
            return this.searchEntity.getEntityZones();
        } else if (this.tag != null) {
            return this.tag.getEntityZones();
        }

        return new HashSet<>();
    }

    @Override
    public void setMatchWord(String matchWord) {
        this.matchWord = matchWord;
    }

    @Override
    public String getMatchWord() {
        return this.matchWord;
    }

    @Override
    public String getIconUrl() {
       return this.getImageUri();
    }

    /**
     * A tag-backed result returns its category uid as the image value, not an icon URL; a result
     * with neither source gives an empty string.
     */
    public String getImageUri() {
        if (this.searchEntity == null && this.tag == null) return "";

        if (this.searchEntity != null) {
            return this.searchEntity.getIconUrl();
        } else {
            return this.tag.getCategoryUid();
        }
    }

    /**
     * Must agree with equals: entity-backed results hash from the same three fields that equals
     * compares, and the rest fall back to the superclass hash.
     */
    @Override
    public int hashCode() {
        if (searchEntity == null) {
            return super.hashCode();
        }

        return Objects.hash(searchEntity.getName(), searchEntity.getPropertyId(), searchEntity.getBuildingId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SearchResult)) {
            return false;
        }

        SearchResult otherSearchResult = (SearchResult) obj;

        // A result without a search entity compares unequal to every other object.
        if (otherSearchResult.getSearchEntity() == null || this.searchEntity == null) {
            return false;
        }

        // For example, two results whose entities are both named Lobby, with property 3 and
        // building 7, are equal and hash alike even if their distances or match words differ. The
        // other entity's name must be non-null, since equals is called on it.
        if ((otherSearchResult.getSearchEntity().getName().equals(this.searchEntity.getName())) &&
                (otherSearchResult.getPropertyId() == this.searchEntity.getPropertyId()) &&
                (otherSearchResult.getBuildingId() == this.searchEntity.getBuildingId())) {
            return true;
        }

        return super.equals(obj);
    }
}
