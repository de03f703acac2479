/*
 * Parses a social feed response into status metadata and a SocialData holding one FeedWrapper per
 * network (facebook, twitter, instagram), each with its list of Feed posts. Missing nested objects
 * become empty Models, so data and the three wrappers are never null, but a wrapper's post list is
 * null when its "data" array is missing. Every post is built during construction, so one post with
 * a bad unix_time or retweet_count makes the whole feed throw.
 */
package com.prilano.radio.library.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFeed extends Model {

    public final String status;
    public final String version;
    public final String retrieved_at;
    public final SocialData data;

    public SocialFeed(final JSONObject object) {
        super(object);

        status = optStringFromJson("status");
        version = optStringFromJson("version");
        retrieved_at = optStringFromJson("retrieved_at");
        data = new SocialData(json.optJSONObject("data"));
    }

    public static class Feed extends Model {

        public final int id;
        public final String message;
        public final String picture_url;
        public final String post_url;
        public final String posted_at;
        public final String created_at;
        public final String updated_at;
        public final String app_name;
        public final long unix_time;
        public final String tweet_url;
        public final int retweet_count;
        public final String retweeter_profile_image_url;
        public final String link;
        public final String retweeter_screen_name;
        public final String retweeter_name;

        public Feed(final JSONObject json) {
            super(json);

            // optInt gives 0 for a missing id.
            id = json.optInt("id");
            message = optStringFromJson("message");
            picture_url = optStringFromJson("picture_url");
            post_url = optStringFromJson("post_url");
            posted_at = optStringFromJson("posted_at");
            created_at = optStringFromJson("created_at");
            updated_at = optStringFromJson("updated_at");
            app_name = optStringFromJson("app_name");
            // Required: a missing unix_time reads as "" and Long.valueOf throws
            // NumberFormatException; a value like "1500000000" parses and unboxes into the long
            // field.
            unix_time = Long.valueOf(optStringFromJson("unix_time"));
            tweet_url = optStringFromJson("tweet_url");
            // -1 when the retweet count is missing
            final String retweetCount = optStringFromJson("retweet_count");
            if (retweetCount == null || retweetCount.equals("")) {
                retweet_count = -1;
            } else {
                // A non-integer count such as "1.5" makes parseInt throw NumberFormatException.
                retweet_count = Integer.parseInt(retweetCount);
            }
            retweeter_profile_image_url = optStringFromJson("retweeter_profile_image_url");
            link = optStringFromJson("link");
            retweeter_screen_name = optStringFromJson("retweeter_screen_name");
            retweeter_name = optStringFromJson("retweeter_name");
        }
    }

    public static final class FeedWrapper extends Model {

        public final String status;
        /**
         * Null when "data" is absent or not an array; otherwise one Feed per element, in order.
         */
        public final List<Feed> data;


        public FeedWrapper(final JSONObject object) {
            super(object);

            status = optStringFromJson("status");

            final JSONArray dataJson = json.optJSONArray("data");
            if (dataJson != null) {
                data = new ArrayList<>();
                for (int i = 0; i < dataJson.length(); ++i) {
                    data.add(new Feed(dataJson.optJSONObject(i)));
                }
            } else {
                data = null;
            }
        }
    }

    public static final class SocialData extends Model {

        public final FeedWrapper facebook;
        public final FeedWrapper twitter;
        public final FeedWrapper instagram;

        public SocialData(final JSONObject object) {
            super(object);

            // Each network is wrapped even when its key is missing, so callers check the wrapper's
            // data list rather than the wrapper itself.
            facebook = new FeedWrapper(json.optJSONObject("facebook"));
            twitter = new FeedWrapper(json.optJSONObject("twitter"));
            instagram = new FeedWrapper(json.optJSONObject("instagram"));
        }
    }
}
