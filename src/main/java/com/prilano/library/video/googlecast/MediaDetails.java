/*
 * Collects the fields of one media item for Google Cast playback through a builder. A Builder
 * starts from the url, and its optional setters check or normalise their inputs before storing
 * them. build() copies every builder field into an immutable MediaDetails. Each setter returns the
 * builder so calls can be chained in any order, and a repeated call to the same setter overwrites
 * the earlier value.
 */
package com.prilano.library.video.googlecast;

import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * Holds the details of a media item to be played through Google Cast.
 */
public final class MediaDetails {
    /**
     * MIME type strings offered to callers; the builder starts with MP4 when mimeType(...) is
     * never called.
     */
    public static final String MP4 = "videos/mp4";
    public static final String HLS = "application/x-mpegurl";
    public static final String MPEG_DASH = "application/dash+xml";

    public final String url;
    public final String mimeType;
    public final int streamType;
    public final int mediaType;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String coverUrl;
    public final long duration;
    /**
     * Stays null unless customData(...) is given a value, while the text fields default to empty
     * strings instead.
     */
    public final JSONObject customData;

    /**
     * Reachable only through Builder.build(), so every instance holds the builder's normalised
     * values.
     */
    private MediaDetails(final Builder builder) {
        this.url = builder.url;
        this.mediaType = builder.mediaType;
        this.streamType = builder.streamType;
        this.mimeType = builder.mimeType;
        this.title = builder.title;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
        this.coverUrl = builder.coverUrl;
        this.duration = builder.duration;
        this.customData = builder.customData;
    }

    public static final class Builder {

        private final String url;
        private long duration;
        private String coverUrl = "";
        private String imageUrl = "";
        private String description = "";
        private String title = "";
        private int mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;
        private String mimeType = MP4;
        private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        private JSONObject customData;

        /**
         * The url is stored exactly as passed, with no check for null or empty.
         */
        public Builder(final String url) {
            this.url = url;
        }

        /**
         * Any value outside the listed MediaMetadata constants falls back to generic rather than
         * failing, so passing 7 stores MEDIA_TYPE_GENERIC.
         */
        public Builder mediaType(final int mediaType) {
            // Accepted values: generic (0), TV show (2), movie (1), music track (3), photo (4), user (100)
            this.mediaType = mediaType == MediaMetadata.MEDIA_TYPE_GENERIC
                    || mediaType == MediaMetadata.MEDIA_TYPE_TV_SHOW
                    || mediaType == MediaMetadata.MEDIA_TYPE_MOVIE
                    || mediaType == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                    || mediaType == MediaMetadata.MEDIA_TYPE_PHOTO
                    || mediaType == MediaMetadata.MEDIA_TYPE_USER ? mediaType : MediaMetadata.MEDIA_TYPE_GENERIC;

            return this;
        }

        /**
         * Unknown values fall back to buffered, so passing 5 stores STREAM_TYPE_BUFFERED.
         */
        public Builder streamType(final int streamType) {
            // Accepted values: buffered (1), live (2), invalid (-1), none (0)
            this.streamType = streamType == MediaInfo.STREAM_TYPE_BUFFERED
                    || streamType == MediaInfo.STREAM_TYPE_LIVE
                    || streamType == MediaInfo.STREAM_TYPE_INVALID
                    || streamType == MediaInfo.STREAM_TYPE_NONE ? streamType : MediaInfo.STREAM_TYPE_BUFFERED;
            return this;
        }

        public Builder mimeType(final String mimeType) {
            // Stored unchanged, null included, unlike the text setters below.
            this.mimeType = mimeType;
            return this;
        }

        public Builder title(final String title) {
            // Null and empty input both become "", so the built title is never null.
            this.title = TextUtils.isEmpty(title) ? "" : title;
            return this;
        }

        public Builder description(final String description) {
            this.description = TextUtils.isEmpty(description) ? "" : description;
            return this;
        }

        public Builder imageUrl(final String imageUrl) {
            this.imageUrl = TextUtils.isEmpty(imageUrl) ? "" : imageUrl;
            return this;
        }

        public Builder coverUrl(final String coverUrl) {
            this.coverUrl = TextUtils.isEmpty(coverUrl) ? "" : coverUrl;
            return this;
        }

        public Builder duration(final long duration) {
            // Any negative value is stored as 0, so -5 gives 0, while 0 and positive values are
            // kept.
            this.duration = duration <= -1 ? 0 : duration;
            return this;
        }

        public Builder customData(final JSONObject customData) {
            // Stored as given; passing null clears earlier custom data.
            this.customData = customData;
            return this;
        }

        public MediaDetails build() {
            // Each call builds a new instance from the builder's current state, so one builder can
            // produce several items.
            return new MediaDetails(this);
        }
    }


    /**
     * Marks a mime type of the media.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MimeType {
    }
}
