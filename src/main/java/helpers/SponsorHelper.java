package helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.ui.DensityImageView;

import core.AppState;

/**
 * Shows who sponsors a pin. A link with a sponsor id is a sponsored one, and its sponsor is the
 * community that posted it; a pin is sponsored through its first sponsored link, or the one it
 * was listed with.
 */
public class SponsorHelper {

    /**
     * Shows the sponsor's picture for a sponsored link that has one, else hides the view.
     */
    public static void loadSponsorImage(Pin pin, PinURL pinURL, DensityImageView sponsorImage) {
        if (sponsorImage == null) {
            return;
        }
        if (pin == null || !isSponsored(pinURL) || pinURL.community.imageSizes.isEmpty()) {
            sponsorImage.setVisibility(View.GONE);
            return;
        }
        sponsorImage.setVisibility(View.VISIBLE);
        showCommunityImage(sponsorImage, pinURL);
    }

    /**
     * Shows the pin's sponsor badge, which opens the sponsored link; a pin with no sponsored link
     * gets no badge.
     */
    public static void setupSponsor(Pin pin, View sponsorView, BaseActivity activity) {
        if (sponsorView == null) {
            return;
        }
        PinURL sponsored = findSponsoredLink(pin);
        if (sponsored == null) {
            sponsorView.setVisibility(View.GONE);
            sponsorView.setOnClickListener(null);
            return;
        }
        if (sponsorView instanceof DensityImageView) {
            showCommunityImage((DensityImageView) sponsorView, sponsored);
        }
        sponsorView.setVisibility(View.VISIBLE);
        sponsorView.setOnClickListener(v -> openSponsor(pin, sponsored, activity));
    }

    /**
     * The size that fits the view is loaded once it is laid out.
     */
    private static void showCommunityImage(DensityImageView imageView, PinURL pinURL) {
        imageView.setImageResource(R.drawable.content_pic_community);
        imageView.setImageSizes(pinURL.community.imageSizes);
    }

    private static boolean isSponsored(PinURL pinURL) {
        return pinURL != null && !TextUtils.isEmpty(pinURL.sponsorId) && pinURL.community != null;
    }

    private static PinURL findSponsoredLink(Pin pin) {
        if (pin == null || pin.pinURLs == null) {
            return null;
        }
        for (PinURL pinURL : pin.pinURLs) {
            if (isSponsored(pinURL) && !TextUtils.isEmpty(pinURL.url)) {
                return pinURL;
            }
        }
        return isSponsored(pin.sponsoredLink) ? pin.sponsoredLink : null;
    }

    /**
     * Tracked before the link opens, as the pin page does for its links.
     */
    private static void openSponsor(Pin pin, PinURL pinURL, BaseActivity activity) {
        EventParams eventParams = new EventParams(pin);
        eventParams.put("sponsorID", pinURL.sponsorId);
        eventParams.put("contentURL", pinURL.url);
        AppState.trackEvent("sponsorView", eventParams);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pinURL.url)));
        } catch (ActivityNotFoundException e) {
            AppState.logException(e);
        }
    }
}
