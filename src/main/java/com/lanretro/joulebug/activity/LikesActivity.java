package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.UserMicro;

import java.util.ArrayList;

/**
 * Lists by name the users who like the post at "activityIndex" (default the first) of the feed it
 * is handed ("response"). Tapping a name opens that user's profile.
 */
public class LikesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_simple_list, 0);
        setTitle(R.string.likes);

        UserFeed feed = (UserFeed) getIntent().getSerializableExtra("response");
        int index = getIntent().getIntExtra("activityIndex", 0);
        if (feed == null || index < 0 || index >= feed.activities.size() || feed.activities.get(index) == null) {
            finish();
            return;
        }

        ArrayList<UserMicro> users = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (UserMicro user : feed.activities.get(index).liked) {
            if (user != null) {
                users.add(user);
                names.add(user.name);
            }
        }

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> openProfile(users.get(position)));
    }

    /** Only the id is known here; ProfileActivity loads the rest. */
    private void openProfile(UserMicro user) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("profile_key", new Profile(user.id, "User", -1));
        startActivity(intent);
    }
}
