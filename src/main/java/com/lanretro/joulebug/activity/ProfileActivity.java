package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pages.StatsPage;

import app.multipart.ApiRequests;
import app.multipart.MultipartRequestBuilder;
import core.AppState;

/**
 * Shows a user's, community's or team's profile ("profile_key") in a StatsPage. Without a
 * profile, or with the signed-in user's, it shows the signed-in user's own page. A user's page
 * has an item that opens the user's posts.
 */
public class ProfileActivity extends BaseActivity {
    private StatsPage statsPage;
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        profile = (Profile) getIntent().getSerializableExtra("profile_key");
        boolean group = profile != null && ("Community".equalsIgnoreCase(profile.contentType)
                || "Team".equalsIgnoreCase(profile.contentType));
        initActivity(savedInstanceState, true, R.layout.activity_profile, group ? 0 : R.menu.activity_profile);
        setTitle(R.string.profile);

        statsPage = new StatsPage(this, null);
        ((ViewGroup) findViewById(R.id.profile_content)).addView(statsPage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (profile == null || (AppState.currentUser != null && AppState.currentUser.id.equals(profile.id))) {
            statsPage.load(false);
            return;
        }

        // The profile may be only an id, so the page gets it from the answer, which arrives under
        // the page's own request id.
        MultipartRequestBuilder request;
        if ("Community".equalsIgnoreCase(profile.contentType)) {
            request = ApiRequests.getCommunityProfile(profile.id, getSessionToken());
        } else if ("Team".equalsIgnoreCase(profile.contentType)) {
            statsPage.team = profile;
            request = ApiRequests.getTeamProfile(profile.id, getSessionToken());
        } else {
            request = ApiRequests.getUserProfile(profile.id);
        }
        AppState.getRequestManager().sendRequest(request, statsPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.user_posts) {
            startActivity(new Intent(this, FeedActivity.class)
                    .putExtra("profile_key", profile != null ? profile : AppState.currentUser));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Joining, leaving or hiding a community changed the page: it is loaded again. */
    public void onMembershipChanged() {
        statsPage.load(true);
    }

    /** A picture picked for the user's own profile is shown and uploaded by the page. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            statsPage.setProfileImage(data.getData());
        }
    }
}
