package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import java.util.ArrayList;

import core.AppUtils;

/**
 * A scroll view that fades in the activity's toolbar as the page scrolls: at the top the toolbar's
 * background and the scroll targets are transparent, and they are opaque once the page has
 * scrolled FADE_DISTANCE_DP. The toolbar is shared by every page of a pager, so only the selected
 * page drives it.
 */
public class ToolbarScrollView extends ObservableScrollView {
    private static final float FADE_DISTANCE_DP = 160.0F;

    private final ArrayList<View> scrollTargets = new ArrayList<>();
    private ViewGroup toolbar;
    private boolean isSelected;

    public ToolbarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setToolbar(ViewGroup toolbar) {
        this.toolbar = toolbar;
        updateAlpha();
    }

    /**
     * The view's alpha follows the scroll from now on, starting at the current position.
     */
    public void addScrollTarget(View view) {
        if (view != null && !scrollTargets.contains(view)) {
            scrollTargets.add(view);
            updateAlpha();
        }
    }

    /**
     * Only a selected view changes the toolbar and the scroll targets; selecting applies this
     * view's scroll position to them at once.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
        updateAlpha();
    }

    /**
     * Scrolls back to the top, so the toolbar is transparent again.
     */
    public void reset() {
        scrollTo(0, 0);
        updateAlpha();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateAlpha();
    }

    private void updateAlpha() {
        if (!isSelected) {
            return;
        }
        float alpha = Math.max(0.0F, Math.min(1.0F, getScrollY() / AppUtils.dp(FADE_DISTANCE_DP)));

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background != null) {
                // Mutated, so the alpha does not leak into other users of the same drawable
                background.mutate().setAlpha(Math.round(alpha * 255));
            }
        }
        for (View target : scrollTargets) {
            target.setAlpha(alpha);
        }
    }
}
