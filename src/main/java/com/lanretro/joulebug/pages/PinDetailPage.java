/*
 * Shows one pin's detail screen as a page that first draws what it can from the pin it was given,
 * then asks the server for the full pin and refreshes itself from the reply. Replies arrive in
 * onComplete and are routed by request id. The pin reply is parsed off the UI thread by a
 * PinLoadTask subclass, which swaps the shared pin field and then fans out into the link, video,
 * bonus, impact and top-friends sections. Background tasks write into the pin and its URL objects,
 * while their onPostExecute steps or runOnUiThread calls update the views. buildLayout must run
 * before loadPinData, because the request is skipped until the layout is set up.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import com.lanretro.joulebug.activity.AllPinLinksActivity;
import com.lanretro.joulebug.activity.AllVideosActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.VideoActivity;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactStats;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinRecord;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.data.PinYouTube;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.ui.ToolbarScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import onboarding.OnboardingOverlay;

import dialogs.DialogUtils;
import helpers.EventParams;
import helpers.PinLoadCallback;
import helpers.SponsorHelper;

import app.multipart.ApiRequests;
import app.multipart.MultipartRequestBuilder;
import app.multipart.PinLoadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import units.ImpactQuantity;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import core.AppState;
import core.AppUtils;

/**
 * Each instance is tied to one pin and one position in PinDetailActivity, and is the listener for
 * its own requests through onComplete and onError. Its getContext must be a PinDetailActivity,
 * since the constructor and several click handlers cast it to that or to Activity.
 */
public class PinDetailPage extends Page {
    /**
     * Default border colour for bonus tiles whose theme colour is null or empty. It is resolved
     * once from resources in the constructor.
     */
    private final int bonusColor;
    private DensityImageView coverPhoto;
    private ToolbarScrollView toolbarScroll;
    private Button buzzButton;
    /**
     * Set by loadPinData so that selectToolbar does not send the pin request a second time.
     */
    private boolean dataRequested;
    private View pinBackground;
    /**
     * Replaced on a background thread by PinLoadTask once the full pin arrives. buildLayout and
     * most other methods read it without a null check, so it must be non-null by the time the
     * layout is built.
     */
    private Pin pin;
    private ImpactConversionContainerPage impactContainer;
    private PinView pinView;
    private HorizontalScrollView bonusScroll;
    /**
     * The four top-friends state views, in this order: follow button, loading, list, empty. The
     * array is filled in buildLayout and stays null until then, and showTopFriendsState treats a
     * null array as nothing to do.
     */
    private View[] topFriendsViews;
    /**
     * URL list carried across a reload. PinLoadTask copies the old pin's non-empty URL list here
     * before it swaps the pin, then puts that list back on the new pin. PinUrlLoadTask takes an
     * empty list as the cue to build the first link preview itself.
     */
    ArrayList<PinURL> pinUrls;
    /**
     * Resolved when the class is first loaded, so AppState.context must already be set by then.
     * buildLayout multiplies the cover photo with this colour.
     */
    public static final int PIN_DETAIL_OVERLAY_COLOR = ContextCompat.getColor(AppState.context, com.ikea.pbj.bl.R.color.pinDetailOverlay);
    /**
     * Compared with PinDetailActivity.currentPinIndex to decide whether to build at once and
     * whether to start the enter transition. It is also added to the request id.
     */
    private int pinIndex;

    /**
     * Starts the video lookup for the pin's first YouTube entry off the UI thread, then shows or
     * hides the video section on the UI thread. The video reply goes to the given listener, not to
     * this task.
     */
    class YoutubeLoadTask extends AsyncTask {
        private final PinLoadListener callback;
        private boolean noYoutube;
        private boolean singleVideo;
        private String apiKey;


