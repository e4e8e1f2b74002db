package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Intent;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user, community or team profile (told apart by contentType). The same class is the JSON
 * envelope of every profile request: the answer's profiles come in response.users, communities
 * or teams. Lists are never null, also after parsing.
 */
public class Profile extends UserMicro {
    public ProfileResponse response = new ProfileResponse();
    /**
     * "User", "Community" or "Team". Anything that is not a community or a team is shown as a
     * user.
     */
    public String contentType = "User";
    public String headline;
    public String description;
    /**
     * For example "Active" or "Suspended"; only those two can be followed.
     */
    public String activeStatus;
    /**
     * On a community: how the user belongs to it, e.g. "ManuallyJoined" or "AutoJoined"; empty
     * when not a member.
     */
    public String membershipStatus = "";
    /**
     * "compact" shows only the private overlay; any other level shows the full page.
     */
    public String maxVisibilityLevel = "full";
    public boolean isCredentialed;
    public boolean twitter;
    public boolean facebook;
    public ArrayList<Profile> followers = new ArrayList<>();
    public ArrayList<Profile> following = new ArrayList<>();
    /**
     * The communities this profile belongs to, each with its own membershipStatus.
     */
    public ArrayList<Profile> communities = new ArrayList<>();
    /**
     * This profile's records, keyed by pin id.
     */
    public HashMap<String, PinRecord> pins = new HashMap<>();
    public Eligibility joinEligibility = new Eligibility();
    public Eligibility unjoinEligibility = new Eligibility();
    public Eligibility hideEligibility = new Eligibility();

    public Profile() {
    }

    /**
     * A stand-in holding only what is needed to load the full profile, e.g. to open a user's page
     * by id. A negative buzz count means not known yet.
     */
    public Profile(String id, String contentType, int buzzes) {
        this.id = id;
        this.contentType = contentType;
        this.buzzes = buzzes;
    }

    /**
     * True when this profile's following list holds the given user id.
     */
    public boolean isFollowingUser(String id) {
        return id != null && indexOfId(following, id) >= 0;
    }

    /**
     * True when this profile's followers list holds that user's id.
     */
    public boolean isFollowedByUser(Profile user) {
        return user != null && user.id != null && indexOfId(followers, user.id) >= 0;
    }

    /**
     * Removes the first entry with that id from the following list, if there is one.
     */
    public void unFollow(String id) {
        int index = indexOfId(following, id);
        if (index >= 0) {
            following.remove(index);
        }
    }

    /**
     * The membership status of that community in this profile's communities, or "" when the
     * profile is not in it.
     */
    public String getCommunityMembershipStatus(String communityId) {
        int index = indexOfId(communities, communityId);
        if (index < 0 || communities.get(index).membershipStatus == null) {
            return "";
        }
        return communities.get(index).membershipStatus;
    }

    /**
     * The email or text message that invites friends to the app, with APP_NAME and DOWNLOAD_URL
     * filled in.
     */
    public Intent getInviteFriendsIntent(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        String downloadUrl = activity.getString(R.string.app_download_url);
        InviteFriendsIntent inviteFriendsIntent = new InviteFriendsIntent(activity);
        inviteFriendsIntent.setEmailContents(
                activity.getString(R.string.jb_share_email_subject).replace("APP_NAME", appName),
                activity.getString(R.string.jb_share_email_body).replace("APP_NAME", appName)
                        .replace("DOWNLOAD_URL", downloadUrl));
        inviteFriendsIntent.setSmsContents(
                activity.getString(R.string.jb_share_sms_body).replace("APP_NAME", appName)
                        .replace("DOWNLOAD_URL", downloadUrl));
        return inviteFriendsIntent.getFinalIntent();
    }

    private static int indexOfId(ArrayList<Profile> profiles, String id) {
        if (profiles == null || id == null) {
            return -1;
        }
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            if (profile != null && id.equals(profile.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The profiles a request answered with, by kind.
     */
    public static class ProfileResponse implements Serializable {
        public ArrayList<Profile> users = new ArrayList<>();
        public ArrayList<Profile> communities = new ArrayList<>();
        public ArrayList<Profile> teams = new ArrayList<>();
    }

    /**
     * Whether the current user may join, leave or hide a community. Nothing is allowed unless the
     * server says so.
     */
    public static class Eligibility implements Serializable {
        public boolean eligible;
        /**
         * Why not, in a few words fit for a button.
         */
        public String shortReason;
        public boolean passwordRequired;
    }
}
