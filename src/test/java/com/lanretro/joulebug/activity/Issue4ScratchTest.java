package com.lanretro.joulebug.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;

import org.junit.Test;

import core.AppState;

public class Issue4ScratchTest extends ServerTest {

    @Test
    public void explore() {
        Intent next = launch();
        ProfileActivity p = open(ProfileActivity.class, next).get();
        waitFor(() -> p.findViewById(R.id.followers_button).isEnabled() && ((android.widget.TextView) p.findViewById(R.id.followers_button)).getText().toString().startsWith("3"));
        p.findViewById(R.id.followers_button).performClick();
        Intent fi = shadowOf(p).getNextStartedActivity();
        System.out.println("FI " + fi + " " + fi.getExtras().keySet());
        FollowActivity f = open(FollowActivity.class, fi).get();
        ListView lv = f.findViewById(R.id.list_view);
        System.out.println("count " + lv.getAdapter().getCount() + " title " + f.getTitle());
        Menu m = ((Toolbar) f.findViewById(R.id.toolbar)).getMenu();
        System.out.println("menu " + m.size());
        f.onOptionsItemSelected(m.findItem(R.id.add_friends));
        Intent ff = shadowOf(f).getNextStartedActivity();
        System.out.println("FF " + ff);
        FindFriendsActivity fr = open(FindFriendsActivity.class, ff).get();
        fr.findViewById(R.id.find_via_search_button).performClick();
        Intent si = shadowOf(fr).getNextStartedActivity();
        FindViaSearchActivity s = open(FindViaSearchActivity.class, si).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu sm = ((Toolbar) s.findViewById(R.id.toolbar)).getMenu();
        System.out.println("smenu " + sm.size());
        SearchView sv = (SearchView) sm.findItem(R.id.search_actionbar_item).getActionView();
        long t0 = System.currentTimeMillis();
        sv.setQuery("Dan", false);
        sv.setQuery("Bob", false);
        ListView slv = s.findViewById(R.id.list_view);
        waitFor(() -> slv.getVisibility() == View.VISIBLE);
        System.out.println("took " + (System.currentTimeMillis() - t0) + " count " + slv.getAdapter().getCount());
        sv.setQuery("Dan", true);
        waitFor(() -> slv.getAdapter().getCount() == 2 && ((com.lanretro.joulebug.data.Profile) slv.getAdapter().getItem(0)).id.equals("u4"));
        View row = slv.getAdapter().getView(0, null, slv);
        View b = row.findViewById(R.id.follow_button);
        System.out.println("btn vis " + b.getVisibility() + " act " + b.isActivated());
        b.performClick();
        waitFor(() -> AppState.currentUser.isFollowingUser("u4"));
        System.out.println("server " + server.getState().getAsJsonObject("users"));
        s.findViewById(R.id.share_invite_button).performClick();
        Intent inv = shadowOf(s).getNextStartedActivity();
        Intent in = inv.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("INV " + inv + " " + in.getStringExtra(Intent.EXTRA_SUBJECT) + " | " + in.getStringExtra(Intent.EXTRA_TEXT));
    }
}
