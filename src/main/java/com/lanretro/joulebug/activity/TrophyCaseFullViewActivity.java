package com.lanretro.joulebug.activity;

import android.os.Bundle;

import com.ikea.pbj.bl.R;

/**
 * Shows a post's content that is not a pin, by its id ("badgeID").
 */
public class TrophyCaseFullViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_trophy_case_full_view, 0);
        setTitle(R.string.trophy);
        findTextView(R.id.trophy_content_id).setText(getIntent().getStringExtra("badgeID"));
    }
}
