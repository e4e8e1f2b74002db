package com.lanretro.joulebug.social;

import com.facebook.AccessToken;
import com.lanretro.joulebug.activity.BaseActivity;

/**
 * Ties a screen to the Facebook sign-in. An expired token is cleared when the screen starts, so
 * nothing asks Facebook with it.
 */
public class FacebookConnector {
    private final BaseActivity activity;

    public FacebookConnector(BaseActivity activity) {
        this.activity = activity;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && accessToken.isExpired()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
