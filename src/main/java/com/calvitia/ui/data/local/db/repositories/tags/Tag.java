/*
 * Searchable tag fixed to one point: a title, a type string, and property, building, floor and x,
 * y, z values, either passed in directly or copied from a MercatorZone. Every location query turns
 * that point back into a zone through toMercatorZone, so each tag yields exactly one location and
 * one entity zone. Gson serializes only the @Expose fields when it is configured to require the
 * annotation, which leaves out icon id and size, the start-point flag, the match word and the
 * category name. Category tags, keywords and icon URL are always empty.
 */
package com.calvitia.ui.data.local.db.repositories.tags;

import com.google.gson.annotations.Expose;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class Tag implements ISearchable {
    /**
     * getCategoryUid returns this for every tag, so all tags report the same category UID.
     */
    public static final String TAG_CATEGORY_UID = "Tag";

    public static final String TAG_TYPE_1 = "type1";
    public static final String TAG_TYPE_2 = "type2";
    public static final String TAG_TYPE_3 = "type3";
    public static final String TAG_TYPE_4 = "type4";
    public static final String TAG_TYPE_DEFAULT = "default";

    /**
     * Neither constructor sets it, so it stays 0 until setId is called.
     */
    @Expose
    public int id;

    /**
     * Starts at -1 and changes only through setTagIconId; it takes no part in equals or hashCode.
     */
    private int tagIconId = -1;

    private float tagIconSize = -1;

    @Expose
    private String title;

    @Expose
    private long lastUpdatedTimeStamp;

    @Expose
    private int propertyId;

    @Expose
    private int buildingId;

    @Expose
    private int floorId;

    @Expose
    private double x;

    @Expose
    private double y;

    @Expose
    private double z;

    @Expose
    private String tagType;

    private boolean setAsStartPoint = false;

    private String matchWord = "";

    private String categoryName = "";

    public Tag(String tagType, String title, int propertyId, int buildingId, int floorId, double x, double y, double z) {
        this.title = title;
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.tagType = tagType;
        matchWord = "";
    }

    /**
     * Copies all six location values from the zone; a null zone throws NullPointerException on the
     * first getter.
     */
    public Tag(String tagType, String title, MercatorZone mercatorZone) {
        this.title = title;
        this.propertyId = mercatorZone.getPropertyId();
        this.buildingId = mercatorZone.getBuildingId();
        this.floorId = mercatorZone.getFloorId();
        this.x = mercatorZone.getX();
        this.y = mercatorZone.getY();
        this.z = mercatorZone.getZ();
        this.tagType = tagType;
        matchWord = "";
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTagIconId(int tagIconId) {
        this.tagIconId = tagIconId;
    }

    public void setTagIconSize(float tagIconSize) {
        this.tagIconSize = tagIconSize;
    }

    public float getTagIconSize() {
        return tagIconSize;
    }

    public int getTagIcon() {
        return tagIconId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    public void setLastUpdatedTimeStamp(long lastUpdatedTimeStamp) {
        this.lastUpdatedTimeStamp = lastUpdatedTimeStamp;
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

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Builds a new zone on each call, so no two callers share an instance with each other or with
     * this tag.
     */
    public MercatorZone toMercatorZone() {
        return new MercatorZone(propertyId, buildingId, floorId, x, y, z);
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public Set<String> getCategoryTags() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getCategoryTagUIDs() {
        return new HashSet<>();
    }

    @Override
    public void getLocations(CoreApi coreApi, Consumer<List<MercatorZone>> locationsConsumer) {
        final MercatorZoneVector mercatorZones = new MercatorZoneVector();
        mercatorZones.add(toMercatorZone());
        locationsConsumer.accept(mercatorZones);
    }

    @Override
    public MercatorZoneVector getLocations() {
        final MercatorZoneVector mercatorZones = new MercatorZoneVector();
        mercatorZones.add(toMercatorZone());
        return mercatorZones;
    }

    @Override
    public Set<EntityZone> getEntityZones() {
        // A fresh set holding a single EntityZone made from the property, building and floor, with
        // -1 as the fourth argument.
        final Set<EntityZone> entityZones = new HashSet<>();
        entityZones.add(new EntityZone(propertyId, buildingId, floorId, -1));
        return entityZones;
    }

    @Override
    public void setMatchWord(String matchWord) {
        this.matchWord = matchWord;
    }

    @Override
    public String getMatchWord() {
        return matchWord;
    }

    public String getTagType() {
        return tagType;
    }

    public boolean isSetAsStartPoint() {
        return setAsStartPoint;
    }

    public void setSetAsStartPoint(boolean setAsStartPoint) {
        this.setAsStartPoint = setAsStartPoint;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", tagIconId='" + tagIconId + '\'' +
                ", creationTimeStamp=" + lastUpdatedTimeStamp +
                ", propertyId=" + propertyId +
                ", buildingId=" + buildingId +
                ", floorId=" + floorId +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", tagType='" + tagType + '\'' +
                ", setAsStartPoint=" + setAsStartPoint +
                ", matchWord='" + matchWord + '\'' +
                ", categoryName='" + categoryName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Compares the same thirteen fields that hashCode hashes, which keeps the two consistent.
        // Icon id and size are ignored, so tags that differ only in icon are equal. title and
        // tagType are dereferenced directly and must be non-null on this tag, while matchWord and
        // categoryName may be null. Double.compare treats NaN as equal to NaN and 0.0 as different
        // from -0.0, matching how Objects.hash boxes doubles.
        if (this == o) return true;
        if (!(o instanceof Tag)) return false;
        Tag tag = (Tag) o;
        return id == tag.id && lastUpdatedTimeStamp == tag.lastUpdatedTimeStamp && propertyId == tag.propertyId && buildingId == tag.buildingId && floorId == tag.floorId && Double.compare(tag.x, x) == 0 && Double.compare(tag.y, y) == 0 && Double.compare(tag.z, z) == 0 && setAsStartPoint == tag.setAsStartPoint && title.equals(tag.title) && tagType.equals(tag.tagType) && Objects.equals(matchWord, tag.matchWord) && Objects.equals(categoryName, tag.categoryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, lastUpdatedTimeStamp, propertyId, buildingId, floorId, x, y, z, tagType, setAsStartPoint, matchWord, categoryName);
    }

    @Override
    public String getAggregateKeywords() {
        return "";
    }

    @Override
    public String getCategoryUid() {
        return TAG_CATEGORY_UID;
    }

    @Override
    public String getIconUrl() {
        return "";
    }
}
