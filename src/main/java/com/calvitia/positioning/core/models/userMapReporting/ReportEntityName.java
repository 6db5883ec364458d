/*
 * Carries an entity's old and new names for JSON through Gson, under the keys OldEntityName and
 * NewEntityName.
 */
package com.calvitia.positioning.core.models.userMapReporting;

import com.google.gson.annotations.SerializedName;

public class ReportEntityName {

    @SerializedName("OldEntityName")
    private String oldEntityName;
    @SerializedName("NewEntityName")
    private String newEntityName;
    /**
     * Marked transient, so Gson leaves it out of the JSON; no getter reads it in this class.
     */
    private transient int id;


    public ReportEntityName(String oldEntityName, String newEntityName, int id) {
        this.oldEntityName = oldEntityName;
        this.newEntityName = newEntityName;
        this.id = id;
    }

    public String getOldEntityName() {
        return oldEntityName;
    }

    public String getNewEntityName() {
        return newEntityName;
    }
}
