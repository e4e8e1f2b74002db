package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;

import adapters.ViewHolderAdapter;
import app.multipart.ApiRequests;
import core.AppState;
import core.AppUtils;

/**
 * A user's posts ("profile_key"), newest first. A tap opens the post in CommentActivity, whose
 * result ("updated_user_feed") replaces the list.
 */
public class FeedActivity extends BaseActivity {
    private static final int REQUEST_POST = 112;

    private UserFeed feed = new UserFeed();
    private ViewHolderAdapter<BuzzData, View> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_simple_list, 0);
        setTitle(R.string.posts);
        findTextView(R.id.list_empty).setText(R.string.no_posts);
        adapter = new ViewHolderAdapter<BuzzData, View>(this, null, android.R.layout.simple_list_item_2) {
            @Override
            public View createViewHolder(View convertView) {
                return convertView;
            }

            @Override
            public void bindViewHolder(BuzzData item, View row, int position) {
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.user.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.message);
            }
        };
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(
                new Intent(this, CommentActivity.class).putExtra("response", feed)
                        .putExtra("activityIndex", position).putExtra("position", position)
                        .putExtra("pageIndex", 0), REQUEST_POST));
        Profile user = (Profile) getIntent().getSerializableExtra("profile_key");
        AppState.getRequestManager().sendRequest(ApiRequests.getUserFeed(user.id), this);
    }

    @Override
    public void onComplete(int requestId, String response) {
        FeedResponse answer = AppUtils.fromJson(FeedResponse.class, response, false);
        if (answer != null && answer.response != null) {
            runOnUiThread(() -> show(answer.response));
        }
        super.onComplete(requestId, response);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_POST && data != null && data.hasExtra("updated_user_feed")) {
            show((UserFeed) data.getSerializableExtra("updated_user_feed"));
        }
    }

    /** The empty text shows only once an answer has come. */
    private void show(UserFeed userFeed) {
        feed = userFeed;
        adapter.setItems(feed.activities);
        this.<ListView>findViewById(R.id.list_view).setEmptyView(findViewById(R.id.list_empty));
    }
}
