/*
 * Searches people by name as the user types in an action-bar SearchView and lists the matching
 * profiles, each row with a follow button. Three or more typed characters start a delayed
 * background SearchTask that passes the query to a UserSearcher, which was given the same adapter
 * and profiles list the list view shows. Shorter text cancels any waiting task and shows the
 * search prompt instead. The screen swaps between the list, a progress view, a no-results view and
 * a no-network view through displayViewAndHideOthers and the ids set in onCreate. Follow and
 * unfollow answers arrive in onComplete, which updates the current user's following list and
 * re-enables the button that onFollowClicked stored.
 */
package com.lanretro.joulebug.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.ikea.pbj.bl.R;

import dialogs.ErrorDialogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import core.AppState;
import core.AppUtils;
import core.UserSearcher;

import adapter.ProfileListAdapter;

/**
 * Lets the user search for people with a search view.
 */
public class FindViaSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Any scroll state other than idle, a touch scroll or a fling, hides the search view's
     * keyboard; onScroll does nothing.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) {
                AppUtils.hideKeyboard(FindViaSearchActivity.this, searchView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };
    /**
     * The same list instance is handed to the adapter and the UserSearcher in onCreate, so it is
     * final and is never replaced.
     */
    private final ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Maps a user id to the follow button waiting for that user's follow or unfollow answer; a
     * second click for the same user replaces the earlier button, and entries are not removed
     * here.
     */
    private final HashMap<String, Button> followButtons = new HashMap<>();
    private View noResultsView;
    private View shareInviteFooter;
    private View shareInviteLayout;
    private View noNetworkView;
    private View progressView;
    private TextView searchHeader;
    private SearchView searchView;
    private UserSearcher userSearcher;
    /**
     * The delayed search now waiting or running, or null before the first query of three or more
     * characters; an AsyncTask can be executed only once, so a started one is replaced rather than
     * reused.
     */
    private SearchTask searchTask;
    /**
     * Typed text goes to the delayed background search, while a submitted query is searched at
     * once with no delay.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // A query equal to the last one searched is ignored, unless a search for other text is
            // still waiting; returning false leaves it to the SearchView's default handling.
            if (newText.equals(userSearcher.getLastQuery())
                    && (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED)) {
                return false;
            }
            // For example "ab" cancels and shows the prompt, while "abc" starts the 1.5 second
            // wait before searching.
            if (newText.length() >= 3) {
                if (searchTask == null) {
                    searchTask = new SearchTask(userSearcher);
                }
                //Reset the task to PENDING state so that it can be executed again
                if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    //Cancel the AsyncTask before trying to start it again
                    searchTask.setCancelled(true);
                    // Both the flag and cancel(true) are needed: cancel(true) interrupts the sleep
                    // in doInBackground, the interrupt is caught and ignored, and only the flag
                    // then stops the old query from being searched.
                    searchTask.cancel(true);
                    // The fresh task is PENDING, so the execute call below does not throw the
                    // IllegalStateException AsyncTask raises on a second execute.
                    searchTask = new SearchTask(userSearcher);
                }
                // Progress is shown at once, although the task still waits 1.5 seconds before
                // searching.
                displayViewAndHideOthers(progressView);
                searchTask.execute(newText);
                // The prompt header is hidden and the invite block shown, so if the no-results
                // view appears later for this query it offers invites instead of the prompt.
                searchHeader.setVisibility(View.GONE);
                shareInviteLayout.setVisibility(View.VISIBLE);
            } else {
                cancelSearchTask();
                displayViewAndHideOthers(noResultsView);
                View noSearchResultsText =
                        findViewById(R.id.no_search_results_text);
                // The text view is looked up on each change and the layout may lack it, hence the
                // null check.
                if (noSearchResultsText != null) {
                    noSearchResultsText.setVisibility(View.GONE);
                }
                searchHeader.setVisibility(View.VISIBLE);
                shareInviteLayout.setVisibility(View.GONE);
            }
            return true;
        }

        // Submitting the same query as the last search only clears focus and returns false; any
        // other query cancels the waiting typed search and searches right away on this thread.
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Clearing focus hides the keyboard before the search starts.
            searchView.clearFocus();
            if (query.equals(userSearcher.getLastQuery())) {
                return false;
            }
            cancelSearchTask();
            displayViewAndHideOthers(progressView);
            if (userSearcher != null) {
                // When canSearch is false nothing is searched here and the progress view set just
                // above remains shown.
                if (userSearcher.canSearch()) {
                    userSearcher.search(query);
                }
            }
            return true;
        }
    };


    /**
     * The task object stays in searchTask after cancelling; the change listener replaces it once
     * its status is no longer PENDING.
     */
    private void cancelSearchTask() {
        if (searchTask != null) {
            searchTask.setCancelled(true);
            searchTask.cancel(true);
        }
    }

    private void showNoNetwork() {
        displayViewAndHideOthers(noNetworkView);
    }

    /**
     * Runs from onPrepareOptionsMenu, so the hint, listener and focus are applied again each time
     * the menu is prepared; until then searchView is null.
     */
    private void setupSearchView(Menu menu) {
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_actionbar_item));
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(queryListener);
        AppUtils.configureSearchView(this, searchView, false);
        // The field stays expanded instead of collapsing to an icon, and focus from touch puts the
        // cursor in it at once.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
    }

    @Override
    public void onClick(View view) {
        // The invite button id appears both in the list footer and in the no-results view, so
        // either one opens the invite chooser.
        switch (view.getId()) {
            case R.id.share_invite_button: {
                InviteFriendsIntent inviteFriendsIntent = new InviteFriendsIntent(this);
                // Placeholders in the string resources are replaced, e.g. "APP_NAME" becomes the
                // app_name string.
                inviteFriendsIntent.setEmailContents(
                        getString(R.string.jb_share_email_subject)
                                .replace("APP_NAME", getString(R.string.app_name)),
                        getString(R.string.jb_share_email_body)
                                .replace("APP_NAME", getString(R.string.app_name))
                                .replace("DOWNLOAD_URL",
                                        getString(R.string.app_download_url)));
                inviteFriendsIntent.setSmsContents(
                        getString(R.string.jb_share_sms_body).replace("APP_NAME",
                                getString(R.string.app_name))
                                .replace("DOWNLOAD_URL",
                                        getString(R.string.app_download_url)));
                startActivity(inviteFriendsIntent.getFinalIntent());
                break;
            }
            case R.id.no_network: {
                if (userSearcher != null) {
                    // The searcher's query is reset before the current text is resubmitted,
                    // because the submit path returns early when the text equals getLastQuery.
                    userSearcher.setQuery("");
                }

                if (searchView != null) {
                    queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onComplete(int command, String response) {
        // 208: follow response, 209: unfollow response
        if (command == 208 || command == 209) {
            // A null parse or an empty users list returns before super.onComplete, so the base
            // class never sees these answers.
            Profile followProfile = AppUtils.fromJson(Profile.class, response, false);

            if (followProfile != null) {
                if (!followProfile.response.users.isEmpty()) {
                    Profile user = followProfile.response.users.get(0);
                    // Checking the current state first avoids duplicates, so a follow answer for a
                    // user already followed adds nothing and an unfollow for one not followed
                    // removes nothing.
                    if (command == 208 && !AppState.currentUser.isFollowingUser(user.id)) {
                        //add the new user
                        AppState.currentUser.following.add(user);
                    } else if (command == 209 && AppState.currentUser.isFollowingUser(user.id)) {
                        //remove the user that you are unfollowing
                        for (int i = 0; i < AppState.currentUser.following.size(); i++) {
                            // Only the first entry with a matching id is removed, then the loop
                            // stops.
                            if (AppState.currentUser.following.get(i).id.equals(user.id)) {
                                AppState.currentUser.following.remove(i);
                                break;
                            }
                        }
                    }
                    //update the follow button of this user, if there is one
                    Button followButton = followButtons.get(user.id);

                    if (followButton != null) {
                        // The button's activated state mirrors the new following state, and it
                        // becomes clickable again after onFollowClicked disabled it.
                        followButton.setActivated(AppState.currentUser.isFollowingUser(user.id));
                        followButton.setClickable(true);
                    }

                } else {
                    return;
                }
            } else {
                return;
            }


        }
        super.onComplete(command, response);
    }

    /** A row's follow button that sent a follow or unfollow waits here for the answer. */
    public void onFollowClicked(String userId, Button followButton) {
        // The button stays unclickable until onComplete gets the answer, so a second tap cannot
        // send another request meanwhile.
        followButton.setClickable(false);
        followButtons.put(userId, followButton);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The layout and menu are passed here, and every findViewById call below depends on that
        // layout.
        super.initActivity(savedInstance, true, R.layout.activity_list_view, R.menu.activity_friend_search);

        setTitle(getString(R.string.user_search_title));

        // The footer is inflated on its own and added under the list in the code below, so an
        // invite button follows the results.
        shareInviteFooter = View.inflate(this, R.layout.button_share_invite, null);
        shareInviteFooter.findViewById(R.id.share_invite_button).setOnClickListener(
                FindViaSearchActivity.this);

        noResultsView =
                findViewById(R.id.no_search_results);
        noResultsView.findViewById(R.id.share_invite_button).setOnClickListener(
                FindViaSearchActivity.this);
        shareInviteLayout = noResultsView.findViewById(R.id.no_search_results_share_invite);

        // The no-results view starts as a prompt to search, with its header shown.
        searchHeader = noResultsView.findViewById(R.id.no_search_results_header);
        searchHeader.setText(R.string.search_for_people);
        searchHeader.setVisibility(View.VISIBLE);

        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(FindViaSearchActivity.this);

        progressView = findViewById(R.id.progress_layout);

        SwipeRefreshLayout swipeRefreshLayout =
                findViewById(R.id.swipe_refresh);

        if (swipeRefreshLayout != null) {
            // Pull to refresh is turned off while the layout holding it stays visible.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        // These are the views displayViewAndHideOthers switches between; each view this activity
        // passes to it is one of these four.
        viewIds = new int[]{
                R.id.list_view,
                R.id.progress_layout,
                R.id.no_search_results,
                R.id.no_network
        };

        displayViewAndHideOthers(noResultsView);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            ProfileListAdapter adapter = new ProfileListAdapter(this, profiles, true);
            // Adding a footer makes the list wrap the adapter in a HeaderViewListAdapter, which
            // onResume relies on when it casts.
            listView.addFooterView(shareInviteFooter);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
            // The searcher gets the same adapter and profiles list the list view shows; without a
            // list view userSearcher stays null.
            userSearcher = new UserSearcher(this, adapter, profiles);
        }
    }

    @Override
    public void onError(int command, String url, String errorText) {
        // 383: bad response from the service
        if (command == 383) {
            ErrorDialogs.show(383, url, this);
        } else if (StringUtils.isNotEmpty(errorText) && errorText.contains("404")) {
            // The view change is posted to the UI thread because it touches views.
            runOnUiThread(() -> showNoNetwork());
        } else {
            // Any other failure, a timeout for one, is logged and ends the wait the same way.
            super.onError(command, url, errorText);
            runOnUiThread(() -> showNoNetwork());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Redraws the rows on each return, so a follow state changed on another screen shows up in the
     * buttons.
     */
    @Override
    protected void onResume() {

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            ProfileListAdapter adapter = (ProfileListAdapter) headerAdapter.getWrappedAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.setActive(true);
            }
        }
        super.onResume();
    }

    /**
     * Waits a second and a half before running the search on a background thread, so that a
     * search is only sent once the user stops typing. A newer query cancels the waiting task.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        private final UserSearcher searcher;
        /**
         * Volatile because the UI thread writes the flag and the background thread reads it after
         * the sleep.
         */
        private volatile boolean cancelled;

        public SearchTask(UserSearcher searcher) {
            this.searcher = searcher;
            cancelled = false;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The 1500 ms pause is the debounce: a newer query during it cancels this task
                // before it searches.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                //the search still runs if the wait is interrupted
            }

            if (!cancelled) {
                // The search runs on the background thread with the query passed to execute; the
                // task returns null and defines no onPostExecute.
                searcher.search(strings[0]);
            }
            return null;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

}
