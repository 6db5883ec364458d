/*
 * Immutable tag description put together through its Builder: each Builder setter returns the
 * builder for chaining, and build copies the four values into a new TagInfo that exposes them only
 * through getters.
 */
package com.calvitia.ui.data.local.db.repositories.tags;

public class TagInfo {

    private String tagName;

    private int tagId;

    /**
     * The constructor always overwrites the -1 initializers here and on tagIconSize, so a builder
     * that never calls tagIcon or tagIconSize gives 0 for each, not -1.
     */
    private int tagIconId = -1;

    private float tagIconSize = -1;

    private TagInfo(Builder builder) {
        this.tagName = builder.tagName;
        this.tagIconId = builder.tagIcon;
        this.tagId = builder.tagId;
        this.tagIconSize = builder.tagIconSize;
    }

    public String getTagName() {
        return tagName;
    }

    public int getTagId() {
        return tagId;
    }

    public int getTagIconId() {
        return tagIconId;
    }

    public float getTagIconSize() {
        return tagIconSize;
    }

    @Override
    public String toString() {
        return "TagInfo: " +
                "tagName=" + tagName +
                ",tagId=" + tagId +
                ",tagIconId=" + tagIconId +
                ",tagIconSize=" + tagIconSize;
    }

    public static class Builder {

        private String tagName;

        private int tagId;

        private float tagIconSize;

        public Builder tagName(String tagName) {
            this.tagName = tagName;
            return this;
        }

        private int tagIcon;

        public Builder tagIcon(int tagIconId) {
            this.tagIcon = tagIconId;
            return this;
        }

        public Builder tagId(int tagId) {
            this.tagId = tagId;
            return this;
        }

        public Builder tagIconSize(float tagIconSize) {
            this.tagIconSize = tagIconSize;
            return this;
        }

        /**
         * Each call makes a separate TagInfo from the builder's current values, so one builder can
         * produce several instances.
         */
        public TagInfo build() {
            return new TagInfo(this);
        }
    }
}
