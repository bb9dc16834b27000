package com.mobile.bizo.common;

/**
 * Link to another app's page in a store, with its image and how it is displayed.
 */
public class StoreLink {

    public enum StoreType {
        MARKET, AMAZON, WEB
    }

    public enum DisplayType {
        /** Image only. */
        ICON,
        /** Full-width banner image. */
        BANNERFULL,
        /** Banner image with the title next to it. */
        BANNERTEXT
    }

    protected final int id;
    protected String title;
    protected final StoreType storeType;
    protected final String uri;
    protected final int imageRes;
    protected DisplayType displayType = DisplayType.ICON;

    public StoreLink(int id, String title, StoreType storeType, String uri, int imageRes) {
        this.id = id;
        this.title = title;
        this.storeType = storeType;
        this.uri = uri;
        this.imageRes = imageRes;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
    }

    public StoreType getStoreType() { return storeType; }

    public String getUri() { return uri; }

    public int getImageRes() { return imageRes; }

    public DisplayType getDisplayType() { return displayType; }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }
}