        /**
         * callback receives the video reply, and apiKey is passed unchanged to
         * ApiRequests.buildVideoRequest.
         */
        public YoutubeLoadTask(PinLoadListener callback, String apiKey) {
            super();
            this.noYoutube = false;
            this.apiKey = "";
            this.singleVideo = false;
            this.callback = callback;
            this.apiKey = apiKey;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // noYoutube is set in three cases: the list is null or empty, the first entry has no
            // video id, or the request builder returns null. Only the first entry is ever
            // requested.
            if (pin.pinYouTubes != null && pin.pinYouTubes.size() > 0) {
                PinYouTube pinYouTube = pin.pinYouTubes.get(0);
                if (pinYouTube != null && pinYouTube.videoID != null) {
                    MultipartRequestBuilder videoRequest = ApiRequests.buildVideoRequest(pinYouTube.videoID, this.apiKey);
                    if (videoRequest != null) {
                        AppState.getRequestManager().sendRequest(videoRequest, this.callback);
                    } else {
                        this.noYoutube = true;
                    }
                } else {
                    this.noYoutube = true;
                }
                // This is checked even when the first entry was unusable. A list of size 1 sets
                // singleVideo, and a list of size 3 leaves it false.
                if (pin.pinYouTubes.size() <= 1) {
                    this.singleVideo = true;
                }
            } else {
                this.noYoutube = true;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Showing the parent does not fill it. setYoutubeWidget fills it when
            // VideoDataLoadTask parses the reply.
            if (this.noYoutube) {
                hideYoutubeWidget();
            } else {
                findViewById(com.ikea.pbj.bl.R.id.youtube_parent).setVisibility(View.VISIBLE);
            }
            if (this.singleVideo) {
                findViewById(com.ikea.pbj.bl.R.id.youtube_view_all).setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Fills the preview fields of every URL after the first, then enables the view-all button that
     * showPinUrlPreview disabled.
     */
    private class PinUrlPreviewTask extends AsyncTask {
        private int density;


        public PinUrlPreviewTask(int density) {
            super();
            this.density = density;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (pin != null && pin.pinURLs != null) {
                // Starts at index 1 because PinUrlLoadTask handles index 0. A missing name becomes
                // "" and a missing image becomes "". A missing description falls back to the URL
                // itself, so a link with no name or description shows its URL as the description.
                // imageSizes must be non-null.
                for (int i = 1; i < pin.pinURLs.size(); i++) {
                    PinURL pinURL = !pin.pinURLs.isEmpty() ? pin.pinURLs.get(i) : null;
                    if (pinURL != null && pinURL.url != null) {
                        String title = StringUtils.isNotEmpty(pinURL.name) ? pinURL.name : "";
                        String description = StringUtils.isNotEmpty(pinURL.description) ? pinURL.description : "";
                        // density holds the pixel size of 104dp, as computed by the callers, and
                        // is handed to ImageSize.getDensityUrl to pick an image.
                        String imageUrl = !pinURL.imageSizes.isEmpty() ? ImageSize.getDensityUrl(pinURL.imageSizes, this.density) : "";
                        if (description.isEmpty()) {
                            description = pinURL.url;
                        }
                        pinURL.linkPageTitle = title;
                        pinURL.linkPageDescription = description;
                        pinURL.linkPageImage = imageUrl;
                    }
                }
                return Boolean.TRUE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            enableViewAllLinks();
        }
    }


    /**
     * Builds the preview fields for the pin's first URL, but only when no URL list was carried
     * over from the previous pin. It then always shows the link preview section.
     */
    class PinUrlLoadTask extends AsyncTask {
        private ArrayList<PinURL> urls;
        private int density;


        /**
         * A null list is replaced with an empty one, which makes doInBackground build the first
         * preview.
         */
        public PinUrlLoadTask(ArrayList<PinURL> urls, int density) {
            super();
            this.urls = new ArrayList<>();
            if (urls != null) {
                this.urls = urls;
            }
            this.density = density;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // When URLs were carried over, their fields are left as they are. Otherwise the first
            // URL gets the same fallbacks as in PinUrlPreviewTask: empty name and image become "",
            // and an empty description becomes the URL.
            if (this.urls.isEmpty()) {
                PinURL pinURL = null;
                if (pin.pinURLs != null && !pin.pinURLs.isEmpty()) {
                    pinURL = pin.pinURLs.get(0);
                }
                if (pinURL != null && pinURL.url != null) {
                    String title = StringUtils.isNotEmpty(pinURL.name) ? pinURL.name : "";
                    String description = StringUtils.isNotEmpty(pinURL.description) ? pinURL.description : "";
                    String imageUrl = !pinURL.imageSizes.isEmpty() ? ImageSize.getDensityUrl(pinURL.imageSizes, this.density) : "";
                    if (description.isEmpty()) {
                        description = pinURL.url;
                    }
                    pinURL.linkPageTitle = title;
                    pinURL.linkPageDescription = description;
                    pinURL.linkPageImage = imageUrl;
                }
                return Boolean.TRUE;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            showPinUrlPreview();
        }

    }

    /**
     * Posts the hide to the activity's UI thread, so onError, setYoutubeWidget and the tasks can
     * all call it. getContext must be an Activity.
     */
    private void hideYoutubeWidget() {
        ((Activity) getContext()).runOnUiThread(
                () -> hideYoutubeParent());
    }

    /**
     * Fills the link card from the first URL and decides how the view-all button behaves. It is
     * called on the UI thread from PinUrlLoadTask.onPostExecute, after the first URL's preview
     * fields have had their chance to be filled.
     */
    private void showPinUrlPreview() {
        findViewById(com.ikea.pbj.bl.R.id.links_loading_layout).setVisibility(View.GONE);
        // pinURLs must be non-null here. An empty list hides the whole link preview and ends the
        // method.
        findViewById(com.ikea.pbj.bl.R.id.preview_link_container).setVisibility(this.pin.pinURLs.isEmpty() ? View.GONE : View.VISIBLE);
        if (this.pin.pinURLs.isEmpty()) {
            return;
        }
        // With more than one URL, the view-all button stays disabled until PinUrlPreviewTask has
        // filled the rest. With exactly one URL, the button is removed from the layout.
        if (this.pin.pinURLs.size() > 1) {
            findButton(com.ikea.pbj.bl.R.id.links_view_all).setEnabled(false);
            new PinUrlPreviewTask(AppUtils.dpToPx(104.0f, this.getResources().getDisplayMetrics())).execute();
        } else {
            findButton(com.ikea.pbj.bl.R.id.links_view_all).setVisibility(View.GONE);
        }
        PinURL pinURL = this.pin.pinURLs.get(0);
        // The card is left unfilled when both the title and the description are empty. For
        // example, an entry with a null url never gets these fields from the load tasks here.
        if (TextUtils.isEmpty(pinURL.linkPageTitle) && TextUtils.isEmpty(pinURL.linkPageDescription)) {
            return;
        }
        findTextView(com.ikea.pbj.bl.R.id.pin_url_title).setText(pinURL.linkPageTitle);
        findTextView(com.ikea.pbj.bl.R.id.pin_url_description).setText(pinURL.linkPageDescription);
        ImageView localLinkIcon = findViewById(com.ikea.pbj.bl.R.id.links_view_local_icon);
        // community must be non-null. A non-empty community id shows the local icon.
        if (StringUtils.isNotEmpty(pinURL.community.id)) {
            localLinkIcon.setVisibility(View.VISIBLE);
        }
        DensityImageView urlImage = findViewById(com.ikea.pbj.bl.R.id.pin_url_image);
        urlImage.loadUrl(pinURL.linkPageImage, com.ikea.pbj.bl.R.drawable.base_link);

        DensityImageView sponsorImage = findViewById(com.ikea.pbj.bl.R.id.pin_url_sponsor_image);
        SponsorHelper.loadSponsorImage(pin, pinURL, sponsorImage);

        TextView linksLabel = findViewById(com.ikea.pbj.bl.R.id.links_text);
        if (linksLabel != null) {
            // Index 0 of getCompoundDrawables is the left drawable. It is tinted with the inactive
            // icon colour and set back on the label.
            Drawable icon = AppUtils.tintDrawable(linksLabel.getCompoundDrawables()[0], getContext(), com.ikea.pbj.bl.R.color.ic_dark_inactive);
            linksLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        // Only a link with a URL gets a click handler, so openSponsorLink never parses a null URL
        // from here.
        if (pinURL.url != null) {
            View linkContainer = findViewById(com.ikea.pbj.bl.R.id.link);
            linkContainer.setVisibility(View.VISIBLE);
            linkContainer.setOnClickListener(view -> {
                this.openSponsorLink(pinURL, view);
            });
        }
    }


    /**
     * Parses the full pin reply in the background and swaps it into the page. On the UI thread it
     * then either calls onLoaded or shows the private overlay. onLoaded comes from PinLoadCallback
     * and is supplied by subclasses; onComplete uses PinFinishedHandler.
     */
    abstract class PinLoadTask extends AsyncTask implements PinLoadCallback {
        private String response;


        public PinLoadTask(String response) {
            super();

            this.response = response;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // If the reply does not parse, or it holds no pins, the current pin is kept, and
            // onPostExecute still runs against it.
            Pin loadedPin = AppUtils.fromJson(Pin.class, response, false);
            if (loadedPin != null && !loadedPin.response.pins.isEmpty()) {
                // The old pin's pinURLs must be non-null whenever pin is set. For example, an old
                // pin with 2 URLs leaves those 2 in pinUrls, and the new pin gets them back if its
                // visibility is "full".
                ArrayList<PinURL> previousUrls = pin != null && !pin.pinURLs.isEmpty() ? pin.pinURLs : new ArrayList<>();
                pin = loadedPin.response.pins.get(0);
                pinUrls = previousUrls;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only "full" visibility calls onLoaded. Any other level, null too, hides the detail
            // container and shows the private overlay, matching what buildLayout does.
            if ("full".equals(pin.maxVisibilityLevel)) {
                if (!pinUrls.isEmpty()) {
                    pin.pinURLs = pinUrls;
                }
                onLoaded("pin_finished");
            } else {
                findViewById(com.ikea.pbj.bl.R.id.pin_detail_container).setVisibility(View.GONE);
                findViewById(com.ikea.pbj.bl.R.id.private_pin_overlay).setVisibility(View.VISIBLE);
            }
            pinView.setRingProgress(pin);
            if (pin.headlinePhoto != null && pin.headlinePhoto.photoAuthorName != null) {
                String credit = getResources().getString(com.ikea.pbj.bl.R.string.copyright) + pin.headlinePhoto.photoAuthorName;
                findTextView(com.ikea.pbj.bl.R.id.photoAuthorText).setText(credit);
            }
        }
    }

    /**
     * Parses a video reply in the background and fills the video card on the UI thread. If the
     * result is not a VideoData, for example a failed parse, nothing changes.
     */
    private class VideoDataLoadTask extends AsyncTask {
        private final String response;

        public VideoDataLoadTask(String response) {
            super();
            this.response = response;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return AppUtils.fromJson(VideoData.class, response, true);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof VideoData) {
                setYoutubeWidget((VideoData) result);
            }
        }
    }


    /**
     * Picasso holds Targets only weakly, so this array keeps each bonus image target reachable
     * until its bitmap arrives. The five slots start null, and loadBonusImage fills a slot per
     * bonus image, growing the array past the fifth.
     */
    private Target[] bonusTargets = new Target[5];

    // Starts the postponed shared-element transition once this page is about to be drawn
    private void startTransitionWhenReady() {
        // Runs only when AppState reports transitions enabled, and then registers the listener
        // only on the page at the activity's current index.
        if (AppState.isTransitionsEnabled()) {
            // Shared-element names are set on every page while transitions are on, not only on the
            // current one.
            tagSharedElements();
            if (PinDetailActivity.currentPinIndex == this.pinIndex) {
                // The listener removes itself on the first pre-draw, so the postponed enter
                // transition starts once, just before the page's first frame. Returning true lets
                // that frame draw.
                pinBackground.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                pinBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                                ActivityCompat.startPostponedEnterTransition((Activity) getContext());
                                return true;
                            }
                        });
            }

        }
    }

    /**
     * Gives the title, the pin view and the cover photo one string each, used as both tag and
     * transition name: a prefix, then the pin id, then PinActivity.TRANSITION_SUFFIX. For example,
     * pin id 42 gives "pin_title42" followed by the suffix. Nothing is set while pin is null.
     */
    private void tagSharedElements() {
        if (pin == null) {
            return;
        }
        findViewById(com.ikea.pbj.bl.R.id.pin_title).setTag("pin_title" + pin.id + PinActivity.TRANSITION_SUFFIX);
        pinView.setTag("pin_view" + pin.id + PinActivity.TRANSITION_SUFFIX);
        coverPhoto.setTag("pin_cover_photo" + pin.id + PinActivity.TRANSITION_SUFFIX);

        ViewCompat.setTransitionName(findViewById(com.ikea.pbj.bl.R.id.pin_title), "pin_title" + pin.id + PinActivity.TRANSITION_SUFFIX);
        ViewCompat.setTransitionName(pinView, "pin_view" + pin.id + PinActivity.TRANSITION_SUFFIX);
        ViewCompat.setTransitionName(coverPhoto, "pin_cover_photo" + pin.id + PinActivity.TRANSITION_SUFFIX);
    }

    /**
     * Called from PinUrlPreviewTask.onPostExecute once every extra link has its preview fields. It
     * re-enables the button disabled in showPinUrlPreview and sends taps to the all-links screen.
     */
    private void enableViewAllLinks() {
        final Button viewAllButton = findButton(com.ikea.pbj.bl.R.id.links_view_all);
        viewAllButton.setEnabled(true);
        viewAllButton.setOnClickListener(view -> this.openAllPinLinks(view));
    }

    /**
     * slot is the index in bonusTargets and sizePx the image size in px. small passes 160 instead
     * of 50 as the last-but-one argument. A failed load leaves the placeholder drawable.
     */
    private void loadBonusImage(int slot, int sizePx, boolean small, final RoundedImageView imageView, ArrayList<ImageSize> imageSizes) {
        if (slot >= this.bonusTargets.length) {
            this.bonusTargets = Arrays.copyOf(this.bonusTargets, slot + 1);
        }
        // The Target is stored before loadTarget starts, so it stays reachable for the whole load.
        // Each populateBonuses call numbers slots from 0 again, which replaces the targets of an
        // earlier call.
        this.bonusTargets[slot] = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        imageView.loadTarget(this.bonusTargets[slot], imageSizes, com.ikea.pbj.bl.R.drawable.base_impact_bonus, com.ikea.pbj.bl.R.color.transparent, 2, small ? 160 : 50, sizePx);
    }

    /**
     * Rebuilds the bonus strip from pin.contentBonuses. It returns early, leaving the strip as it
     * was, when the pin is null or has no bonuses. PinFinishedHandler runs it on the UI thread
     * after the full pin is loaded.
     */
    final void populateBonuses() {
        if (pin == null) {
            return;
        }
        if (pin.contentBonuses == null || pin.contentBonuses.isEmpty()) {
            return;
        }
        ((RelativeLayout) bonusScroll.getParent()).setVisibility(View.VISIBLE);
        ViewGroup bonusContainer = findViewById(com.ikea.pbj.bl.R.id.bonus_container);
        // Clearing first keeps a second call from duplicating tiles. The loading view stays
        // visible while the tiles are built and is hidden at the end.
        bonusContainer.removeAllViewsInLayout();
        findViewById(com.ikea.pbj.bl.R.id.bonus_points_loading).setVisibility(View.VISIBLE);
        int bonusTargetCount = 0;
        for (Pin.ActionBonus actionBonus : pin.contentBonuses) {
            // Null bonuses and bonuses worth zero or less get no tile. Values are shown rounded,
            // so 12.6 shows "13" and 12.4 shows "12". name must be non-null for toUpperCase.
            if (actionBonus == null || actionBonus.bonusValue <= 0.0) {
                continue;
            }

            View bonusView = ((Activity) getContext()).getLayoutInflater().inflate(com.ikea.pbj.bl.R.layout.buzz_detail_bonus, null);
            if (bonusView == null) {
                continue;
            }

            TextView bonusLabel = bonusView.findViewById(com.ikea.pbj.bl.R.id.bonus_label);
            if (bonusLabel != null) {
                bonusLabel.setText(actionBonus.name.toUpperCase());
            }

            TextView bonusPoints = bonusView.findViewById(com.ikea.pbj.bl.R.id.bonus_point_amount);
            if (bonusPoints != null) {
                bonusPoints.setText(String.valueOf(Math.round(actionBonus.bonusValue)));
            }
            // Screens 400 px wide or less count as small. That flag picks 160 instead of 50 for
            // the image and border calls below.
            boolean smallScreen = getContext().getResources().getDisplayMetrics().widthPixels <= 400;
            RoundedImageView bonusBackground = bonusView.findViewById(com.ikea.pbj.bl.R.id.bonus_background_image);
            if (bonusBackground != null && actionBonus.backgroundImage != null) {
                this.loadBonusImage(bonusTargetCount, AppUtils.dpToPx(75.0F, getResources().getDisplayMetrics()), smallScreen, bonusBackground, actionBonus.backgroundImage);
                // The counter advances only for bonuses with a background image, so slots stay
                // contiguous. For example, three bonuses where only the first and third have
                // images use slots 0 and 1.
                bonusTargetCount++;
            }
            RoundedImageView bonusColor = bonusView.findViewById(com.ikea.pbj.bl.R.id.bonus_background_image_color);
            // A null or empty themeColor uses the default bonusColor. Otherwise "ff8800" gets a
            // leading "#", and "#ff8800" is parsed as it is. A value Color.parseColor rejects is
            // logged, and no border colour is set for that tile.
            if (bonusColor != null && StringUtils.isEmpty(actionBonus.themeColor)) {
                bonusColor.setBorderColor(this.bonusColor, com.ikea.pbj.bl.R.color.transparent, 2, smallScreen ? 160 : 50);
            } else if (bonusColor != null) {
                if (actionBonus.themeColor != null && !actionBonus.themeColor.isEmpty()) {
                    try {
                        if (!actionBonus.themeColor.contains("#")) {
                            int formattedColor = Color.parseColor("#" + actionBonus.themeColor);
                            bonusColor.setBorderColor(formattedColor, com.ikea.pbj.bl.R.color.transparent, 2, smallScreen ? 160 : 50);
                        } else {
                            bonusColor.setBorderColor(Color.parseColor(actionBonus.themeColor), com.ikea.pbj.bl.R.color.transparent, 2, smallScreen ? 160 : 50);
                        }
                    } catch (IllegalArgumentException exception) {
                        AppState.logException(exception);
                    }
                } else {
                    bonusColor.setBorderColor(this.bonusColor, com.ikea.pbj.bl.R.color.transparent, 2, smallScreen ? 160 : 50);
                }
            }

            // Name and description are captured for the tap dialog, which shows them with an OK
            // button.
            final String name = actionBonus.name;
            final String bonusDescription = actionBonus.description;
            bonusView.setOnClickListener(view -> {
                this.showBonusInfo(name, bonusDescription, view);
            });
            bonusContainer.addView(bonusView);
        }

        // When the tiles fit without scrolling, the container is centred horizontally. Its layout
        // params must be FrameLayout.LayoutParams for this cast.
        if (!AppUtils.isScrollable(this.bonusScroll)) {
            FrameLayout.LayoutParams bonusParams = (FrameLayout.LayoutParams) bonusContainer.getLayoutParams();
            bonusParams.gravity = Gravity.CENTER_HORIZONTAL;
            bonusContainer.setLayoutParams(bonusParams);
        }
        findViewById(com.ikea.pbj.bl.R.id.bonus_points_loading).setVisibility(View.GONE);
    }


    /**
     * Lists leaderboard entries for people the current user follows, plus the user's own entry,
     * then shows either the list or the empty state. The own entry is matched by comparing item.id
     * with String.valueOf(currentUser.id), so item.id must be non-null. The section label is made
     * visible in every case.
     */
    private void populateTopFriends() {
        if (AppState.currentUser != null && pin.pinLeaderboard != null && !pin.pinLeaderboard.isEmpty()) {
            ViewGroup topFriends = findViewById(com.ikea.pbj.bl.R.id.top_friends);
            topFriends.removeAllViews();
            for (JBLeader jbLeader : pin.pinLeaderboard) {
                if (jbLeader.item != null) {
                    if (AppState.currentUser.isFollowingUser(jbLeader.item.id) || jbLeader.item.id.equals(String.valueOf(AppState.currentUser.id))) {
                        View topFriendView = View.inflate(getContext(), com.ikea.pbj.bl.R.layout.top_buzz_item, null);
                        TextView friendCount = topFriendView.findViewById(com.ikea.pbj.bl.R.id.friend_count);

                        DensityImageView friendImage = topFriendView.findViewById(com.ikea.pbj.bl.R.id.friend_image);
                        friendImage.loadImageSizes(jbLeader.item.imageSizes, com.ikea.pbj.bl.R.drawable.content_pic_profile,
                                AppUtils.dpToPx(62.0f, getResources().getDisplayMetrics()));

                        if (friendCount != null) {
                            // Counts are clamped for display: 150 shows "99+", -3 shows "0" and 42
                            // shows "42". bringToFront keeps the badge above the friend image.
                            int buzzCount = jbLeader.item.buzzes;

                            if (buzzCount > 99) {
                                friendCount.setText("99+");
                            } else if (buzzCount < 0) {
                                friendCount.setText("0");
                            } else {
                                friendCount.setText(Integer.toString(buzzCount));
                            }

                            friendCount.bringToFront();
                        }

                        topFriendView.setOnClickListener(view -> this.openFriendProfile(jbLeader, view));
                        topFriends.addView(topFriendView);
                    }
                }
            }

            // Zero matches gives the empty state even when the leaderboard had entries, for
            // example when none of them are followed.
            if (topFriends.getChildCount() == 0) {
                showTopFriendsState(com.ikea.pbj.bl.R.id.no_top_friends);
            } else {
                showTopFriendsState(com.ikea.pbj.bl.R.id.top_friends_container);
            }
        } else {
            showTopFriendsState(com.ikea.pbj.bl.R.id.no_top_friends);
        }

        findViewById(com.ikea.pbj.bl.R.id.top_friends_label).setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the view whose id matches and hides the rest. An id that is not in the array
     * hides all four. It returns quietly before buildLayout has filled the array, or when there is
     * no context.
     */
    private void showTopFriendsState(int id) {
        if (this.topFriendsViews == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }

        for (View view : topFriendsViews) {
            if (view == null) {
                continue;
            }

            int visibility = view.getId() == id ? View.VISIBLE : View.GONE;
            view.setVisibility(visibility);
        }
    }

    /**
     * Builds a Profile from the leader's id, the profile string and -1. Request code 199 is shared
     * with openFindFriends.
     */
    private void openFriendProfile(JBLeader jbLeader, View view) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("profile_key", new Profile(jbLeader.item.id, getResources().getString(com.ikea.pbj.bl.R.string.profile), -1));
        ((Activity) getContext()).startActivityForResult(intent, 199);
    }

    private void showSpinnerInfo(View view) {
        DialogUtils.createDialog(this.getContext()).show();
    }

    private void showNoTopFriends() {
        showTopFriendsState(com.ikea.pbj.bl.R.id.no_top_friends);
    }

    private void openFindFriends(View view) {
        Intent intent = new Intent(getContext(), FindFriendsActivity.class);
        ((Activity) getContext()).startActivityForResult(intent, 199);
    }

    /**
     * This can end in three ways. With no user, or a user who follows someone, it calls
     * populateTopFriends. A user following nobody on a leaderboard with entries also gets
     * populateTopFriends, which can then match only the user's own entry. A user following nobody
     * with no entries gets the follow-people button, wired to find friends. following must be
     * non-null.
     */
    private void loadTopFriendsSection() {
        if (AppState.currentUser == null || !AppState.currentUser.following.isEmpty()
                || pin.pinLeaderboard == null || pin.pinLeaderboard.isEmpty()) {
            if (AppState.currentUser == null || !AppState.currentUser.following.isEmpty()) {
                populateTopFriends();
                return;
            }

            // This state also makes the label visible, because populateTopFriends, which normally
            // does that, is not called on this path.
            showTopFriendsState(com.ikea.pbj.bl.R.id.follow_people_button);
            Button findFriendsButton = findViewById(com.ikea.pbj.bl.R.id.follow_people_button);
            if (findFriendsButton != null) {
                findFriendsButton.setOnClickListener(v -> openFindFriends(v));
            }

            findViewById(com.ikea.pbj.bl.R.id.top_friends_label).setVisibility(View.VISIBLE);
            return;
        }

        populateTopFriends();
    }

    private void hideYoutubeParent() {
        findViewById(com.ikea.pbj.bl.R.id.youtube_parent).setVisibility(View.GONE);
    }


    /**
     * Tracks "linkView" with the sponsor id and the URL before opening the URL with ACTION_VIEW.
     * The URL must be non-null for Uri.parse.
     */
    private void openSponsorLink(PinURL pinURL, View view) {
        EventParams eventParams = new EventParams(this.pin);
        eventParams.put("sponsorID", pinURL.sponsorId);
        eventParams.put("contentURL", pinURL.url);
        AppState.trackEvent("linkView", eventParams);
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pinURL.url)));
    }

