package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * The JSON envelope of every request that answers with posts.
 */
public class FeedResponse implements Serializable {
    public UserFeed response = new UserFeed();
}
