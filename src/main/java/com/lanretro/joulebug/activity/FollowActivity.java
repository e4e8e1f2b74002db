/*
 * Shows either the followers or the following list of a profile passed in the intent, picked by
 * the "follow_type" extra, which defaults to the following string. Without a profile the activity
 * finishes at once. onResume reuses or builds the adapter and, when the profile is the current
 * user, swaps in AppState.currentUser's lists so follows changed elsewhere appear, finishing when
 * that list is empty. The add-friends menu item opens FindFriendsActivity.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Profile;
import com.ikea.pbj.bl.R;

import java.util.ArrayList;

import core.AppState;

import adapter.ProfileListAdapter;

/**
 * Display the full list of followers or following for the specified profile.
 *
 */
public class FollowActivity extends BaseActivity {

    /**
     * Compared to the followers string; any other value shows the following list, and it is also
     * the title.
     */
    private String followType;
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.initActivity(savedInstance, true, R.layout.activity_list_view,
                R.menu.activity_friends);

        followType = getIntent().getStringExtra("follow_type");
        profile = (Profile) getIntent().getSerializableExtra("profile_key");

        if (followType == null || followType.isEmpty()) {
            followType = getString(R.string.following);
        }

        // finish inside onCreate skips onStart and onResume, so onResume can rely on profile being
        // set.
        if (profile == null) {
            finish();
            return;
        }

        setTitle(followType);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {

            ProfileListAdapter adapter;

            if (followType.equals(getString(R.string.followers))) {

                // A null list in the profile is replaced by an empty one so the adapter never gets
                // null.
                adapter = new ProfileListAdapter(this,
                        profile.followers != null ? profile.followers : new ArrayList<>(), false);

            } else {
                adapter = new ProfileListAdapter(this,
                        profile.following != null ? profile.following : new ArrayList<>(), false);

            }

            listView.setAdapter(adapter);
        }

        final SwipeRefreshLayout swipeRefreshLayout =
                findViewById(R.id.swipe_refresh);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        if (findViewById(R.id.progress_layout) != null) {
            // The lists come with the profile, so no progress view is needed.
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.add_friends: {
                // The item still falls through to super.onOptionsItemSelected after starting the
                // activity.
                startActivity(new Intent(this, FindFriendsActivity.class));
            }
            break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {

            ProfileListAdapter adapter;

            // The adapter is normally already set by onCreate, so this branch only builds one when
            // none exists.
            if (listView.getAdapter() == null) {
                if (followType.equals(getString(R.string.followers))) {

                    adapter = new ProfileListAdapter(this, profile.followers, false);

                } else {
                    adapter = new ProfileListAdapter(this, profile.following, false);
                }
                listView.setAdapter(adapter);
            } else {
                // No header or footer is added here, so the list holds the adapter itself.
                adapter = (ProfileListAdapter) listView.getAdapter();
            }

            adapter.setActive(true);
            //only the current user's own lists are reloaded
            if (profile.id.equals(AppState.currentUser.id)) {
                //'reload' the following', and 'followers' lists
                if (followType.equals(getString(R.string.followers))) {
                    // The current user's lists replace the copies that came with the profile, so
                    // follows changed on other screens are reflected.
                    adapter.setItems(AppState.currentUser.followers);
                } else {
                    adapter.setItems(AppState.currentUser.following);
                }

                if (adapter.isEmpty()) {
                    // For example, after unfollowing the last followed user elsewhere and coming
                    // back, the following list is empty and the screen closes.
                    finish(); //user's list is empty we can no longer display the activity.
                }
            }
        }

        super.onResume();
    }
}
