package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A challenge that a set of pins count toward.
 */
public class Challenge implements Serializable {
    public String name;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    /**
     * True while the challenge is running.
     */
    public boolean active;
    /**
     * The ids of the pins that count toward this challenge.
     */
    public ArrayList<String> pinIds = new ArrayList<>();
}
