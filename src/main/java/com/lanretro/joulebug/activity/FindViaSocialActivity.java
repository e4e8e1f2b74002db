/*
 * Lists the current user's Facebook friends or Twitter followers who use the app and are not yet
 * followed, picked by the "social_type" intent extra, with a local name filter. onCreate sends the
 * friends request; whether it completes or fails, loadFriendsForSocialType runs on the UI thread
 * and starts either a Graph API fetch on a new thread or a Twitter followers request. The Facebook
 * ids found are sent as a user lookup, and the 729 answer fills friends and allFriends with the
 * users not already followed. allFriends keeps the unfiltered set; each change to the query
 * rebuilds friends from it and filters by name. refreshFriendList then pushes friends into the
 * adapter and shows either the list or the no-results view.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.FacebookFriends;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.lanretro.joulebug.social.TwitterConnector;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.ikea.pbj.bl.R;

import app.multipart.ApiRequests;
import app.multipart.MultipartRequestBuilder;

import java.util.ArrayList;
import java.util.Locale;

import core.AppState;
import core.AppUtils;

import adapter.ProfileListAdapter;

/**
 * Provides the functionality for searching for social contacts such as your twitter or facebook
 * friends.
 */
public class FindViaSocialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The list currently shown, after filtering; refreshFriendList hands it to the adapter with
     * setItems.
     */
    private final ArrayList<Profile> friends = new ArrayList<>();
    /**
     * Unfiltered users from each 729 answer, already without followed users; the query listener
     * restores friends from it before each filter.
     */
    private final ArrayList<Profile> allFriends = new ArrayList<>();
    /**
     * Stays empty without the extra; only values equal to the facebook or twitter string resources
     * start a fetch, anything else shows no results.
     */
    private String socialType = "";
    private TwitterConnector twitterConnector;
    private View noResultsView;
    private SearchView searchView;
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Restoring the full list first makes a shorter query widen the result again, e.g.
            // going from "anne" back to "an" shows every friend.
            friends.clear();
            friends.addAll(allFriends);
            filterFriends(newText);
            refreshFriendListOnUiThread();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) {
                AppUtils.hideKeyboard(FindViaSocialActivity.this, searchView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };

    /**
     * Filters friends in place only when the trimmed text is non-empty and the text is longer than
     * two characters, so "Jo" keeps everyone while "joh" keeps "John Smith" by case-insensitive
     * substring match in the default locale.
     */
    private void filterFriends(final String newText) {
        //we filter locally only!
        if (!newText.trim().isEmpty()) {
            if (newText.length() > 2) {
                ArrayList<UserMicro> nonMatchingFriends = new ArrayList<>();
                for (UserMicro friend : friends) {
                    if (!friend.name.toLowerCase(Locale.getDefault()).contains(
                            newText.toLowerCase(Locale.getDefault()))) {
                        // Non-matches are gathered and removed after the loop, since removing
                        // during the for-each would throw ConcurrentModificationException.
                        nonMatchingFriends.add(friend);
                    }
                }
                friends.removeAll(nonMatchingFriends);
            }
        }
    }


    /**
     * Posted to the UI thread because loading sets the title and may switch views.
     */
    private void updateOnUiThread() {
        runOnUiThread(() -> {
            loadFriendsForSocialType();
        });
    }

    /**
     * This runs after the friends request (151) completes or fails.
     */
    private void loadFriendsForSocialType() {
        if (socialType.equals(getString(R.string.facebook))) {
            startFacebookFetch();
            setTitle(getString(R.string.find_via_facebook));
        } else if (socialType.equals(getString(R.string.twitter))) {
            // The Twitter path needs no worker thread here; TwitterConnector handles the request.
            twitterConnector.requestFollowers();
            setTitle(getString(R.string.find_via_twitter));
        } else {
            displayViewAndHideOthers(noResultsView);
        }
    }

    /**
     * The cast to HeaderViewListAdapter works because onCreate added a footer to the list.
     */
    private void refreshFriendList() {
        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            ProfileListAdapter adapter = (ProfileListAdapter) headerAdapter.getWrappedAdapter();

            if (adapter != null) {
                adapter.setItems(friends);
                if (adapter.getCount() != 0) {
                    displayViewAndHideOthers(listView);
                } else {
                    displayViewAndHideOthers(noResultsView);
                    View noSearchResultsText =
                            findViewById(R.id.no_search_results_text);
                    // The "no results" text appears only for a query longer than two characters;
                    // with no query or a short one the view shows just the invite block, e.g. an
                    // empty friend list on first load.
                    if (noSearchResultsText != null && searchView != null
                            && searchView.getQuery().length() > 2) {
                        noSearchResultsText.setVisibility(View.VISIBLE);
                    } else if (noSearchResultsText != null) {
                        noSearchResultsText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread from startFacebookFetch because executeAndWait blocks; with a
     * missing or expired token nothing is fetched and the screen is left as it is.
     */
    private void requestFacebookFriends() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            if (!accessToken.isExpired()) {
                GraphRequest request =
                        new GraphRequest(accessToken, "/me/friends");
                GraphResponse response = request.executeAndWait();

                handleFacebookFriends(response);
            }
        }
    }


    private void refreshFriendListOnUiThread() {
        runOnUiThread(() -> {
            refreshFriendList();
        });
    }

    /**
     * Collects the friends' Facebook ids and asks the service which belong to app users, with this
     * activity receiving the answer in onComplete. A null response or null JSON does nothing; an
     * empty or unparsed friend list shows no results.
     */
    private void handleFacebookFriends(GraphResponse response) {
        if (response != null) {
            if (response.getJSONObject() != null) {
                FacebookFriends facebookFriends =
                        AppUtils.fromJson(FacebookFriends.class,
                                response.getJSONObject().toString(),
                                false);
                if (facebookFriends != null) {
                    if (!facebookFriends.data.isEmpty()) {
                        ArrayList<String> facebookIds = new ArrayList<>();
                        for (FacebookFriends.FacebookFriend facebookFriend :
                                facebookFriends.data) {

                            facebookIds.add(facebookFriend.id);
                        }

                        MultipartRequestBuilder requestBuilder =
                                ApiRequests.findUsersBy("facebookId", facebookIds);
                        AppState.getRequestManager().sendRequest(requestBuilder,
                                FindViaSocialActivity.this);
                    } else {
                        // This runs on the worker thread, so the view change is posted to the UI
                        // thread.
                        runOnUiThread(() -> displayViewAndHideOthers(noResultsView));
                    }
                } else {
                    runOnUiThread(() -> displayViewAndHideOthers(noResultsView));
                }
            }
        }
    }

    /**
     * A plain thread, not tied to the activity's lifecycle, runs the blocking Graph request.
     */
    public void startFacebookFetch() {
        new Thread(() -> requestFacebookFriends()).start();
    }

    @Override
    public void onClick(View view) {
        // The invite button sits both in the no-results view and in the list footer, and both use
        // this listener.
        if (view.getId() == R.id.share_invite_button) {
            InviteFriendsIntent inviteFriendsIntent = new InviteFriendsIntent(this);
            inviteFriendsIntent.setEmailContents(
                    getString(R.string.jb_share_email_subject)
                            .replace("APP_NAME", getString(R.string.app_name)),
                    getString(R.string.jb_share_email_body).replace("APP_NAME",
                            getString(R.string.app_name))
                            .replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
            inviteFriendsIntent.setSmsContents(
                    getString(R.string.jb_share_sms_body).replace("APP_NAME",
                            getString(R.string.app_name))
                            .replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
            startActivity(inviteFriendsIntent.getFinalIntent());
        }
    }

    @Override
    public void onComplete(int command, String response) {
        // 151: friends request, 729: app users among the facebook friends or twitter followers
        if (command == 151) {
            AppUtils.showErrorMessage(this, response);
            updateOnUiThread();
        } else if (command == 729) {
            //load the new list of friends.

            Profile friendsProfile = AppUtils.fromJson(Profile.class, response, false);

            // An unparsed or empty answer still refreshes, showing whatever friends already holds.
            if (friendsProfile != null) {
                if (!friendsProfile.response.users.isEmpty()) {
                    this.friends.clear();
                    this.friends.addAll(friendsProfile.response.users);
                    //remove the users that the current user already follows
                    ArrayList<UserMicro> followedUsers = new ArrayList<>();

                    for (UserMicro user : this.friends) {
                        if (AppState.currentUser.isFollowingUser(user.id)) {
                            followedUsers.add(user);
                        }
                    }

                    // Followed users are removed before copying into allFriends, so clearing the
                    // filter never brings them back.
                    this.friends.removeAll(followedUsers);
                    allFriends.addAll(this.friends);
                    refreshFriendListOnUiThread();
                } else {
                    refreshFriendListOnUiThread();
                }
            } else {
                refreshFriendListOnUiThread();
            }
        }
        // Every command, handled above or not, is passed on to the base class.
        super.onComplete(command, response);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.initActivity(savedInstance, true, R.layout.activity_list_view, R.menu.activity_friend_search);

        // Without the extra socialType stays empty and loading later shows the no-results view.
        if (getIntent() != null && getIntent().hasExtra("social_type")) {
            socialType = getIntent().getStringExtra("social_type");
        }
        noResultsView = findViewById(R.id.no_search_results);
        noResultsView.findViewById(R.id.share_invite_button).setOnClickListener(
                FindViaSocialActivity.this);
        // Here the no-results view always offers invites, since there is no search prompt to show.
        noResultsView.findViewById(R.id.no_search_results_share_invite).setVisibility(View.VISIBLE);

        View shareInviteFooter = View.inflate(this, R.layout.button_share_invite, null);
        shareInviteFooter.findViewById(R.id.share_invite_button).setOnClickListener(
                FindViaSocialActivity.this);
        // No no-network view is listed, so failures here never switch to one.
        viewIds = new int[]{
                R.id.list_view,
                R.id.progress_layout,
                R.id.no_search_results
        };

        new FacebookConnector(this);
        twitterConnector = new TwitterConnector(this);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            ProfileListAdapter adapter = new ProfileListAdapter(this, new ArrayList<>(), false);
            listView.addFooterView(shareInviteFooter);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
        }

        SwipeRefreshLayout swipeRefreshLayout =
                findViewById(R.id.swipe_refresh);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        // Sends the friends request; its completion or failure is what starts loading for the
        // social type.
        MultipartRequestBuilder requestBuilder = ApiRequests.getFriends(null);
        AppState.getRequestManager().sendRequest(requestBuilder, this);
    }

    @Override
    public void onError(int command, String url, String errorText) {
        if (command == 151) {
            // A failed friends request still goes on to load friends for the social type.
            updateOnUiThread();
        }
        super.onError(command, url, errorText);
    }

    /**
     * searchView is null until this runs, and refreshFriendList checks for that before reading the
     * query.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_actionbar_item));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.search));
        return super.onPrepareOptionsMenu(menu);
    }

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

}
