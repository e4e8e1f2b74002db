package com.lanretro.joulebug.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FindViaSocialActivityTest extends ServerTest {

    private FindViaSocialActivity open(String type) {
        Intent i = new Intent(launch()).setClass(org.robolectric.RuntimeEnvironment.getApplication(), FindViaSocialActivity.class);
        i.putExtra("social_type", type);
        return open(FindViaSocialActivity.class, i).get();
    }

    private static List<String> names(FindViaSocialActivity a) {
        ListView l = a.findViewById(R.id.list_view);
        List<String> n = new ArrayList<>();
        for (int i = 0; i < l.getCount() - 1; i++) {
            n.add(((com.lanretro.joulebug.data.Profile) l.getItemAtPosition(i)).name);
        }
        return n;
    }

    @Test
    public void facebook() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-alice", null));
        FindViaSocialActivity a = open("facebook");
        waitFor(() -> a.findViewById(R.id.list_view).getVisibility() == View.VISIBLE && !names(a).isEmpty());
        assertEquals(List.of("Dan Fields"), names(a));
        assertEquals("Find via Facebook", a.getTitle().toString());
    }

    @Test
    public void twitter() {
        FindViaSocialActivity a = open("twitter");
        waitFor(() -> !names(a).isEmpty());
        assertEquals(List.of("Dan Fields", "Erin Hale"), names(a));
        a.invalidateOptionsMenu();
        SearchView s = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_actionbar_item).getActionView();
        for (String q : new String[]{"er", "ERI", "erix", "eri", "xx", ""}) {
            s.setQuery(q, false);
            waitFor(() -> true);
            Object sv=null; try { java.lang.reflect.Field f=FindViaSocialActivity.class.getDeclaredField("searchView"); f.setAccessible(true); sv=f.get(a);} catch(Exception e){} System.out.println((sv==s) + " " + (sv==null?null:((SearchView)sv).getQuery()) + " " + q + " -> " + names(a) + " nores=" + a.findViewById(R.id.no_search_results).getVisibility() + " text=" + a.findViewById(R.id.no_search_results_text).getVisibility());
        }
    }
}
