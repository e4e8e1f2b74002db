package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of posts, handed between the feed and the comment and likes screens.
 */
public class UserFeed implements Serializable {
    public ArrayList<BuzzData> activities = new ArrayList<>();
}
