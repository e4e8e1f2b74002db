package com.lanretro.joulebug.social;

import com.lanretro.joulebug.activity.BaseActivity;

import app.multipart.ApiRequests;
import core.AppState;

/**
 * Finds the signed-in user's Twitter followers among the app's users. The answer goes to the
 * activity, under request id 729.
 */
public class TwitterConnector {
    private final BaseActivity activity;

    public TwitterConnector(BaseActivity activity) {
        this.activity = activity;
    }

    public void requestFollowers() {
        AppState.getRequestManager().sendRequest(ApiRequests.getTwitterFollowers(), activity);
    }
}
