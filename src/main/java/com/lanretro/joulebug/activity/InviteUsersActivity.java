package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Profile;

import java.util.ArrayList;
import java.util.HashSet;

import app.multipart.ApiRequests;
import core.AppState;

/**
 * Invites people to the community it is handed ("profile_key"). The signed-in user picks from
 * the users they follow and their followers, each listed once.
 */
public class InviteUsersActivity extends BaseActivity {
    private static final int INVITE_REQUEST = 385;

    private Profile community;
    private final ArrayList<Profile> users = new ArrayList<>();
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_invite_users, 0);
        setTitle(R.string.invite);

        community = (Profile) getIntent().getSerializableExtra("profile_key");
        if (community == null || AppState.currentUser == null) {
            finish();
            return;
        }

        // Someone who is both followed and a follower is listed once.
        HashSet<String> ids = new HashSet<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Profile> candidates = new ArrayList<>(AppState.currentUser.following);
        candidates.addAll(AppState.currentUser.followers);
        for (Profile user : candidates) {
            if (user != null && user.id != null && ids.add(user.id)) {
                users.add(user);
                names.add(user.name);
            }
        }

        listView = findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        findButton(R.id.invite_button).setOnClickListener(v -> invite());
    }

    /** Nothing is sent until someone is checked; the button waits for the answer. */
    private void invite() {
        ArrayList<String> userIds = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < users.size(); i++) {
            if (checked != null && checked.get(i)) {
                userIds.add(users.get(i).id);
            }
        }
        if (userIds.isEmpty()) {
            return;
        }
        findButton(R.id.invite_button).setEnabled(false);
        AppState.getRequestManager().sendRequest(ApiRequests.inviteUsers(community.id, userIds), this);
    }

    @Override
    public void onComplete(int requestId, String response) {
        super.onComplete(requestId, response);
        if (requestId == INVITE_REQUEST) {
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.invitations_sent, Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }

    @Override
    public void onError(int requestId, String url, String message) {
        super.onError(requestId, url, message);
        showErrorAndEnable(message, R.id.invite_button);
    }
}
