package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A YouTube video attached to a pin.
 */
public class PinYouTube implements Serializable {
    public String videoID;
    /**
     * The community that posted the video; its id is empty for videos that are not local.
     */
    public UserMicro community = new UserMicro();
}
