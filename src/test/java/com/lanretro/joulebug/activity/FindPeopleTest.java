/*
 * Drives the people-finding screens against the test server: the follower list and its add-friends
 * route, the search screen's query timing and error states, following from a result row, and the
 * invite share intent. The search helper launches the app, opens the search activity and stores it
 * and its list in fields. The vis, first and button helpers read those fields, so search must run
 * before them. The api helper rewrites the stored API base URL, so later requests go to a bad path
 * or back to the server's own.
 */
package com.lanretro.joulebug.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.Profile;
import org.junit.Test;
import org.robolectric.Robolectric;
import core.AppState;

public class FindPeopleTest extends ServerTest {
    FindViaSearchActivity s;
    ListView lv;

    /**
     * Compares against VISIBLE exactly, so INVISIBLE and GONE both count as hidden.
     */
    boolean vis(int id) { return s.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Returns the next intent recorded by the Robolectric shadow after the click, or null if the
     * click started nothing.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Lets real wall-clock time pass by polling waitFor until the clock passes the deadline, so
     * delayed work in the screen gets a chance to run.
     */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static Toolbar bar(Activity a) { return a.findViewById(R.id.toolbar); }

    /**
     * Returns the search field held as the action view of the toolbar's search menu item; every
     * query in these tests goes through it.
     */
    SearchView search() {
        launch();
        s = open(FindViaSearchActivity.class, new Intent(AppState.context, FindViaSearchActivity.class)).get();
        lv = s.findViewById(R.id.list_view);
        return (SearchView) bar(s).getMenu().findItem(R.id.search_actionbar_item).getActionView();
    }

    /**
     * commit writes synchronously, so the very next request already uses the new base; api("x/")
     * appends a path the tests expect to fail, and api("") restores the server's base.
     */
    void api(String p) { AppState.getPrefs().edit().putString(AppState.API_BASE_URL, server.getBaseUrl() + p).commit(); }

    /**
     * Casts row 0 to Profile, so it only makes sense once the list has results.
     */
    String first() { return ((Profile) lv.getItemAtPosition(0)).name; }

    /**
     * Builds a fresh row view for position 0 on each call, so a button fetched later is a
     * different View from one clicked earlier.
     */
    View button() { return lv.getAdapter().getView(0, null, lv).findViewById(R.id.follow_button); }

    /**
     * Gives the first seeded user's following array as JSON text, for example ["u2","u3"].
     */
    String srv() { return server.getState().getAsJsonArray("users").get(0).getAsJsonObject().get("following").toString(); }

    @Test
    public void followLists() {
        var p = open(ProfileActivity.class, launch()).get();
        var f = open(FollowActivity.class, click(p, R.id.followers_button)).get();
        assertEquals("Followers", f.getTitle());
        assertEquals(3, ((ListView) f.findViewById(R.id.list_view)).getCount());
        // Selecting the add_friends menu item is expected to start the find-friends screen, whose
        // buttons are checked next.
        f.onOptionsItemSelected(bar(f).getMenu().findItem(R.id.add_friends));
        var ff = open(FindFriendsActivity.class, shadowOf(f).getNextStartedActivity()).get();
        assertEquals(FindViaSearchActivity.class.getName(), click(ff, R.id.find_via_search_button).getComponent().getClassName());
        // The social_type extra is what tells the two social buttons' targets apart.
        assertEquals("facebook", click(ff, R.id.find_via_facebook_button).getStringExtra("social_type"));
        assertEquals("twitter", click(ff, R.id.find_via_twitter_button).getStringExtra("social_type"));
    }

    @Test
    public void followListRules() {
        launch();
        var i = new Intent(AppState.context, FollowActivity.class);
        // Without a profile_key extra the activity is already finishing right after create.
        assertTrue(Robolectric.buildActivity(FollowActivity.class, i).create().get().isFinishing());
        i.putExtra("profile_key", AppState.currentUser);
        var c = open(FollowActivity.class, i);
        assertEquals("Following", c.get().getTitle());
        assertEquals(2, c.get().<ListView>findViewById(R.id.list_view).getCount());
        // Editing the shared current user and then pausing and resuming shows that the list is
        // rebuilt from currentUser.following on resume; once that list is empty the screen
        // finishes itself.
        AppState.currentUser.following.remove(0);
        assertEquals(1, c.pause().resume().get().<ListView>findViewById(R.id.list_view).getCount());
        assertFalse(c.get().isFinishing());
        AppState.currentUser.following.clear();
        assertTrue(c.pause().resume().get().isFinishing());
    }

    @Test
    public void typingWaitsForLastQuery() {
        var v = search();
        // Right after a two-letter query the no-results header is expected, not a progress view.
        v.setQuery("Bo", false);
        assertTrue(vis(R.id.no_search_results_header));
        // Three queries in quick succession: after a one-second pause the progress view is up and
        // the results match only the last query.
        v.setQuery("Dan", false);
        v.setQuery("Bob", false);
        pause(1000);
        assertTrue(vis(R.id.progress_layout));
        waitFor(() -> vis(R.id.list_view));
        assertEquals("Bob Rivers", first());
        // Ending on a two-letter query after a longer one leaves the no-results header and a
        // hidden list, even two seconds later.
        v.setQuery("Erin", false);
        v.setQuery("Er", false);
        pause(2000);
        assertTrue(vis(R.id.no_search_results_header));
        assertFalse(vis(R.id.list_view));
    }

    @Test
    public void submitNoResultsAndRetry() {
        var v = search();
        // Marks the start time so the submitted query can be shown to finish in under 1400 ms.
        long t = System.currentTimeMillis();
        v.setQuery("zzz", true);
        waitFor(() -> vis(R.id.no_search_results_text));
        assertTrue(System.currentTimeMillis() - t < 1400);
        // An unusable base URL turns the next submit into the no_network view; clicking that view
        // retries, now with the restored URL.
        api("x/");
        v.setQuery("Fay", true);
        waitFor(() -> vis(R.id.no_network));
        api("");
        s.findViewById(R.id.no_network).performClick();
        waitFor(() -> vis(R.id.list_view));
        assertEquals("Fay Park", first());
        // A stopped server gives the same no_network view as a bad URL.
        server.stop();
        v.setQuery("Bob", true);
        waitFor(() -> vis(R.id.no_network));
    }

    @Test
    public void followFromRow() {
        search().setQuery("Dan", true);
        waitFor(() -> vis(R.id.list_view));
        View b = button();
        // The button is unclickable while the follow is pending, and clickable again once the
        // current user follows u4.
        b.performClick();
        assertFalse(b.isClickable());
        waitFor(() -> AppState.currentUser.isFollowingUser("u4") && b.isClickable());
        assertTrue(srv().contains("u4"));
        // button() builds a new row, so the activated state comes from the stored follow state and
        // not from the clicked view.
        assertTrue(button().isActivated());
        String u4 = "{\"response\":{\"users\":[{\"id\":\"u4\"}]}}";
        // Replaying the follow answer for u4 keeps the count at three, so a repeated answer does
        // not add u4 twice.
        s.onComplete(208, u4);
        assertEquals(3, AppState.currentUser.following.size());
        button().performClick();
        waitFor(() -> !AppState.currentUser.isFollowingUser("u4"));
        assertEquals("[\"u2\",\"u3\"]", srv());
        assertFalse(button().isActivated());
        // Replaying the unfollow answer likewise leaves the count at two.
        s.onComplete(209, u4);
        assertEquals(2, AppState.currentUser.following.size());
    }

    @Test
    public void invite() {
        search();
        // The share button starts a chooser: its EXTRA_INTENT carries subject and text, and its
        // first initial intent carries a shorter sms_body.
        var c = click(s, R.id.share_invite_button);
        Intent m = c.getParcelableExtra(Intent.EXTRA_INTENT);
        String d = " Download it here: https://example.com/download";
        assertEquals("Join me on Bug Buzz", m.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm using Bug Buzz to build greener habits." + d, m.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join me on Bug Buzz!" + d, ((Intent) c.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra("sms_body"));
    }
}
