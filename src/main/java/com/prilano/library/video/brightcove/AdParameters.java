package com.prilano.library.video.brightcove;

import android.net.Uri;
import android.text.TextUtils;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java9.util.function.Consumer;

/**
 * The ads to play before a video (through IMA): where they come from and the IMA settings. Each
 * setting has a value form and a Consumer form; the last one given wins.
 */
public class AdParameters {
    String adZone;
    String cmsId;
    private final String adUnitId;
    private String descriptionUrl;
    Consumer<ImaSdkSettings> imaSdkSettings = settings -> {
    };
    Consumer<AdsRenderingSettings> adsRenderingSettings = settings -> {
    };

    public AdParameters(final String adZone, final String cmsId, final String adUnitId) {
        this.adZone = adZone;
        this.cmsId = cmsId;
        this.adUnitId = adUnitId;
    }

    /** The address of the page that describes the video, for the ad server. */
    public AdParameters descriptionUrl(final String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
        return this;
    }

    /** The publisher provided id (PPID) given to IMA. */
    public AdParameters imaSdkSettings(final String ppid) {
        return imaSdkSettings(settings -> settings.setPpid(ppid));
    }

    public AdParameters imaSdkSettings(final Consumer<ImaSdkSettings> imaSdkSettings) {
        this.imaSdkSettings = imaSdkSettings;
        return this;
    }

    /** How long (ms) IMA waits for an ad's media to load. */
    public AdParameters adsRenderingSettings(final int loadVideoTimeout) {
        return adsRenderingSettings(settings -> settings.setLoadVideoTimeout(loadVideoTimeout));
    }

    public AdParameters adsRenderingSettings(final Consumer<AdsRenderingSettings> adsRenderingSettings) {
        this.adsRenderingSettings = adsRenderingSettings;
        return this;
    }

    /**
     * The VAST ad tag for a video: the ad unit (else the ad zone) at the ad server's base address,
     * with the CMS id and video id when there is a CMS id. Null when there is neither ad unit nor
     * zone: then no ads are asked for.
     */
    String adTagUrl(final String baseUrl, final String videoId) {
        final String adUnit = TextUtils.isEmpty(adUnitId) ? adZone : adUnitId;
        if (TextUtils.isEmpty(adUnit)) {
            return null;
        }
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("iu", adUnit)
                .appendQueryParameter("sz", "640x480")
                .appendQueryParameter("gdfp_req", "1")
                .appendQueryParameter("env", "vp")
                .appendQueryParameter("output", "vast")
                .appendQueryParameter("unviewed_position_start", "1");
        if (!TextUtils.isEmpty(cmsId)) {
            builder.appendQueryParameter("cmsid", cmsId).appendQueryParameter("vid", videoId);
        }
        if (!TextUtils.isEmpty(descriptionUrl)) {
            builder.appendQueryParameter("description_url", descriptionUrl);
        }
        return builder.appendQueryParameter("correlator", String.valueOf(System.currentTimeMillis())).build().toString();
    }
}
