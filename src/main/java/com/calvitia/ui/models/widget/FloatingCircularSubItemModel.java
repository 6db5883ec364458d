/*
 * Mutable holder for an icon resource id and a title, both settable after construction.
 */
package com.calvitia.ui.models.widget;

public class FloatingCircularSubItemModel {
    private int iconId;
    private String title;

    /**
     * iconId is stored as given, with no check that it names an existing resource.
     */
    public FloatingCircularSubItemModel(int iconId, String title) {
        this.iconId = iconId;
        this.title = title;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
