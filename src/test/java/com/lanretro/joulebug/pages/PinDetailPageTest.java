/*
 * Checks the pin detail screen built from pins held in AppState: the layout hint overlay, sponsor
 * badge, buzz ring and button, challenge indicators, and the sections filled after the pin's
 * server answer (links, videos, bonuses, top friends). show opens PinDetailActivity into field a,
 * which the other helpers read. ring reads the PinView's private progress field by reflection, so
 * renaming that field breaks these tests. PinDetailPage is also built by hand at positions 1 and 2
 * to check pages other than the first.
 */
package com.lanretro.joulebug.pages;

import static com.ikea.pbj.bl.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.activity.*;
import com.lanretro.joulebug.data.*;
import com.lanretro.joulebug.ui.PinView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import core.AppState;

public class PinDetailPageTest extends ServerTest {
    PinDetailActivity a;

    void show(String id) {
        a = open(PinDetailActivity.class, new Intent().putExtra("pinData", AppState.getPin(id))).get();
    }

    View v(int id) { return a.findViewById(id); }
    String t(int id) { return ((TextView) v(id)).getText().toString(); }
    boolean on(int id) { return on(v(id)); }
    static boolean on(View x) { return x.getVisibility() == View.VISIBLE; }
    Intent next() { return shadowOf(a).getNextStartedActivity(); }
    IntentForResult nextFor() { return shadowOf(a).getNextStartedActivityForResult(); }
    ViewGroup g(int id) { return (ViewGroup) v(id); }
    /**
     * Reads the text of view id inside the i-th child of the given container.
     */
    CharSequence in(int list, int i, int id) { return ((TextView) g(list).getChildAt(i).findViewById(id)).getText(); }

    float ring() throws Exception {
        var f = PinView.class.getDeclaredField("progress");
        f.setAccessible(true);
        return f.getFloat(v(pin_item));
    }

    @Test
    public void buildsLayoutHintOnce() throws Exception {
        launch();
        show("p1");
        // The first detail screen starts the overlay hint; after clearing the recorded intents, a
        // second pin starts nothing.
        assertEquals(OverlayActivity.class.getName(), next().getComponent().getClassName());
        View badge = ((PinView) v(pin_item)).sponsorView;
        assertTrue(on(badge));
        badge.performClick();
        assertEquals("https://example.org/bike-commute", next().getDataString());
        assertEquals("Bike to Work", t(pin_title));
        // The ring is already full for p1 before any buzz.
        assertEquals(1f, ring(), 0);
        assertTrue(t(buzz_description).startsWith("Leave the car"));
        assertTrue(t(challenge_indicators_title).endsWith("nge and 1 other challenge"));
        assertTrue(t(challenge_indicators_subtext).endsWith("these challenges"));
        assertEquals(3, g(challenge_indicator_container).getChildCount());
        v(buzz_button).performClick();
        IntentForResult r = nextFor();
        // Buzzing starts a screen for result with request code 193, carrying the pin under "pin".
        assertEquals(193, r.requestCode);
        assertEquals("p1", ((Pin) r.intent.getSerializableExtra("pin")).id);

        shadowOf(a).clearNextStartedActivities();
        show("p2");
        assertNull(next());
        assertFalse(on(((PinView) v(pin_item)).sponsorView));
        assertFalse(v(buzz_button).isEnabled());
        assertEquals("Limit reached", t(buzz_button));
        assertEquals("Spring Commute Challenge", t(challenge_indicators_title));
        assertTrue(t(challenge_indicators_subtext).endsWith("a challenge"));
    }

