package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.FindViaSearchActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import adapters.ViewHolderAdapter;
import app.multipart.ApiRequests;
import app.multipart.PinLoadListener;
import core.AppState;
import core.AppUtils;

/**
 * Lists profiles with their name and picture; a tap on a row opens that profile. Follow buttons
 * are shown only where the screen handles the follow answers (208 and 209) itself, which is the
 * people search; the follow lists and the social friends lists show none.
 */
public class ProfileListAdapter extends ViewHolderAdapter<Profile, ProfileListAdapter.ViewHolder> {
    /** The row's picture size, as in profile_list_item. */
    private static final float PICTURE_SIZE_DP = 40.0F;

    private final Activity activity;
    private final boolean showFollowButtons;
    /**
     * Rows open profiles only while active. A tap makes the adapter inactive, so a second tap
     * cannot open the profile twice; the screen makes it active again when it resumes.
     */
    private boolean active = true;

    /**
     * The list is kept, not copied, so a screen that fills it and then calls setItems or
     * notifyDataSetChanged sees its changes.
     */
    public ProfileListAdapter(Activity activity, ArrayList<Profile> profiles, boolean showFollowButtons) {
        super(activity, profiles, R.layout.profile_list_item);
        this.activity = activity;
        this.showFollowButtons = showFollowButtons;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.row = convertView;
        holder.name = convertView.findViewById(R.id.list_item_name);
        holder.picture = convertView.findViewById(R.id.list_item_picture);
        holder.followButton = convertView.findViewById(R.id.follow_button);
        return holder;
    }

    @Override
    public void bindViewHolder(Profile profile, ViewHolder holder, int position) {
        holder.name.setText(profile.name);
        int pictureSize = AppUtils.dpToPx(PICTURE_SIZE_DP, activity.getResources().getDisplayMetrics());
        holder.picture.loadImage(profile.imageSizes, R.drawable.content_pic_profile, pictureSize);

        bindFollowButton(holder.followButton, profile);
        holder.row.setOnClickListener(v -> openProfile(profile));
    }

    /**
     * The button shows whether the signed-in user follows the profile; there is none on the
     * signed-in user's own row.
     */
    private void bindFollowButton(Button followButton, Profile profile) {
        Profile currentUser = AppState.currentUser;
        if (!showFollowButtons || currentUser == null || profile.id == null || profile.id.equals(currentUser.id)) {
            followButton.setVisibility(View.GONE);
            followButton.setOnClickListener(null);
            return;
        }
        followButton.setVisibility(View.VISIBLE);
        followButton.setActivated(currentUser.isFollowingUser(profile.id));
        followButton.setOnClickListener(v -> toggleFollow((Button) v, profile.id));
    }

    /**
     * The button flips at once and waits, unclickable, in the people search; that screen, which
     * hears the answer, brings the signed-in user's following list and the button up to date in
     * its onComplete.
     */
    private void toggleFollow(Button followButton, String userId) {
        boolean following = AppState.currentUser.isFollowingUser(userId);
        followButton.setActivated(!following);
        ((FindViaSearchActivity) activity).onFollowClicked(userId, followButton);
        AppState.getRequestManager().sendRequest(ApiRequests.followUser(!following, userId),
                (PinLoadListener) activity);
    }

    private void openProfile(Profile profile) {
        if (!active) {
            return;
        }
        active = false;
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("profile_key", profile);
        activity.startActivity(intent);
    }

    static class ViewHolder {
        View row;
        TextView name;
        DensityImageView picture;
        Button followButton;
    }
}
