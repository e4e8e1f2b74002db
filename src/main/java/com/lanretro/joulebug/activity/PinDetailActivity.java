package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pages.PinDetailPage;

import core.AppState;
import core.AppUtils;

/**
 * Hosts the detail pages of pins. It is opened with one pin ("pinData"), which gets the one page,
 * at index 0.
 */
public class PinDetailActivity extends BaseActivity {
    private static final int SHARE_BUZZ_ACTIVITY = 193;

    /** The index of the page on show; a page compares its own index with it. */
    public static int currentPinIndex;
    /**
     * Set once the pages are in place. Until then a page away from the current index shows only a
     * spinner, and a page that builds marks its toolbar scroll selected.
     */
    public boolean transitionReady;

    private PinDetailPage page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_pin_detail, 0);

        Pin pin = (Pin) getIntent().getSerializableExtra("pinData");
        if (pin == null) {
            finish();
            return;
        }
        setTitle(pin.name);

        // The page at the current index builds its layout and sends its request at once.
        currentPinIndex = 0;
        page = new PinDetailPage(this, pin, 0);
        ((ViewGroup) findViewById(R.id.pin_pages)).addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        transitionReady = true;
        page.selectToolbar();
    }

    /**
     * A buzz shared from the page comes back as the "buzz_response" text; the page updates its
     * ring from it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SHARE_BUZZ_ACTIVITY || resultCode != RESULT_OK || data == null
                || !data.hasExtra("buzz_response") || page == null) {
            return;
        }
        BuzzResponse buzzResponse = AppUtils.fromJson(BuzzResponse.class, data.getStringExtra("buzz_response"), false);
        if (buzzResponse != null && page.getPin() != null) {
            // The answer does not name the pin, so the page's pin id is set on it here.
            buzzResponse.mPinID = page.getPin().id;
            // The ring is drawn from the signed-in user's records, which the answer brings.
            if (AppState.currentUser != null && !buzzResponse.response.users.isEmpty()) {
                AppState.currentUser.pins = buzzResponse.response.users.get(0).pins;
            }
            page.onBuzzResponse(buzzResponse);
        }
    }
}
