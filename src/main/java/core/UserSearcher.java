package core;

import android.view.View;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;

import java.util.ArrayList;

import adapter.ProfileListAdapter;
import app.multipart.ApiRequests;
import app.multipart.PinLoadListener;

/**
 * Searches users by name for a search screen: the answer fills the list that the screen's
 * adapter shows, and the screen shows the list or its no-results view. Errors go to the screen.
 */
public class UserSearcher implements PinLoadListener {
    private final BaseActivity activity;
    private final ProfileListAdapter adapter;
    private final ArrayList<Profile> profiles;
    private String lastQuery = "";
    private boolean waiting;

    public UserSearcher(BaseActivity activity, ProfileListAdapter adapter, ArrayList<Profile> profiles) {
        this.activity = activity;
        this.adapter = adapter;
        this.profiles = profiles;
    }

    /** Sends the search; it becomes the last query at once. May be called off the UI thread. */
    public void search(String query) {
        lastQuery = query;
        waiting = true;
        AppState.getRequestManager().sendRequest(ApiRequests.searchUsers(query), this);
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setQuery(String query) {
        lastQuery = query;
    }

    /** False while a search waits for its answer. */
    public boolean canSearch() {
        return !waiting;
    }

    @Override
    public void onComplete(int requestId, String response) {
        Profile answer = AppUtils.fromJson(Profile.class, response, false);
        ArrayList<Profile> users = answer != null ? answer.response.users : new ArrayList<>();
        activity.runOnUiThread(() -> {
            waiting = false;
            profiles.clear();
            profiles.addAll(users);
            adapter.notifyDataSetChanged();
            if (profiles.isEmpty()) {
                activity.displayViewAndHideOthers(activity.findViewById(R.id.no_search_results));
                activity.findViewById(R.id.no_search_results_text).setVisibility(View.VISIBLE);
            } else {
                activity.displayViewAndHideOthers(activity.findViewById(R.id.list_view));
            }
        });
    }

    @Override
    public void onError(int requestId, String url, String message) {
        waiting = false;
        activity.onError(requestId, url, message);
    }
}
