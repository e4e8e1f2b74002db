package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Pin;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * An image view that loads, of the sizes the server keeps of an image, the one that fits the
 * pixel size it is given, so a small view never downloads a large picture. A null or empty url
 * shows the placeholder, and cancels any earlier load so a reused row does not get the old image.
 */
public class DensityImageView extends ImageView {
    /** Kept by setImageSizes; reloaded at the view's width whenever that changes. */
    private ArrayList<ImageSize> imageSizes;

    public DensityImageView(Context context) {
        super(context);
    }

    public DensityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the size that fits a square of size px, scaled to fit inside it whole.
     */
    public void loadImage(ArrayList<ImageSize> sizes, int placeholderRes, int size) {
        imageSizes = null;
        load(ImageSize.getDensityUrl(sizes, size), placeholderRes, size, false);
    }

    /**
     * Loads the size that fits a square of size px, cropped to fill it.
     */
    public void loadImageSizes(ArrayList<ImageSize> sizes, int placeholderRes, int size) {
        imageSizes = null;
        load(ImageSize.getDensityUrl(sizes, size), placeholderRes, size, true);
    }

    /**
     * Loads the size that fits the view's own width, now if the view is laid out, else once it
     * is, and again when the width changes. The view keeps what it shows until the image comes.
     */
    public void setImageSizes(ArrayList<ImageSize> sizes) {
        imageSizes = sizes;
        if (getWidth() > 0) {
            loadForWidth(getWidth());
        }
    }

    /**
     * Loads the url as it is, with the placeholder until it comes and if it fails.
     */
    public void loadUrl(String url, int placeholderRes) {
        imageSizes = null;
        load(url, placeholderRes, 0, false);
    }

    /**
     * Loads the size of the photo that fits the width, scaled down to that width with its aspect
     * kept. noFade shows it at once, so a shared-element transition does not catch it fading in.
     */
    public void loadPhoto(Pin.Photo photo, int placeholderRes, int width, boolean noFade) {
        loadPhoto(photo, placeholderRes, width, noFade, Bitmap.Config.ARGB_8888);
    }

    /**
     * loadPhoto for devices before API 21: they have less memory, so the photo is decoded at half
     * the bytes per pixel.
     */
    public void loadPhotoLegacy(Pin.Photo photo, int placeholderRes, int width, boolean noFade) {
        loadPhoto(photo, placeholderRes, width, noFade, Bitmap.Config.RGB_565);
    }

    private void loadPhoto(Pin.Photo photo, int placeholderRes, int width, boolean noFade, Bitmap.Config config) {
        imageSizes = null;
        String url = photo != null ? ImageSize.getDensityUrl(photo.photoSizes, width) : null;
        RequestCreator request = startLoad(url, placeholderRes);
        if (request == null) {
            return;
        }
        if (width > 0) {
            request.resize(width, 0).onlyScaleDown();
        }
        if (noFade) {
            request.noFade();
        }
        request.config(config).into(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (imageSizes != null && w > 0 && w != oldw) {
            loadForWidth(w);
        }
    }

    private void loadForWidth(int width) {
        RequestCreator request = startLoad(ImageSize.getDensityUrl(imageSizes, width), 0);
        if (request != null) {
            request.resize(width, width).centerInside().onlyScaleDown().into(this);
        }
    }

    /**
     * Loads into this view, resized to a size px square unless size is 0; crop fills the square,
     * otherwise the whole image fits inside it.
     */
    protected void load(String url, int placeholderRes, int size, boolean crop) {
        RequestCreator request = startLoad(url, placeholderRes);
        if (request == null) {
            return;
        }
        if (size > 0) {
            request.resize(size, size).onlyScaleDown();
            if (crop) {
                request.centerCrop();
            } else {
                request.centerInside();
            }
        }
        request.into(this);
    }

    /**
     * The request for the url with the placeholder, or null when there is no url, in which case
     * the placeholder is already showing. A placeholder of 0 means none.
     */
    protected RequestCreator startLoad(String url, int placeholderRes) {
        if (TextUtils.isEmpty(url)) {
            Picasso.get().cancelRequest(this);
            showPlaceholder(placeholderRes);
            return null;
        }
        RequestCreator request = Picasso.get().load(url);
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        return request;
    }

    protected void showPlaceholder(int placeholderRes) {
        if (placeholderRes != 0) {
            setImageResource(placeholderRes);
        }
    }
}
