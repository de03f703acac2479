/*
 * Runs a local HTTP server on a loopback port that answers the catalogue request for video 42 with
 * a JSON body linking to a WAV it also serves, and answers 404 to every other path. The
 * constructor points BrightcoveBasePlayer.catalogueUrl at this server and close clears it again,
 * so a test builds it before any player fetches and closes it afterwards; being AutoCloseable, it
 * fits try-with-resources. The handler logs each request into requests, which the test thread
 * reads while the server's threads write. The static helpers advance Robolectric's main looper so
 * the player's posted work runs.
 */
package com.prilano.library.video.brightcove;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * The video catalogue on 127.0.0.1 for the player tests, which the players are pointed at: video
 * 42 plays a 1.5 s WAV served here; other ids answer 404. Keeps each request's path and Accept.
 */
public final class CatalogueServer implements AutoCloseable {
    /**
     * CopyOnWriteArrayList because handler threads add while the test reads; with no Accept header
     * an entry reads like "/media/42.wav null", since getFirst gives null.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String wavUrl;
    private final HttpServer server;

    public CatalogueServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is read back after binding so that every URL built here names the real port.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        wavUrl = base + "/media/42.wav";
        byte[] wav = wav(1500);
        // The duration of 1500 matches the length of the WAV built above.
        byte[] video = ("{\"id\":\"42\",\"name\":\"Session\",\"duration\":1500,\"sources\":[{\"src\":\"" + wavUrl + "\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // endsWith, so any path that ends in /videos/42 gets the video, whatever the player
            // puts before it; only the WAV's path must match exactly.
            byte[] body = path.endsWith("/videos/42") ? video : path.equals("/media/42.wav") ? wav : null;
            // A length of -1 tells HttpServer that no body follows, which the 404 needs because
            // nothing is written; a 200 sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange also ends the 404 response, which opened no body stream.
            exchange.close();
        });
        server.start();
        // Static, so the players built afterwards read this base; a second server would overwrite
        // it.
        BrightcoveBasePlayer.catalogueUrl = base + "/playback/v1";
    }

    @Override
    public void close() {
        // Cleared before stopping, so that later code no longer reaches the closed port through
        // the static field.
        BrightcoveBasePlayer.catalogueUrl = null;
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Runs the main looper (its clock 50 ms a step) until the condition holds, for at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 steps of 50 ms of looper time give the 20 s; the real 20 ms sleep lets the server
        // and player threads make progress between steps, and the loop ends early once the
        // condition holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so running out of steps fails the test instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the ad request run out of time. */
    public static void adTimeout() {
        // Moves the looper clock forward by exactly the player's ad timeout, so anything posted
        // with that delay runs now.
        ShadowLooper.idleMainLooper(BrightcoveBasePlayer.AD_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** A mono 8 kHz 16-bit PCM WAV of a tone, ms long. */
    private static byte[] wav(int ms) {
        // 8 samples per ms at 8 kHz: 1500 ms gives 12000 samples, or 24000 data bytes.
        int samples = 8 * ms;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus its first 8 bytes: 36 header bytes plus the data,
        // here 36 + 24000 = 24036.
        le(out, 36 + 2 * samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        // 8000 samples a second; byte rate 8000 × 2 = 16000, block align 2, 16 bits a sample.
        le(out, 8000, 4);
        le(out, 16000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            // Amplitude 3000 out of 32767; stepping i / 10 radians per sample makes a period of
            // about 62.8 samples, roughly 127 Hz.
            le(out, (int) (3000 * Math.sin(i / 10.0)), 2);
        }
        return out.toByteArray();
    }

    /**
     * Writes value least significant byte first; ByteArrayOutputStream.write keeps only the low 8
     * bits, so a negative sample comes out as two's complement, e.g. -3000 gives 0x48 then 0xF4.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
