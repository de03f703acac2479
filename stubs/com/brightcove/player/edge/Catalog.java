/*
 * Stand-in for the Brightcove Player SDK's Catalog (not served here), which finds a video by id in
 * Brightcove's video catalogue. This one asks the catalogue at the base address it is given (the
 * local replacement in stubs/ serves it from stubs/data/playback/v1): a GET of
 * BASE/accounts/ACCOUNT/videos/ID, the policy key in the Accept header as the Playback API takes
 * it, answered by the video's JSON (id, duration in ms, sources[].src; the first source plays).
 * The listener hears the answer on the main thread.
 */
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.model.Video;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Catalog {
    private final String baseUrl;
    private final String accountId;
    private final String policyKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Catalog(String baseUrl, String accountId, String policyKey) {
        this.baseUrl = baseUrl;
        this.accountId = accountId;
        this.policyKey = policyKey;
    }

    public void findVideoByID(String videoId, VideoListener listener) {
        new Thread(() -> {
            try {
                Video video = fetch(videoId);
                handler.post(() -> listener.onVideo(video));
            } catch (Exception e) {
                handler.post(() -> listener.onError("Video " + videoId + " not found: " + e.getMessage()));
            }
        }, "Catalog").start();
    }

    private Video fetch(String videoId) throws Exception {
        URL url = new URL(baseUrl + "/accounts/" + URLEncoder.encode(accountId, "UTF-8")
                + "/videos/" + URLEncoder.encode(videoId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json;pk=" + policyKey);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return new Video(json.getString("id"), json.optInt("duration"),
                    json.getJSONArray("sources").getJSONObject(0).getString("src"));
        } finally {
            connection.disconnect();
        }
    }
}
