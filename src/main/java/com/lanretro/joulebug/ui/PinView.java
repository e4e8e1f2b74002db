package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;

import core.AppState;
import core.AppUtils;

/**
 * A pin's image inside a progress ring, with a small sponsor badge at its lower right that stays
 * hidden unless the pin has a sponsor. The ring is full once the signed-in user has a record of
 * the pin, i.e. has buzzed it.
 */
public class PinView extends FrameLayout {
    private static final float RING_WIDTH_DP = 4.0F;
    /** Room between the ring and the image. */
    private static final float RING_GAP_DP = 2.0F;
    /** The badge's side as a share of the view's. */
    private static final float SPONSOR_SHARE = 0.35F;

    public DensityImageView image;
    public DensityImageView sponsorView;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private float progress;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float ringWidth = AppUtils.dp(RING_WIDTH_DP);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(ringWidth);
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_light));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.primaryColor));

        int inset = Math.round(ringWidth + AppUtils.dp(RING_GAP_DP));
        image = new DensityImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.setMargins(inset, inset, inset, inset);
        addView(image, imageParams);

        sponsorView = new DensityImageView(getContext());
        sponsorView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        sponsorView.setVisibility(View.GONE);
        addView(sponsorView, new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Full when the signed-in user's records hold the pin, empty otherwise (also with no user).
     */
    public void setRingProgress(Pin pin) {
        Profile user = AppState.currentUser;
        boolean buzzed = pin != null && pin.id != null && user != null && user.pins != null
                && user.pins.get(pin.id) != null;
        progress = buzzed ? 1.0F : 0.0F;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int badgeSize = Math.round(Math.min(w, h) * SPONSOR_SHARE);
        LayoutParams params = (LayoutParams) sponsorView.getLayoutParams();
        if (params.width != badgeSize) {
            params.width = badgeSize;
            params.height = badgeSize;
            // A layout pass is under way, so the new size is applied after it
            post(() -> sponsorView.setLayoutParams(params));
        }
    }

    /**
     * The ring is drawn under the image and the badge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        float half = trackPaint.getStrokeWidth() / 2.0F;
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2.0F;
        float top = (getHeight() - side) / 2.0F;
        ringBounds.set(left + half, top + half, left + side - half, top + side - half);
        canvas.drawOval(ringBounds, trackPaint);
        if (progress > 0) {
            // From twelve o'clock, clockwise
            canvas.drawArc(ringBounds, -90.0F, 360.0F * progress, false, progressPaint);
        }
        super.dispatchDraw(canvas);
    }
}
