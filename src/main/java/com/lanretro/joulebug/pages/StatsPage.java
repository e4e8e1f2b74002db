/*
 * Shows one profile page for a user, community or team, and lets the viewer follow a user, join,
 * leave or hide a community, or edit their own name, headline and picture. init inflates and binds
 * the views. load sends a profile request chosen by profile.contentType, with this page as the
 * callback. onComplete and onError hand the reply to handleResponse or handleError on the UI
 * thread, which branch on the request ID and re-render through setProfile. The fields
 * progressDialog, leaveInProgress, passwordDialogShown and isBusy block repeated actions, and the
 * static pendingImageUri carries a just-picked image into the next setProfile.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FollowActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.ui.DensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.ikea.pbj.bl.R;
import com.squareup.picasso.Picasso;

import onboarding.OnboardingOverlay;

import dialogs.DialogUtils;
import dialogs.ErrorDialogs;

import app.multipart.ApiRequests;
import app.multipart.MultipartRequestBuilder;

import java.io.IOException;
import java.io.InputStream;

import androidx.core.content.res.ResourcesCompat;

import org.apache.commons.lang3.StringUtils;

import core.AppState;
import core.AppUtils;

public class StatsPage extends Page implements View.OnClickListener {
	/**
	 * Static, so one value is shared by every StatsPage. setProfileImage sets it, and setProfile
	 * reads it once as the Picasso placeholder and then clears it.
	 */
	private static Uri pendingImageUri = null;
	/**
	 * Built once, when the class is loaded, from AppState.context, so that context must already be
	 * set the first time StatsPage is used. hasProfileInfo compares the displayed name against it.
	 */
	private static final String defaultUserName = AppState.context.
			getString(R.string.joulebug_user_plain).replace("APP_NAME", AppState.context.getString(R.string.app_name));
	
	/**
	 * statsLayout, progressLayout and noNetworkView are the three views passed to setLayouts and
	 * switched with showLayout. basicInfoLayout is where the edit-profile onboarding overlay is
	 * anchored.
	 */
	private View progressLayout, statsLayout, noNetworkView, basicInfoLayout;
	/**
	 * privacyContainer and privatePage are swapped by setPrivacyLevel. suggestionCell is shared by
	 * setupSuggestion and setupTeamSuggestion, so whichever runs last decides what it shows.
	 */
	private View privacyContainer, privatePage, suggestionCell;
	private RelativeLayout profileView;
	private LinearLayout profilePicContainer;
	private DensityImageView profileImage;
	private TextView userName;
	private TextView headline;
	private ImpactPage impactPage;
	private Button followButton, membershipButton, inviteButton, hideButton, followingButton, followersButton;
	/**
	 * The profile last given to setProfile. It is null until the first successful load, and load
	 * picks its request by whether it is null.
	 */
	private Profile profile;
	/**
	 * A copy of profile.id, used by the follow logic to pick and send follow or unfollow requests.
	 */
	private String profileUserId;
	private String followingLabel, followLabel;
	private ProgressDialog progressDialog = null;
	/**
	 * Set once the leave confirmation dialog is shown, and cleared when it is confirmed or
	 * cancelled. While it is set, onMembershipClick ignores clicks.
	 */
	private boolean leaveInProgress = false;
	private boolean passwordDialogShown = false;
	/**
	 * Stops a second edit dialog or picker from opening. The name and headline dialogs clear it
	 * only on a valid save or on cancel.
	 */
	private boolean isBusy;

	/**
	 * init returns early when the layout is already set up, so calling it more than once does no
	 * harm.
	 */
	public StatsPage(BaseActivity activity, AttributeSet attrs) {
		super(activity, attrs);
		init();
	}

	/**
	 * Needs a non-null profile with its eligibility objects filled in; it is called only for
	 * communities. Whether the user has joined comes from the current user's record, not from the
	 * profile. Example: the user has not joined, join is not eligible, and shortReason is "Full".
	 * The button then reads "Full" and is disabled.
	 */
	private void updateMembershipButton() {
		boolean showInviteButton, showHideButton;
		boolean communityJoined = AppState.currentUser.
				getCommunityMembershipStatus(profile.id).equals("ManuallyJoined");

		// Only this combination should display hide membership button
		showHideButton = profile.hideEligibility.eligible && profile.membershipStatus.equals("AutoJoined");

		membershipButton.setActivated(communityJoined);

		// Only visible when we will be able to join the community
		showInviteButton = profile.joinEligibility.eligible;

		// Join eligibility decides here whether the button is enabled, for both branches below.
		// The joined branch can only disable it further, when leaving is not eligible.
		membershipButton.setEnabled(profile.joinEligibility.eligible);
		inviteButton.setVisibility(showInviteButton ? VISIBLE : GONE);
		hideButton.setVisibility(showHideButton ? VISIBLE : GONE);

		if (communityJoined) {
			membershipButton.setText(getResources().getString(R.string.member));

			if(!profile.unjoinEligibility.eligible){
				membershipButton.setEnabled(false);

			}
		}
		else {
			if (!profile.joinEligibility.eligible && StringUtils.isNotEmpty(profile.joinEligibility.shortReason)) {
				membershipButton.setText(profile.joinEligibility.shortReason);
			}
			else {
				membershipButton.setText(getResources().getString(R.string.join_community));
			}
		}
	}

	/**
	 * Picks which button group to show from contentType, compared without regard to case:
	 * communities get the membership buttons, teams get no buttons, and anything else is treated
	 * as a user. It also sets a default picture, which setProfile replaces through Picasso when
	 * the profile has image sizes.
	 */
	private void updateFollowButtons() {
		if (profile == null) return;

		String type = profile.contentType;
		View followButtonsView = findViewById(R.id.follow_buttons_container);
		View communityButtonsView = findViewById(R.id.community_buttons_container);
		Resources res = getResources();

		if (type.equalsIgnoreCase("Community")) {
			updateMembershipButton();
			followButton.setVisibility(GONE);
			communityButtonsView.setVisibility(VISIBLE);
			followButtonsView.setVisibility(GONE);
			profileImage.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.content_pic_community, null));
		}

		else if (profile.contentType.equalsIgnoreCase("Team")) {
			followButton.setVisibility(GONE);
			communityButtonsView.setVisibility(GONE);
			followButtonsView.setVisibility(GONE);
			profileImage.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.content_pic_community, null));
		}

		else {

			/* Hide the follow button if the user you are viewing is the current user */
			if (profileUserId != null && AppState.currentUser.id.equals(profileUserId)) {
				followButton.setVisibility(View.GONE);
			} else {
				followButton.setVisibility(View.VISIBLE);
				// The follow state comes from the current user's local following list, which
				// onClick and the 208/209 replies keep up to date.
				boolean isFollowing = AppState.currentUser.isFollowingUser(profileUserId);
				followButton.setActivated(isFollowing);
				followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			}
			communityButtonsView.setVisibility(GONE);
			followButtonsView.setVisibility(VISIBLE);
			profileImage.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.content_pic_profile, null));
		}
	}

	/**
	 * Only the exact value "compact" hides the impact page and shows the private overlay. Any
	 * other value, including an unknown one, shows the full page.
	 */
	private void setPrivacyLevel(String visibilityLevel) {
		// Compact visibility shows only the private overlay
		if (visibilityLevel.equals("compact")) {
			privacyContainer.setVisibility(GONE);
			impactPage.setVisibility(GONE);
			privatePage.setVisibility(VISIBLE);
		}

		// Otherwise show the full page
		else {
			privacyContainer.setVisibility(VISIBLE);
			impactPage.setVisibility(VISIBLE);
			privatePage.setVisibility(GONE);
		}

	}

	/* Shows the best eligible suggestion to enhance the user's profile */
	private void setupSuggestion() {
		// Uses the "ProfileStats" placement. A suggestion that is missing or not eligible hides
		// the cell, so a stale suggestion from an earlier render does not stay visible.
		Suggestion suggestion = Suggestion.getBestSuggestion("ProfileStats", profile);
		if(suggestion != null && suggestion.isEligible()) {
			View v = suggestionCell;
			v.setVisibility(VISIBLE);

			final TextView title = v.findViewById(R.id.suggestion_title);
			title.setText(suggestion.getTitleText());
			final TextView descriptionText = v.findViewById(R.id.suggestion_body_text);
			descriptionText.setText(suggestion.getBodyText());

			// Set suggestion action based on suggestion.type
			Button action = v.findViewById(R.id.suggestion_action_button);
			action.setText(suggestion.getButtonText());
			// The lambdas capture this suggestion, so each render attaches listeners bound to the
			// suggestion it just chose.
			action.setOnClickListener(w ->
					onSuggestionAction(suggestion, w));

			View dismiss = v.findViewById(R.id.suggestion_dismiss_button);
			dismiss.setOnClickListener(w ->
					onSuggestionDismiss(suggestion, w));

		}
		else {
			suggestionCell.setVisibility(GONE);
		}
	}

	/**
	 * Returns true as soon as one sign of a filled-in profile is found: a name other than the
	 * default, at least one profile image size, or a linked Twitter or Facebook account. Example:
	 * the default name, no images and no linked accounts give false, which lets setupEditListeners
	 * show the onboarding overlay.
	 */
	private boolean hasProfileInfo() {
		if (userName != null && !userName.getText().toString().equals(defaultUserName)) return true;
		if (AppState.currentUser != null && !AppState.currentUser.imageSizes.isEmpty()) return true;
		if (AppState.currentUser.twitter || AppState.currentUser.facebook) return true;
		return false;
	}

	/**
	 * A "SuggestionKeepInSync" suggestion starts its own intent. Every other type opens the name
	 * dialog, without setting isBusy. The cell is hidden in both cases.
	 */
	private void onSuggestionAction(Suggestion suggestion, View v) {
		if (suggestion.getType().equals("SuggestionKeepInSync")) {
			getContext().startActivity(suggestion.getIntent());
		} else {
			showUserNameDialog();
		}
		suggestionCell.setVisibility(GONE);
	}

	private void onSuggestionDismiss(Suggestion suggestion, View v) {
		// markRead is called before the cell is hidden, on the same suggestion object the listener
		// captured.
		suggestion.markRead();
		suggestionCell.setVisibility(GONE);
	}

	/**
	 * Same steps as onSuggestionDismiss, used for the team suggestion cell.
	 */
	private void onTeamSuggestionDismiss(Suggestion suggestion, View v) {
		suggestion.markRead();
		suggestionCell.setVisibility(GONE);
	}

	private void onProfileImageClick(View v) {
		if (isBusy) return;
		isBusy = true;
		((BaseActivity)getContext()).showImagePicker();
		// isBusy is cleared as soon as showImagePicker returns, so it only blocks clicks made
		// while that call is running. The chosen image comes back later through setProfileImage.
		isBusy = false;
	}

	private void onUserNameClick(View v) {
		if (isBusy) return;
		// isBusy stays set until onUsernameSaved accepts a name or onUsernameCancelled runs.
		isBusy = true;
		showUserNameDialog();
	}

	private void onHeadlineClick(View v) {
		if (isBusy) return;
		isBusy = true;
		showHeadlineDialog();
	}

	private void onHideConfirmed(Profile profile, DialogInterface dialog, int which) {
		dialog.dismiss();
		// The hide request is sent with this page as the callback. Its reply is handled in the
		// 382–384 branch of handleResponse.
		MultipartRequestBuilder r = ApiRequests.hideCommunity(profile.id);
		AppState.getRequestManager().sendRequest(r, this);
	}

	private void onLeaveConfirmed(Profile profile, DialogInterface dialog, int which) {
		dialog.dismiss();
		// Does nothing without a session, or if the button no longer shows the joined state. The
		// button is switched back to "join" before the server replies.
		if (AppState.session == null || !membershipButton.isActivated()) return;
		membershipButton.setActivated(false);
		membershipButton.setText(getResources().getString(R.string.join_community));
		MultipartRequestBuilder r = ApiRequests.joinCommunity(profile.id, false, null, ((BaseActivity)getContext()).getSessionToken());
		AppState.getRequestManager().sendRequest(r, this);
		progressDialog = DialogUtils.showProgress
				(getResources().getString(R.string.leaving_community), (Activity) getContext());
		// Cleared here because the progress dialog now blocks repeated clicks, through the
		// progressDialog check in onMembershipClick.
		leaveInProgress = false;
	}

	private void onLeaveCancelled(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Re-enables the button that onMembershipClick disabled before showing the leave dialog.
		membershipButton.setEnabled(true);
		leaveInProgress = false;
	}

	/**
	 * The password is read from the dialog's dialog_edit_text. An empty password shows a message
	 * instead of sending, and passwordDialogShown stays true until the dialog closes.
	 */
	private void onPasswordEntered(Profile profile, DialogInterface dialog, int which) {
		String password = "";
		// Only an AlertDialog is searched for the field. Any other dialog type leaves the password
		// empty, so the empty-password message is shown.
		if(dialog instanceof AlertDialog){
			AlertDialog alertDialog = (AlertDialog)dialog;
			EditText edittxt = alertDialog.findViewById(R.id.dialog_edit_text);
			if(edittxt!= null){
				password = edittxt.getText().toString();
			}
		}
		if (StringUtils.isNotEmpty(password)) {
			dialog.dismiss();

			// Visually switch the button activation
			// Prevent the user from clicking it during update delay
			membershipButton.setEnabled(false);
			membershipButton.setActivated(true);

			MultipartRequestBuilder r = ApiRequests.joinCommunity(profile.id, true, password, ((BaseActivity)getContext()).getSessionToken());
			AppState.getRequestManager().sendRequest(r, this);
			membershipButton.setText(getResources().getString(R.string.member));

			progressDialog = DialogUtils.showProgress
					(getResources().getString(R.string.joining_community), (Activity) getContext());

			// Reset this flag
			passwordDialogShown = false;
		}
		else {
			DialogUtils.showMessage(getContext(),
					getResources().getString(R.string.password_empty));
		}
	}

	private void handleResponse(int request, String response) {
		// Profile replies are read in a fixed order: users, then communities, then teams. Only the
		// first entry is used. Only a user whose id matches the current user is rendered as
		// editable. For example, a reply whose first user is the current user calls setProfile
		// with isProfile set to true.
		if (request == getRequestID()) {
			Profile profileResult = AppUtils.fromJson(Profile.class, response, false);
			if(profileResult != null && profileResult.response != null && profileResult.response.users != null && !profileResult.response.users.isEmpty()) {
				setProfile(profileResult.response.users.get(0), profileResult.response.users.get(0).id.equals(AppState.currentUser.id));
			} else if (profileResult != null && profileResult.response != null && profileResult.response.communities != null && !profileResult.response.communities.isEmpty()) {
				setProfile(profileResult.response.communities.get(0), false);
			} else if (profileResult != null && profileResult.response != null && profileResult.response.teams != null && !profileResult.response.teams.isEmpty()) {
				setProfile(profileResult.response.teams.get(0), false);
			}
		}
		// Follow request response
		else if (request == 208) {
			Profile user = AppUtils.fromJson(Profile.class, response, false);
			// If the reply has no users, user stays the decoded wrapper object, and that wrapper
			// is what setProfile renders.
			if (user != null && !user.response.users.isEmpty()) user = user.response.users.get(0);
			if (user != null && user.isFollowedByUser(AppState.currentUser)) {
				AppState.logMessage(((Activity)getContext()).getLocalClassName(),
						AppState.currentUser.name +
								getResources().getString(R.string.successfully_followed) + user.name);

				// Update current user follow list
				AppState.currentUser.following.add(user);
				followButton.setActivated(true);
			}
			else {
				followButton.setActivated(false);
			}

			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);

			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);

			setProfile(user, false);
		}
		// Unfollow request response
		else if (request == 209) {
			Profile user = AppUtils.fromJson(Profile.class, response, false);
			if (user != null && !user.response.users.isEmpty()) user = user.response.users.get(0);
			if (user != null && !user.isFollowedByUser(AppState.currentUser)) {
				AppState.currentUser.unFollow(user.id);
				AppState.logMessage(((Activity)getContext()).getLocalClassName(),
						AppState.currentUser.name +
								getResources().getString(R.string.successfully_followed) + user.name);

				followButton.setActivated(false);
			}
			else {
				AppState.currentUser.following.add(user);
				followButton.setActivated(true);
			}

			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);

			followingButton.setClickable(true);
			followersButton.setClickable(true);
			followButton.setClickable(true);

			setProfile(user, false);
		}
		// Community join, leave and hide request responses
		else if (request == 382 ||
				request == 383 ||
				request == 384) {
			Profile profileResult = AppUtils.fromJson(Profile.class, response, false);

			if (profileResult != null && profileResult.response.communities != null) {
				// The second argument to updateCommunities is true only for request 382.
				AppUtils.updateCommunities(profileResult.response.communities,
						(request == 382) ? true : false);
			}
			// Activity finish
			if (request == 384) {
				((Activity)getContext()).finish();
			}

			// Tells the hosting ProfileActivity, when the page sits in one, so it can react to the
			// change in membership.
			if(getContext() instanceof ProfileActivity) {
				((ProfileActivity)getContext()).onMembershipChanged();
			}

			// Re-enables the button disabled by the join and leave paths, and closes the progress
			// dialog started with that request.
			membershipButton.setEnabled(true);           // Done with the update
			DialogUtils.dismissProgress((Activity)getContext(), progressDialog);
		}
	}

	private void handleError(int request, String response) {
		// On any error, the membership button is rebuilt from the last profile, undoing the
		// optimistic changes, and the progress dialog is closed. This needs profile to be
		// non-null.
		updateMembershipButton();
		DialogUtils.dismissProgress((Activity)getContext(), progressDialog);

		if (request == 208 || request == 209) {
			// Restores the clicks that onClick turned off while a follow or unfollow request was
			// pending.
			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
		}

		else if (request == 383) {
			// Of the request IDs checked here, only 383 shows an error dialog to the user. The
			// others fail without a message.
			ErrorDialogs.show(request, response, (Activity) getContext());
		}
	}

	/**
	 * Rejects empty or whitespace-only input by marking the field with an error and leaving the
	 * dialog open. Example: "  Hi  " is saved as "Hi". The label is updated before the request is
	 * sent. The reply goes to the activity, not to this page.
	 */
	private void onHeadlineSaved(EditText headlineText, Dialog headlineDialog, View v) {
		String contents = headlineText.getText().toString();
		if(!StringUtils.isNotEmpty(contents) || !StringUtils.isNotEmpty(contents.trim())) {
			headlineText.setError(getResources().getString(R.string.empty_error));
		} else {
			contents = contents.trim();
			headline.setText(contents);
			MultipartRequestBuilder headlineRequest = ApiRequests.updateHeadline(contents);
			AppState.getRequestManager().sendRequest(headlineRequest, (BaseActivity) getContext());
			headlineDialog.dismiss();
			isBusy = false;
		}
	}

	private void onHeadlineCancelled(Dialog headlineDialog, View v) {
		headlineDialog.dismiss();
		isBusy = false;
	}

	/**
	 * Same checks and trimming as onHeadlineSaved, applied to the display name. Example: "   " is
	 * rejected, and " Ann " is saved as "Ann".
	 */
	private void onUsernameSaved(EditText userNameText, Dialog usernameDialog, View v) {
		String contents = userNameText.getText().toString();
		if(!StringUtils.isNotEmpty(contents) || !StringUtils.isNotEmpty(contents.trim())) {
			userNameText.setError(getResources().getString(R.string.empty_error));
		} else {
			contents = contents.trim();
			userName.setText(contents);
			MultipartRequestBuilder userRequest = ApiRequests.updateUsername(contents);
			AppState.getRequestManager().sendRequest(userRequest, (BaseActivity) getContext());
			usernameDialog.dismiss();
			isBusy = false;
		}
	}

	private void onUsernameCancelled(Dialog usernameDialog, View v) {
		usernameDialog.dismiss();
		isBusy = false;
	}

	@Override
	public void load(boolean reload) {
		// Shows the spinner until setProfile switches to the stats layout. With no profile yet, it
		// asks for the user profile with a null id. Otherwise the content type picks a community,
		// team or user request; community and team requests also carry the session token.
		showLayout(progressLayout);
		MultipartRequestBuilder r;
		if(profile == null) {
			r = ApiRequests.getUserProfile(null);
		} else {
			r = profile.contentType.equalsIgnoreCase("Community") ?
					ApiRequests.getCommunityProfile(profile.id, ((BaseActivity)getContext()).getSessionToken()) :
						profile.contentType.equalsIgnoreCase("Team") ?
								ApiRequests.getTeamProfile(profile.id, ((BaseActivity)getContext()).getSessionToken()) :
									ApiRequests.getUserProfile(profile.id);
		}
		AppState.getRequestManager().sendRequest(r, this);
	}

	/**
	 * Shows the picked image straight away, keeps the URI for the next setProfile, and uploads the
	 * file at uri.getPath(). The cast means the context must be a ProfileActivity.
	 */
	public void setProfileImage(Uri uri) {
		if (profileImage != null) {
			profilePicContainer.setBackground(null);
			profileImage.setImageURI(uri);
			profileImage.setVisibility(VISIBLE);
		}
		pendingImageUri = uri;

		MultipartRequestBuilder requestBuilder = ApiRequests.uploadProfilePicture(uri.getPath());
		AppState.getRequestManager().sendRequest(requestBuilder, (ProfileActivity)getContext());
	}

	/* Initialize stats page view and UI fields */
	@Override
	public void init() {
		// Makes init idempotent. Every lookup below depends on the layout being inflated and added
		// exactly once.
		if (isLayoutSetup()) {
			return;
		}

		followLabel = getResources().getString(R.string.follow);
		followingLabel = getResources().getString(R.string.following);

		int topId = R.layout.profile_stats_page;
		addView(RelativeLayout.inflate(getContext(), topId, null));

		followingButton = findButton(R.id.following_button);
		followersButton = findButton(R.id.followers_button);
		followButton = findButton(R.id.follow_button);
		membershipButton = findButton(R.id.community_membership_button);
		inviteButton = findButton(R.id.community_invite_button);
		hideButton = findButton(R.id.community_hide_button);
		progressLayout = findViewById(R.id.progress_layout);
		noNetworkView = findViewById(R.id.no_network);
		statsLayout = findViewById(R.id.stats_page_layout);

		privacyContainer = findViewById(R.id.privacy_visibility_container);
		privatePage = findViewById(R.id.overlay_private);
		basicInfoLayout = findViewById(R.id.basic_info_layout);
		impactPage = findViewById(R.id.impact_page);
		suggestionCell = findViewById(R.id.suggestion_cell_profile);

		profilePicContainer = findViewById(R.id.profile_pic_container);
		profileView = findViewById(R.id.profile_view);
		profileImage = profileView.findViewById(R.id.profile_pic);
		userName = findTextView(R.id.user_name);
		// A placeholder name shown until setProfile fills in the real one.
		userName.setText(getResources().getString(R.string.joulebug_user)
				.replace("APP_NAME", getResources().getString(R.string.app_name)));
		headline = findTextView(R.id.profile_headline);
		noNetworkView.setOnClickListener(this);

		setLayouts(new int[] { R.id.stats_page_layout, R.id.progress_layout, R.id.no_network });
		// The progress layout is shown until the first reply arrives.
		showLayout(progressLayout);

		ObservableScrollView scrollView = findViewById(R.id.scroll_view);
		setupScrollView(scrollView, (BaseActivity)getContext(), null);

		// Only the membership, invite and hide buttons get listeners here. The follow and count
		// buttons are wired later, from profile data, in setProfile, updateClickListeners or
		// setupEditListeners.
		membershipButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);

		setIsLayoutSetup(true);
	}

	/**
	 * Uses the "TeamStats" placement with the inherited team field. setActivity is called before
	 * isEligible is checked. The action listener comes from the suggestion itself, and dismissing
	 * it goes through onTeamSuggestionDismiss.
	 */
	public void setupTeamSuggestion() {
		Suggestion suggestion = Suggestion.getBestSuggestion("TeamStats", team);
		if (suggestion != null) {
			suggestion.setActivity(((BaseActivity) getContext()));

			if(suggestion.isEligible()) {
				View v = suggestionCell;
				v.setVisibility(VISIBLE);

				final TextView title = v.findViewById(R.id.suggestion_title);
				title.setText(suggestion.getTitleText());
				final TextView descriptionText = v.findViewById(R.id.suggestion_body_text);
				descriptionText.setText(suggestion.getBodyText());

				// The suggestion supplies its own action
				Button action = v.findViewById(R.id.suggestion_action_button);

				action.setText(suggestion.getButtonText());
				action.setOnClickListener(suggestion.getActionListener());

				View dismiss = v.findViewById(R.id.suggestion_dismiss_button);
				dismiss.setOnClickListener(w ->
						onTeamSuggestionDismiss(suggestion, w));

			} else {
				suggestionCell.setVisibility(GONE);
			}
		}
	}

	public void updateClickListeners() {
		if (followButton != null) {
			// Following is allowed only when activeStatus is "Active" or "Suspended". Any other
			// status, or null, disables the follow button.
			boolean followable = profile.activeStatus != null && (profile.activeStatus.equals("Active") || profile.activeStatus.equals("Suspended"));
			if (followable) followButton.setOnClickListener(this); else followButton.setEnabled(false);
		}

		// Removes the edit listeners that setupEditListeners may have attached on an earlier
		// render, so another user's profile cannot be edited.
		if (profileImage != null) profileImage.setOnClickListener(null);
		if (userName != null) userName.setOnClickListener(null);
		if (headline != null) {
			headline.setOnClickListener(null);
			if (TextUtils.isEmpty(headline.getText())) {
				headline.setHint("");
			}
		}
	}
	
	/**
	 * Sets up the editable mode for the current user's own profile: the follow button is hidden
	 * and guests cannot change the picture. The onboarding overlay appears only when its
	 * preference is still false, hasProfileInfo returns false, and the user has at least 2 buzzes.
	 * For example, with 1 buzz no overlay is shown.
	 */
	public void setupEditListeners() {
		if (followButton != null) followButton.setVisibility(GONE);
		if (profileImage != null && !AppUtils.isGuest()) profileImage.setOnClickListener((w) -> onProfileImageClick(w));

		if (userName != null) {
			userName.setOnClickListener((w) -> onUserNameClick(w));
			boolean onboardingShown = AppState.getPrefs().getBoolean("onboarding_edit_profile", false);
			if (!onboardingShown && !hasProfileInfo() && AppState.currentUser != null) {
				if (AppState.currentUser.buzzes >= 2) {
					String message = getResources().getString(R.string.onboarding_edit_profile);
					OnboardingOverlay ovb = new OnboardingOverlay("onboarding_edit_profile", "round_rect", 0, message);
					ovb.setMargin(12);
					OverlayActivity.show((Activity)getContext(), basicInfoLayout, ovb);
				}
			}
		}

		if (headline != null) {
			if(headline.getText().equals("")) headline.setHint(R.string.your_headline);
			headline.setOnClickListener((w) -> onHeadlineClick(w));
		}
	}

	public void confirmHide(Profile profile) {                             // Hide membership confirmation dialog
		// Does nothing unless the page is showing a community. The cancel listener is null, so
		// cancelling changes no state.
		if (profile == null || this.profile == null ||
				!this.profile.contentType.equalsIgnoreCase("Community")) return;
		DialogInterface.OnClickListener onOK = (d,w) -> onHideConfirmed(profile, d, w);
		AlertDialog alertDialog = DialogUtils.buildDialog
				(getResources().getString(R.string.are_you_sure_title),
						getResources().getString(R.string.hide_community_message),
						getResources().getString(R.string.hide),
						getResources().getString(R.string.cancel), getContext(), onOK, null);

		alertDialog.show();
	}

	/**
	 * The argument supplies the id and name, while this.profile supplies the type and the
	 * membership lookup. A manually joined community opens the leave dialog. Otherwise the user
	 * joins, through the password dialog if one is required. An open progress dialog or a pending
	 * leave makes clicks do nothing.
	 */
	public void onMembershipClick(Profile profile) {
		if (profile == null || this.profile == null ||
				!this.profile.contentType.equalsIgnoreCase("Community")) return;

		if (progressDialog != null && progressDialog.isShowing()) return;      // Membership update in progress
		if (leaveInProgress) return;                                           // Same as above

		if (AppState.currentUser.getCommunityMembershipStatus(this.profile.id).
				equals("ManuallyJoined")) {
			// The text is built as prefix, space, community name, space, suffix, two line
			// separators, then the note.
			StringBuilder leaveMessageText = new StringBuilder
					(getResources().getString(R.string.leave_community_prefix)).append(" ")
					.append(profile.name).append(" ")
					.append(getResources().getString(R.string.leave_community_suffix))
					.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
					.append(getResources().getString(R.string.leave_community_note));

			DialogInterface.OnClickListener onOK = (d,w) -> onLeaveConfirmed(profile, d, w);
			DialogInterface.OnClickListener onCancel = (d,w) -> onLeaveCancelled(d, w);

			// Disable leave button to prevent double request
			membershipButton.setEnabled(false);

			AlertDialog alertDialog = DialogUtils.buildDialog
					(getResources().getString(R.string.leave_community_title),
							leaveMessageText.toString(),
							getResources().getString(R.string.dialog_yes),
							getResources().getString(R.string.dialog_no), getContext(), onOK, onCancel);

			alertDialog.show();
			// Set after the dialog is shown, and cleared by onLeaveConfirmed or onLeaveCancelled.
			leaveInProgress = true;
		}
		else if (progressDialog == null || !progressDialog.isShowing()) {
			if (profile.joinEligibility.passwordRequired) {
				// Prevent showing the dialog twice and return if already shown
				if (passwordDialogShown) return;

				DialogInterface.OnClickListener callback = (d,w) -> onPasswordEntered(profile, d, w);
				DialogUtils.showPasswordDialog((Activity) getContext(),
						getResources().getString(R.string.enter_password),
						getResources().getString(R.string.please_enter_password_to_join_community),
						getResources().getString(R.string.submit),
						callback, null).setOnDismissListener(d -> passwordDialogShown = false);
				passwordDialogShown = true;
			}
			else {
				// A join without a password is sent at once, and the button shows the joined state
				// before the server replies. handleResponse or handleError later re-enables the
				// button and closes the progress dialog.
				MultipartRequestBuilder r = ApiRequests.joinCommunity(profile.id, true, null, ((BaseActivity) getContext()).getSessionToken());
				AppState.getRequestManager().sendRequest(r, this);

				// Visually switch the button activation
				// Prevent the user from clicking it during update delay
				membershipButton.setEnabled(false);
				membershipButton.setActivated(true);
				membershipButton.setText(getResources().getString(R.string.member));

				// Show progress dialog while joining
				progressDialog = DialogUtils.showProgress
						(getResources().getString(R.string.joining_community), (Activity) getContext());
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;

		switch (id) {
		case R.id.follow_button:
			boolean isFollowing = AppState.currentUser.isFollowingUser(profileUserId);
			// Optimistic toggle. The 208 or 209 reply later sets the button to the state the
			// server reports.
			followButton.setActivated(!isFollowing);

			MultipartRequestBuilder r = null;
			if (StringUtils.isNotEmpty(profileUserId) && AppState.currentUser.isFollowingUser(profileUserId)) {
				r = ApiRequests.followUser(false, profileUserId);
				// The local unfollow happens before the reply. The local follow is added only when
				// the 208 reply confirms it.
				AppState.currentUser.unFollow(profileUserId);
			}
			else if (StringUtils.isNotEmpty(profileUserId)) {
				r = ApiRequests.followUser(true, profileUserId);
			}

			AppState.getRequestManager().sendRequest(r, this);
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			// These three buttons stay unclickable until the 208 or 209 branch of handleResponse
			// or handleError turns them back on.
			followButton.setClickable(false);
			followingButton.setClickable(false);
			followersButton.setClickable(false);

			break;
		case R.id.followers_button:
			intent = new Intent(getContext(), FollowActivity.class);
			intent.putExtra("follow_type", getResources().getString(R.string.followers));
			break;
		case R.id.following_button:
			intent = new Intent(getContext(), FollowActivity.class);
			intent.putExtra("follow_type", getResources().getString(R.string.following));
			break;
		case R.id.no_network:
			load(true);
			break;
		case R.id.community_invite_button:
			// Opens InviteUsersActivity when the user has any following or followers, or when the
			// profile is not a community. Example: a community viewed by a user with no
			// connections uses the profile's invite-friends intent instead, and nothing opens if
			// that intent is null.
			if (!AppState.currentUser.following.isEmpty() ||
					!AppState.currentUser.followers.isEmpty() ||
					!profile.contentType.equalsIgnoreCase("Community")) {
				intent = new Intent(getContext(), InviteUsersActivity.class);
			}
			else {
				Intent inviteFriendsIntent = profile.getInviteFriendsIntent((Activity) getContext());
				if (inviteFriendsIntent != null) {
					getContext().startActivity(inviteFriendsIntent);
				}
			}
			break;
		case R.id.community_hide_button:
			confirmHide(profile);
			break;
		case R.id.community_membership_button:
			onMembershipClick(profile);
			break;
		}

		if (intent != null) {
			// Every intent built in the switch gets the current profile and the host activity's
			// rootActivity before it starts.
			intent.putExtra("profile_key", profile);
			intent.putExtra("root_activity",((BaseActivity)(getContext())).rootActivity);
			getContext().startActivity(intent);
		}
	}

	@Override
	public void onComplete(int request, final String response) {
		((Activity)getContext()).runOnUiThread(() -> handleResponse(request, response));
		super.onComplete(request, response);

	}

	@Override
	public void onError(int request, String response, String input) {
		((Activity)getContext()).runOnUiThread(() -> handleError(request, response));
	}

	/**
	 * Needs a non-null profile. It renders in a fixed order: layout, impact content, buttons,
	 * counts, picture, text, edit or read-only mode, team suggestion, and privacy last. That way
	 * the privacy rule can hide content that was already filled in. The count buttons only open
	 * lists that are not empty. Example text: "3\nFollowers".
	 */
	public void setProfile(Profile profile, boolean isProfile) {
		this.profile = profile;
		profileUserId = profile.id;
		showLayout(statsLayout);

		impactPage.setupLayout(((BaseActivity) getContext()));
		impactPage.setContent(profile);

		updateFollowButtons();

		if (!profile.followers.isEmpty()) {
			followersButton.setOnClickListener(this);
		} else {
			followersButton.setClickable(false);
		}

		if (!profile.following.isEmpty()) {
			followingButton.setOnClickListener(this);
		} else {
			followingButton.setClickable(false);
		}

		followersButton.setText(profile.followers.size() + "\n" + getResources().getString(R.string.followers));
		followingButton.setText(profile.following.size() + "\n" + getResources().getString(R.string.following));

		/* Follow buttons logic ends here, link user profile pic now */
		if (profile.imageSizes != null && profile.imageSizes.size() > 0) {
			Drawable defaultDrawable = null;
			// A just-uploaded image is decoded into the placeholder, so it stays visible while
			// Picasso loads the server copy. If reading fails, the default picture is used. The
			// URI is cleared in both cases, so it is used only once.
			if (pendingImageUri != null) {
				try (InputStream imageStream = getContext().getContentResolver()
						.openInputStream(pendingImageUri)) {
					defaultDrawable = Drawable.createFromStream(imageStream, pendingImageUri.toString());
				}
				catch (IOException e) {
					defaultDrawable = ResourcesCompat.getDrawable
							(getResources(), R.drawable.content_pic_profile, null);
					AppState.logException(e);
				}
				pendingImageUri = null;
			}

			// Pick the image URL that fits a 96dp view
			int width = AppUtils.dpToPx(96, getResources().getDisplayMetrics());
			String url = ImageSize.getDensityUrl(profile.imageSizes, width);
			if (url != null) {
				// The container background is cleared only when a URL matching the 96dp width was
				// found.
				profilePicContainer.setBackground(null);
			}

			// Add default drawable if necessary
			Picasso.get().load(url).noFade().placeholder(defaultDrawable).into(profileImage);
		}

		// Falls back to the generic username string when the profile has no name.
		userName.setText(StringUtils.isNotEmpty(profile.name) ? profile.name :
			getResources().getString(R.string.username));
		// The headline is preferred over the description. If both are empty, the label keeps
		// whatever text it already had.
		if (StringUtils.isNotEmpty(profile.headline)) {
			headline.setText(profile.headline);
		} else if (StringUtils.isNotEmpty(profile.description)) {
			headline.setText(profile.description);
		}

		// isProfile chooses between the editable mode with suggestions and the read-only mode.
		if (isProfile) {
			setupEditListeners();
			setupSuggestion();
		} else {
			updateClickListeners();
		}

		// The team suggestion appears only for a "Team" profile when the inherited team field is
		// set.
		if (profile.contentType.equals("Team") && team != null) {
			setupTeamSuggestion();
		}

		setPrivacyLevel(profile.maxVisibilityLevel);
	}

	public void showHeadlineDialog() {
		// Opens the headline dialog, prefilled with the current headline and with the keyboard
		// shown. Done goes to onHeadlineSaved, which keeps the dialog open on invalid input, and
		// Cancel goes to onHeadlineCancelled.
		Dialog headlineDialog = new Dialog(getContext());
		final View headlineView = View.inflate(getContext(), R.layout.update_headline, null);
		final EditText headlineText = headlineView.findViewById(R.id.profile_headline);
		headlineText.setText(headline.getText());
		headlineDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button doneButton = headlineView.findViewById(R.id.utility_headline);
		doneButton.setOnClickListener((w) -> onHeadlineSaved(headlineText, headlineDialog, w));
		final Button cancelButton = headlineView.findViewById(R.id.utility_headline_cancel);
		cancelButton.setOnClickListener((w) -> onHeadlineCancelled(headlineDialog, w));

		headlineDialog.setTitle(getResources().getString(R.string.enter_headline));
		headlineDialog.setContentView(headlineView);
		headlineDialog.show();
	}

	public void showUserNameDialog() {
		// The same dialog setup as showHeadlineDialog, using the name layout and the
		// onUsernameSaved and onUsernameCancelled handlers.
		Dialog usernameDialog = new Dialog(getContext());
		final View userNameView = View.inflate(getContext(), R.layout.update_user_name, null);
		final EditText userNameText = userNameView.findViewById(R.id.profile_username);
		userNameText.setText(userName.getText());
		usernameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button doneButton = userNameView.findViewById(R.id.utility_signin);
		doneButton.setOnClickListener((w) -> onUsernameSaved(userNameText, usernameDialog, w));
		final Button cancelButton = userNameView.findViewById(R.id.utility_signin_cancel);
		cancelButton.setOnClickListener((w) -> onUsernameCancelled(usernameDialog, w));

		usernameDialog.setTitle(getResources().getString(R.string.enter_name));
		usernameDialog.setContentView(userNameView);
		usernameDialog.show();
	}
}
