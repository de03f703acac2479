/*
 * Describes a played song, either parsed from a station's JSON feed through the inherited Model
 * helpers or assembled from a few known values with the rest left empty or zero. Equality compares
 * the purchase URL, artist, title and start time, so two copies of the same play match while two
 * plays of one track with different start times do not.
 */
package com.prilano.radio.library.model.song;

import com.prilano.radio.library.model.Model;

import org.json.JSONObject;

public class RecentlyPlayedSong extends Model {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ";

    public final String radioStation;
    public final String artist;
    public final String album;
    public final String songTitle;
    public final String artUrl;
    public final String itunesPurchaseUrl;
    public final int length;
    public final long updatedAt;
    public final String spotifyKey;
    public final String highResArtUrl;
    public final String startedAt;

    /**
     * Shared instance built without any JSON source.
     */
    public static final RecentlyPlayedSong EMPTY = new RecentlyPlayedSong(null);

    public RecentlyPlayedSong(JSONObject object) {
        super(object);

        radioStation = optStringFromJson("radio_station");
        artist = optStringFromJson("artist");
        album = optStringFromJson("album");
        songTitle = optStringFromJson("song_title");
        artUrl = optStringFromJson("art_url");
        itunesPurchaseUrl = optStringFromJson("itunes_purchase_url");
        // Length and update time come straight from the JSON object and are 0 when absent.
        length = json.optInt("length");
        updatedAt = json.optLong("updated_at");
        spotifyKey = optStringFromJson("spotify");
        highResArtUrl = optStringFromJson("high_res_art_url");
        startedAt = optStringFromJson("started_at");
    }

    /**
     * Keeps the JSON object for Model but takes the display values from the arguments; the
     * high-resolution art URL reuses artUrl, and station, album, purchase URL and start time are
     * empty.
     */
    public RecentlyPlayedSong(JSONObject object, String artist, String songTitle, String artUrl, String spotifyKey) {
        super(object);

        this.radioStation = "";
        this.artist = artist;
        this.album = "";
        this.songTitle = songTitle;
        this.artUrl = artUrl;
        this.itunesPurchaseUrl = "";
        this.length = 0;
        this.updatedAt = 0;
        this.spotifyKey = spotifyKey;
        this.highResArtUrl = artUrl;
        this.startedAt = "";
    }

    /**
     * Builds a song with no JSON source; the Spotify key and every other unsupplied text is empty,
     * so two such songs with the same artist and title are equal even when their stations differ.
     */
    public RecentlyPlayedSong(String radioStation, String artist, String songTitle, String artUrl) {
        super(null);

        this.radioStation = radioStation;
        this.artist = artist;
        this.album = "";
        this.songTitle = songTitle;
        this.artUrl = artUrl;
        this.itunesPurchaseUrl = "";
        this.length = 0;
        this.updatedAt = 0;
        this.spotifyKey = "";
        this.highResArtUrl = artUrl;
        this.startedAt = "";
    }

    /**
     * Songs are equal when their iTunes purchase URLs, artists, titles and start times match.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RecentlyPlayedSong) && ((RecentlyPlayedSong) obj).itunesPurchaseUrl.equals(this.itunesPurchaseUrl)
                && ((RecentlyPlayedSong) obj).artist.equals(artist) && ((RecentlyPlayedSong) obj).songTitle.equals(songTitle) && ((RecentlyPlayedSong) obj).startedAt.equals(startedAt);
    }
}