    /**
     * The whole pin goes in the "mPinDetailData" extra. This compiles only because Pin is
     * Serializable or Parcelable.
     */
    private void openAllPinLinks(View view) {
        Intent allPins = new Intent(getContext(), AllPinLinksActivity.class);
        allPins.putExtra("mPinDetailData", this.pin);
        getContext().startActivity(allPins);
    }

    /**
     * Fills the video card from the first item of the reply. A null reply, an empty item list or a
     * null first item hides the section instead. pin.pinYouTubes must be non-null whenever pin is
     * set.
     */
    private void setYoutubeWidget(VideoData youtubeVideo) throws StringIndexOutOfBoundsException {
        if (youtubeVideo != null && youtubeVideo.items != null && youtubeVideo.items.size() != 0) {
            VideoData.VideoItem videoItem = youtubeVideo.items.get(0);
            if (videoItem == null) {
                hideYoutubeWidget();
                return;
            }
            // The loading layout is shown while the fields are set and hidden again right after
            // the thumbnail load is requested.
            View previewLoadingLayout = findViewById(com.ikea.pbj.bl.R.id.preview_loading_layout);
            previewLoadingLayout.setVisibility(View.VISIBLE);
            findViewById(com.ikea.pbj.bl.R.id.preview_layout).setVisibility(View.VISIBLE);

            PinYouTube pinYouTube = this.pin == null || this.pin.pinYouTubes.isEmpty() ? null : this.pin.pinYouTubes.get(0);
            // Duration text, and the local icon with it, are set only when the item has a
            // duration. The icon appears when the pin's first video has a non-empty community id.
            if (videoItem.contentDetails != null && videoItem.contentDetails.duration != null) {
                TextView videoLength = findTextView(com.ikea.pbj.bl.R.id.video_length);
                videoLength.setText(AppUtils.formatVideoDuration((Activity) getContext(), videoItem));
                ImageView youtubeLocalIcon = findViewById(com.ikea.pbj.bl.R.id.youtube_local_icon);
                if (pinYouTube != null && pinYouTube.community.id != null && !pinYouTube.community.id.isEmpty()) {
                    youtubeLocalIcon.setVisibility(View.VISIBLE);
                }
            }

            DensityImageView previewImage = findViewById(com.ikea.pbj.bl.R.id.youtube_preview);
            if (videoItem.snippet != null && videoItem.snippet.thumbnails != null && videoItem.snippet.thumbnails.high != null) {
                previewImage.loadUrl(videoItem.snippet.thumbnails.high.url, com.ikea.pbj.bl.R.drawable.bg_btn_clear);
            }
            previewLoadingLayout.setVisibility(View.GONE);

            if (videoItem.snippet != null && videoItem.snippet.title != null) {
                TextView videoTitle = findTextView(com.ikea.pbj.bl.R.id.video_title);
                videoTitle.setText(videoItem.snippet.title);
            }

            // The card is tappable only when the item has embed HTML. View-all is wired only for
            // more than one video, which matches YoutubeLoadTask hiding the button for a single
            // one.
            if (videoItem.player != null && videoItem.player.embedHtml != null) {
                View youtubeLayout = findViewById(com.ikea.pbj.bl.R.id.youtube_layout);
                if (youtubeLayout != null) {
                    youtubeLayout.setVisibility(View.VISIBLE);
                    youtubeLayout.setOnClickListener(view -> this.openVideo(videoItem, view));
                    if (this.pin.pinYouTubes.size() > 1) {
                        findViewById(com.ikea.pbj.bl.R.id.youtube_view_all).setOnClickListener(view -> this.openAllVideos(view));
                    }

                    TextView youtubeLabel = findViewById(com.ikea.pbj.bl.R.id.youtube_label);
                    if (youtubeLabel != null) {
                        Drawable icon = AppUtils.tintDrawable(youtubeLabel.getCompoundDrawables()[0], getContext(), com.ikea.pbj.bl.R.color.ic_dark_inactive);
                        youtubeLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    }
                }
            }
        } else {
            hideYoutubeWidget();
        }
    }

