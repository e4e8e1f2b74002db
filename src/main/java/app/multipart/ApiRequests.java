package app.multipart;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import com.google.gson.Gson;
import com.lanretro.joulebug.data.MessageTag;

import java.util.ArrayList;

/**
 * Builds every request the app sends to its API, each with its request id, URL path and form
 * fields. The request ids are the ones the screens' onComplete and onError switches expect.
 */
public class ApiRequests {

    /** Id of the profile fetches; a Page starts with it, so StatsPage accepts their answers. */
    public static final int PROFILE_REQUEST = 100;

    private static final String FORM = "text/plain; charset=utf-8";
    private static final String VIDEO_API = "https://www.googleapis.com/youtube/v3/videos";

    private static MultipartRequestBuilder build(int requestId, String path, String... keysAndValues) {
        SimpleArrayMap<String, String> fields = new SimpleArrayMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new MultipartRequestBuilder(requestId).appendUrl(path).addFormFields(fields, FORM);
    }

    public static MultipartRequestBuilder getUserProfile(String userId) {
        return build(PROFILE_REQUEST, "users/profile", "userId", userId);
    }

    public static MultipartRequestBuilder getCommunityProfile(String communityId, String sessionToken) {
        return build(PROFILE_REQUEST, "communities/profile", "communityId", communityId, "sessionToken", sessionToken)
                .disableIfAnyEmpty(communityId);
    }

    public static MultipartRequestBuilder getTeamProfile(String teamId, String sessionToken) {
        return build(PROFILE_REQUEST, "teams/profile", "teamId", teamId, "sessionToken", sessionToken)
                .disableIfAnyEmpty(teamId);
    }

    /** Hides the community from the signed-in user's profile (384). */
    public static MultipartRequestBuilder hideCommunity(String communityId) {
        return build(384, "communities/hide", "communityId", communityId).disableIfAnyEmpty(communityId);
    }

    /** Joins (382) or leaves (383) a community; the password is sent only when given. */
    public static MultipartRequestBuilder joinCommunity(String communityId, boolean join, String password, String sessionToken) {
        return build(join ? 382 : 383, join ? "communities/join" : "communities/leave",
                "communityId", communityId, "password", password, "sessionToken", sessionToken)
                .disableIfAnyEmpty(communityId);
    }

    /** Follows (208) or unfollows (209) a user. */
    public static MultipartRequestBuilder followUser(boolean follow, String userId) {
        return build(follow ? 208 : 209, follow ? "users/follow" : "users/unfollow", "userId", userId)
                .disableIfAnyEmpty(userId);
    }

    /** The friends of a user (151); a null id asks for the signed-in user's. */
    public static MultipartRequestBuilder getFriends(String userId) {
        return build(151, "users/friends", "userId", userId);
    }

    /** App users whose key (facebookId, twitterId) is one of the values (729). */
    public static MultipartRequestBuilder findUsersBy(String key, ArrayList<String> values) {
        return build(729, "users/find", "key", key, "values", TextUtils.join(",", values));
    }

    /** App users that follow the signed-in user on Twitter (729). */
    public static MultipartRequestBuilder getTwitterFollowers() {
        return build(729, "social/twitter/followers");
    }

    /** Users whose name matches the query (727). */
    public static MultipartRequestBuilder searchUsers(String query) {
        return build(727, "users/search", "query", query).disableIfAnyEmpty(query);
    }

    public static MultipartRequestBuilder updateHeadline(String headline) {
        return build(301, "users/update", "headline", headline).disableIfAnyEmpty(headline);
    }

    public static MultipartRequestBuilder updateUsername(String name) {
        return build(302, "users/update", "name", name).disableIfAnyEmpty(name);
    }

    public static MultipartRequestBuilder uploadProfilePicture(String filePath) {
        return build(303, "users/picture").setFilePart(filePath, "image/*").disableIfAnyEmpty(filePath);
    }

