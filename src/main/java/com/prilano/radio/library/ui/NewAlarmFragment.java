/*
 * Runs the dialog for creating or editing one alarm. It reads the starting time, repeat days,
 * label, sound and list position from its arguments, shows them, and lets the user change time,
 * days and label in nested dialogs that write back into its public fields. onStart puts a confirm
 * icon into the host activity's toolbar, and onStop removes it. Tapping the icon saves the alarm
 * into a JSON list in shared preferences: it appends when the position is -1 and otherwise
 * overwrites that entry. It then schedules an exact wake-up with AlarmManager at the time from
 * calculateNextAlarmTime and navigates back. The repeat array is indexed Monday = 0 through Sunday
 * = 6.
 */
package com.prilano.radio.library.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilano.library.util.Devices;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.Alarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewAlarmFragment extends DialogFragment {

    public static final String NAME = "NewAlarmFragment";

    /**
     * This tag marks the confirm icon in the shared toolbar, so addAlarmButton and onStop can find
     * it without keeping a reference.
     */
    public static final String TAG_NEW_ALARM_ICON = "NewAlarmIcon";

    public static final String TAG_ALARM_TITLE = "AlarmTitle";
    public static final String TAG_ALARM_HOUR = "AlarmHour";
    public static final String TAG_ALARM_MINUTE = "AlarmMinute";
    public static final String TAG_ALARM_REPEAT = "AlarmRepeat";
    public static final String TAG_ALARM_LABEL = "AlarmLabel";
    public static final String TAG_ALARM_SOUND = "AlarmSound";
    public static final String TAG_ALARM_POS = "AlarmPosition";

    private ApplicationActivity applicationActivity;

    /**
     * These hold the alarm being edited. The dialogs update them, and the toolbar icon's click
     * handler reads them. A pos of -1 means a new alarm; any other value is an index into the
     * stored list.
     */
    public int timeHour, timeMinute, pos;
    public boolean[] repeat;
    public String label, sound;

    public static NewAlarmFragment newInstance(Bundle arguments) {
        NewAlarmFragment fragment = new NewAlarmFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationActivity = (ApplicationActivity) getActivity();

        View view = inflater.inflate(R.layout.newalarmlayout, container, false);

        // getInt yields 0 for a missing key, so an absent hour, minute or position defaults to 0,
        // and pos 0 means editing the first stored alarm. The repeat loops index 0 to 6, so the
        // arguments must supply a boolean array of at least seven entries.
        timeHour = getArguments().getInt(TAG_ALARM_HOUR);
        timeMinute = getArguments().getInt(TAG_ALARM_MINUTE);
        repeat = getArguments().getBooleanArray(TAG_ALARM_REPEAT);
        label = getArguments().getString(TAG_ALARM_LABEL);
        sound = getArguments().getString(TAG_ALARM_SOUND);
        pos = getArguments().getInt(TAG_ALARM_POS);

        // Title
        ((TextView) view.findViewById(R.id.alarmTitle)).setText(getArguments().getString(TAG_ALARM_TITLE));

        // Time (hr/min)
        final View alarmTimeView = view.findViewById(R.id.alarmTime);
        String timeText;
        // 12-hour display: 13:05 shows "1:05 PM", 9:07 shows "9:07 AM", and 12:00 shows "12:00
        // PM", and 0:05 shows "12:05 AM".
        if(timeHour > 12) timeText = (timeHour-12)+"";
        else timeText = (timeHour == 0 ? 12 : timeHour)+"";
        // Minutes under 10 get a leading zero, so 7 becomes ":07".
        if(timeMinute < 10) timeText += ":0"+timeMinute;
        else timeText += ":"+timeMinute;
        if(timeHour >= 12) timeText += " PM";
        else timeText += " AM";
        ((TextView) alarmTimeView.findViewById(R.id.alarmTimeText)).setText(""+timeText);
        // Day names are in Monday-first order, matching the repeat indexes and the multi-choice
        // dialog items.
        final String[] days = new String[]{getString(R.string.alarm_monday), getString(R.string.alarm_tuesday), getString(R.string.alarm_wednesday), getString(R.string.alarm_thursday), getString(R.string.alarm_friday), getString(R.string.alarm_saturday), getString(R.string.alarm_sunday)};

        alarmTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is built at 0:00 in 12-hour mode, and updateTime then moves it to the
                // current values before it is shown.
                final TimePickerDialog dialog = new TimePickerDialog(applicationActivity, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String timeText;
                        if(hourOfDay > 12) timeText = (hourOfDay-12)+"";
                        else timeText = (hourOfDay == 0 ? 12 : hourOfDay)+"";
                        if(minute < 10) timeText += ":0"+minute;
                        else timeText += ":"+minute;
                        if(hourOfDay >= 12) timeText += " PM";
                        else timeText += " AM";
                        ((TextView) alarmTimeView.findViewById(R.id.alarmTimeText)).setText(""+timeText);
                        // The fields change only when the user confirms a time, and they are
                        // stored in 24-hour form while the label shows 12-hour text.
                        timeHour = hourOfDay;
                        timeMinute = minute;
                    }
                }, 0, 0, false);

                dialog.updateTime(timeHour, timeMinute);

                dialog.show();
            }
        });

        // Repeat days
        View alarmRepeatView = view.findViewById(R.id.alarmRepeat);
        // Joins the names of the checked days with ", ". For example, repeat true at 0 and 4 gives
        // "Monday, Friday" in the localized names. When no day is checked, the alarm_once text is
        // shown instead.
        String repeatText = "";
        for(int i = 0; i < 7; i++) {
            if(repeat[i]) {
                if(repeatText.equals("")) {
                    repeatText = days[i];
                }
                else {
                    repeatText += ", " + days[i];
                }
            }
        }
        if(repeatText.equals("")) {
            ((TextView) alarmRepeatView.findViewById(R.id.alarmRepeatText)).setText(getString(R.string.alarm_once));
        }
        else {
            ((TextView) alarmRepeatView.findViewById(R.id.alarmRepeatText)).setText(repeatText);
        }
        alarmRepeatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy, so days toggled in a dialog that is cancelled are not kept.
                final boolean[] checked = repeat.clone();
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme).setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The edited copy replaces repeat only when OK is pressed, and then the
                        // summary text is rebuilt the same way as at creation.
                        repeat = checked;
                        String repeatText = "";
                        for(int i = 0; i < 7; i++) {
                            if(repeat[i]) {
                                if(repeatText.equals("")) {
                                    repeatText = days[i];
                                }
                                else {
                                    repeatText += ", " + days[i];
                                }
                            }
                        }
                        if(repeatText.equals("")) {
                            ((TextView) alarmRepeatView.findViewById(R.id.alarmRepeatText)).setText(getString(R.string.alarm_once));
                        }
                        else {
                            ((TextView) alarmRepeatView.findViewById(R.id.alarmRepeatText)).setText(repeatText);
                        }
                    }
                }).show();
            }
        });

        // Label
        View labelView = view.findViewById(R.id.alarmLabel);
        ((TextView) labelView.findViewById(R.id.alarmLabelText)).setText(label);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label editor is filled with the current label, with 8dp vertical and 16dp
                // horizontal padding and a 200dp minimum width.
                final EditText titleInput = new EditText(getActivity());
                titleInput.setText(label);
                titleInput.setPadding(Devices.dipsToPixels(8) * 2, Devices.dipsToPixels(8), Devices.dipsToPixels(8) * 2, Devices.dipsToPixels(8));
                titleInput.setMinimumWidth(Devices.dipsToPixels(200));

                //Trying to get the titleInput cursor color to black
                try {
                    // This reads TextView and Editor internals by reflection to tint the cursor.
                    // Any failure, such as a field that does not exist, is caught as Throwable, so
                    // the dialog still opens with the default cursor.
                    Field mCursorDrawableRes = android.widget.TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    int cursorResource = mCursorDrawableRes.getInt(titleInput);

                    Field fEditor = android.widget.TextView.class.getDeclaredField("mEditor");
                    fEditor.setAccessible(true);

                    Object editor = fEditor.get(titleInput);

                    Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                    fCursorDrawable.setAccessible(true);

                    // Two copies of the cursor drawable are tinted black with SRC_IN and stored
                    // together as the editor's cursor drawable array.
                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = titleInput.getContext().getResources().getDrawable(cursorResource);
                    drawables[1] = titleInput.getContext().getResources().getDrawable(cursorResource);

                    drawables[0].setColorFilter(getResources().getColor(R.color.black),PorterDuff.Mode.SRC_IN);
                    drawables[1].setColorFilter(getResources().getColor(R.color.black),PorterDuff.Mode.SRC_IN);

                    fCursorDrawable.set(editor, drawables);
                } catch (Throwable ignored) {}
                // Places the cursor at the end of the filled-in text.
                titleInput.setSelection(titleInput.getText().length());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme);
                builder.setView(titleInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Blank or whitespace-only input leaves the label unchanged.
                                // Otherwise the trimmed text is shown and stored.
                                if(!TextUtils.isEmpty(titleInput.getText().toString().trim())) {
                                    String title = titleInput.getText().toString().trim();

                                    ((TextView) labelView.findViewById(R.id.alarmLabelText)).setText(title);
                                    label = title;
                                }
                            }
                        })
                        .setTitle(getString(R.string.alarm_label));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Sound
        View soundView = view.findViewById(R.id.alarmSound);
        ((TextView) soundView.findViewById(R.id.alarmSoundText)).setText(sound);

        // The sound is only displayed; nothing in this fragment changes it.
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on each start. addAlarmButton checks the tag first, so repeated starts do not
        // add a second icon.
        addAlarmButton();
    }

    @Override
    public void onStop() {
        // Removes the icon by its tag, so the toolbar no longer shows it after this dialog stops.
        if (applicationActivity.toolbar.findViewWithTag(TAG_NEW_ALARM_ICON) != null) {
            applicationActivity.toolbar.removeView(applicationActivity.toolbar.findViewWithTag(TAG_NEW_ALARM_ICON));
        }

        super.onStop();
    }

    /**
     * Returns the next firing time in epoch milliseconds in the default time zone, with seconds
     * and milliseconds set to zero. A time equal to the current hour and minute counts as already
     * passed.
     */
    public static long calculateNextAlarmTime(Alarm alarm) {
        long alarmTime;

        // set becomes true as soon as any weekday is checked. If none is, the alarm is treated as
        // a one-shot.
        boolean set = false;
        for(int i = 0; i < 7; i++) {
            if(alarm.repeat[i]) {
                set = true;
                break;
            }
        }

        if(!set) {
            Calendar currentDate = Calendar.getInstance();
            Calendar alarmDate = Calendar.getInstance();

            alarmDate.set(Calendar.SECOND, 0);
            alarmDate.set(Calendar.MILLISECOND, 0);

            // A one-shot alarm fires today only if its hour:minute is later than now, otherwise
            // tomorrow. At 14:30, an alarm for 14:31 is today, while one for 14:30 is tomorrow at
            // 14:30.
            if(alarm.timeHour > currentDate.get(Calendar.HOUR_OF_DAY) || (alarm.timeHour == currentDate.get(Calendar.HOUR_OF_DAY) && alarm.timeMinute > currentDate.get(Calendar.MINUTE))) {
                alarmDate.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                alarmDate.set(Calendar.MINUTE, alarm.timeMinute);
            }
            else {
                // The day is added before the hour and minute are set, so Calendar handles month
                // and year rollover.
                alarmDate.add(Calendar.DAY_OF_MONTH, 1);
                alarmDate.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                alarmDate.set(Calendar.MINUTE, alarm.timeMinute);
            }

            alarmTime = alarmDate.getTimeInMillis();
        }
        else {
            Calendar currentDate = Calendar.getInstance();
            Calendar alarmDate = Calendar.getInstance();

            alarmDate.set(Calendar.SECOND, 0);
            alarmDate.set(Calendar.MILLISECOND, 0);

            // Day index with Monday = 1 ... Sunday = 7
            int currentDay = (currentDate.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : currentDate.get(Calendar.DAY_OF_WEEK)-1);

            // Today counts only when today's flag is set and the alarm time is still ahead.
            if(alarm.repeat[currentDay-1]) {
                if(alarm.timeHour > currentDate.get(Calendar.HOUR_OF_DAY) || (alarm.timeHour == currentDate.get(Calendar.HOUR_OF_DAY) && alarm.timeMinute > currentDate.get(Calendar.MINUTE))) {
                    alarmDate.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                    alarmDate.set(Calendar.MINUTE, alarm.timeMinute);

                    return alarmDate.getTimeInMillis();
                }
            }

            // Because currentDay is 1-based, index currentDay is tomorrow, and index i lies
            // (i-currentDay)+1 days ahead. On Wednesday (currentDay 3) with only Friday (index 4)
            // checked, the offset is 2.
            for(int i = currentDay; i < 7; i++) {
                if(alarm.repeat[i]) {
                    alarmDate.add(Calendar.DAY_OF_MONTH, (i-currentDay)+1);
                    alarmDate.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                    alarmDate.set(Calendar.MINUTE, alarm.timeMinute);

                    return alarmDate.getTimeInMillis();
                }
            }

            // Wraps to next week: index i lies (8-currentDay)+i days ahead. On Friday (5) with
            // only Monday (0) checked, that is 3 days. If only today is checked and its time has
            // passed, i = currentDay-1 gives 7, the same weekday next week.
            for(int i = 0; i < currentDay; i++) {
                if(alarm.repeat[i]) {
                    alarmDate.add(Calendar.DAY_OF_MONTH, (8-currentDay)+i);
                    alarmDate.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
                    alarmDate.set(Calendar.MINUTE, alarm.timeMinute);

                    return alarmDate.getTimeInMillis();
                }
            }

            return 0;
        }

        return alarmTime;
    }

    /**
     * The icon is created only when no view in the toolbar carries the tag. Margin and sizes are
     * raw pixels: a 40px end margin and a fixed 320x160 box, set through equal minimum and maximum
     * values.
     */
    public void addAlarmButton() {
        if (applicationActivity.toolbar.findViewWithTag(TAG_NEW_ALARM_ICON) == null) {
            ImageView addAlarmButton = new ImageView(applicationActivity);
            final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END;
            lp.setMarginEnd(40);
            addAlarmButton.setAdjustViewBounds(true);
            addAlarmButton.setMaxHeight(160);
            addAlarmButton.setMaxWidth(320);
            addAlarmButton.setMinimumHeight(160);
            addAlarmButton.setMinimumWidth(320);
            addAlarmButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_input_get));
            addAlarmButton.setTag(TAG_NEW_ALARM_ICON);
            addAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new alarm gets a random request code from 0 to 99998. This code identifies
                    // its PendingIntent and is saved with the alarm, so later edits can reuse it.
                    if(pos == -1) {
                        int requestCode = (int) (Math.random()*99999);

                        Alarm alarm = new Alarm(timeHour, timeMinute, repeat, label, sound, true, requestCode);

                        SharedPreferences prefs = applicationActivity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE);
                        // Alarms are kept as a Gson JSON array string under "alarms_array". An
                        // empty string means no list has been saved yet, so a fresh one-element
                        // list is written.
                        String alarmArray = prefs.getString("alarms_array", "");

                        if (alarmArray.equals("")) {
                            List<Alarm> alarms = new ArrayList<Alarm>();

                            alarms.add(alarm);

                            Gson gson = new Gson();
                            prefs.edit().putString("alarms_array", gson.toJson(alarms)).apply();
                        } else {
                            Gson gson = new Gson();
                            List<Alarm> alarms = gson.fromJson(alarmArray, new TypeToken<ArrayList<Alarm>>(){}.getType());

                            alarms.add(alarm);

                            prefs.edit().putString("alarms_array", gson.toJson(alarms)).apply();
                        }

                        AlarmManager alarmManager = (AlarmManager) applicationActivity.getSystemService(Context.ALARM_SERVICE);
                        // When the alarm fires, the app's activity is launched with SINGLE_TOP and
                        // the alarm's JSON under "AlarmInfo". FLAG_UPDATE_CURRENT refreshes the
                        // extras of any existing PendingIntent with the same request code.
                        Intent intent = new Intent(applicationActivity.getApplicationContext(), applicationActivity.getApplicationActivityClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("AlarmInfo", new Gson().toJson(alarm));
                        PendingIntent pendingIntent = PendingIntent.getActivity(applicationActivity.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // RTC_WAKEUP fires at a wall-clock time and wakes the device.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calculateNextAlarmTime(alarm), pendingIntent);
                    }
                    else {
                        SharedPreferences prefs = applicationActivity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE);
                        String alarmArray = prefs.getString("alarms_array", "");
                        Gson gson = new Gson();
                        // Editing requires a saved list that has an entry at pos.
                        List<Alarm> alarms = gson.fromJson(alarmArray, new TypeToken<ArrayList<Alarm>>(){}.getType());

                        // The entry is changed in place and the whole list saved again. Its
                        // requestCode is kept, so the new PendingIntent matches the earlier one
                        // and setExact replaces the previous schedule.
                        Alarm alarm = alarms.get(pos);
                        alarm.sound = sound;
                        alarm.label = label;
                        alarm.repeat = repeat;
                        alarm.timeHour = timeHour;
                        alarm.timeMinute = timeMinute;
                        // Saving always turns the alarm on, even if it was off.
                        alarm.on = true;
                        prefs.edit().putString("alarms_array", gson.toJson(alarms)).apply();

                        AlarmManager alarmManager = (AlarmManager) applicationActivity.getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(applicationActivity.getApplicationContext(), applicationActivity.getApplicationActivityClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("AlarmInfo", new Gson().toJson(alarm));
                        PendingIntent pendingIntent = PendingIntent.getActivity(applicationActivity.getApplicationContext(), alarm.requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calculateNextAlarmTime(alarm), pendingIntent);
                    }

                    // Closes this dialog through back navigation once the alarm is saved and
                    // scheduled.
                    applicationActivity.onBackPressed();
                }
            });

            applicationActivity.toolbar.addView(addAlarmButton, lp);
        }
    }

}
