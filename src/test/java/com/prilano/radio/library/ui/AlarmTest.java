/*
 * Drives the alarm clock screens of ApplicationActivity in Robolectric, against a LocalServer that
 * is started once for the whole class. Each test puts its alarms straight into the app's shared
 * preferences as a Gson list under one key. It then reaches the screen by clicking through the
 * main menu and the More menu. Afterwards it checks the rows, the stored list read back the same
 * way, and the shadow AlarmManager. Trigger times are compared with
 * NewAlarmFragment.calculateNextAlarmTime rather than fixed clocks, so the assertions hold
 * whatever the current time is. After each click that posts work, the main looper is idled before
 * results are checked.
 */
package com.prilano.radio.library.ui;

import static com.prilano.radio.library.ApplicationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.Alarm;
import com.prilano.radio.library.service.AudioService;
import com.prilano.radio.stubs.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm clock, from the More menu: the list, a new alarm, and the alarm going off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Seven false weekday flags. An alarm with this repeat array goes off once, and the list shows
     * it as the alarm_once string.
     */
    private static final boolean[] NEVER = new boolean[7];
    /**
     * Every weekday ticked, so an alarm with this repeat array is set again after it goes off.
     */
    private static final boolean[] DAILY = {true, true, true, true, true, true, true};
    /**
     * Shared by every test in the class: it is started before the first test and stopped after the
     * last.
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

    /**
     * Replaces the whole stored list with the given alarms, written by Gson as a JSON array under
     * alarms_array. The write uses commit, so it is on disk before the call returns. Call it
     * before the activity is built, so the app reads these alarms when it starts.
     */
    private static void store(Alarm... alarms) {
        RuntimeEnvironment.getApplication().getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("alarms_array", new Gson().toJson(Arrays.asList(alarms))).commit();
    }

    /**
     * Reads the list back fresh on each call, so an assertion sees what the app last wrote. A
     * missing key falls back to "[]", which gives an empty list rather than null. The TypeToken
     * keeps the ArrayList<Alarm> element type that erasure would otherwise lose.
     */
    private static List<Alarm> stored() {
        return new Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE)
                .getString("alarms_array", "[]"), new TypeToken<ArrayList<Alarm>>() { }.getType());
    }

    /**
     * Runs every task queued on the main looper, such as fragment transactions and posted UI
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow keeps the PendingIntents set and cancelled through the application's
     * AlarmManager, so tests can inspect trigger times and intents.
     */
    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts the app and opens More, then Alarm Clock, as a user does. */
    private static ApplicationActivity openAlarmClock() throws Exception {
        // setup() takes the activity through create, start and resume. The wait holds until the
        // activity has loaded its station.
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        waitFor(() -> activity.station != null);
        ViewGroup tabs = activity.findViewById(R.id.mainMenu);
        // The last child of mainMenu is the More tab.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        idle();
        MoreFragment more = (MoreFragment) activity.getSupportFragmentManager().findFragmentByTag(MoreFragment.NAME);
        // Each child row is built through the adapter rather than found on screen. Only the row
        // whose moreMenuItem tag is "Alarm Clock" is clicked, and there is no break, so the loops
        // still visit every row.
        for (int g = 0; g < more.adapter.getGroupCount() - 1; g++) { // the last group is the footer
            for (int c = 0; c < more.adapter.getChildrenCount(g); c++) {
                View row = more.adapter.getChildView(g, c, false, null, more.menu);
                if ("Alarm Clock".equals(row.findViewById(R.id.moreMenuItem).getTag())) {
                    row.performClick();
                }
            }
        }
        idle();
        // Fails here if no row carried the Alarm Clock tag, rather than later on a missing
        // recycler.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AlarmFragment.NAME));
        return activity;
    }

    private static View row(ApplicationActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.alarmRecycler);
        // Returns the holder only for a position that has been laid out; any other position gives
        // null and a NullPointerException here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSwitchesAndDeletesAlarms() throws Exception {
        // Three alarms with request codes 11 to 13. Only the first is off. The second repeats on
        // array indexes 0 and 2, and the third goes off once.
        store(new Alarm(0, 5, NEVER, "Midnight", "Radio", false, 11),
                new Alarm(7, 30, new boolean[]{true, false, true, false, false, false, false}, "Work", "Radio", true, 12),
                new Alarm(13, 0, NEVER, "Lunch", "Radio", true, 13));
        ApplicationActivity activity = openAlarmClock();
        View first = row(activity, 0);
        assertEquals("Midnight", text(first, R.id.alarmName));
        // Hour 0 on a 12-hour clock shows as 12, so 0:05 reads "12:05" with "AM" in its own view.
        assertEquals("12:05", text(first, R.id.alarmTime));
        assertEquals("AM", text(first, R.id.alarmAMPM));
        assertEquals(activity.getString(R.string.alarm_once), text(first, R.id.alarmRepeat));
        // Index 0 of the repeat array is Monday, so {true, false, true, false, false, false,
        // false} reads "Mon, Wed".
        assertEquals("Mon, Wed", text(row(activity, 1), R.id.alarmRepeat));
        // The empty-list message is hidden whenever the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.alarmEmptyText).getVisibility());

        // Switching on saves the flag and schedules the alarm at its next time.
        first.findViewById(R.id.alarmSwitch).performClick();
        assertTrue(stored().get(0).on);
        // The trigger time must equal the next time that calculateNextAlarmTime gives for the
        // saved alarm.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager().peekNextScheduledAlarm();
        assertEquals(NewAlarmFragment.calculateNextAlarmTime(stored().get(0)), scheduled.getTriggerAtMs());
        // Switching off saves the flag and cancels the alarm's intent.
        first.findViewById(R.id.alarmSwitch).performClick();
        assertFalse(stored().get(0).on);
        // The same PendingIntent captured when the alarm was scheduled is the one that gets
        // cancelled.
        assertTrue(shadowOf(scheduled.operation).isCanceled());

        // A long press and Delete remove that one row and the stored alarm.
        RecyclerView recycler = activity.findViewById(R.id.alarmRecycler);
        // Each onItemRangeRemoved call is recorded as [start, count]. A full refresh through
        // notifyDataSetChanged would leave this list empty, so the checks below require exactly
        // one removal of one item at position 0.
        List<int[]> removed = new ArrayList<>();
        recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(new int[]{positionStart, itemCount});
            }
        });
        // A long press marks the row for deletion with its overlay. The Delete item appears in the
        // toolbar only after the looper is idled.
        first.performLongClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.deleteOverlay).getVisibility());
        idle();
        activity.findViewById(R.id.menuDelete).performClick();
        idle();
        assertEquals(1, removed.size());
        assertEquals(0, removed.get(0)[0]);
        assertEquals(1, removed.get(0)[1]);
        // The two remaining alarms keep their stored order, and the list now starts at Work.
        assertEquals(Arrays.asList("Work", "Lunch"), Arrays.asList(stored().get(0).label, stored().get(1).label));
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Work", text(row(activity, 0), R.id.alarmName));
    }

    @Test
    public void newAlarmSetsTimeDaysAndLabelAndSchedulesIt() throws Exception {
        ApplicationActivity activity = openAlarmClock();
        // No alarms are stored in this test, so the empty-list message shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarmEmptyText).getVisibility());
        // The toolbar icon tagged TAG_ALARM_ICON opens the new-alarm form.
        activity.toolbar.findViewWithTag(AlarmFragment.TAG_ALARM_ICON).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(NewAlarmFragment.NAME));

        activity.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 0:05, and OK writes the time into the form as "12:05 AM".
        timePicker.updateTime(0, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("12:05 AM", text(activity.findViewById(R.id.alarmTime), R.id.alarmTimeText));

        // Days ticked in a dialog that is then cancelled (back) are not kept.
        activity.findViewById(R.id.alarmRepeat).performClick();
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks index 1 and then cancels the dialog. The next dialog ticks indexes 0 and 4, so
        // reading "Mon, Fri" rather than "Mon, Tue, Fri" shows that the cancelled tick was
        // dropped.
        shadowOf(cancelled).clickOnItem(1);
        cancelled.cancel();
        idle();
        activity.findViewById(R.id.alarmRepeat).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(days).clickOnItem(0);
        shadowOf(days).clickOnItem(4);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mon, Fri", text(activity.findViewById(R.id.alarmRepeat), R.id.alarmRepeatText));

        activity.findViewById(R.id.alarmLabel).performClick();
        AlertDialog labelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(labelDialog).getView()).setText(" Wake up ");
        labelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wake up", text(activity.findViewById(R.id.alarmLabel), R.id.alarmLabelText));

        // The toolbar's save icon stores the alarm switched on and schedules it.
        activity.toolbar.findViewWithTag(NewAlarmFragment.TAG_NEW_ALARM_ICON).performClick();
        idle();
        Alarm alarm = stored().get(0);
        assertEquals(0, alarm.timeHour);
        assertEquals(5, alarm.timeMinute);
        // Indexes 0 and 4 are the days ticked in the second dialog.
        assertTrue(Arrays.equals(new boolean[]{true, false, false, false, true, false, false}, alarm.repeat));
        assertEquals("Wake up", alarm.label);
        assertTrue(alarm.on);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager().peekNextScheduledAlarm();
        // RTC_WAKEUP means the trigger time is wall-clock milliseconds and the device wakes for
        // it.
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        assertEquals(NewAlarmFragment.calculateNextAlarmTime(alarm), scheduled.getTriggerAtMs());
        // The scheduled intent opens ApplicationActivity with the alarm as JSON under
        // TAG_ALARM_INFO. Matching request codes tie it to the stored alarm.
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(ApplicationActivity.class.getName(), fired.getComponent().getClassName());
        assertEquals(alarm.requestCode, new Gson().fromJson(fired.getStringExtra(AlarmFragment.TAG_ALARM_INFO), Alarm.class).requestCode);
        // Saved, the screen goes back to the list, which shows the new alarm.
        assertEquals("12:05", text(row(activity, 0), R.id.alarmTime));
    }

    @Test
    public void theAlarmGoingOffPlaysTheHomeStationAndSetsTheNextTime() throws Exception {
        // Request codes 21 and 22 identify each alarm in the intents checked below.
        Alarm daily = new Alarm(6, 45, DAILY, "Daily", "Radio", true, 21);
        Alarm once = new Alarm(6, 50, NEVER, "Once", "Radio", true, 22);
        store(daily, once);
        Application app = RuntimeEnvironment.getApplication();
        // Starts AudioService with an empty license value and the shared-preferences name the
        // tests store under.
        Intent start = new Intent(app, AudioService.class).putExtra(AudioService.ARGS_AKAMAI_LICENSE, "")
                .putExtra(AudioService.ARGS_SHARED_PREF_NAME, "appSharedPreferences");
        // create() and then startCommand with flags 0 and start id 1, as the system would start
        // it.
        AudioService service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1).get();
        // Any bind to AudioService receives this instance's binder, so the activity controls the
        // service checked below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        String stream = server.url("/stream/live.mp3");
        // ShadowMediaPlayer can only prepare a data source that has registered media info. The
        // source is built from the URL that AudioService.DataInfo makes of the stream, with a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(new AudioService.DataInfo(stream, "").url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The alarm's intent brings up the app, which plays the home station.
        Intent alarmIntent = new Intent(app, ApplicationActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(daily));
        // The activity is built with the alarm's own intent: SINGLE_TOP, carrying the daily alarm
        // as JSON.
        ActivityController<ApplicationActivity> controller = Robolectric.buildActivity(ApplicationActivity.class, alarmIntent).setup();
        ApplicationActivity activity = controller.get();
        waitFor(activity::isAudioPlaying);
        assertTrue(activity.isAudioPlaying());
        assertEquals(stream, service.getDataInfo().url_nondecorated);
        assertEquals("CKRD", activity.station.callLetters);
        // A repeating alarm is set again for its next time.
        ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        // The daily alarm is set again at its next time, with request code 21 in the new intent.
        assertEquals(NewAlarmFragment.calculateNextAlarmTime(daily), next.getTriggerAtMs());
        assertEquals(21, new Gson().fromJson(shadowOf(next.operation).getSavedIntent()
                .getStringExtra(AlarmFragment.TAG_ALARM_INFO), Alarm.class).requestCode);

        // A one-time alarm, arriving while the app runs, is turned off and not set again.
        controller.newIntent(new Intent(alarmIntent).putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(once)));
        idle();
        // Only the daily alarm's schedule remains; the one-time alarm added none. Its stored flag
        // is turned off while the daily stays on, and playback goes on.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        assertTrue(stored().get(0).on);
        assertFalse(stored().get(1).on);
        assertTrue(activity.isAudioPlaying());
    }
}
