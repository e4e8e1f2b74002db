package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One size of an image the server keeps in several sizes.
 */
public class ImageSize implements Serializable {
    public String url;
    public int width;
    public int height;

    /**
     * The url of the size whose longer side is closest to px, or null when there is none. Ties go
     * to the size listed first.
     */
    public static String getDensityUrl(ArrayList<ImageSize> imageSizes, int px) {
        if (imageSizes == null) {
            return null;
        }
        ImageSize closest = null;
        long closestDistance = Long.MAX_VALUE;
        for (ImageSize imageSize : imageSizes) {
            if (imageSize == null || imageSize.url == null) {
                continue;
            }
            long distance = Math.abs((long) Math.max(imageSize.width, imageSize.height) - px);
            if (distance < closestDistance) {
                closest = imageSize;
                closestDistance = distance;
            }
        }
        return closest != null ? closest.url : null;
    }

    /**
     * Pin images are picked the same way as any other.
     */
    public static String getPinDensityUrl(ArrayList<ImageSize> imageSizes, int px) {
        return getDensityUrl(imageSizes, px);
    }
}
