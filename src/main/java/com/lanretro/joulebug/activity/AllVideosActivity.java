package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinYouTube;

import java.util.ArrayList;

/**
 * Lists every video of a pin ("mYouTube") by its video id. Tapping one opens it in VideoActivity,
 * named after the pin.
 */
public class AllVideosActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_simple_list, 0);
        setTitle(R.string.videos);

        Pin pin = (Pin) getIntent().getSerializableExtra("mYouTube");
        if (pin == null) {
            finish();
            return;
        }

        ArrayList<String> videoIds = new ArrayList<>();
        for (PinYouTube pinYouTube : pin.pinYouTubes) {
            if (pinYouTube != null && pinYouTube.videoID != null) {
                videoIds.add(pinYouTube.videoID);
            }
        }

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, videoIds));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("videoid", videoIds.get(position));
            intent.putExtra("name", pin.name);
            startActivity(intent);
        });
    }
}
