/*
 * Checks the social friend-finding screen against the test server for each social_type: which
 * friends are listed, the title, local filtering of the loaded list, and the empty-result views.
 * open keeps the activity in field a, and names, shown and query read from it. Facebook runs set a
 * current access token first; a token with a past expiry counts as expired, and the list then
 * stays empty.
 */
package com.lanretro.joulebug.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.google.gson.JsonArray;
import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.Profile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.multipart.ApiRequests;
import app.multipart.PinLoadListener;
import core.AppState;

public class FindViaSocialActivityTest extends ServerTest {
    private FindViaSocialActivity a;

    private void open(String type) {
        a = open(FindViaSocialActivity.class, new Intent(getApplication(), FindViaSocialActivity.class)
                .putExtra("social_type", type)).get();
    }

    private List<String> names() {
        ListView l = a.findViewById(R.id.list_view);
        List<String> n = new ArrayList<>();
        // Stops one short of getCount, so the last list position is never read or cast to Profile.
        for (int i = 0; i < l.getCount() - 1; i++) n.add(((Profile) l.getItemAtPosition(i)).name);
        return n;
    }

    /**
     * Gives raw visibility codes: 0 is VISIBLE and 8 is GONE, which the assertions below compare
     * against.
     */
    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Sets the query without submitting, so any filtering comes from the text change alone.
     */
    private void query(String q) {
        waitFor(() -> true);
        ((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search_actionbar_item).getActionView()).setQuery(q, false);
    }

    private void facebook() {
        // A null expiry never expires, so the Facebook path goes ahead with this token.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-alice", null));
        open("facebook");
    }

    @Test
    public void facebookListsFriendsNotFollowed() {
        launch();
        facebook();
        waitFor(() -> !names().isEmpty());
        // Only friends the user does not already follow are expected, here a single name.
        assertEquals(List.of("Dan Fields"), names());
        assertEquals("Find via Facebook", a.getTitle().toString());
    }

    @Test
    public void twitterListsFollowersNotFollowed() {
        launch();
        open("twitter");
        waitFor(() -> !names().isEmpty());
        assertEquals(List.of("Dan Fields", "Erin Hale"), names());
        assertEquals("Find via Twitter", a.getTitle().toString());
    }

    @Test
    public void searchFiltersLocallyFromThreeCharacters() {
        // Reuses the Twitter test to open the screen with two names loaded.
        twitterListsFollowersNotFollowed();
        // Two letters leave the list whole; from three letters on, matching ignores case and
        // matches part of a name, so "hal" finds one and "hales" finds none.
        query("er");
        assertEquals(2, names().size());
        query("hALe");
        assertEquals(List.of("Erin Hale"), names());
        query("hales");
        assertEquals(List.of(), names());
        // The sum is 0 only when both views are VISIBLE, since GONE is 8 and INVISIBLE is 4.
        assertEquals(0, shown(R.id.no_search_results) + shown(R.id.no_search_results_text));
        query("hal");
        assertEquals(List.of("Erin Hale"), names());
        // After a match returns, the list is visible again.
        assertEquals(0, shown(R.id.list_view));
        query("");
        assertEquals(2, names().size());
    }

    @Test
    public void everyoneFollowedShowsNoResults() {
        launch();
        boolean[] done = {false};
        // Follows u4 on the server before the screen opens; onError does nothing, so a failed
        // request just leaves done false.
        AppState.getRequestManager().sendRequest(ApiRequests.followUser(true, "u4"), new PinLoadListener() {
            public void onComplete(int id, String r) { done[0] = true; }
            public void onError(int id, String u, String m) { }
        });
        waitFor(() -> done[0]);
        // Launches again after the follow has been stored on the server.
        launch();
        facebook();
        waitFor(() -> shown(R.id.no_search_results) == 0);
        // With everyone already followed, only the no_search_results container shows; its text and
        // header are GONE until a query is typed.
        assertEquals(8, shown(R.id.no_search_results_text));
        assertEquals(8, shown(R.id.no_search_results_header));
        query("dan");
        assertEquals(0, shown(R.id.no_search_results_text));
    }

    @Test
    public void noFacebookFriendsShowsNoResults() throws Exception {
        // Gives the first seeded user an empty facebookFriends array before launch.
        reseed(seed -> seed.getAsJsonArray("users").get(0).getAsJsonObject().add("facebookFriends", new JsonArray()));
        launch();
        facebook();
        waitFor(() -> shown(R.id.no_search_results) == 0);
    }

    @Test
    public void expiredTokenOrOtherTypeListsNothing() {
        launch();
        // An unknown social_type lists nothing and shows the no-results container.
        open("other");
        waitFor(() -> shown(R.id.no_search_results) == 0);
        // An expiry of 1 ms after the epoch is long past, so isExpired is true; a second later the
        // title still names Facebook but no names are listed.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-alice", new Date(1)));
        open("facebook");
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("Find via Facebook", a.getTitle().toString());
        assertEquals(List.of(), names());
    }
}
