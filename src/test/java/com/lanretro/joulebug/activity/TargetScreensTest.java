/*
 * Opens the leaf screens straight from hand-built intents and checks that each shows what its
 * extras carry: a pin's link and video lists, a video id, a trophy id and an onboarding overlay
 * message. It also checks that the same overlay starts only once, and that the invite screen sends
 * an invite for the checked person and finishes with a toast.
 */
package com.lanretro.joulebug.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.data.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import core.AppState;
import onboarding.OnboardingOverlay;

public class TargetScreensTest extends ServerTest {

    static String text(BaseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void targetsShowWhatTheyAreHanded() {
        launch();
        Pin pin = AppState.getPin("p1");
        PinURL link = new PinURL();
        link.url = "https://example.org/a";
        link.linkPageTitle = "A";
        // One link is added to the pin here, so the links list shows one row; the two videos come
        // from the pin's loaded data.
        pin.pinURLs.add(link);
        ListView links = open(AllPinLinksActivity.class, new Intent().putExtra("mPinDetailData", pin)).get()
                .findViewById(R.id.list_view);
        assertEquals(1, links.getAdapter().getCount());
        ListView videos = open(AllVideosActivity.class, new Intent().putExtra("mYouTube", pin)).get()
                .findViewById(R.id.list_view);
        assertEquals(2, videos.getAdapter().getCount());
        assertEquals("v1", text(open(VideoActivity.class, new Intent().putExtra("videoid", "v1")).get(), R.id.video_id));
        assertEquals("b7", text(open(TrophyCaseFullViewActivity.class, new Intent().putExtra("badgeID", "b7")).get(),
                R.id.trophy_content_id));

        BaseActivity host = open(FindFriendsActivity.class, new Intent()).get();
        OverlayActivity.show(host, null, new OnboardingOverlay("hint", "round_rect", 0, "Tap here"));
        Intent overlay = shadowOf(host).getNextStartedActivity();
        assertEquals("Tap here", text(open(OverlayActivity.class, overlay).get(), R.id.overlay_message));
        // Showing the same overlay a second time starts nothing.
        OverlayActivity.show(host, null, new OnboardingOverlay("hint", "round_rect", 0, "Tap here"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void inviteUsersInvitesTheCheckedPeople() {
        launch();
        Profile community = new Profile("c2", "Community", -1);
        InviteUsersActivity a = open(InviteUsersActivity.class, new Intent().putExtra("profile_key", community)).get();
        ListView list = a.findViewById(R.id.list_view);
        // Three people are offered; checking row 0 and pressing invite is expected to record an
        // invite to u2 on the second seeded community.
        assertEquals(3, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        a.findViewById(R.id.invite_button).performClick();
        waitFor(a::isFinishing);
        assertEquals("Invitations sent", ShadowToast.getTextOfLatestToast());
        assertEquals("u2", server.getState().getAsJsonArray("communities").get(1).getAsJsonObject()
                .getAsJsonArray("invites").get(0).getAsJsonObject().get("to").getAsString());
    }
}
