package com.calvitia.positioning.core.network.property_metadata.model;

import com.calvitia.positioning.core.network.property_metadata.response.Cms;

import java.util.Map;

/** A category of a property's entities, from the property metadata. */
public class Category {
    private String categoryId;
    private Map<String, String> name;
    private String parentId;
    private String iconUrl;

    public String getCategoryId() {
        return categoryId;
    }

    /** The name in the device's language, else in English. */
    public String getName() {
        return Cms.localized(name);
    }

    /** Null for a root category. */
    public String getParentId() {
        return parentId;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
