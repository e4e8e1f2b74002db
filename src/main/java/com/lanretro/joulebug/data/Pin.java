package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An action the user can buzz. The same class is the JSON envelope of the pin request, whose pins
 * come in response.pins.
 */
public class Pin implements Serializable {
    public PinResponse response = new PinResponse();
    public String id;
    public String name;
    /**
     * HTML text.
     */
    public String description = "";
    /**
     * Only "full" shows the pin's details; any other level shows the private overlay.
     */
    public String maxVisibilityLevel = "full";
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public Photo headlinePhoto;
    /**
     * Whether the current user may buzz this pin now.
     */
    public BuzzStatus eligibility = new BuzzStatus();
    public ArrayList<ActionBonus> contentBonuses = new ArrayList<>();
    public ArrayList<PinURL> pinURLs = new ArrayList<>();
    /**
     * The sponsored link of a pin listed without its links (game data).
     */
    public PinURL sponsoredLink;
    public ArrayList<PinYouTube> pinYouTubes = new ArrayList<>();
    public ImpactStats yearlyImpactStats;
    public ArrayList<JBLeader> pinLeaderboard = new ArrayList<>();

    public static class PinResponse implements Serializable {
        public ArrayList<Pin> pins = new ArrayList<>();
    }

    /**
     * Nothing may be buzzed unless the server says so.
     */
    public static class BuzzStatus implements Serializable {
        public boolean eligible;
        /**
         * Why not, in a few words fit for a button.
         */
        public String shortReason;
    }

    /**
     * Extra points for doing the action in a particular way.
     */
    public static class ActionBonus implements Serializable {
        public String name = "";
        public String description;
        public double bonusValue;
        /**
         * A hex colour, with or without the leading "#".
         */
        public String themeColor;
        /**
         * Left null when the bonus has no picture, so only bonuses with one take an image slot.
         */
        public ArrayList<ImageSize> backgroundImage;
    }

    /**
     * The cover photo and whom to credit for it.
     */
    public static class Photo implements Serializable {
        public ArrayList<ImageSize> photoSizes = new ArrayList<>();
        public String photoAuthorName;
    }
}
