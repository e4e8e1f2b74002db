package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A user mentioned in a caption or comment: which user, and where in the text the mention stands.
 */
public class MessageTag implements Serializable {
    /**
     * The mentioned user's id.
     */
    public String id;
    /**
     * Where the mention starts in the message, in characters.
     */
    public int offset;
    public int length;
}