    @Test
    public void fillsAfterPinAnswer() {
        launch();
        show("p1");
        // These sections fill only after the pin's answer arrives, so the test waits for all four
        // before reading them.
        waitFor(() -> on(link) && on(top_friends_label) && t(video_title).length() > 0
                && v(links_view_all).hasOnClickListeners());
        assertEquals("Routes, gear and showers.", t(pin_url_description));
        assertTrue(on(pin_url_sponsor_image));
        v(link).performClick();
        assertEquals("https://example.org/bike-commute", next().getDataString());
        // Opening a link logs an event whose first entry starts with linkView.
        assertTrue(ShadowLog.getLogsForTag("event").get(0).msg.startsWith("linkView"));
        v(links_view_all).performClick();
        Pin p = (Pin) next().getSerializableExtra("mPinDetailData");
        assertEquals("https://example.org/bike-lanes", p.pinURLs.get(1).linkPageDescription);

        assertEquals("Biking to work 101", t(video_title));
        assertEquals("4:13", t(video_length));
        v(youtube_layout).performClick();
        assertEquals("bikeToWork1", next().getStringExtra("videoid"));
        v(youtube_view_all).performClick();
        assertEquals(AllVideosActivity.class.getName(), next().getComponent().getClassName());

        assertEquals(2, g(bonus_container).getChildCount());
        assertEquals("13", in(bonus_container, 0, bonus_point_amount));
        assertEquals("5", in(bonus_container, 1, bonus_point_amount));
        assertTrue(on(stats_layout));

        assertEquals(2, g(top_friends).getChildCount());
        // A friend count above 99 is shown as "99+".
        assertEquals("99+", in(top_friends, 0, friend_count));
        assertEquals("2", in(top_friends, 1, friend_count));
        g(top_friends).getChildAt(0).performClick();
        IntentForResult r = nextFor();
        // Tapping a friend starts the profile screen for result with code 199 and a UserMicro for
        // u2.
        assertEquals(199, r.requestCode);
        assertEquals("u2", ((UserMicro) r.intent.getSerializableExtra("profile_key")).id);
    }

    @Test
    public void transitionNamesAndSixBonusImages() throws Exception {
        reseed(seed -> {
            var bonuses = seed.getAsJsonArray("pins").get(0).getAsJsonObject().getAsJsonArray("contentBonuses");
            // Adds five copies of the first bonus of the first seeded pin; the container is then
            // expected to hold seven children.
            for (int i = 0; i < 5; i++) bonuses.add(bonuses.get(0).deepCopy());
        });
        AppState.getPrefs().edit().putBoolean("transitions_enabled", true).commit();
        launch();
        show("p1");
        // With transitions enabled, the pin view's transition name is "pin_view" + pin id +
        // "_pin_detail".
        assertEquals("pin_viewp1_pin_detail", androidx.core.view.ViewCompat.getTransitionName(v(pin_item)));
        waitFor(() -> g(bonus_container).getChildCount() == 7);
    }

    @Test
    public void privateOverlayAndBuzzRing() throws Exception {
        launch();
        show("p3");
        // p3 is private: its overlay shows, the detail container is hidden, and the ring starts
        // empty.
        assertTrue(on(private_pin_overlay));
        assertFalse(on(pin_detail_container));
        assertEquals(0f, ring(), 0);
        v(buzz_button).performClick();
        IntentForResult r = nextFor();
        ShareBuzzActivity s = open(ShareBuzzActivity.class, r.intent).get();
        s.findViewById(share_button).performClick();
        waitFor(s::isFinishing);
        // Hands the share screen's result code and data back to the detail screen as the answer to
        // the buzz request, which fills the ring.
        shadowOf(a).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(1f, ring(), 0);
    }

    @Test
    public void foldsIdsHidesVideo() {
        launch();
        show("p3");
        // Pages built at positions 1 and 2: the unknown id "zz" ends showing no_top_friends, while
        // the later page for p2 hides its video section and stats, with view-all INVISIBLE.
        View later = new PinDetailPage(a, AppState.getPin("p2"), 1);
        Pin gone = new Pin();
        gone.id = "zz";
        View failed = new PinDetailPage(a, gone, 2);
        waitFor(() -> on(failed.findViewById(no_top_friends)) && !on(later.findViewById(youtube_parent))
                && later.findViewById(youtube_view_all).getVisibility() == View.INVISIBLE);
        assertFalse(on(later.findViewById(stats_layout)));

        show("p1");
        // Once videos show, an error passed to the first page is toasted with its message and
        // hides the video section.
        waitFor(() -> on(youtube_parent));
        ((PinDetailPage) g(pin_pages).getChildAt(0)).onError(583, "", "down");
        waitFor(() -> "down".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(on(youtube_parent));
    }
}
