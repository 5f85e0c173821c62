/*
 * Holds an immutable pair of image address and tap target, both final and set only by the
 * constructor, which does no null checks.
 */
package com.ixtenix.talkingfriends.ad.custom;

/** A house ad shown as one image. */
public class ImageAd implements Ad {
    private final String imageUrl;
    private final String actionUrl;

    public ImageAd(String imageUrl, String actionUrl) {
        this.imageUrl = imageUrl;
        this.actionUrl = actionUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getActionUrl() {
        return actionUrl;
    }
}
