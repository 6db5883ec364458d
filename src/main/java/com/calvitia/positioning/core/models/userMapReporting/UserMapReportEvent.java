/*
 * A report of a map entity rename, serialized with Gson under the keys given by SerializedName.
 * The name pair comes in through setReportEntityName, which copies both names into the serialized
 * fields. The ReportEntityName object itself is transient and only decides, through
 * checkIfShouldSend, whether the event is ready to send.
 */
package com.calvitia.positioning.core.models.userMapReporting;

import com.google.gson.annotations.SerializedName;

public class UserMapReportEvent {

    @SerializedName("PropertyId")
    private int propertyId;
    @SerializedName("BuildingId")
    private int buildingId;
    @SerializedName("EntityId")
    private int entityId;
    @SerializedName("OldEntityName")
    private String oldEntityName;
    @SerializedName("NewEntityName")
    private String newEntityName;
    private transient ReportEntityName reportEntityName = null;
    /**
     * Not filled by setReportEntityName; it appears in the JSON as UserName only once set, because
     * Gson omits null fields by default.
     */
    @SerializedName("UserName")
    private String userName;


    /**
     * Returns true once setReportEntityName has stored a non-null value.
     */
    public boolean checkIfShouldSend (){
        if(reportEntityName!=null){

            return true;
        }else{

            return false;
        }
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public ReportEntityName getReportEntityName() {
        return reportEntityName;
    }

    /**
     * Passing null stores null here and then throws NullPointerException on the name reads, so the
     * two name fields keep their previous values.
     */
    public void setReportEntityName(ReportEntityName reportEntityName) {
        this.reportEntityName = reportEntityName;

        this.newEntityName = reportEntityName.getNewEntityName();
        this.oldEntityName = reportEntityName.getOldEntityName();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
