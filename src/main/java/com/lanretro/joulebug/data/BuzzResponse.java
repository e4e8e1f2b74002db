package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer to a buzz: the user whose records it changed.
 */
public class BuzzResponse implements Serializable {
    public BuzzResponseObject response = new BuzzResponseObject();
    /**
     * The pin that was buzzed. Not in the JSON: whoever parses the answer sets it.
     */
    public String mPinID = "";

    public static class BuzzResponseObject implements Serializable {
        public ArrayList<Profile> users = new ArrayList<>();
    }
}
