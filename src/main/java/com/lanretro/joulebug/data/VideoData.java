package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The video data API's answer about one or more videos.
 */
public class VideoData implements Serializable {
    public ArrayList<VideoItem> items = new ArrayList<>();

    public static class VideoItem implements Serializable {
        /**
         * The video id.
         */
        public String id;
        public Snippet snippet = new Snippet();
        public ContentDetails contentDetails;
        public Player player;
    }

    public static class Snippet implements Serializable {
        public String title;
        public Thumbnails thumbnails;
    }

    public static class Thumbnails implements Serializable {
        public Thumbnail high;
    }

    public static class Thumbnail implements Serializable {
        public String url;
    }

    public static class ContentDetails implements Serializable {
        /**
         * An ISO-8601 duration, e.g. "PT4M13S".
         */
        public String duration;
    }

    public static class Player implements Serializable {
        /**
         * The iframe that plays the video.
         */
        public String embedHtml;
    }
}
