package com.prilano.library.data;

import android.content.Context;

import java9.util.Optional;

/**
 * What a Repository needs: the app context for its preferences, the url it loads, the preference
 * name under which the cache timestamp is kept, and how long the caches stay valid.
 */
public class SetupParameters {

    private final Context appContext;
    private final String url;
    private final String cacheTimestampName;
    private final int cacheDurationInSeconds;

    public SetupParameters(Context appContext, String url, String cacheTimestampName, int cacheDurationInSeconds) {
        this.appContext = appContext;
        this.url = url != null ? url : "";
        this.cacheTimestampName = cacheTimestampName != null ? cacheTimestampName : "";
        this.cacheDurationInSeconds = cacheDurationInSeconds;
    }

    /** No context, no url, no timestamp name and a duration of 0: every cache is expired. */
    public static SetupParameters empty() {
        return new SetupParameters(null, "", "", 0);
    }

    public Optional<Context> getAppContext() {
        return Optional.ofNullable(appContext);
    }

    public String getUrl() {
        return url;
    }

    public String getCacheTimestampName() {
        return cacheTimestampName;
    }

    public int getCacheDurationInSeconds() {
        return cacheDurationInSeconds;
    }
}
