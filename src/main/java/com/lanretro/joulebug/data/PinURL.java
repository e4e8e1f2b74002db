package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A web link attached to a pin. The linkPage fields are filled on the device for the link's
 * preview card.
 */
public class PinURL implements Serializable {
    public String url;
    public String name;
    public String description;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public String sponsorId;
    /**
     * The community that posted the link; its id is empty for links that are not local.
     */
    public UserMicro community = new UserMicro();
    public String linkPageTitle;
    public String linkPageDescription;
    public String linkPageImage;
}
