package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ikea.pbj.bl.R;

/**
 * Lets the user pick how to find people: by searching names, or among Facebook or Twitter
 * friends.
 */
public class FindFriendsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_find_friends, 0);
        setTitle(R.string.add_friends);

        findButton(R.id.find_via_search_button).setOnClickListener(v ->
                startActivity(new Intent(this, FindViaSearchActivity.class)));
        findButton(R.id.find_via_facebook_button).setOnClickListener(v ->
                openSocial(getString(R.string.facebook)));
        findButton(R.id.find_via_twitter_button).setOnClickListener(v ->
                openSocial(getString(R.string.twitter)));
    }

    /** FindViaSocialActivity tells the networks apart by the social_type string. */
    private void openSocial(String socialType) {
        Intent intent = new Intent(this, FindViaSocialActivity.class);
        intent.putExtra("social_type", socialType);
        startActivity(intent);
    }
}
