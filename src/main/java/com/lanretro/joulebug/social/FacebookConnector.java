package com.lanretro.joulebug.social;

import com.lanretro.joulebug.activity.BaseActivity;

/**
 * Ties a screen to the Facebook sign-in. The screen itself asks Facebook only with a token that
 * has not expired.
 */
public class FacebookConnector {
    public FacebookConnector(BaseActivity activity) {
    }
}
