/*
 * Drives the voice-note screens of ApplicationActivity under Robolectric, from the More menu to
 * the recorder, then through recording, playback and pause, and on to the submission form and its
 * upload to a LocalServer started once for the class. Each test starts the activity on the More
 * menu through startOnMoreMenu, which also teaches the media player shadow the recording's 20 s
 * length. openRecorder, shown and status then read whichever fragment sits in the content
 * container. Recorder behaviour is swapped per test with the FileRecorder and FailingRecorder
 * shadows, and time moves only as far as a test idles the main looper.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.stubs.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Recording a message and sending it to the station's (local) voice-note service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNotesTest {
    /**
     * Shared by every test of the class: the cut-short test adds a route to it, and the upload
     * test reads what was posted to it.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app on its More menu; the host's player knows the recording's file (20 s long) while there is one. */
    private static ApplicationActivity startOnMoreMenu() throws Exception {
        return startOnMoreMenu(Robolectric.buildActivity(ApplicationActivity.class));
    }

    private static ApplicationActivity startOnMoreMenu(ActivityController<ApplicationActivity> controller) throws Exception {
        // setup() takes the activity through create, start and resume, and the test then polls
        // until appSettings is set before it touches the menu.
        ApplicationActivity activity = controller.setup().get();
        waitFor(() -> activity.appSettings != null);
        LinearLayout mainMenu = activity.findViewById(R.id.mainMenu);
        // The main menu's last entry is clicked, and the looper is idled so the fragment
        // transaction has run before anything reads the container.
        mainMenu.getChildAt(mainMenu.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        DataSource file = DataSource.toDataSource(activity, Uri.parse(recording(activity).getPath()));
        // The provider answers with a 20000 ms duration and no preparation delay only for the
        // recording's file, and only while that file exists. Existence is checked at each lookup,
        // so a deleted or never-written recording gives the player no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(file) && recording(activity).exists() ? new ShadowMediaPlayer.MediaInfo(20000, 0) : null);
        return activity;
    }

    /** Opens Record Message from the More menu. */
    private static View openRecorder(ApplicationActivity activity) {
        MoreFragment more = (MoreFragment) shown(activity);
        for (int c = 0; c < more.adapter.getChildrenCount(0); c++) {
            // Group 0's children are matched by name, and getChildView with no convertView builds
            // a row whose click does what a tap would do. Every matching child is clicked; if none
            // matches, nothing changes and the More fragment's view is returned.
            if (more.adapter.getChild(0, c).equals(MoreFragment.RECORD_MESSAGE_NAME)) more.adapter.getChildView(0, c, false, null, activity.contentContainer).performClick();
        }
        ShadowLooper.idleMainLooper();
        return shown(activity).getView();
    }

    private static File recording(ApplicationActivity activity) {
        // The path the recorder fragment writes to: AUDIO_FILE_NAME plus .3gp inside the app's
        // files directory.
        return new File(activity.getFilesDir(), RecordMessageFragment.AUDIO_FILE_NAME + ".3gp");
    }

    private static Fragment shown(ApplicationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static String status(ApplicationActivity activity) {
        // Reads the status line of whichever fragment is shown, so it fails with a cast or null
        // error if that fragment has no status_textview.
        return ((TextView) shown(activity).getView().findViewById(R.id.status_textview)).getText().toString();
    }

    @Test
    @Config(instrumentedPackages = "com.prilano.radio.library.ui.RecordMessageFragment") // its clock is the looper's
    public void recordsTwentySecondsPlaysPausesAndGoesToTheFormOrRecordsAgain() throws Exception {
        ApplicationActivity activity = startOnMoreMenu();
        View view = openRecorder(activity);
        assertEquals(activity.getString(R.string.init_state_status), status(activity));
        // The first tap on the centre icon starts recording.
        view.findViewById(R.id.center_icon).performClick();
        assertEquals(activity.getString(R.string.recording_state_status), status(activity));
        Files.write(recording(activity).toPath(), "#!AMR\n".getBytes()); // what the host's recorder leaves
        // Ten seconds of looper time does not yet end the recording, but 21 in total does. The
        // time label then reads 00:20, which matches the 20000 ms the player shadow reports for
        // the file.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.recording_state_status), status(activity));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.recording_stopped_state_status), status(activity));
        assertEquals("00:20", ((TextView) view.findViewById(R.id.time_textview)).getText().toString());

        // On a stopped recording the same icon starts playback, and while playing it pauses.
        view.findViewById(R.id.center_icon).performClick();
        assertEquals(activity.getString(R.string.recording_playing_state_status), status(activity));
        view.findViewById(R.id.center_icon).performClick();
        assertEquals(activity.getString(R.string.recording_paused_state_status), status(activity));

        // Next opens the submission form and puts the recording's path in its arguments under
        // AUDIO_FILE_URL_KEY.
        view.findViewById(R.id.tool_bar_next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(recording(activity).getPath(), shown(activity).getArguments().getString(RecordMessageFragment.AUDIO_FILE_URL_KEY));
        assertTrue(shown(activity) instanceof SubmitRecordingFragment);
        // Back from the form: the recorder starts afresh
        shown(activity).getView().findViewById(R.id.tool_bar_back_button).performClick();
        ShadowLooper.idleMainLooper();
        // Returning from the form shows a RecordMessageFragment at its initial status rather than
        // the stopped recording.
        assertTrue(shown(activity) instanceof RecordMessageFragment);
        assertEquals(activity.getString(R.string.init_state_status), status(activity));
    }

    /** A recorder that, like a device's, leaves its file (here the AMR header) once it records. */
    @Implements(MediaRecorder.class)
    public static class FileRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), "#!AMR\n".getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    @Config(instrumentedPackages = "com.prilano.radio.library.ui.RecordMessageFragment", shadows = FileRecorder.class)
    public void recordsAfterTheAppWasInTheBackground() throws Exception {
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class);
        ApplicationActivity activity = startOnMoreMenu(controller);
        View view = openRecorder(activity);
        // The activity goes to the background and back before recording, so the recorder must
        // still work after a pause, stop, start and resume cycle.
        controller.pause().stop();
        controller.start().resume();
        view.findViewById(R.id.center_icon).performClick();
        // 21 s of looper time goes past the point at which the first test sees the recording stop.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.recording_stopped_state_status), status(activity));
    }

    @Test
    public void aStopBeforeAnyAudioRecordsNothingAndRecordsAgain() throws Exception {
        ApplicationActivity activity = startOnMoreMenu();
        View view = openRecorder(activity);
        view.findViewById(R.id.center_icon).performClick();
        view.findViewById(R.id.center_icon).performClick(); // the host's recorder leaves no file
        // The screen drops back to its initial status instead of stopped, and a further tap
        // records again.
        assertEquals(activity.getString(R.string.init_state_status), status(activity));
        view.findViewById(R.id.center_icon).performClick();
        assertEquals(activity.getString(R.string.recording_state_status), status(activity));
    }

    /** A recorder that cannot be prepared (the microphone or the file is not to be had). */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder {
        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("no microphone");
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aRecorderThatCannotBePreparedLeavesTheScreenReadyToRecord() throws Exception {
        ApplicationActivity activity = startOnMoreMenu();
        View view = openRecorder(activity);
        view.findViewById(R.id.center_icon).performClick();
        assertEquals(activity.getString(R.string.init_state_status), status(activity));
    }

    /**
     * Fills the four form fields as given, empty strings included, then taps submit and idles the
     * looper so any validation or screen change has run.
     */
    private static void fill(View form, String subject, String message, String email, String phone) {
        ((TextView) form.findViewById(R.id.subject_edittext)).setText(subject);
        ((TextView) form.findViewById(R.id.message_edittext)).setText(message);
        ((TextView) form.findViewById(R.id.email_edittext)).setText(email);
        ((TextView) form.findViewById(R.id.phone_edittext)).setText(phone);
        form.findViewById(R.id.tool_bar_submit_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theFormIsCheckedAFailedUploadOffersToTryAgainAndASentOneReturnsToTheMenu() throws Exception {
        ApplicationActivity activity = startOnMoreMenu();
        // 20 s × 50 frames/s × 32 bytes gives 32000 audio bytes after the 6-byte header, 32006
        // bytes in all.
        byte[] voice = new byte[6 + 20 * 50 * 32]; // 20 s of AMR-NB at 12.2 kbit/s, as the recorder makes it
        System.arraycopy("#!AMR\n".getBytes(), 0, voice, 0, 6);
        // Filler bytes vary as (i * 37) truncated to a byte, so the encoded upload is checked
        // against more than one repeated value.
        for (int i = 6; i < voice.length; i++) voice[i] = (byte) (i * 37);
        Files.write(recording(activity).toPath(), voice);
        String upload = activity.audio_upload_to_server_url;
        // The upload address is swapped for one the test expects to fail, and the real address is
        // kept so it can be restored before the retry.
        activity.audio_upload_to_server_url = "http://127.0.0.1:1/voicenotes/upload";
        // The form is opened directly with the recording's path, skipping the recorder.
        activity.inflateSubmitRecordingFragment(recording(activity).getPath());
        ShadowLooper.idleMainLooper();
        View form = shown(activity).getView();
        // Four categories come from the local server's answer.
        assertEquals(4, ((Spinner) form.findViewById(R.id.categorySpinner)).getAdapter().getCount());
        // Two submissions are refused and the form stays shown: one with an empty message, and one
        // with a message but neither email nor phone.
        fill(form, "Hello", "", "me@example.com", "");
        fill(form, "Hello", "Play it", "", "");
        assertTrue(shown(activity) instanceof SubmitRecordingFragment);

        // With a phone number the form passes its checks and posts to the failing address, which
        // brings up the upload-failed dialog.
        fill(form, "Hello", "Play it", "", "5550100");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_upload_failed_title_text), shadowOf(failed).getTitle().toString());
        // The real address is restored before the positive button asks for another try.
        activity.audio_upload_to_server_url = upload;
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // This time an email is given instead of a phone number.
        fill(shown(activity).getView(), "Hello", "Play it", "me@example.com", "");
        // Waits until a dialog other than the failed one has been shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
        assertEquals(activity.getString(R.string.alert_dialog_upload_successful_title_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shown(activity) instanceof MoreFragment);
        // After a successful send the recording is deleted and the form gives way to the More
        // menu.
        assertFalse(recording(activity).exists());
        String sent = server.posted("/voicenotes/upload").get(0);
        // Base64.DEFAULT breaks its output into lines, and JSONObject.quote escapes those breaks
        // the way they appear in the posted JSON text. The category sent is Song request, although
        // the test never picks one.
        assertTrue(sent, sent.contains("\"category\":\"Song request\"") && sent.contains("\"station_name\":\"CKRD\"")
                && sent.contains("\"recording\":" + JSONObject.quote(Base64.encodeToString(voice, Base64.DEFAULT))));
    }

    @Test(timeout = 60000) // the test host interrupts the main thread then
    public void theFormShowsWhenTheCategoriesAnswerIsCutShort() throws Exception {
        ApplicationActivity activity = startOnMoreMenu();
        // The route promises a 100-byte body but writes only the start of a JSON object and
        // closes. The categories answer therefore ends early and cannot be parsed.
        server.route("/voicenotes/cut/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("{\"data\":[".getBytes());
            exchange.close();
        });
        activity.category_url = server.url("/voicenotes/cut/categories.json");
        long asked = System.nanoTime();
        activity.inflateSubmitRecordingFragment(recording(activity).getPath());
        ShadowLooper.idleMainLooper();
        // The form must appear within 30 s of being asked for, and its category spinner must be
        // empty.
        assertTrue("the form waited for the categories", System.nanoTime() - asked < TimeUnit.SECONDS.toNanos(30));
        assertEquals(0, ((Spinner) shown(activity).getView().findViewById(R.id.categorySpinner)).getAdapter().getCount());
    }
}
