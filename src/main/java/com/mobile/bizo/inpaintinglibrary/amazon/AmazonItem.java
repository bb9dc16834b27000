package com.mobile.bizo.inpaintinglibrary.amazon;

import java.util.List;

/**
 * One affiliate product: image, link and the keywords it is shown for.
 */
public class AmazonItem {
    private final String imageUrl;
    private final String link;
    private final List<String> keywords;

    public AmazonItem(String imageUrl, String link, List<String> keywords) {
        this.imageUrl = imageUrl;
        this.link = link;
        this.keywords = keywords;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    /** True when the prompt contains one of the item's keywords (ignoring case). */
    public boolean matches(String prompt) {
        String lower = prompt != null ? prompt.toLowerCase() : "";
        for (String keyword : keywords) {
            if (lower.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
