package com.prilano.library.analytics.comscore;

import java.util.HashMap;
import java.util.Map;

/** Streaming labels keyed by StreamingAnalyticsHelper's names; P is the concrete params type. */
abstract class Labels<P extends Labels<P>> {

    final Map<String, String> map = new HashMap<>();

    /** A null value is sent as comScore's "*null". */
    @SuppressWarnings("unchecked")
    public P label(String name, String value) {
        map.put(name, value != null ? value : StreamingAnalyticsHelper.NULL);
        return (P) this;
    }
}
