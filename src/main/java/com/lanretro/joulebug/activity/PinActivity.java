package com.lanretro.joulebug.activity;

/**
 * The pin screen is not rebuilt here; only its transition suffix is used, by PinDetailPage to
 * name its shared elements.
 */
public class PinActivity extends BaseActivity {
    public static final String TRANSITION_SUFFIX = "_pin_detail";
}
