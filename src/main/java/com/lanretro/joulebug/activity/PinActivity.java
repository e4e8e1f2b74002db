package com.lanretro.joulebug.activity;

/**
 * Holds the transition suffix with which PinDetailPage names its shared elements.
 */
public class PinActivity extends BaseActivity {
    public static final String TRANSITION_SUFFIX = "_pin_detail";
}
