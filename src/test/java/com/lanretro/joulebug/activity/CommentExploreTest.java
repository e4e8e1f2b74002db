package com.lanretro.joulebug.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;

import org.junit.Test;

public class CommentExploreTest extends ServerTest {
    @Test
    public void explore() {
        launch();
        Intent i = new Intent().putExtra("target_id", "a1");
        CommentActivity a = open(CommentActivity.class, i).get();
        waitFor(() -> ((ListView) a.findViewById(R.id.list_view)).getAdapter() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView lv = a.findViewById(R.id.list_view);
        System.out.println("count " + lv.getCount() + " children " + lv.getChildCount());
        System.out.println("title " + ((TextView) a.findViewById(R.id.post_title)).getText());
        System.out.println("sub " + ((TextView) a.findViewById(R.id.post_subtitle)).getText());
        System.out.println("likes " + ((TextView) a.findViewById(R.id.likes_text)).getText());
        System.out.println("msg " + ((TextView) a.findViewById(R.id.message_text)).getText());
    }
}
