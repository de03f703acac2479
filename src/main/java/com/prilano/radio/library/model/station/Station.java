/*
 * Holds a station's full configuration, read once in the constructor from a JSON object through
 * the inherited json field and optStringFromJson helper. Nearly every field is final and mirrors
 * one key, though several field names differ from their keys, so search by key when tracing server
 * data. Two fields stay writable after construction: the player ad zone and a distance that
 * callers can set. Equality depends only on the call letters, so two station objects that differ
 * in every other value still count as the same station.
 */
package com.prilano.radio.library.model.station;

import com.prilano.radio.library.model.Model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Station extends Model {
    public final int id;
    public final String name;
    public final String callLetters;
    /**
     * Read with optDouble, so a numeric string such as "98.1" still parses to 98.1, while a
     * missing or non-numeric value becomes NaN rather than 0.
     */
    public final double frequency;
    public final String amOrFmBand;
    public final String stationType;
    public final String genre;
    public final String nowPlayingUrl;
    public final String recentlyPlayedUrl;
    public final String streamUrl;
    public final String androidStreamUrl;
    public final String homePageUrl;
    public final String homePageMenuText;
    public final String description;
    public final String city;
    public final String province;
    public final String address;
    public final String email;
    public final String latitude;
    public final String longitude;
    public final String timezone;
    public final String twitterUrl;
    public final String facebookUrl;
    public final String contactUsUrl;
    public final String contactUsText;
    public final String requestASongUrl;
    public final String requestASongMenuText;
    public final String hostsUrl;
    public final String hostsMenuText;
    public final String appDownloadMenuText;
    public final String aboutUrl;
    public final String aboutMenuText;
    public final String shareText;
    public final String liveStreamMobileCmsId;
    /**
     * Creation and update times are read as longs and are 0 when absent.
     */
    public final long createdAt;
    public final long updatedAt;
    public final String androidAppDownloadUrl;
    public final String mobileBackgroundColour;
    public final String mobileMenuHighlightColour;
    public final String mobileControlButtons;
    public final String mobileLogoImageUrl;
    public final String mobilePlayerThemeSet;
    public final String mobileIconImageUrl;
    public final String defaultMusicImageUrl;
    public final String brand;
    public final String propertyType;
    public final String operatingCompany;
    public final String language;
    public final String reportSuiteIdentifier;
    public final String analyticsCallLetters;
    public final String twitterTemplate;
    public final String facebookTemplate;
    public final String emailTemplate;
    public final String emailSubjectTemplate;
    public final String comscoreTag;
    public final String recentlyPlayedThemeSet;
    public final String onAirJsonUrl;
    public final String comingUpOnAirJsonUrl;
    public final String newsFeedUrl;
    public final String videosFeedUrl;
    public final String photosFeedUrl;
    public final String concertsFeedUrl;
    public final String contestsFeedUrl;
    public final String nowPlayingAndRecentlyPlayedJsonUrl;
    public final String onAirAndComingUpOnAirJsonUrl;
    public final String scribbleLiveId;
    public final String stationShortCode;
    public final String twitterMobileHandle;
    public final String facebookMobileLink;
    public final String mobileHighlightTextColour;
    public final String mobileAccentColour;
    public final String hiResLogoImageUrl;
    public final String phoneNumber;
    /**
     * Integer from "min_android_app_version"; 0 when the key is missing.
     */
    public final int minAndroidVersion;
    public final String audioFeedUrl;
    public final String podcastUrl;
    public final String audioWebviewUrl;
    public final String mobileLogoHeaderColour;
    public final String invertedHiResLogoImageUrl;
    /**
     * Not set by the constructor; starts empty and stays writable, unlike the parsed fields.
     */
    public String playerAdZoneMobile = "";
    public final String socialFeedUrl;
    /**
     * Kept as the raw JSON array rather than parsed into objects; null when "menu_items" is absent
     * or not an array.
     */
    public final JSONArray menuItems;
    public final String nativeAdOnOff;
    public final String nativeAdZone;
    public final String killSwitchTitle;
    public final String killSwitchMessage;
    public final boolean enableVoiceNotes;
    /**
     * Mutable, starts at 0 and is never set by the constructor.
     */
    public float distance = 0.0f;

    /**
     * Same texts as the StationType values, usable for comparing with stationType strings.
     */
    public static final String SPORTS = "Sports";
    public static final String MUSIC = "Music";
    public static final String NEWS = "News";

    public Station(JSONObject object) {
        // Model receives the object first; every read below goes through its json field or
        // optStringFromJson.
        super(object);

        // Each key is read independently, so a missing key only leaves its own field at the
        // default, and no field depends on another, so the order of these assignments does not
        // matter.
        id = json.optInt("id");
        name = optStringFromJson("name");
        callLetters = optStringFromJson("call_letters");
        frequency = json.optDouble("frequency");
        amOrFmBand = optStringFromJson("am_fm");
        stationType = optStringFromJson("station_type");
        genre = optStringFromJson("genre");
        nowPlayingUrl = optStringFromJson("now_playing_json_url");
        recentlyPlayedUrl = optStringFromJson("recently_played_json_url");
        // Stream URLs come from the live_stream keys, the first for mobile in general and the
        // second for Android.
        streamUrl = optStringFromJson("live_stream_mobile_url");
        androidStreamUrl = optStringFromJson("live_stream_android_url");
        homePageUrl = optStringFromJson("home_page_url");
        homePageMenuText = optStringFromJson("home_page_menu_text");
        description = optStringFromJson("description");
        city = optStringFromJson("city");
        province = optStringFromJson("province");
        address = optStringFromJson("address");
        email = optStringFromJson("email");
        latitude = optStringFromJson("latitude");
        longitude = optStringFromJson("longitude");
        timezone = optStringFromJson("timezone");
        // Social links come from the short keys "twitter" and "facebook".
        twitterUrl = optStringFromJson("twitter");
        facebookUrl = optStringFromJson("facebook");
        contactUsUrl = optStringFromJson("contact_us_url");
        contactUsText = optStringFromJson("contact_us_text");
        requestASongUrl = optStringFromJson("request_a_song_url");
        requestASongMenuText = optStringFromJson("request_a_song_menu_text");
        hostsUrl = optStringFromJson("hosts_url");
        hostsMenuText = optStringFromJson("hosts_menu_text");
        appDownloadMenuText = optStringFromJson("app_download_menu_text");
        aboutUrl = optStringFromJson("about_url");
        aboutMenuText = optStringFromJson("about_menu_text");
        shareText = optStringFromJson("share_text");
        liveStreamMobileCmsId = optStringFromJson("live_stream_mobile_cms_id");
        createdAt = json.optLong("created_at");
        updatedAt = json.optLong("updated_at");
        androidAppDownloadUrl = optStringFromJson("android_app_download_url");
        // The colour fields map from differently named keys: background from
        // "mobile_player_background_colour" and menu highlight from
        // "mobile_highlight_text2_colour", while the plain highlight text colour further down
        // reads "mobile_highlight_text_colour".
        mobileBackgroundColour = optStringFromJson("mobile_player_background_colour");
        mobileMenuHighlightColour = optStringFromJson("mobile_highlight_text2_colour");
        mobileControlButtons = optStringFromJson("mobile_control_buttons");
        mobileLogoImageUrl = optStringFromJson("mobile_logo_image_url");
        // Theme set comes from "mobile_theme_set".
        mobilePlayerThemeSet = optStringFromJson("mobile_theme_set");
        mobileIconImageUrl = optStringFromJson("mobile_icon_image_url");
        defaultMusicImageUrl = optStringFromJson("default_music_image_url");
        brand = optStringFromJson("brand");
        propertyType = optStringFromJson("property_type");
        operatingCompany = optStringFromJson("operating_company");
        language = optStringFromJson("language");
        reportSuiteIdentifier = optStringFromJson("report_suite_identifier");
        analyticsCallLetters = optStringFromJson("analytics_call_letters");
        twitterTemplate = optStringFromJson("twitter_template");
        facebookTemplate = optStringFromJson("facebook_template");
        emailTemplate = optStringFromJson("email_template");
        emailSubjectTemplate = optStringFromJson("email_subject_template");
        comscoreTag = optStringFromJson("comscore_tag");
        recentlyPlayedThemeSet = optStringFromJson("recently_played_theme_set");
        onAirJsonUrl = optStringFromJson("on_air_json_url");
        comingUpOnAirJsonUrl = optStringFromJson("coming_up_on_air_json_url");
        newsFeedUrl = optStringFromJson("news_feed_url");
        videosFeedUrl = optStringFromJson("videos_feed_url");
        photosFeedUrl = optStringFromJson("photos_feed_url");
        concertsFeedUrl = optStringFromJson("concerts_feed_url");
        contestsFeedUrl = optStringFromJson("contests_feed_url");
        nowPlayingAndRecentlyPlayedJsonUrl = optStringFromJson("now_playing_and_recently_played_json_url");
        // The key here lacks the second "on_air" that the field name carries.
        onAirAndComingUpOnAirJsonUrl = optStringFromJson("on_air_and_coming_up_json_url");
        scribbleLiveId = optStringFromJson("scribble_live_id");
        stationShortCode = optStringFromJson("station_short_code");
        // Mobile social handle and link come from "twitter_mobile" and "facebook_mobile", separate
        // from the URLs read earlier.
        twitterMobileHandle = optStringFromJson("twitter_mobile");
        facebookMobileLink = optStringFromJson("facebook_mobile");
        mobileHighlightTextColour = optStringFromJson("mobile_highlight_text_colour");
        mobileAccentColour = optStringFromJson("mobile_accent_colour");
        hiResLogoImageUrl = optStringFromJson("hi_res_logo_image_url");
        phoneNumber = optStringFromJson("phone_number");
        minAndroidVersion = json.optInt("min_android_app_version");
        audioFeedUrl = optStringFromJson("audio_feed_url");
        // Podcast URL is read from "podcast_feed_url".
        podcastUrl = optStringFromJson("podcast_feed_url");
        audioWebviewUrl = optStringFromJson("audio_webview_url");
        mobileLogoHeaderColour = optStringFromJson("mobile_logo_header_colour");
        invertedHiResLogoImageUrl = optStringFromJson("inverted_hi_res_logo_image_url");
        socialFeedUrl = optStringFromJson("social_feed_url");
        menuItems = json.optJSONArray("menu_items");
        // The native ad switch is kept as text, not as a boolean.
        nativeAdOnOff = optStringFromJson("native_ad");
        nativeAdZone = optStringFromJson("native_ad_zone");
        killSwitchTitle = optStringFromJson("app_download_menu_text");
        killSwitchMessage = optStringFromJson("hosts_menu_text");
        // optBoolean also accepts the strings "true" and "false"; anything else, or a missing key,
        // gives false.
        enableVoiceNotes = json.optBoolean("enable_voice_notes");
    }

    @Override
    public boolean equals(Object obj) {
        // Compares call letters only, case-sensitively, so stations differing in any other field
        // are still equal.
        return (obj instanceof Station) && ((Station) obj).callLetters.equals(this.callLetters);
    }
}
