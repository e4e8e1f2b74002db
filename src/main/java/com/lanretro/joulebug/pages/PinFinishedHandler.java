/*
 * Handles the full pin reply for a PinDetailPage. After the inherited parse, it starts the link
 * and video tasks and refreshes the bonuses, impact stats and top friends.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;

import com.ikea.pbj.bl.R;

import core.AppUtils;

class PinFinishedHandler extends PinDetailPage.PinLoadTask {
    final PinDetailPage pinDetailPage;

    PinFinishedHandler(PinDetailPage pinDetailPage, String response) {
        // pinDetailPage.super supplies the enclosing instance that the inner PinLoadTask needs.
        pinDetailPage.super(response);
        this.pinDetailPage = pinDetailPage;
    }

    private void refreshPinViews() {
        pinDetailPage.populateBonuses();
        pinDetailPage.populateImpactStats();
    }

    @Override
    public void onLoaded(String type) {
        // Any type other than "pin_finished" is ignored.
        if (type.equals("pin_finished")) {
            pinDetailPage.new PinUrlLoadTask(pinDetailPage.pinUrls, AppUtils.dpToPx(104.0f, pinDetailPage.getResources().getDisplayMetrics())).execute();
            pinDetailPage.new YoutubeLoadTask(pinDetailPage, pinDetailPage.getContext().getResources().getString(R.string.google_api_key)).execute();
            ((Activity) pinDetailPage.getContext()).runOnUiThread(
                    () -> refreshPinViews());
            pinDetailPage.loadLeaderboard();
        }
    }
}
