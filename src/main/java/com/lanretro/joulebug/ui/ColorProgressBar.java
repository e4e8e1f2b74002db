package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.ikea.pbj.bl.R;

/**
 * A spinning progress bar in the app's primary colour, whatever the theme's accent is.
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor();
    }

    private void applyColor() {
        ColorStateList tint = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.primaryColor));
        setIndeterminateTintList(tint);
        setProgressTintList(tint);
    }
}
