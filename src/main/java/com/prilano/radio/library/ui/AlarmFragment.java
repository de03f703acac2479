/*
 * Shows the saved alarms as a list and lets the user add, edit, switch and delete them. Alarms are
 * stored as one JSON array under "alarms_array" in the "appSharedPreferences" file. onCreateView
 * parses that array into alarmList, and the adapter, the action-mode callback and the switch
 * listener all change that same list, then save the whole array again. Each system alarm is a
 * PendingIntent for the application activity keyed by the alarm's requestCode, so scheduling and
 * cancelling must build that intent with the same code. Adding and editing both open
 * NewAlarmFragment with the same bundle keys: add passes position -1, and edit passes the row's
 * index.
 */
package com.prilano.radio.library.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;
import com.prilano.radio.library.model.Alarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmFragment extends Fragment {
    public static final String NAME = "AlarmFragment";
    public static final String TAG_ALARM_ICON = "AlarmIcon";
    public static final String TAG_ALARM_INFO = "AlarmInfo";
    private ApplicationActivity applicationActivity;
    /**
     * Static so the adapter's static nested classes can reach it. A long click stores the running
     * action mode here, a row click finishes it, and a delete clears it.
     */
    public static ActionMode actionMode;
    public RecyclerView recyclerView;


    public static AlarmFragment newInstance(Bundle bundle) {
        AlarmFragment alarmFragment = new AlarmFragment();
        alarmFragment.setArguments(bundle);
        return alarmFragment;
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationActivity = (ApplicationActivity) getActivity();

        View root;
        SharedPreferences sharedPref = applicationActivity.getSharedPreferences("appSharedPreferences",
                Context.MODE_PRIVATE);
        // An absent key yields the empty string, which the next check treats as no alarms.
        String jsonAlarmArray = sharedPref.getString("alarms_array", "");

        if (!jsonAlarmArray.equals("")) {
            // The TypeToken keeps the generic ArrayList<Alarm> type, which erasure would drop from
            // a class literal, so Gson builds Alarm objects rather than generic maps.
            alarmList = new Gson().fromJson(jsonAlarmArray, new TypeToken<ArrayList<Alarm>>() {
            }.getType());
        } else {
            alarmList = new ArrayList<>();
        }

        root = inflater.inflate(R.layout.alarmlayout, container, false);

        // The empty message is hidden only when at least one alarm exists. removeAlarm shows it
        // again once the list becomes empty.
        if (alarmList.size() != 0) {
            View emptyText = root.findViewById(R.id.alarmEmptyText);
            emptyText.setVisibility(View.GONE);
        }


        recyclerView = root.findViewById(R.id.alarmRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(applicationActivity.getApplicationContext()));

        // The adapter keeps alarmList by reference, so its edits are what later gets saved.
        recyclerView.setAdapter(new AlarmAdapter(alarmList, applicationActivity));

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent,
                               RecyclerView.State state) {
                Drawable divider = getResources().getDrawable(R.drawable.divider);
                divider.setColorFilter(getResources().getColor(R.color.black_50_percent), PorterDuff.Mode.MULTIPLY);
                int dividerMargin = (int) getResources().getDimension(R.dimen.dividerPadding);
                int dividerLeft = parent.getPaddingLeft() + dividerMargin;
                int dividerRight = parent.getWidth() - parent.getPaddingRight() - dividerMargin;
                int childCount = parent.getChildCount();

                // Stops at childCount - 1 so no divider is drawn under the last visible child.
                // Each divider starts at a child's bottom edge and is the drawable's intrinsic
                // height tall. For example, a child bottom of 200 with a 2-pixel drawable gives
                // bounds 200 to 202, inset on both sides by dividerPadding.
                for (int i = 0; i < childCount - 1; i++) {
                    View child = parent.getChildAt(i);
                    int top = child.getBottom();
                    int bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The toolbar belongs to the activity, so the add button is put in on each start and taken
        // out in onStop. addAlarmButton looks for the tag first, so starting again never adds a
        // second button.
        addAlarmButton();
    }

    @Override
    public void onStop() {
        // The button is found by its tag, since no reference to it is kept.
        if (applicationActivity.toolbar.findViewWithTag(TAG_ALARM_ICON) != null) {
            applicationActivity.toolbar.removeView(applicationActivity.toolbar.findViewWithTag(TAG_ALARM_ICON));
        }
        super.onStop();
    }

    public void addAlarmButton() {
        if (applicationActivity.toolbar.findViewWithTag(TAG_ALARM_ICON) == null) {

            ImageView imageView = new ImageView(applicationActivity);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            // These sizes are raw pixels, not dp. The end margin is 40, and equal minimum and
            // maximum values fix the icon at 320 by 160.
            layoutParams.setMarginEnd(40);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(160);
            imageView.setMaxWidth(320);
            imageView.setMinimumHeight(160);
            imageView.setMinimumWidth(320);
            imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_input_add));
            imageView.setTag(TAG_ALARM_ICON);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // A new alarm starts at the current hour and minute.
                    Calendar calendar = Calendar.getInstance();
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // One flag per day, indexed as the adapter labels them: Monday at 0 through
                    // Sunday at 6. All false means a one-time alarm.
                    boolean[] repeat = new boolean[]{false, false, false, false, false, false, false};
                    // The default sound text is built from the home station's name.
                    String sound = applicationActivity.homeStation.name + " " + getString(R.string.alarm_live_radio);
                    String label = getString(R.string.alarm_label);
                    String title = getString(R.string.alarm_new);
                    int position = -1;
                    bundle.putInt("AlarmHour", hour);
                    bundle.putInt("AlarmMinute", minute);
                    bundle.putBooleanArray("AlarmRepeat", repeat);
                    bundle.putString("AlarmSound", sound);
                    bundle.putString("AlarmLabel", label);
                    bundle.putString("AlarmTitle", title);
                    bundle.putInt("AlarmPosition", position);
                    NewAlarmFragment fragment = NewAlarmFragment.newInstance(bundle);
                    // The editor replaces this list in the content container and goes on the back
                    // stack, so Back returns here.
                    applicationActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentContainer, fragment, NewAlarmFragment.NAME)
                            .addToBackStack(NewAlarmFragment.NAME)
                            .commit();
                }
            });
            applicationActivity.toolbar.addView(imageView, layoutParams);
        }
    }

    /**
     * Action-mode callback for one long-pressed row. It holds that row's holder, the shared alarm
     * list, the row index and the adapter, so a delete can update all of them together.
     */
    public static final class AlarmActionMode implements ActionMode.Callback {
        private ApplicationActivity activity;
        public BaseRecyclerAdapter.BaseViewHolder holder;
        private List<Alarm> data;
        private int itemPosition;
        private AlarmAdapter adapter;


        public AlarmActionMode(ApplicationActivity activity, BaseRecyclerAdapter.BaseViewHolder holder, List<Alarm> data,
                        int itemPosition, AlarmAdapter adapter) {
            this.activity = activity;
            this.holder = holder;
            this.data = data;
            this.itemPosition = itemPosition;
            this.adapter = adapter;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menudelete_favourites, menu);

            // Returning true lets the action mode start with the delete menu just inflated.
            return true;
        }

        @SuppressWarnings("PMD.AssignmentInOperand")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            System.out.println("test005");
            if (id == R.id.menuDelete) {
                removeAlarm();
                // The static reference is cleared before finishing, so a later row click finds no
                // mode to end.
                actionMode = null;
                mode.finish();

                return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Hides the overlay that selectCell showed, however the mode ends.
            holder.itemView.findViewById(R.id.deleteOverlay).setVisibility(View.GONE);
        }

        private void removeAlarm() {
            // Removing from the shared list drops the alarm both from the adapter and from the
            // JSON saved below.
            Alarm alarm = data.remove(itemPosition);
            adapter.notifyItemChanged(itemPosition);
            adapter.notifyItemRemoved(itemPosition);

            // The whole remaining array is rewritten, not just the removed entry.
            activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("alarms_array", new Gson().toJson(data)).apply();

            if (data.size() == 0) {
                // Looked up through the activity, because this callback holds no reference to the
                // fragment's view.
                View emptyText = activity.findViewById(R.id.alarmEmptyText);
                emptyText.setVisibility(View.VISIBLE);
            }

            // Built the same way as when the alarm was scheduled. PendingIntent matching ignores
            // extras and intent flags, so the same activity class and requestCode return the
            // existing token. After cancel() that token can no longer be sent.
            Intent intent = new Intent(activity.getApplicationContext(), activity.getApplicationActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(alarm));

            PendingIntent alarmIntent = PendingIntent.getActivity(activity.getApplicationContext(), alarm.requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            alarmIntent.cancel();
        }
    }

    /**
     * Filled in onCreateView and shared by reference with the adapter and any action mode.
     */
    public ArrayList<Alarm> alarmList;

    /**
     * Binds each alarm to a row and handles switch, click and long-click on it, writing every
     * change back into the shared list.
     */
    public static final class AlarmAdapter extends BaseRecyclerAdapter<Alarm, BaseRecyclerAdapter.BaseViewHolder> {

        public ApplicationActivity activity;

        public AlarmAdapter(ArrayList<Alarm> dataList, ApplicationActivity activity) {
            super(dataList);
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so RecyclerView reuses a
            // holder only for the same position.
            return position;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.alarmcell, parent, false);

            return new AlarmHolder(view);
        }

        @Override
        @SuppressWarnings("PMD.AssignmentInOperand")
        public void onBindViewHolder(final BaseRecyclerAdapter.BaseViewHolder holder, final int position) {
            final AlarmHolder alarmHolder = (AlarmHolder) holder;
            alarmHolder.name.setText(data.get(position).label);

            // Index 0 is Monday through index 6 Sunday, matching the repeat flags.
            String[] weekdays = new String[7];
            weekdays[0] = activity.getString(R.string.alarm_monday);
            weekdays[1] = activity.getString(R.string.alarm_tuesday);
            weekdays[2] = activity.getString(R.string.alarm_wednesday);
            weekdays[3] = activity.getString(R.string.alarm_thursday);
            weekdays[4] = activity.getString(R.string.alarm_friday);
            weekdays[5] = activity.getString(R.string.alarm_saturday);
            weekdays[6] = activity.getString(R.string.alarm_sunday);
            boolean[] repeats = data.get(position).repeat;
            String finalDays = "";
            // Joins the names of the set days in order. For example, flags set at 0 and 4 give the
            // Monday and Friday strings joined by ", ".
            for (int i = 0; i < 7; i = i + 1) {
                if (repeats[i]) {
                    if (finalDays.equals("")) {
                        finalDays = weekdays[i];
                    } else {
                        finalDays = finalDays + ", " + weekdays[i];
                    }
                }
            }
            // When no day is set, the row shows the one-time string instead.
            if (finalDays.equals("")) {
                finalDays = activity.getString(R.string.alarm_once);
                alarmHolder.repeat.setText(finalDays);
            } else {
                alarmHolder.repeat.setText(finalDays);
            }

            // timeHour is 24-hour. 13:05 shows "1:05" PM, 12:30 shows "12:30" PM and 9:07 shows
            // "9:07" AM and 0:05 shows "12:05" AM.
            int hour = data.get(position).timeHour;
            int minute = data.get(position).timeMinute;
            String timeText;
            // Hours 13 to 23 drop 12, and hour 0 becomes 12, so the number shown is always from 1
            // to 12.
            if (hour > 12) {
                timeText = "" + (hour - 12);
            } else {
                timeText = "" + (hour == 0 ? 12 : hour);
            }
            if (minute < 10) {
                timeText = timeText + ":0" + minute;
            } else {
                timeText = timeText + ":" + minute;
            }
            if (hour >= 12) {
                alarmHolder.AMPM.setText("PM");
            } else {
                alarmHolder.AMPM.setText("AM");
            }

            alarmHolder.time.setText(timeText);

            // The checked state is set before this bind's listener is attached, so setting it here
            // does not call that listener.
            alarmHolder.switchCompat.setChecked(data.get(position).on);
            alarmHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    // The alarm is changed in place and the whole list is saved before it is
                    // scheduled or cancelled.
                    data.get(position).on = state;
                    activity.getSharedPreferences("appSharedPreferences", Context.MODE_PRIVATE).edit()
                            .putString("alarms_array", new Gson().toJson(data)).apply();
                    if (state) {
                        Alarm alarm = data.get(position);
                        // Switching on schedules an exact wall-clock wakeup at the time
                        // NewAlarmFragment.calculateNextAlarmTime computes for this alarm. The
                        // PendingIntent is keyed by the alarm's requestCode so the off branch and
                        // removeAlarm can find it again.
                        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);


                        Intent intent = new Intent(activity.getApplicationContext(), activity.getApplicationActivityClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(alarm));
                        PendingIntent alarmIntent = PendingIntent.getActivity(activity.getApplicationContext(), alarm.requestCode,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, NewAlarmFragment.calculateNextAlarmTime(alarm), alarmIntent);

                    } else {
                        Alarm alarm = data.get(position);
                        Intent intent = new Intent(activity.getApplicationContext(), activity.getApplicationActivityClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(AlarmFragment.TAG_ALARM_INFO, new Gson().toJson(alarm));

                        // Rebuilt with the same class and requestCode as when it was scheduled, so
                        // cancel() reaches that pending alarm.
                        PendingIntent alarmIntent = PendingIntent.getActivity(activity.getApplicationContext(), alarm.requestCode,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        alarmIntent.cancel();
                    }
                }
            });

            // A row click opens the editor filled with this alarm's values and its real position,
            // and ends any open action mode.
            alarmHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Alarm alarm = data.get(position);
                    int hour = alarm.timeHour;
                    int minute = alarm.timeMinute;
                    boolean[] repeat = alarm.repeat;
                    String sound = alarm.sound;
                    String label = alarm.label;
                    String title = activity.getString(R.string.alarm_edit);

                    bundle.putInt("AlarmHour", hour);
                    bundle.putInt("AlarmMinute", minute);
                    bundle.putBooleanArray("AlarmRepeat", repeat);
                    bundle.putString("AlarmSound", sound);
                    bundle.putString("AlarmLabel", label);
                    bundle.putString("AlarmTitle", title);
                    bundle.putInt("AlarmPosition", position);
                    NewAlarmFragment fragment = NewAlarmFragment.newInstance(bundle);
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentContainer, fragment, NewAlarmFragment.NAME)
                            .addToBackStack(NewAlarmFragment.NAME)
                            .commit();

                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            });

            // A long press shows the delete overlay and starts an action mode for this row.
            // Returning true consumes the long press.
            alarmHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectCell(alarmHolder);

                    actionMode = activity.startSupportActionMode(new AlarmActionMode(activity, alarmHolder, data, position, AlarmAdapter.this));

                    return true;

                }
            });

        }

        /**
         * Clears the on flag of every alarm with a matching requestCode. It changes only the
         * in-memory list: it neither saves the array nor redraws rows.
         */
        public void turnOffAlarm(int requestCode) {
            for (Alarm alarm : data) {
                if (alarm.requestCode == requestCode) {
                    alarm.on = false;
                }
            }
        }

        private void selectCell(BaseViewHolder holder) {
            holder.itemView.findViewById(R.id.deleteOverlay).setVisibility(View.VISIBLE);
        }

        /**
         * Passes a null listener, so the base holder sets no click handler. onBindViewHolder sets
         * the row's own click and long-click handlers.
         */
        public static final class AlarmHolder extends BaseViewHolder {
            public final TextView name;
            public final TextView repeat;
            public final TextView time;
            public final SwitchCompat switchCompat;
            public final TextView AMPM;

            public AlarmHolder(View itemView) {
                super(itemView, null);
                name = itemView.findViewById(R.id.alarmName);
                repeat = itemView.findViewById(R.id.alarmRepeat);
                time = itemView.findViewById(R.id.alarmTime);
                switchCompat = itemView.findViewById(R.id.alarmSwitch);
                AMPM = itemView.findViewById(R.id.alarmAMPM);
            }
        }
    }

}
