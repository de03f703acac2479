/*
 * Turns a video feed JSON object into paging counts and a list of Video items with nested
 * thumbnail, category and date parts. Nested parts go through Model, so a missing object becomes
 * empty and its fields read as empty strings. Each item is built during construction, so an item
 * with an unparsable id, bcid or timestamp makes the feed constructor throw.
 */
package com.prilano.radio.library.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFeed extends Model {
    public final int total;
    public final int maxPages;
    public final JSONArray videosJsonArray;
    /**
     * Null, not empty, when "videos" is missing or not an array; otherwise one Video per element,
     * in order.
     */
    public List<Video> videoList;

    public static final class Thumbnail extends Model {
        public final String src;

        public Thumbnail(final JSONObject json) {
            super(json);
            src = optStringFromJson("src");
        }
    }

    public static final class Category extends Model {
        public final String id;
        public final String name;
        public final String singleName;
        public final String link;
        public final String url;

        public Category(final JSONObject json) {
            super(json);
            id = optStringFromJson("id");
            name = optStringFromJson("name");
            singleName = optStringFromJson("single_name");
            link = optStringFromJson("link");
            url = optStringFromJson("url");
        }
    }

    public static final class Date extends Model {
        public final String attr;
        public final String displayDate;
        public final Long timestamp;

        public Date(final JSONObject json) {
            super(json);
            attr = optStringFromJson("attr");
            displayDate = optStringFromJson("display");
            // An absent "timestamp" gives null; a non-numeric one makes Long.valueOf throw
            // NumberFormatException.
            final String stamp = optStringFromJson("timestamp");
            timestamp = stamp.isEmpty() ? null : Long.valueOf(stamp);
        }
    }

    public static final class Video extends Model {
        public final Integer id;
        public final String webUrl;
        public final Long bcid;
        public final String title;
        public final String htmlExcerpt;
        public final String rawExcerpt;
        public final String duration;
        public final Thumbnail thumbnail;
        public final Category category;
        public final Date date;

        public Video(final JSONObject object) {
            super(object);

            // Both id and bcid are required: a missing value reads as "" and valueOf throws
            // NumberFormatException.
            id = Integer.valueOf(optStringFromJson("id"));
            webUrl = optStringFromJson("url");
            bcid = Long.valueOf(optStringFromJson("bcid"));
            title = optStringFromJson("title");
            htmlExcerpt = optStringFromJson("excerpt");
            rawExcerpt = optStringFromJson("raw_excerpt");
            duration = optStringFromJson("duration");
            // optJSONObject gives null for a missing key and Model substitutes an empty object, so
            // these three parts are never null.
            thumbnail = new Thumbnail(json.optJSONObject("thumbnail"));
            category = new Category(json.optJSONObject("category"));
            date = new Date(json.optJSONObject("date"));
        }

        @Override
        public boolean equals(final Object o) {
            boolean isEqual = false;
            try {
                Video video = (Video) o;
                // Identity here is bcid, not id: two videos sharing bcid 123 but with different
                // ids are equal; an argument of another type is caught and gives false.
                isEqual = bcid.equals(video.bcid);
            } catch (ClassCastException e) {
                //Do nothing as it is already false
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            // Hashes bcid only, matching equals.
            return bcid.hashCode();
        }
    }

    public VideoFeed(final JSONObject object) {
        super(object);

        // optInt gives 0 when "total" or "max_num_pages" is missing.
        total = json.optInt("total");
        maxPages = json.optInt("max_num_pages");
        videosJsonArray = json.optJSONArray("videos");

        if (videosJsonArray != null) {

            videoList = new ArrayList<Video>();

            for (int i = 0; i < videosJsonArray.length(); ++i) {
                Video video = new Video(videosJsonArray.optJSONObject(i));
                videoList.add(video);
            }
        }
    }
}
