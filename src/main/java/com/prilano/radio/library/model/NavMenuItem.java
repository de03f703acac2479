/*
 * Maps one navigation menu entry from JSON to typed fields: numbers via optInt (0 when missing),
 * visibility via optBoolean (false when missing) and text via Model's helper (empty string when
 * missing or "null"). It also carries a TYPE enum and a set of label string constants; nothing in
 * this class converts between the two or checks menuItemtype against either.
 */
package com.prilano.radio.library.model;

import org.json.JSONObject;

public class NavMenuItem extends Model {

    public static final String TYPE_MAIN = "main";
    public static final String TYPE_MORE = "more";

    public enum TYPE {
        ABOUT,
        ALARM_CLOCK,
        CAR_MODE,
        CHANGE_STATION,
        CHAT,
        CONTACT,
        CONTESTS,
        FAVOURITES,
        LEGAL,
        LINKS,
        MEDIA,
        MESSAGES,
        MORE,
        NEWS,
        ON_DEMAND,
        OTHER_APPS,
        PODCASTS,
        PUSH_NOTIFICATIONS,
        SEND_A_SONG,
        SEPARATOR,
        SETTINGS,
        SOCIAL,
        WEBVIEW
    }

    /**
     * The label wording does not always match the enum name: TYPE_MEDIA is "On Demand", TYPE_ALARM
     * is "Alarm Clock", and TYPE_SPOTIFY has no enum counterpart.
     */
    public static final String TYPE_CHANGE_STATION = "Change Station";
    public static final String TYPE_SETTINGS = "Settings";
    public static final String TYPE_FAVOURITES = "Favourites";
    public static final String TYPE_MESSAGES = "Messages";
    public static final String TYPE_CHAT = "Chat";
    public static final String TYPE_NEWS = "News";
    public static final String TYPE_MEDIA = "On Demand";
    public static final String TYPE_PODCASTS = "Podcasts";
    public static final String TYPE_CONTESTS = "Contests";
    public static final String TYPE_LINKS = "Links";
    public static final String TYPE_LEGAL = "Legal";
    public static final String TYPE_WEBVIEW = "Webview";
    public static final String TYPE_ABOUT = "About";
    public static final String TYPE_CONTACT = "Contact";
    public static final String TYPE_ALARM = "Alarm Clock";
    public static final String TYPE_SOCIAL = "Social";
    public static final String TYPE_SEPARATOR = "Separator";
    public static final String TYPE_CAR_MODE = "Car Mode";
    public static final String TYPE_SPOTIFY = "Spotify";
    public static final String TYPE_SEND_A_SONG = "Send a Song";
    public static final String TYPE_PUSH_NOTIFICATIONS = "Push Notifications";
    public static final String TYPE_OTHER_APPS = "Other Apps";



    public final int id;
    public final int stationId;
    public final String iconImageUrl;
    public final String title;
    /**
     * Raw type text from "menu_item_type", not an enum value; empty when absent.
     */
    public final String menuItemtype;
    public final boolean visible;
    public final int orderRank;
    public final String content;
    public final String menuType;
    /**
     * Read with optInt, so a timestamp must fit an int; a missing key or non-numeric value gives
     * 0.
     */
    public final int createdAt;
    public final int updatedAt;


    public NavMenuItem(final JSONObject object) {
        super(object);

        id = json.optInt("id");
        stationId = json.optInt("station_id");
        iconImageUrl = optStringFromJson("icon_image_url");
        title = optStringFromJson("title");
        menuItemtype = optStringFromJson("menu_item_type");
        // optBoolean also accepts the strings "true" and "false"; a missing key or any other value
        // gives false.
        visible = json.optBoolean("visible");
        orderRank = json.optInt("order_rank");
        content = optStringFromJson("content");
        menuType = optStringFromJson("menu_type");
        createdAt = json.optInt("created_at");
        updatedAt = json.optInt("updated_at");

    }
}
