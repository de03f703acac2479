package com.prilano.radio.library.model;

import org.json.JSONObject;

/**
 * One saved favourite, read back from a JSON object whose keys are the KEY_ constants below. The
 * TYPE_ constants are possible values of the "type" field.
 */
public class FavouritedItem extends Model {

    public static final String TYPE_NEWS_HEADER = "newsHeader";
    public static final String TYPE_VOD_HEADER = "videoHeader";
    public static final String TYPE_CONTEST_HEADER = "contestHeader";
    public static final String TYPE_SONG_HEADER = "songHeader";
    public static final String TYPE_NEWS_ARTICLE = "typeNewsArticle";
    public static final String TYPE_VOD = "videoOnDemand";
    public static final String TYPE_CONTEST = "typeContest";
    public static final String TYPE_SONG = "typeSong";

    /**
     * Location of the items title
     */
    public static final String KEY_TITLE = "song_title";

    /**
     * Location of the items description
     */
    public static final String KEY_DESCRIPTION = "description";

    /**
     * Location of the items image url
     */
    public static final String KEY_IMAGE_URL = "art_url";

    /**
     * Location of the items artist
     */
    public static final String KEY_ARTIST = "artist";

    /**
     * Location of the items type
     */
    public static final String KEY_TYPE = "type";

    /**
     * Location of the items web url
     */
    public static final String KEY_ITEM_WEB_LINK = "itemWebLink";

    /**
     * Location of the items published date
     */
    public static final String KEY_PUB_DATE = "pubDate";

    /**
     * Location of the items spotify key
     */
    public static final String KEY_SPOTIFY = "spotify";

    /**
     * Location of the items duration
     */
    public static final String KEY_DURATION = "duration";

    /**
     * Location of the items unique favoured key
     */
    public static final String KEY = "unique_key";

    /**
     * Location of the items brightcove ID
     */
    public static final String KEY_BCID = "brightcoveId";

    /**
     * Items title
     */
    public final String title;

    /**
     * Items description
     */
    public final String description;

    /**
     * Items image url
     */
    public final String imageUrl;

    /**
     * Items artist
     */
    public final String artist;

    /**
     * Items type
     */
    public final String type;

    /**
     * Items web link
     */
    public final String itemWebUrl;

    /**
     * Items published date
     */
    public final String publishDate;

    /**
     * Items spotify key
     */
    public final String spotifyKey;

    /**
     * Items duration
     */
    public final String duration;

    /**
     * Items unique favoured key
     */
    public final String key;

    /**
     * Items brightcove id
     */
    public final long bcid;

    public FavouritedItem(final JSONObject object) {
        super(object);

        title = optStringFromJson(KEY_TITLE);
        description = optStringFromJson(KEY_DESCRIPTION);
        imageUrl = optStringFromJson(KEY_IMAGE_URL);
        artist = optStringFromJson(KEY_ARTIST);
        type = optStringFromJson(KEY_TYPE);
        itemWebUrl = optStringFromJson(KEY_ITEM_WEB_LINK);
        publishDate = optStringFromJson(KEY_PUB_DATE);
        spotifyKey = optStringFromJson(KEY_SPOTIFY);
        duration = optStringFromJson(KEY_DURATION);
        // optLong yields 0 when the key is absent or not numeric, so 0 means no id.
        bcid = json.optLong(KEY_BCID);
        key = optStringFromJson(KEY);
    }
}