    /** Pins, challenges and impact conversions of the game (300). */
    public static MultipartRequestBuilder getGameData() {
        return build(300, "game/data");
    }

    /** The full pin, sent with the id of the page that asks for it. */
    public static MultipartRequestBuilder buildBuzzRequest(String pinId, int requestId) {
        return build(requestId, "pins/detail", "pinId", pinId).disableIfAnyEmpty(pinId);
    }

    /** A buzz of the pin by the signed-in user, with an optional message (193). */
    public static MultipartRequestBuilder buzzPin(String pinId, String message) {
        return build(193, "pins/buzz", "pinId", pinId, "message", message).disableIfAnyEmpty(pinId);
    }

    /** YouTube's data for one video (583); null without a video id or key. */
    public static MultipartRequestBuilder buildVideoRequest(String videoId, String apiKey) {
        if (TextUtils.isEmpty(videoId) || TextUtils.isEmpty(apiKey)) {
            return null;
        }
        return new MultipartRequestBuilder(583).setUrl(VIDEO_API + "?part=snippet,contentDetails,player&id="
                + videoId + "&key=" + apiKey);
    }

    /** A user's posts, newest first (375). */
    public static MultipartRequestBuilder getUserFeed(String userId) {
        return build(375, "users/activities", "userId", userId).disableIfAnyEmpty(userId);
    }

    public static MultipartRequestBuilder fetchActivity(String activityId) {
        return build(374, "activities/get", "activityId", activityId).disableIfAnyEmpty(activityId);
    }

    /** Likes or unlikes a post; the id is 800 plus the feed page the post is on. */
    public static MultipartRequestBuilder setLike(int pageIndex, String activityId, String like) {
        return build(800 + pageIndex, "activities/like", "activityId", activityId, "like", like)
                .disableIfAnyEmpty(activityId);
    }

    public static MultipartRequestBuilder addComment(String activityId, String message, ArrayList<MessageTag> tags) {
        return build(777, "activities/comment", "activityId", activityId, "message", message,
                "messageTags", new Gson().toJson(tags)).disableIfAnyEmpty(activityId, message);
    }

    public static MultipartRequestBuilder editComment(String activityId, String commentId, String message, ArrayList<MessageTag> tags) {
        return build(778, "activities/comment/edit", "activityId", activityId, "commentId", commentId,
                "message", message, "messageTags", new Gson().toJson(tags)).disableIfAnyEmpty(activityId, commentId, message);
    }

    /** Removes a comment, or the caption when the comment id is null (888). */
    public static MultipartRequestBuilder removeCaptionOrComment(String activityId, String commentId) {
        return build(888, "activities/comment/remove", "activityId", activityId, "commentId", commentId)
                .disableIfAnyEmpty(activityId);
    }

    public static MultipartRequestBuilder removePhoto(String activityId) {
        return build(26, "activities/photo/remove", "activityId", activityId).disableIfAnyEmpty(activityId);
    }

    public static MultipartRequestBuilder removePost(String activityId) {
        return build(27, "activities/remove", "activityId", activityId).disableIfAnyEmpty(activityId);
    }

    /** Reports a post (22), or one of its comments when the comment id is given (24). */
    public static MultipartRequestBuilder reportInappropriate(String activityId, String commentId) {
        return build(commentId == null ? 22 : 24, "activities/report", "activityId", activityId,
                "commentId", commentId).disableIfAnyEmpty(activityId);
    }

    /** Changes a post's message (195). */
    public static MultipartRequestBuilder editPost(String activityId, String message) {
        return build(195, "activities/edit", "activityId", activityId, "message", message)
                .disableIfAnyEmpty(activityId);
    }

    /** Invites users to a community (385). */
    public static MultipartRequestBuilder inviteUsers(String communityId, ArrayList<String> userIds) {
        return build(385, "communities/invite", "communityId", communityId, "userIds", TextUtils.join(",", userIds))
                .disableIfAnyEmpty(communityId);
    }
}
