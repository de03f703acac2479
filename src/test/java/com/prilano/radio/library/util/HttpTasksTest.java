package com.prilano.radio.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP tasks against a server on 127.0.0.1: fetch, post, upload, decode, and their errors. */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; the actual port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the X-Station header and the request body; /missing is 404.
        server.createContext("/", exchange -> {
            // The request body is read in full before any answer, so uploads are echoed whole.
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            if (path.equals("/logo.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The image is really encoded, so the decoded bitmap's size can be checked: 40
                // wide, 20 high.
                ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
                answer = png.toByteArray();
            } else {
                // A GET with no header and no body echoes as "GET null ": getFirst returns null,
                // and the trailing space remains.
                answer = path.equals("/empty") ? new byte[0] : (exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("X-Station") + " "
                        + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            // HttpServer takes -1 as "no body" and 0 as chunked, so the empty answer has to send
            // -1. /missing still carries the echo, under status 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the task has called back. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 1000 rounds of an idle and a 10 ms sleep, about ten seconds; idling the main
        // looper lets a callback delivered there run, and the result is null if none came.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static String get(String url) throws InterruptedException {
        // The "data " and "error " prefixes let one string show which callback ran and with what.
        AtomicReference<String> result = new AtomicReference<>();
        new HttpTask(url) {
            @Override
            public void onDataReady(String data) {
                result.set("data " + data);
            }

            @Override
            public void onError(String error) {
                result.set("error " + error);
            }
        }.execute();
        return await(result);
    }

    private static String send(String url, boolean isGet, String[] headers, String[] body) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        new HttpWithHeaderBodyTask(url, isGet, headers, body) {
            @Override
            public void onDataReady(String data) {
                result.set("data " + data);
            }

            @Override
            public void onError(String error) {
                result.set("error " + error);
            }
        }.execute();
        return await(result);
    }

    @Test
    public void httpTaskFetchesTextAndReportsFailures() throws Exception {
        // The echo ends in a space because no body was sent; null is the absent X-Station header.
        assertEquals("data GET null ", get(base + "/feed"));
        assertEquals("error HttpTask.doInBackground() :: code=404 : message=Not Found", get(base + "/missing"));
        assertEquals("error HttpTask.doInBackground() :: JSON result is null or empty", get(base + "/empty"));
        // A null URL gives the generic connection message rather than a coded one.
        assertEquals("error There was an error connecting to the service, please try again later.", get(null));
    }

    @Test
    public void headerBodyTaskSendsHeadersAndFormFields() throws Exception {
        String[] headers = {"X-Station", "CKRK"};
        // isGet true with fields goes out as a POST of URL-encoded pairs, so "2 3" becomes 2%203.
        // With fields null it stays a GET, and the header is sent either way.
        assertEquals("data POST CKRK a=1&b=2%203", send(base + "/chat", true, headers, new String[]{"a", "1", "b", "2 3"}));
        assertEquals("data GET CKRK ", send(base + "/chat", true, headers, null));
        // With isGet false and no fields the method is still POST; with no headers, X-Station
        // echoes as null.
        assertEquals("data POST null ", send(base + "/chat", false, null, null));
        assertTrue(send(base + "/missing", true, null, null).startsWith("error HttpWithHeaderBodyTask.doInBackground() :: code=404"));
        assertTrue(send(null, true, null, null).startsWith("error "));
    }

    @Test
    public void postFileTaskUploadsTheFileAsAFormPart() throws Exception {
        // The txt mapping is registered with the shadow MimeTypeMap so the uploaded part can
        // report text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "voice note".getBytes(StandardCharsets.UTF_8));
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar");
        Files.write(avatar.toPath(), "picture".getBytes(StandardCharsets.UTF_8));

        AtomicReference<String> result = new AtomicReference<>();
        // A local class, so both callbacks write the shared result, which is reset to null before
        // each run because await stops at the first non-null value.
        class Upload extends HttpPostFileTask {
            Upload(String url, File file) {
                super(url, file.getPath());
            }

            @Override
            public void onDataReady(String data) {
                result.set("data " + data);
            }

            @Override
            public void onError(String error) {
                result.set("error " + error);
            }
        }
        new Upload(base + "/upload", note).execute();
        String answer = await(result);
        assertTrue(answer, answer.startsWith("data POST null "));
        // The form part is named "file" and carries the file's own name.
        assertTrue(answer, answer.contains("Content-Disposition: form-data; name=\"file\"; filename=\"note.txt\""));
        assertTrue(answer, answer.contains("Content-Type: text/plain"));
        assertTrue(answer, answer.contains("voice note"));

        result.set(null);
        new Upload(base + "/missing", note).execute();
        assertEquals("error HttpPostFileTask.doInBackground() :: code=404 : message=Not Found", await(result));

        result.set(null);
        // A file with no extension gets no mapped type, so its part falls back to
        // application/octet-stream.
        new Upload(base + "/upload", avatar).execute();
        answer = await(result);
        assertTrue(answer, answer.contains("Content-Type: application/octet-stream"));
        assertTrue(answer, answer.contains("picture"));
        result.set(null);
        // A null URL must also end in onError.
        new Upload(null, note).execute();
        assertTrue(await(result).startsWith("error "));
    }

    @Test
    public void bitmapTaskDecodesTheImageOrGivesNull() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // Failure arrives as a null bitmap; "none" is stored in its place, because a null in the
        // reference would keep await polling until its limit.
        class Download extends BitmapDownloadTask {
            Download(String url) {
                super(RuntimeEnvironment.getApplication(), url);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                result.set(bitmap != null ? bitmap : "none");
            }
        }
        new Download(base + "/logo.png").execute();
        Bitmap bitmap = (Bitmap) await(result);
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());

        result.set(null);
        // A 404 yields a null bitmap rather than an error callback.
        new Download(base + "/missing").execute();
        assertEquals("none", await(result));
    }
}
