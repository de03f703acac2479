/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm, not served here;
 * the service itself has closed). Registering gives a local registration id made from the sender
 * ids, so the app's push set-up runs.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Fails as GCM does when no sender id is given. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        return "local-" + TextUtils.join("-", senderIds);
    }
}
