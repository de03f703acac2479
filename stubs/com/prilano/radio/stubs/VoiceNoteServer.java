/*
 * Stands in for the station's voice-note upload service that SubmitRecordingFragment posts to: it
 * checks the form; LocalServer keeps what is posted. LocalServer routes /voicenotes/upload to it; the
 * app's voice_note_upload_url points there (the categories are the data file voicenotes/categories.json).
 */
package com.prilano.radio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A POST of the JSON form (kept by LocalServer, see posted) answers 200 {"status":"ok"} when
 * subject, message and recording are set, with an e-mail or a phone number, and vn_token is the hex
 * SHA-256 of lowercase(station_name + "YOUR_TOKEN_SALT"); else 400 {"error": the first fault}.
 */
public class VoiceNoteServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String error = !"POST".equals(exchange.getRequestMethod()) ? "POST the form"
                : field(body, "subject").isEmpty() ? "subject missing"
                : field(body, "message").isEmpty() ? "message missing"
                : field(body, "email").isEmpty() && field(body, "phone_number").isEmpty() ? "e-mail or phone number missing"
                : field(body, "recording").isEmpty() ? "recording missing"
                : !token(field(body, "station_name")).equals(field(body, "vn_token")) ? "bad vn_token" : null;
        LocalServer.reply(exchange, error == null ? 200 : 400, "application/json; charset=utf-8",
                (error == null ? "{\"status\":\"ok\"}" : "{\"error\":\"" + error + "\"}").getBytes(UTF_8));
    }

    /** The raw text of a string field (escapes kept), read up to its closing quote; "" if absent. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"").matcher(json);
        if (!matcher.find()) return "";
        int end = matcher.end();
        while (end < json.length() && json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
        return end < json.length() ? json.substring(matcher.end(), end) : "";
    }

    private static String token(String callLetters) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((callLetters + "YOUR_TOKEN_SALT").toLowerCase(Locale.ROOT).getBytes(UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
