package com.prilano.library.video.brightcove;

import com.brightcove.player.mediacontroller.BrightcoveMediaController;

import java9.util.function.Consumer;

/**
 * How a player plays a video: its controller, its callbacks and its ads.
 */
public class Parameters {
    BrightcoveMediaController mediaController;
    OnEventCallbacks onEventCallbacks = new OnEventCallbacks() {
    };
    AdParameters adParameters;

    public Parameters mediaController(final BrightcoveMediaController mediaController) {
        this.mediaController = mediaController;
        return this;
    }

    public Parameters onEventCallbacks(final OnEventCallbacks onEventCallbacks) {
        this.onEventCallbacks = onEventCallbacks;
        return this;
    }

    /** Ads from this zone and CMS id (they replace those of adParameters), with its ad unit and settings. */
    public Parameters withAds(final String adZone, final String cmsId, final AdParameters adParameters) {
        adParameters.adZone = adZone;
        adParameters.cmsId = cmsId;
        this.adParameters = adParameters;
        return this;
    }

    /** Ads from this zone and CMS id, with the settings that the consumer gives. */
    public Parameters withAds(final String adZone, final String cmsId, final Consumer<AdParameters> adParameters) {
        this.adParameters = new AdParameters(adZone, cmsId, null);
        adParameters.accept(this.adParameters);
        return this;
    }
}
