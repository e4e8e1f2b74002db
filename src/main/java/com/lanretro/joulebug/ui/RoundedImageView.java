package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * An image view drawn with rounded corners over a fill colour, with a border around it. The
 * corner radius is at most half the shorter side, so a large radius gives a circle. Sizes are in
 * px.
 */
public class RoundedImageView extends DensityImageView {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private int cornerRadius;
    private int borderWidth;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        // White until setBorderColor says otherwise
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Draws a border of the colour around the view, over a fill of the colour resource.
     */
    public void setBorderColor(int color, int fillColorRes, int borderWidth, int cornerRadius) {
        borderPaint.setColor(color);
        setShape(fillColorRes, borderWidth, cornerRadius);
    }

    /**
     * Loads the photo size that fits a size px square, cropped to fill it.
     */
    public void loadPhotoSizes(ArrayList<ImageSize> photoSizes, int placeholderRes, int size) {
        loadImageSizes(photoSizes, placeholderRes, size);
    }

    /**
     * Loads the size that fits a size px square into the target, which decides what to do with
     * the bitmap; the view shows the placeholder meanwhile and takes the fill, border and radius
     * given. Picasso holds targets weakly, so the caller keeps a reference to it.
     */
    public void loadTarget(Target target, ArrayList<ImageSize> sizes, int placeholderRes, int fillColorRes,
                           int borderWidth, int cornerRadius, int size) {
        setShape(fillColorRes, borderWidth, cornerRadius);
        showPlaceholder(placeholderRes);
        RequestCreator request = startLoad(ImageSize.getDensityUrl(sizes, size), placeholderRes);
        if (request == null) {
            Picasso.get().cancelRequest(target);
            return;
        }
        if (size > 0) {
            request.resize(size, size).centerCrop().onlyScaleDown();
        }
        request.into(target);
    }

    private void setShape(int fillColorRes, int borderWidth, int cornerRadius) {
        fillPaint.setColor(fillColorRes != 0 ? ContextCompat.getColor(getContext(), fillColorRes) : Color.TRANSPARENT);
        this.borderWidth = Math.max(0, borderWidth);
        this.cornerRadius = Math.max(0, cornerRadius);
        borderPaint.setStrokeWidth(this.borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2.0F);

        if (fillPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        }

        if (radius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }

        if (borderWidth > 0 && Color.alpha(borderPaint.getColor()) != 0) {
            // The stroke is centred on its line, so the line is inset by half of it
            float inset = borderWidth / 2.0F;
            bounds.inset(inset, inset);
            float borderRadius = Math.max(0, radius - inset);
            canvas.drawRoundRect(bounds, borderRadius, borderRadius, borderPaint);
        }
    }
}
