/*
 * Starts ApplicationActivity under Robolectric, once with LocalServer running and once without it,
 * and polls the main looper until its asynchronous loading finishes. With the server up, the
 * activity loads its settings and home station and builds its main menu; changeStation then swaps
 * the current station while the home station stays. With no server, the load fails, an error
 * dialog shows, and no station is set.
 */
package com.prilano.radio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilano.radio.stubs.LocalServer;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start of the app against the local replacement of its servers. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

    /**
     * Polls up to 200 × 25 ms, about 5 s of real time, running ready main-looper work between
     * checks without moving its clock; it doesn't assert, so callers check afterwards.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper, with its clock moving, until done holds; asserts that it does. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Unlike waitFor, it moves the looper clock 50 ms a step so that delayed posts run, and
        // gives up after 400 steps: 10 s of real sleep and 20 s of looper time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startsOnTheHomeStationWithItsMainMenuAndChangesStation() throws Exception {
        // The server runs only for this test and is stopped in finally, so a failing assertion
        // still frees it.
        LocalServer server = new LocalServer().start();
        try {
            ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
            // appSettings is set once loading succeeds; waitFor doesn't assert, so after a timeout
            // the checks below fail instead.
            waitFor(() -> activity.appSettings != null);
            assertEquals("CKRD", activity.homeStation.callLetters);
            assertEquals(activity.homeStation, activity.station);
            assertEquals("http://127.0.0.1:8765/pages/legal.html#privacy", activity.appSettings.privacyUrl);
            LinearLayout menu = activity.findViewById(R.id.mainMenu);
            assertEquals(5, menu.getChildCount());
            assertEquals("News", ((TextView) menu.getChildAt(0)).getText().toString());
            assertEquals("More", ((TextView) menu.getChildAt(4)).getText().toString());

            // The station list is read straight from the server, so the test uses the second
            // station's real fields rather than copies.
            JSONArray stations = new JSONArray(new String(
                    new java.net.URL(server.url("/json/stations.json")).openStream().readAllBytes(), "UTF-8"));
            activity.changeStation(stations.getJSONObject(1));
            assertEquals(stations.getJSONObject(1).getString("call_letters"), activity.station.callLetters);
            // changeStation replaces station but leaves homeStation on CKRD, and the toolbar title
            // follows the new station.
            assertEquals("CKRD", activity.homeStation.callLetters);
            assertEquals(activity.station.name, activity.toolbar.getTitle().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedLoadShowsItsDialog() throws Exception {
        // No server is started in this test, so the app's load fails.
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.load_error_title), shadowOf(dialog).getTitle().toString());
        // The failed load leaves station unset.
        assertNull(activity.station);
    }
}
