package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The short form of a user (or other content) that the API nests in posts, comments, links and
 * leaderboards: enough to show a name and a picture and to open the full profile by id.
 */
public class UserMicro implements Serializable {
    /**
     * Compared with equals all over, so it is never null unless the JSON says so.
     */
    public String id = "";
    /**
     * Filtered on and shown as is, so it starts empty rather than null.
     */
    public String name = "";
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    /**
     * How many actions this user has buzzed. A negative count means not known yet.
     */
    public int buzzes;
}
