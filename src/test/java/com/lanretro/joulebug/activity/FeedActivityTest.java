/*
 * Tests FeedActivity reached from a profile: its rows, removing a post from the comment screen it
 * opens, a user with no posts, and a community profile without the posts menu item.
 */
package com.lanretro.joulebug.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class FeedActivityTest extends ServerTest {

    private static Toolbar toolbar(BaseActivity a) {
        // Idles the main looper once so queued UI work has run before the toolbar's menu is read.
        waitFor(() -> true);
        return a.findViewById(R.id.toolbar);
    }

    @Test
    public void profileItemOpensPostsAndRemovedPostLeaves() {
        // launch() returns the Intent the launcher started, used here to open the profile.
        ProfileActivity p = open(ProfileActivity.class, launch()).get();
        p.onOptionsItemSelected(toolbar(p).getMenu().findItem(R.id.user_posts));
        FeedActivity f = open(FeedActivity.class, shadowOf(p).getNextStartedActivity()).get();
        ListView l = f.findViewById(R.id.list_view);
        // The signed-in user's feed is expected to list two posts.
        waitFor(() -> l.getCount() == 2);
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("Alice Green: Unplugged everything before the weekend",
                ((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                        + ((TextView) row.findViewById(android.R.id.text2)).getText());

        l.performItemClick(row, 0, 0);
        IntentForResult r = shadowOf(f).getNextStartedActivityForResult();
        CommentActivity c = open(CommentActivity.class, r.intent).get();
        c.onOptionsItemSelected(toolbar(c).getMenu().findItem(R.id.remove_post));
        // button1 is the confirm dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(c::isFinishing);
        // The comment screen's result is handed back by hand, and the feed drops the removed post,
        // leaving a3.
        shadowOf(f).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(1, l.getCount());
        assertEquals("a3", ((BuzzData) l.getItemAtPosition(0)).id);
    }

    @Test
    public void emptyFeedAndGroupPagesHaveNoPosts() {
        launch();
        Profile user = new Profile();
        user.id = "u3";
        FeedActivity f = open(FeedActivity.class, new Intent().putExtra("profile_key", user)).get();
        // A user with no posts gets the empty view.
        waitFor(() -> f.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE);

        Profile community = new Profile();
        community.id = "c2";
        community.contentType = "Community";
        ProfileActivity p = open(ProfileActivity.class, new Intent().putExtra("profile_key", community)).get();
        // A profile whose contentType is Community has no posts item in its menu.
        assertNull(toolbar(p).getMenu().findItem(R.id.user_posts));
    }
}
