package com.lanretro.joulebug.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.activity.PinDetailActivity;

import org.junit.Test;

import core.AppState;

public class PinDetailPageTest extends ServerTest {
    PinDetailActivity open(String pinId) {
        launch();
        Intent i = new Intent(AppState.context, PinDetailActivity.class).putExtra("pinData", AppState.getPin(pinId));
        return open(PinDetailActivity.class, i).get();
    }

    String text(PinDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void explore() {
        PinDetailActivity a = open("p1");
        System.out.println("title " + text(a, R.id.pin_title) + " btn " + text(a, R.id.buzz_button) + " " + a.findViewById(R.id.buzz_button).isEnabled());
        System.out.println("desc " + text(a, R.id.buzz_description) + " ch " + text(a, R.id.challenge_indicators_title) + " / " + text(a, R.id.challenge_indicators_subtext));
        System.out.println("next " + shadowOf(a).getNextStartedActivity());
        waitFor(() -> a.findViewById(R.id.top_friends_label).getVisibility() == View.VISIBLE);
        waitFor(() -> text(a, R.id.video_title).length() > 0);
        System.out.println("video " + text(a, R.id.video_title) + " " + text(a, R.id.video_length));
        System.out.println("links " + text(a, R.id.pin_url_title) + " / " + text(a, R.id.pin_url_description) + " " + a.findViewById(R.id.links_view_all).isEnabled());
        ViewGroup b = a.findViewById(R.id.bonus_container);
        for (int k = 0; k < b.getChildCount(); k++) System.out.println("bonus " + ((TextView) b.getChildAt(k).findViewById(R.id.bonus_point_amount)).getText());
        ViewGroup t = a.findViewById(R.id.top_friends);
        for (int k = 0; k < t.getChildCount(); k++) System.out.println("friend " + ((TextView) t.getChildAt(k).findViewById(R.id.friend_count)).getText());
        System.out.println("stats " + a.findViewById(R.id.stats_layout).getVisibility() + " photo " + text(a, R.id.photoAuthorText));
    }
}
