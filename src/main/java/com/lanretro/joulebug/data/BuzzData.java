package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One post in a feed: who buzzed what, with an optional caption and photo, and the post's likes
 * and comments.
 */
public class BuzzData implements Serializable {
    public String id;
    public UserMicro user = new UserMicro();
    /**
     * The caption; empty when the post has none.
     */
    public String message = "";
    public ArrayList<MessageTag> messageTags = new ArrayList<>();
    /**
     * When the post was made, as an ISO-8601 timestamp.
     */
    public String created;
    public ArrayList<ImageSize> photoSizes = new ArrayList<>();
    /**
     * What the post is about; the first action drives the subtitle and the pin image.
     */
    public ArrayList<ActivityAction> actions = new ArrayList<>();
    public ArrayList<ActivityComment> comments = new ArrayList<>();
    /**
     * The users who like this post.
     */
    public ArrayList<UserMicro> liked = new ArrayList<>();

    /**
     * True when the given user is among those who like this post.
     */
    public boolean isLikedBy(String userId) {
        if (userId == null) {
            return false;
        }
        for (UserMicro user : liked) {
            if (user != null && userId.equals(user.id)) {
                return true;
            }
        }
        return false;
    }

    public static class ActivityComment implements Serializable {
        public String id;
        public UserMicro user = new UserMicro();
        public String message = "";
        public ArrayList<MessageTag> messageTags = new ArrayList<>();
        /**
         * When the comment was posted, as an ISO-8601 timestamp.
         */
        public String postedOn;
    }

    public static class ActivityAction implements Serializable {
        public ActionContent content;
    }

    /**
     * The pin, badge or other item an action was done on.
     */
    public static class ActionContent implements Serializable {
        public String id;
        /**
         * For example "Pin"; any other type opens as a trophy.
         */
        public String contentType = "";
        public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    }
}
