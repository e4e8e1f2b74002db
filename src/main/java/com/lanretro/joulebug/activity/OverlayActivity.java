package com.lanretro.joulebug.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ikea.pbj.bl.R;

import core.AppState;
import onboarding.OnboardingOverlay;

/**
 * Shows an onboarding hint over the screen, once: its preference is set as it is shown. A tap
 * anywhere closes it.
 */
public class OverlayActivity extends BaseActivity {
    private static final String EXTRA_OVERLAY = "overlay";

    /**
     * Does nothing when the overlay's preference is already true. The view is the one the hint is
     * about; the plain overlay shows the message over the whole screen.
     */
    public static void show(Activity activity, View view, OnboardingOverlay overlay) {
        if (AppState.getPrefs().getBoolean(overlay.getPreferenceKey(), false)) {
            return;
        }
        AppState.getPrefs().edit().putBoolean(overlay.getPreferenceKey(), true).apply();
        Intent intent = new Intent(activity, OverlayActivity.class);
        intent.putExtra(EXTRA_OVERLAY, overlay);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, false, R.layout.activity_overlay, 0);

        OnboardingOverlay overlay = (OnboardingOverlay) getIntent().getSerializableExtra(EXTRA_OVERLAY);
        if (overlay == null) {
            finish();
            return;
        }
        findTextView(R.id.overlay_message).setText(overlay.getMessage());
        findViewById(R.id.overlay_root).setOnClickListener(v -> finish());
    }
}
