/*
 * Sends the profile and game-data requests together, so their answers may come back in either
 * order. Each answer is parsed on its callback thread and then applied on the UI thread. Its
 * handler sets one flag, and the profile screen opens only after both flags are set. A failed
 * request or an empty answer hides the spinner and shows a message.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Profile;

import app.multipart.ApiRequests;
import core.AppState;
import core.AppUtils;

/**
 * The start: with the session token from the settings, loads the signed-in user and the game
 * data into AppState, then opens the user's profile.
 */
public class LaunchActivity extends BaseActivity {
    /**
     * Tells the game-data answer apart from the profile answer in onComplete.
     */
    private static final int GAME_DATA_REQUEST = 300;

    /**
     * Each flag is set only after its data is stored in AppState.
     */
    private boolean userLoaded;
    private boolean gameDataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, false, R.layout.activity_launch, 0);

        // Stays null when nothing is stored.
        AppState.session = AppState.getPrefs().getString(AppState.SESSION_TOKEN, null);
        AppState.getRequestManager().sendRequest(ApiRequests.getUserProfile(null), this);
        AppState.getRequestManager().sendRequest(ApiRequests.getGameData(), this);
    }

    /**
     * Answers are parsed where they arrive; AppState and the flags change on the UI thread only,
     * so the two answers cannot race.
     */
    @Override
    public void onComplete(int requestId, String response) {
        super.onComplete(requestId, response);
        if (requestId == ApiRequests.PROFILE_REQUEST) {
            // A null parse result is handled by onUserLoaded, not here.
            Profile profile = AppUtils.fromJson(Profile.class, response, false);
            runOnUiThread(() -> onUserLoaded(profile));
        } else if (requestId == GAME_DATA_REQUEST) {
            NewGameData gameData = AppUtils.fromJson(NewGameData.class, response, false);
            runOnUiThread(() -> onGameDataLoaded(gameData));
        }
    }

    @Override
    public void onError(int requestId, String url, String message) {
        super.onError(requestId, url, message);
        // The flags stay unset after an error, so the profile never opens from this screen.
        runOnUiThread(() -> showError(message));
    }

    /** The answer is the profile envelope; the signed-in user is its first user. */
    private void onUserLoaded(Profile profile) {
        if (profile == null || profile.response == null || profile.response.users.isEmpty()) {
            showError(getString(R.string.launch_no_profile));
            return;
        }
        AppState.userData = profile;
        AppState.currentUser = profile.response.users.get(0);
        userLoaded = true;
        openProfileWhenLoaded();
    }

    private void onGameDataLoaded(NewGameData gameData) {
        if (gameData == null) {
            showError(getString(R.string.launch_no_game_data));
            return;
        }
        AppState.gameData = gameData;
        // When the answer carries no conversions, the ones already in AppState are kept.
        if (gameData.impactConversions != null) {
            AppState.impactConversions = gameData.impactConversions;
        }
        gameDataLoaded = true;
        openProfileWhenLoaded();
    }

    private void openProfileWhenLoaded() {
        // Returns until the second answer arrives; isFinishing stops a second start once finish()
        // has run.
        if (!userLoaded || !gameDataLoaded || isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ProfileActivity.class);
        // Hands over the signed-in user, so ProfileActivity matches its id and shows the user's
        // own page.
        intent.putExtra("profile_key", AppState.currentUser);
        startActivity(intent);
        finish();
    }

    private void showError(String message) {
        // Hides the spinner so the message takes its place.
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findTextView(R.id.launch_message).setVisibility(View.VISIBLE);
        findTextView(R.id.launch_message).setText(message);
    }
}
