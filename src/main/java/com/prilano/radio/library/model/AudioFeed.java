/*
 * Turns an audio feed JSON object into paging counts and a list of Audio items, each with nested
 * thumbnail, category and date parts. Each nested part goes through Model, which swaps a missing
 * object for an empty one, so nested fields read as empty strings rather than null. The feed
 * constructor builds every item in turn, so one item whose id or timestamp cannot be parsed makes
 * the whole feed constructor throw.
 */
package com.prilano.radio.library.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioFeed extends Model {
    public final int total;
    public final int maxPages;
    public final JSONArray audiosJsonArray;
    /**
     * Left null, not empty, when there is no "audios" array; otherwise holds one Audio per
     * element, in array order.
     */
    public List<Audio> audioList;

    public static final class Audio extends Model {

        public static final class Thumbnail extends Model {
            public final String thumbnailUrl;
            public final String fullImage;

            public Thumbnail(final JSONObject json) {
                super(json);
                thumbnailUrl = optStringFromJson("thumbnail");
                fullImage = optStringFromJson("full");
            }
        }

        public static final class Category extends Model {
            public final String id;
            public final String name;
            public final String var;
            public final String link;
            public final String url;

            public Category(final JSONObject json) {
                super(json);
                id = optStringFromJson("id");
                name = optStringFromJson("name");
                var = optStringFromJson("var");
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
                // An absent "timestamp" gives null. A non-numeric one makes Long.valueOf throw
                // NumberFormatException, which fails the whole Audio.
                final String stamp = optStringFromJson("timestamp");
                timestamp = stamp.isEmpty() ? null : Long.valueOf(stamp);
            }
        }

        public final Integer id;
        public final String webUrl;
        public final String fileUrl;
        public final String title;
        public final String rawExcerpt;
        public final String duration;
        public final Thumbnail thumbnail;
        public final Category category;
        public final Date date;

        public Audio(final JSONObject object) {
            super(object);

            // Required: a missing id reads as "" and Integer.valueOf throws NumberFormatException,
            // so {"id":"42"} gives 42 but {} fails.
            id = Integer.valueOf(optStringFromJson("id"));
            webUrl = optStringFromJson("url");
            fileUrl = optStringFromJson("file_url");
            title = optStringFromJson("title");
            rawExcerpt = optStringFromJson("raw_excerpt");
            duration = optStringFromJson("duration");
            // optJSONObject gives null for a missing or non-object value; Model then uses an empty
            // object, so thumbnail, category and date are never null.
            thumbnail = new Thumbnail(json.optJSONObject("thumbnail"));
            category = new Category(json.optJSONObject("category"));
            date = new Date(json.optJSONObject("date"));
        }

        @Override
        public boolean equals(final Object o) {
            boolean isEqual = false;
            try {
                Audio audio = (Audio) o;
                // Identity is the id alone: two Audio objects with id 42 are equal even if their
                // titles differ, and an argument of another type raises ClassCastException, which
                // is caught and leaves false.
                isEqual = id.equals(audio.id);
            } catch (ClassCastException e) {
                //Do nothing as it is already false
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            // Hashes the id only, matching equals.
            return id.hashCode();
        }
    }

    public AudioFeed(final JSONObject object) {
        super(object);

        // optInt gives 0 when the key is missing.
        total = json.optInt("total");
        maxPages = json.optInt("max_num_pages");
        audiosJsonArray = json.optJSONArray("audios");

        if (audiosJsonArray != null) {

            audioList = new ArrayList<Audio>();

            for (int i = 0; i < audiosJsonArray.length(); ++i) {
                Audio audio = new Audio(audiosJsonArray.optJSONObject(i));
                audioList.add(audio);
            }
        }
    }
}
