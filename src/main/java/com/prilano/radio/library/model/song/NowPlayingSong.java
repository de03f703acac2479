/*
 * Extends the recently played song with a flag read from "sent_warning_flag", which is false when
 * the key is absent or not a boolean.
 */
package com.prilano.radio.library.model.song;

import org.json.JSONObject;

public class NowPlayingSong extends RecentlyPlayedSong {
    public final boolean sentWarningFlag;

    public NowPlayingSong(JSONObject object) {
        super(object);
        this.sentWarningFlag = json.optBoolean("sent_warning_flag", false);
    }
}
