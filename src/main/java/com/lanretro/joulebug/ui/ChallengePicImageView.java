package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lanretro.joulebug.data.ImageSize;

import java.util.ArrayList;

import core.AppUtils;

/**
 * A challenge's picture in a white-ringed circle, so that icons laid over each other stay apart.
 */
public class ChallengePicImageView extends RoundedImageView {
    private static final float RING_WIDTH_DP = 1.5F;

    public ChallengePicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int ringWidth = AppUtils.dpToPx(RING_WIDTH_DP, getResources().getDisplayMetrics());
        // A radius past half the side draws a circle
        setBorderColor(Color.WHITE, 0, ringWidth, Integer.MAX_VALUE);
    }

    /**
     * Loads the size that fits a size px square, cropped to fill the circle.
     */
    public void loadChallengeImage(ArrayList<ImageSize> imageSizes, int placeholderRes, int size) {
        loadImageSizes(imageSizes, placeholderRes, size);
    }
}
