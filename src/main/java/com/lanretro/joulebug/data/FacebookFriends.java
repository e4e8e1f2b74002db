package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Graph API's answer to /me/friends: the user's friends who also use the app.
 */
public class FacebookFriends implements Serializable {
    public ArrayList<FacebookFriend> data = new ArrayList<>();

    public static class FacebookFriend implements Serializable {
        /**
         * The Graph id, which app users are looked up by.
         */
        public String id;
    }
}
