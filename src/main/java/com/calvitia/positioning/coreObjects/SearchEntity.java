package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.Common;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A searchable place of the property metadata: a store, a room, a service. One search entity may
 * stand in several places (entity zones). Sorted by name.
 */
public class SearchEntity implements ISearchable, Comparable<SearchEntity> {
    private int propertyId;
    private int buildingId;
    private int floorId;
    private String name;
    private String nameKey;
    private String categoryName;
    private String categoryUid;
    private Set<String> categoryTags = new HashSet<>();
    private Set<String> categoryTagUIDs = new HashSet<>();
    private String aggregateKeywords;
    private String iconUrl;
    private String matchWord;
    private Set<EntityZone> entityZones = new LinkedHashSet<>();

    public SearchEntity() {
    }

    /**
     * A place of the property metadata made of its entity records (one per zone); the first record
     * gives the ids, names and category. The category tag ids are the category and its parents.
     */
    public SearchEntity(Cms.Property property, List<Cms.Entity> records) {
        Cms.Entity first = records.get(0);
        propertyId = first.propertyId;
        buildingId = first.buildingId;
        floorId = first.floorId;
        name = Cms.localized(first.longName);
        String englishName = first.longName != null ? first.longName.get("en") : null;
        nameKey = englishName != null ? englishName : "#" + first.entityId;
        categoryUid = first.categoryId;
        aggregateKeywords = first.keywords;
        iconUrl = first.iconUrl;
        categoryTags.addAll(first.tags);
        for (String id = first.categoryId; id != null; ) {
            Category category = findCategory(property, id);
            if (category == null) break;
            if (categoryName == null) categoryName = category.getName();
            categoryTagUIDs.add(id);
            id = category.getParentId();
        }
        for (Cms.Entity record : records) {
            entityZones.add(new EntityZone(record.propertyId, record.buildingId, record.floorId, record.entityId,
                    new MercatorZone(record.propertyId, record.buildingId, record.floorId, record.x, record.y, 0)));
        }
    }

    /** A copy of the given entity, with sets of its own. */
    public static SearchEntity from(SearchEntity other) {
        SearchEntity copy = new SearchEntity();
        copy.propertyId = other.propertyId;
        copy.buildingId = other.buildingId;
        copy.floorId = other.floorId;
        copy.name = other.name;
        copy.nameKey = other.nameKey;
        copy.categoryName = other.categoryName;
        copy.categoryUid = other.categoryUid;
        copy.categoryTags.addAll(other.categoryTags);
        copy.categoryTagUIDs.addAll(other.categoryTagUIDs);
        copy.aggregateKeywords = other.aggregateKeywords;
        copy.iconUrl = other.iconUrl;
        copy.matchWord = other.matchWord;
        copy.entityZones.addAll(other.entityZones);
        return copy;
    }

    /** A copy of the searchable place the entity stands in (Entity.getSearchEntity()). */
    public static SearchEntity from(Entity entity) {
        return from(entity.getSearchEntity());
    }

    private static Category findCategory(Cms.Property property, String categoryId) {
        for (Category category : property.categories) {
            if (categoryId.equals(category.getCategoryId())) {
                return category;
            }
        }
        return null;
    }

    @Override
    public int getPropertyId() {
        return propertyId;
    }

    @Override
    public int getBuildingId() {
        return buildingId;
    }

    @Override
    public int getFloorId() {
        return floorId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The key that names this place whatever the device's language: its English long name (the
     * name its records are grouped by), or "#" and its first entity id when it has none.
     */
    public String getNameKey() {
        return nameKey;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String getCategoryUid() {
        return categoryUid;
    }

    @Override
    public Set<String> getCategoryTags() {
        return Collections.unmodifiableSet(categoryTags);
    }

    @Override
    public Set<String> getCategoryTagUIDs() {
        return Collections.unmodifiableSet(categoryTagUIDs);
    }

    @Override
    public String getAggregateKeywords() {
        return aggregateKeywords;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getMatchWord() {
        return matchWord;
    }

    @Override
    public void setMatchWord(String matchWord) {
        this.matchWord = matchWord;
    }

    /** The consumer gets the known locations at once. */
    @Override
    public void getLocations(CoreApi coreApi, Consumer<List<MercatorZone>> locationsConsumer) {
        locationsConsumer.accept(getLocations());
    }

    /** The locations of the entity zones that have one. */
    @Override
    public MercatorZoneVector getLocations() {
        MercatorZoneVector locations = new MercatorZoneVector();
        for (EntityZone zone : entityZones) {
            if (zone.getLocation() != null) {
                locations.add(zone.getLocation());
            }
        }
        return locations;
    }

    /** BUILDING for a place in a building, PROPERTY for one outside the buildings. */
    public Common.MapDataType getMapDataType() {
        return getBuildingId() > 0 ? Common.MapDataType.BUILDING : Common.MapDataType.PROPERTY;
    }

    @Override
    public Set<EntityZone> getEntityZones() {
        return Collections.unmodifiableSet(entityZones);
    }

    /** By name, ignoring case, with unnamed entities last. */
    @Override
    public int compareTo(SearchEntity other) {
        if (name == null || other.name == null) {
            return name == null ? (other.name == null ? 0 : 1) : -1;
        }
        return name.compareToIgnoreCase(other.name);
    }
}
