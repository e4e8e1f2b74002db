package com.lanretro.joulebug.activity;

import android.os.Bundle;

import com.ikea.pbj.bl.R;

/**
 * Shows the video it is handed: its name ("name") and its YouTube id ("videoid"). Either may be
 * missing.
 */
public class VideoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_video, 0);
        setTitle(R.string.video);
        findTextView(R.id.video_name).setText(getIntent().getStringExtra("name"));
        findTextView(R.id.video_id).setText(getIntent().getStringExtra("videoid"));
    }
}