    private void setupTarget(final RoundedImageView imageView) {
        new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    /**
     * The id and title extras are added only when they are non-empty, so VideoActivity can start
     * without them. The "videoView" event is tracked after the start call, with the video id as
     * contentURL.
     */
    private void openVideo(VideoData.VideoItem videoItem, View parentView) {
        Intent videoIntent = new Intent(this.getContext(), VideoActivity.class);
        if (StringUtils.isNotEmpty(videoItem.id)) {
            videoIntent.putExtra("videoid", videoItem.id);
        }
        if (videoItem.snippet != null && StringUtils.isNotEmpty(videoItem.snippet.title)) {
            videoIntent.putExtra("name", videoItem.snippet.title);
        }
        getContext().startActivity(videoIntent);
        EventParams eventParams = new EventParams(this.pin);
        eventParams.put("contentURL", videoItem.id);
        AppState.trackEvent("videoView", eventParams);
    }

    private void openAllVideos(View view) {
        Intent allVideos = new Intent(this.getContext(), AllVideosActivity.class);
        // The whole pin goes in the "mYouTube" extra, so the next screen reads the video list from
        // it.
        allVideos.putExtra("mYouTube", this.pin);
        getContext().startActivity(allVideos);
    }

    /**
     * Opens the share screen for a result with request code 193. Nothing happens while pin is
     * null. buildLayout attaches this only when the pin is eligible.
     */
    private void sharePin(View view) {

        Intent shareIntent = new Intent(this.getContext(), ShareBuzzActivity.class);
        final int SHARE_BUZZ_ACTIVITY = 193;
        if (this.pin != null) {
            shareIntent.putExtra("pin", this.pin);
            ((Activity) this.getContext()).startActivityForResult(shareIntent, SHARE_BUZZ_ACTIVITY);
        }
    }

    private void showBonusInfo(String title, String description, View view) {
        DialogUtils.showDialog(getContext(), title, description, getResources().getString(com.ikea.pbj.bl.R.string.ok), null, null);
    }

    /**
     * Stores the pin id under "current_pin". The request id is 4832 plus the index, so index 2
     * gives 4834, and onComplete folds any id of 4832 or more back to 4832. While the activity's
     * transition is not ready, only the current page builds at once. Other pages get a full-size
     * progress view and wait for selectToolbar.
     */
    public PinDetailPage(Context context, Pin pin, int index) {
        super(context);
        this.bonusColor = ContextCompat.getColor(this.getContext(), com.ikea.pbj.bl.R.color.bonusColor);

        this.pinUrls = new ArrayList<>();
        this.pin = pin;
        if (pin != null) {
            AppState.putString("current_pin", pin.id);
        }
        this.pinIndex = index;
        this.setRequestID(4832 + index);
        if (!((PinDetailActivity) this.getContext()).transitionReady && PinDetailActivity.currentPinIndex != this.pinIndex) {
            View progressBar = View.inflate(this.getContext(), com.ikea.pbj.bl.R.layout.progress_layout, null);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.addView(progressBar);
        } else {
            this.buildLayout();
            loadPinData();
        }
    }


    /**
     * Sends the pin request with this page as listener and shows the loading state of top friends.
     * It does nothing until the layout is set up, so a page still showing its progress view sends
     * no request.
     */
    public void loadPinData() {
        if (!this.isLayoutSetup()) {
            return;
        }

        this.dataRequested = true;
        MultipartRequestBuilder request = ApiRequests.buildBuzzRequest(this.pin.id, this.getRequestID());
        AppState.getRequestManager().sendRequest(request, this);
        showTopFriendsState(com.ikea.pbj.bl.R.id.top_friends_loading);
    }

    /**
     * Runs once, and later calls return at once. removeAllViews drops the progress view added by
     * the constructor. pin, its eligibility and its headline data must be present, since they are
     * read without null checks.
     */
    @Override
    public void buildLayout() {
        if (this.isLayoutSetup()) {
            return;
        }
        this.removeAllViews();
        this.addView(View.inflate(this.getContext(), com.ikea.pbj.bl.R.layout.buzz_detail_page, null));
        this.pinBackground = this.findViewById(com.ikea.pbj.bl.R.id.pin_background);
        this.toolbarScroll = this.findViewById(com.ikea.pbj.bl.R.id.bonus_scrollview);
        this.bonusScroll = this.findViewById(com.ikea.pbj.bl.R.id.pin_bonus_scroll_container);
        int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        this.coverPhoto = this.findViewById(com.ikea.pbj.bl.R.id.pin_cover_photo);
        // MULTIPLY blends the cover photo with the overlay colour, so the photo is darkened toward
        // it.
        this.coverPhoto.setColorFilter(PIN_DETAIL_OVERLAY_COLOR, PorterDuff.Mode.MULTIPLY);
        this.pinView = this.findViewById(com.ikea.pbj.bl.R.id.pin_item);
        this.impactContainer = this.findViewById(com.ikea.pbj.bl.R.id.impact_conversion_container_page);
        this.buzzButton = this.findButton(com.ikea.pbj.bl.R.id.buzz_button);
        this.startTransitionWhenReady();
        this.topFriendsViews = new View[]{this.findViewById(com.ikea.pbj.bl.R.id.follow_people_button), this.findViewById(com.ikea.pbj.bl.R.id.top_friends_loading), this.findViewById(com.ikea.pbj.bl.R.id.top_friends_container), this.findViewById(com.ikea.pbj.bl.R.id.no_top_friends)};
        this.findTextView(com.ikea.pbj.bl.R.id.pin_title).setText(pin.name);
        // API 21 and newer use loadPhoto, and older versions use loadPhotoLegacy, with the same
        // arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.coverPhoto.loadPhoto(this.pin.headlinePhoto, com.ikea.pbj.bl.R.drawable.base_icon_mosaic, widthPixels, true);
        } else {
            this.coverPhoto.loadPhotoLegacy(this.pin.headlinePhoto, com.ikea.pbj.bl.R.drawable.base_icon_mosaic, widthPixels, true);
        }

        this.pinView.image.setImageSizes(this.pin.imageSizes);
        this.pinView.setRingProgress(this.pin);
        this.pinView.setVisibility(View.VISIBLE);
        this.pinView.image.setAlpha(1.0F);
        SponsorHelper.setupSponsor(this.pin, this.pinView.sponsorView, (BaseActivity) this.getContext());
        Pin.BuzzStatus eligibility = this.pin.eligibility;
        // An eligible pin gets the share handler and a light icon. Otherwise the button shows the
        // short reason, is disabled, and gets the inactive tint.
        if (eligibility.eligible) {
            this.buzzButton.setOnClickListener(view -> sharePin(view));
            Drawable icon = AppUtils.tintDrawable(this.buzzButton.getCompoundDrawables()[0], this.getContext(), com.ikea.pbj.bl.R.color.ic_light);
            this.buzzButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else {
            this.buzzButton.setText(eligibility.shortReason);
            this.buzzButton.setEnabled(false);
            Drawable icon = AppUtils.tintDrawable(this.buzzButton.getCompoundDrawables()[0], this.getContext(), com.ikea.pbj.bl.R.color.ic_light_inactive);
            this.buzzButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        Toolbar toolbar = ((Activity) this.getContext()).findViewById(com.ikea.pbj.bl.R.id.toolbar);
        if (toolbar != null) {
            this.toolbarScroll.setToolbar(toolbar);
        }

        // While the activity's transition is not ready, this page starts with its toolbar scroll
        // already selected.
        if (this.getContext() instanceof PinDetailActivity && !((PinDetailActivity) this.getContext()).transitionReady) {
            this.toolbarScroll.setIsSelected(true);
        }

        if (toolbar != null) {
            // Only the first TextView child of the toolbar follows the scroll, and the break stops
            // the search there.
            for (int i = 0; i < toolbar.getChildCount(); ++i) {
                if (toolbar.getChildAt(i) != null && toolbar.getChildAt(i) instanceof TextView) {
                    this.toolbarScroll.addScrollTarget(toolbar.getChildAt(i));
                    break;
                }
            }

            // Adds a status-bar-height strip pinned top-left. It starts at the toolbar's alpha and
            // is linked to the scroll.
            View statusBarView = new View(this.getContext());
            statusBarView.setBackgroundColor(this.getResources().getColor(com.ikea.pbj.bl.R.color.primaryColor));
            statusBarView.setAlpha(toolbar.getAlpha());
            statusBarView.setMinimumHeight(AppUtils.getStatusBarHeight(this.getContext()));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.height = AppUtils.getStatusBarHeight(this.getContext());
            this.addView(statusBarView, layoutParams);
            this.toolbarScroll.addScrollTarget(statusBarView);
        }

        String onboardingKey = "onboarding_buzz_pin";
        SharedPreferences sharedPreferences = AppState.getPrefs();
        // The overlay is shown each time the preference is false. Nothing in this method writes
        // the preference.
        if (!sharedPreferences.getBoolean(onboardingKey, false)) {
            OnboardingOverlay onboardingOverlay = new OnboardingOverlay(onboardingKey, "round_rect", 12.0F, this.getResources().getString(com.ikea.pbj.bl.R.string.onboarding_buzz_pin));
            onboardingOverlay.setPosition(8);
            OverlayActivity.show((Activity) this.getContext(), this.buzzButton, onboardingOverlay);
        }

        String visibilityLevel = this.pin.maxVisibilityLevel;
        // Only "full" visibility fills the description, parsed as HTML, and the challenge
        // indicators. Any other level, null included, hides the detail container and shows the
        // private overlay.
        if (visibilityLevel != null && visibilityLevel.equals("full")) {
            this.findTextView(com.ikea.pbj.bl.R.id.buzz_description).setText(Html.fromHtml(this.pin.description));
            TextView bonusPointsText = this.findViewById(com.ikea.pbj.bl.R.id.bonus_points_text);
            if (bonusPointsText != null) {
                Drawable icon = AppUtils.tintDrawable(bonusPointsText.getCompoundDrawables()[0], this.getContext(), com.ikea.pbj.bl.R.color.ic_dark_inactive);
                bonusPointsText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            TextView topFollowersText = this.findViewById(com.ikea.pbj.bl.R.id.top_followers_text);
            if (topFollowersText != null) {
                Drawable icon = AppUtils.tintDrawable(topFollowersText.getCompoundDrawables()[0], this.getContext(), com.ikea.pbj.bl.R.color.ic_dark_inactive);
                topFollowersText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            ArrayList<Challenge> challenges = ChallengeDataManager.activeChallengesForPinId(this.pin.id);
            Challenge firstChallenge;
            // Three challenges give the first name, a space and the plural string formatted with
            // 2. Two challenges give the singular string formatted with 1. One challenge gives the
            // name alone with the single-challenge subtext.
            if (challenges != null && challenges.size() > 0) {
                this.findViewById(com.ikea.pbj.bl.R.id.challenge_indicator_container).setVisibility(View.VISIBLE);
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int overlapMargin = AppUtils.dpToPx(-8.0F, this.getResources().getDisplayMetrics());
                int iconSize = AppUtils.dpToPx(24.0F, this.getResources().getDisplayMetrics());
                LinearLayout indicatorContainer = this.findViewById(com.ikea.pbj.bl.R.id.challenge_indicator_container);
                TextView titleView = this.findViewById(com.ikea.pbj.bl.R.id.challenge_indicators_title);
                TextView subtextView = this.findViewById(com.ikea.pbj.bl.R.id.challenge_indicators_subtext);
                if (challenges.size() > 1) {
                    subtextView.setText(com.ikea.pbj.bl.R.string.action_counts_toward_challenges);
                    firstChallenge = challenges.get(0);
                    String firstName = firstChallenge.name;
                    if (challenges.size() > 2) {
                        titleView.setText(firstName.concat(" ").concat(this.getContext().getString(com.ikea.pbj.bl.R.string.multiple_challenges_on_action_plural, challenges.size() - 1)));
                    } else {
                        titleView.setText(firstName.concat(" ").concat(this.getContext().getString(com.ikea.pbj.bl.R.string.multiple_challenges_on_action, challenges.size() - 1)));
                    }
                } else {
                    subtextView.setText(com.ikea.pbj.bl.R.string.action_counts_toward_challenge);
                    firstChallenge = challenges.get(0);
                    titleView.setText(firstChallenge.name);
                }

                // Icons are 24dp wide and full height. Each icon after the first gets a -8dp left
                // margin so they overlap, and adding at index keeps the list order.
                int index = 0;

                for (Challenge challenge : challenges) {
                    View indicatorView = inflater.inflate(com.ikea.pbj.bl.R.layout.profile_pic_challenge, indicatorContainer, false);
                    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (index > 0) {
                        indicatorParams.setMargins(overlapMargin, 0, 0, 0);
                    }

                    indicatorView.setLayoutParams(indicatorParams);
                    ChallengePicImageView challengeIcon = indicatorView.findViewById(com.ikea.pbj.bl.R.id.rounded_challenge_icon);
                    challengeIcon.loadChallengeImage(challenge.imageSizes, com.ikea.pbj.bl.R.drawable.content_pic_challenge, iconSize);
                    indicatorContainer.addView(indicatorView, index);
                    ++index;
                }
            } else {
                this.findViewById(com.ikea.pbj.bl.R.id.challenge_indicator_container).setVisibility(View.GONE);
            }
        } else {
            this.findViewById(com.ikea.pbj.bl.R.id.pin_detail_container).setVisibility(View.GONE);
            this.findViewById(com.ikea.pbj.bl.R.id.private_pin_overlay).setVisibility(View.VISIBLE);
        }

        this.setIsLayoutSetup(true);
    }

    /**
     * Refreshes the ring from the game data's copy of the pin, but only when the first user's pin
     * records hold mPinID. Any null or missing step along that chain leaves the ring as it was.
     * mPinID must be non-null.
     */
    public void onBuzzResponse(BuzzResponse buzzResponse) {
        if (buzzResponse == null) {
            return;
        }

        BuzzResponse.BuzzResponseObject buzzResponseObject = buzzResponse.response;
        if (buzzResponseObject != null) {
            ArrayList<Profile> users = buzzResponseObject.users;
            if (users != null && !users.isEmpty() && !buzzResponse.mPinID.isEmpty()) {
                HashMap<String, PinRecord> pinRecords = buzzResponse.response.users.get(0).pins;
                if (pinRecords != null && pinRecords.get(buzzResponse.mPinID) != null) {
                    NewGameData newGameData = AppState.gameData;
                    if (newGameData != null) {
                        Pin pinFromId = newGameData.getPinFromId(buzzResponse.mPinID);
                        if (pinFromId != null) {
                            this.pinView.setRingProgress(pinFromId);
                        }
                    }

                }
            }
        }
    }

    public Pin getPin() {
        return pin;
    }

    /**
     * Conversions are computed only when the app has some loaded. The section is hidden when the
     * pin has no yearly stat types or no conversions match.
     */
    public void populateImpactStats() {
        ArrayList<ImpactConversion> impactConversions = new ArrayList<>();
        if (AppState.impactConversions != null && !AppState.impactConversions.isEmpty()) {
            impactConversions = ImpactConversion.conversionsForImpactStats(this.pin.yearlyImpactStats, AppState.impactConversions);
        }

        if (this.pin != null && this.pin.yearlyImpactStats != null && this.pin.yearlyImpactStats.impactStatTypes != null && !this.pin.yearlyImpactStats.impactStatTypes.isEmpty() && impactConversions != null && !impactConversions.isEmpty()) {
            ArrayList<ImpactStatType> impactStatTypes = this.pin.yearlyImpactStats.impactStatTypes;
            float maxValue = 0.0F;
            String impactType = this.getResources().getString(com.ikea.pbj.bl.R.string.water);

            // The largest stat value chooses the impact type. Values 3, 7 and 5 pick the type with
            // 7, ties keep the earlier one, and if all values are zero or less the water string
            // stays.
            for (ImpactStatType impactStatType : this.pin.yearlyImpactStats.impactStatTypes) {
                if (impactStatType.value > maxValue) {
                    maxValue = impactStatType.value;
                    impactType = impactStatType.impactType;
                }
            }

            this.impactContainer.setup(this.pin, this.getResources().getString(com.ikea.pbj.bl.R.string.pin), impactType);
            this.impactContainer.render();
            ImpactStats stats = this.pin.yearlyImpactStats;
            StringBuilder summary;
            // The stats layout is shown only when infoMessage is non-empty and the container
            // rendered at least one conversion. infoMessage must be non-null.
            if (stats != null && !stats.infoMessage.isEmpty() && this.impactContainer.getImpactConversionsCount() > 0) {
                this.findViewById(com.ikea.pbj.bl.R.id.stats_layout).setVisibility(View.VISIBLE);
                TextView impactLabel = this.findViewById(com.ikea.pbj.bl.R.id.impact_label_text);
                if (impactLabel != null) {
                    Drawable icon = AppUtils.tintDrawable(impactLabel.getCompoundDrawables()[0], this.getContext(), com.ikea.pbj.bl.R.color.ic_dark_inactive);
                    impactLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }

                View conversionPager = this.findViewById(com.ikea.pbj.bl.R.id.impact_conversion_view_pager);
                if (conversionPager != null) {
                    // Sets 52dp of left padding and 12dp of right padding, and keeps the top and
                    // bottom padding.
                    conversionPager.setPadding((int) AppUtils.dp(52.0F), conversionPager.getPaddingTop(), (int) AppUtils.dp(12.0F), conversionPager.getPaddingBottom());
                }

                summary = new StringBuilder(System.getProperty("line.separator"));
                stats = this.pin.yearlyImpactStats;
                if (stats != null) {
                    ArrayList<ImpactStatType> yearlyImpactStats = stats.impactStatTypes;
                    if (yearlyImpactStats != null) {
                        for (ImpactStatType statType : yearlyImpactStats) {
                            ImpactQuantity quantity = AppUtils.toImpactQuantity(statType.getQuantity());
                            ImpactUnit unit = new ImpactUnit(quantity.getUnitType());
                            long roundedValue = Math.round(quantity.getValue().doubleValue());
                            if (roundedValue > 0L) {
                                roundedValue = Math.round(quantity.getValue().doubleValue());
                                unit.getShortDisplayName(quantity.getValue());
                                this.getResources().getString(com.ikea.pbj.bl.R.string.of);
                                System.getProperty("line.separator");
                            }
                        }
                    }
                }

                System.getProperty("line.separator");
                String infoMessage = this.pin.yearlyImpactStats.infoMessage;
                View spinnerInfo = this.findButton(com.ikea.pbj.bl.R.id.spinner_info);
                spinnerInfo.setOnClickListener(view -> {
                    this.showSpinnerInfo(view);
                });
            }
        } else {
            this.findViewById(com.ikea.pbj.bl.R.id.stats_layout).setVisibility(View.GONE);
        }

    }

    /**
     * Ids of 4832 or more are folded to 4832, so 4835 reaches PinFinishedHandler. 583 goes to
     * VideoDataLoadTask. Any other id reaches only super, which always gets the folded id.
     */
    @Override
    public void onComplete(int requestId, String response) {
        if (requestId >= 4832) {
            requestId = 4832;
        }

        switch (requestId) {
            case 583:
                new PinDetailPage.VideoDataLoadTask(response).execute();
                break;
            case 4832:
                new PinFinishedHandler(this, response).execute();
        }

        super.onComplete(requestId, response);
    }

    /**
     * 583 hides the video section and shows the message. A failed pin request shows the
     * no-top-friends state. Errors are not passed to super.
     */
    @Override
    public void onError(int requestId, String response, String message) {
        if (requestId >= 4832) {
            requestId = 4832;
        }

        switch (requestId) {
            case 583:
                ((Activity) this.getContext()).runOnUiThread(() -> this.hideYoutubeWidget());
                AppState.showError(message);
                break;
            case 4832:
                ((Activity) this.getContext()).runOnUiThread(() -> this.showNoTopFriends());
        }
    }

    /**
     * toolbarScroll is null on a page still showing its progress view, hence the check.
     */
    public void deselectToolbar() {
        if (this.toolbarScroll != null) {
            this.toolbarScroll.setIsSelected(false);
        }

    }

    /**
     * Builds the layout if needed, sends the pin request only if it was not sent yet, then marks
     * the scroll selected and resets it.
     */
    public void selectToolbar() {
        this.buildLayout();
        if (!this.dataRequested) {
            this.loadPinData();
        }

        if (this.toolbarScroll != null) {
            this.toolbarScroll.setIsSelected(true);
            this.toolbarScroll.reset();
        }

    }

    /**
     * Does nothing when pinLeaderboard is null. Otherwise the section is built on the UI thread.
     */
    public void loadLeaderboard() {
        if (this.pin.pinLeaderboard == null) {
            return;
        }

        ((Activity) this.getContext()).runOnUiThread(
                () -> this.loadTopFriendsSection());
    }
}
