/*
 * Lets the user set when a group call runs: once at a date and time, daily, or weekly on chosen
 * days up to an end date, optionally mirrored into the device calendar. onCreate picks a
 * new-schedule path or an edit path from the "from" extra; the edit path fills the widgets from a
 * stored GroupCallDetails through populateFields. The chosen values live in the widget labels as
 * well as in the Date fields, and validateSchedule and submitSchedule read the label texts.
 * submitSchedule and cancelSchedule post through postSchedule or directly through enqueue, store
 * the server's copy of the call with DatabaseHelper, add or remove calendar events and then move
 * to another screen. Request codes 100, 101, 111, 404 and 405 tie permission and retry results
 * back to these steps.
 */
package com.mobile.android.grptalk.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.ConferenceResponse;
import com.mobile.android.grptalk.model.GroupCall.GroupCallDetails;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.CustomTextView_Bold;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.PermissionUtils;
import com.mobile.android.grptalk.utils.ViewPressEffect;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the click listener for its plain buttons and labels; the once/repeat and
 * daily/weekly check boxes use the two listener fields instead.
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener {

    Button doneButton, deleteButton, endDateButton;
    TextView fromText, toText;
    Button dateButton;
    ImageButton backButton;
    /**
     * onceCheck and repeatCheck form one pair, and dailyCheck and weeklyCheck form another; the
     * two click listeners keep at most one box of each pair checked.
     */
    CheckBox onceCheck, repeatCheck, syncCalendarCheck, dailyCheck, weeklyCheck;
    LinearLayout weekDaysLayout;
    /**
     * Holds one flag per chip in weekDaysLayout, from Sunday at index 0 to Saturday at index 6.
     * buildDayChips recreates it with seven false entries, and selectedDaysString turns the true
     * ones into day names. It stays empty until the chips are first built.
     */
    ArrayList<Boolean> selectedDays = new ArrayList<>();
    String title;
    /**
     * startDate and endDate hold calendar days, with endDate the last day of a repeating schedule.
     * startTime and endTime hold the times of day from the from and to labels, and they are only
     * compared with each other.
     */
    Date startDate, endDate, startTime, endTime;
    LinearLayout repeatLayout, endsOnLayout, weeklyLayout, middleLayout;
    NetworkChecker connectionChecker;
    /**
     * Holds the call parsed from the "grpcall" extra. In the edit path, populateFields reads its
     * schType, dates, weekDays and calanderSync, and cancelSchedule is given this object.
     */
    GroupCallDetails groupCall;
    /**
     * members comes from the "members" extra in the new path. In the edit path it is rebuilt from
     * groupCall.participants, with only name and number set. scheduleList is reset to an empty
     * list by each schedule reply.
     */
    ArrayList<Contact> scheduleList, members;
    DatabaseHelper database;
    LoginResponse user;
    /**
     * resultStatus and resultMessage are shared by both reply handlers, so a reply with no body
     * leaves whatever an earlier reply set. fromSource is the "from" extra: null,
     * "Creategrp_summary_schedule" and "quickcallhistory" open a new schedule, and any other value
     * opens an edit.
     */
    String resultStatus, resultMessage, errorMessage, fromSource, agenda;
    /**
     * These remember the last checked view of the daily/weekly pair and of the once/repeat pair,
     * so that the listeners can clear it when the other box is picked.
     */
    View selectedDayView, selectedRepeatView;
    CoordinatorLayout coordinatorLayout;
    FirebaseAnalytics analytics;
    /**
     * Stays true until buildDayChips has run once; only that first build preselects chips from
     * groupCall.weekDays.
     */
    boolean firstLoad = true;
    EditText agendaEdit;
    SharedPreferences preferences;
    /**
     * Sets the minimum lead time, in minutes, for a one-time call. onCreate overwrites it from the
     * MinScheduleMinutes preference, and the value is also posted as the Reminder field.
     */
    int minScheduleMinutes = 30;
    boolean unusedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is stored as a string, so it must hold a decimal integer for parseInt to
        // succeed. When the key is absent, the default "30" gives 30.
        minScheduleMinutes = Integer.parseInt(preferences.getString("MinScheduleMinutes", "30"));
        connectionChecker = new NetworkChecker(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        // The two analytics events only record which screen opened this one; the bundle they carry
        // is empty.
        if (fromSource != null) {
            if (fromSource.equalsIgnoreCase("edit")) {
                analytics.logEvent("GroupEdit_Schedule", bundle);
            }
            if (fromSource.equalsIgnoreCase("Creategrp_summary_schedule")) {
                analytics.logEvent("CreateGroup_Schedule", bundle);
            }
        }
        agenda = getIntent().getStringExtra("Agenda");
        // The Date fields must be set before initViews, because initViews formats startDate into
        // the labels and shifts it forward. endDate is computed from the unshifted current time,
        // one day ahead.
        startDate = new Date();
        startTime = new Date();
        endTime = new Date();
        endDate = AppUtils.addDays(startDate, 1);
        // initViews must run before populateFields, which clicks the boxes that initViews wires.
        // The onceCheck click inside initViews runs while groupCall is still null, and the repeat
        // branch that reads groupCall.schType is skipped because repeatCheck is not yet checked.
        initViews();
        database = new DatabaseHelper(getApplicationContext());
        database.reopenDatabase();
        // The stored user supplies the access token for every request. Here and in later steps,
        // the database is reopened and closed around each single use.
        user = database.getUser();
        database.closeDatabase();
        // In the new-schedule path nothing is prefilled and there is no schedule to cancel, so the
        // delete button is hidden. The title is read from the extra named titel.
        if (fromSource == null || (fromSource != null && (fromSource.equalsIgnoreCase("Creategrp_summary_schedule") || fromSource.equalsIgnoreCase("quickcallhistory")))) {
            groupCall = new Gson().fromJson(intent.getStringExtra("grpcall"), GroupCallDetails.class);
            members = (ArrayList<Contact>) intent.getSerializableExtra("members");
            title = intent.getStringExtra("titel");
            deleteButton.setVisibility(View.GONE);
        } else {
            groupCall = new Gson().fromJson(intent.getStringExtra("grpcall"), GroupCallDetails.class);
            title = groupCall.groupName;
            Type type = new TypeToken<List<ConferenceResponse.GroupParticipant>>(){}.getType();
            members = new ArrayList<>();
            for (ConferenceResponse.GroupParticipant participant : (List<ConferenceResponse.GroupParticipant>) (new Gson()).fromJson(groupCall.participants, type)) {
                Contact member = new Contact();
                member.name = participant.getName();
                member.mobileNumber = participant.getMobileNumber();
                members.add(member);
            }
            // populateFields runs last, after groupCall, members and title are set, so the box
            // clicks it makes see a non-null groupCall.
            populateFields();
        }
    }

    /**
     * Looks up and wires every widget, then fills the labels with defaults: start ten minutes from
     * now, end thirty minutes after that, and end date one day after today. It finishes by
     * selecting once, which hides the repeat, weekly and ends-on sections.
     */
    void initViews() {
        middleLayout = findViewById(R.id.lytMiddile);
        deleteButton = findViewById(R.id.btnDeleteSchedule);
        ViewPressEffect.attachPressFeedback(deleteButton);
        deleteButton.setOnClickListener(this);
        coordinatorLayout = findViewById(R.id.container);
        endsOnLayout = findViewById(R.id.lytEndsON);
        backButton = findViewById(R.id.btnBack);
        ViewPressEffect.attachPressFeedback(backButton);
        backButton.setOnClickListener(this);
        onceCheck = findViewById(R.id.chkOnce);
        onceCheck.setOnClickListener(repeatClickListener);
        repeatCheck = findViewById(R.id.chkRepeat);
        repeatCheck.setOnClickListener(repeatClickListener);
        fromText = findViewById(R.id.btnFrom);
        ViewPressEffect.attachPressFeedback(fromText);
        fromText.setOnClickListener(this);
        toText = findViewById(R.id.btnTo);
        ViewPressEffect.attachPressFeedback(toText);
        toText.setOnClickListener(this);
        dateButton = findViewById(R.id.btnDateSelection);
        ViewPressEffect.attachPressFeedback(dateButton);
        dateButton.setOnClickListener(this);
        endDateButton = findViewById(R.id.btnEndDateSelection);
        ViewPressEffect.attachPressFeedback(endDateButton);
        endDateButton.setOnClickListener(this);
        doneButton = findViewById(R.id.btnDone);
        ViewPressEffect.attachPressFeedback(doneButton);
        doneButton.setOnClickListener(this);
        weekDaysLayout = findViewById(R.id.lytWeekDays);
        dailyCheck = findViewById(R.id.chkDaily);
        dailyCheck.setOnClickListener(dayClickListener);
        weeklyCheck = findViewById(R.id.chkWeekly);
        weeklyCheck.setOnClickListener(dayClickListener);
        repeatLayout = findViewById(R.id.lytRepeat);
        weeklyLayout = findViewById(R.id.lytWeekly);
        syncCalendarCheck = findViewById(R.id.chkSyncCalander);
        agendaEdit = findViewById(R.id.edtagenda);

        // Example: at 14:05, startDate becomes 14:15, and the from and to labels show 14:15 and
        // 14:45 in the form formatTime12h produces. startTime and endTime are parsed back from
        // those same texts, so they match what the user sees.
        Calendar startCalender = Calendar.getInstance();
        startCalender.setTime(startDate);
        long timeInMillis = startCalender.getTimeInMillis();
        startDate = new Date(timeInMillis + (10 * 60 * 1000));

        dateButton.setText(AppUtils.formatDateDdMmmYyyy(startDate));
        fromText.setText(AppUtils.formatTime12h(startDate));
        startTime = AppUtils.parseTime12h(AppUtils.formatTime12h(startDate));
        toText.setText(AppUtils.formatTime12h(AppUtils.addMinutes(startDate, 30)));
        endTime = AppUtils.parseTime12h(AppUtils.formatTime12h(AppUtils.addMinutes(startDate, 30)));
        endDateButton.setText(AppUtils.formatDateDdMmmYyyy(endDate));
        // performClick runs repeatClickListener as a tap would, which records onceCheck as the
        // selected repeat view.
        onceCheck.performClick();
        // Turning sync on asks for calendar permission with request code 100; a false return
        // unchecks the box straight away. The code-100 result, in either result callback, later
        // sets the box from the actual permission state. setChecked calls made from code also land
        // in this listener.
        syncCalendarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!PermissionUtils.requestCalendarPermission(ScheduleActivity.this, 100, coordinatorLayout)) {
                        syncCalendarCheck.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Loads a stored call into the widgets, with schType choosing the mode: "0" once, "1" weekly
     * (daily if weekDays is empty), "2" daily and "100" cancelled. For every type except "100",
     * the date, time, end date and sync flag are then copied from the call. A cancelled call keeps
     * the defaults from initViews and offers no delete.
     */
    void populateFields() {
        agendaEdit.setText(agenda);
        switch (groupCall.schType) {
            case "0": {
                // onceCheck is already selected by initViews; this second click deselects and then
                // reselects it, so it ends checked.
                onceCheck.performClick();
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                    // startDateTime is parsed as "MM/dd/yyyy hh:mm:ss aa", and an empty value
                    // counts as now. The delete button shows only when the start is at or after
                    // the current instant. A parse failure is caught and leaves the button
                    // visibility unchanged.
                    Date date = groupCall.startDateTime.equalsIgnoreCase("") ? new Date() : formatter.parse(groupCall.startDateTime);
                    Date currentDate = new Date();
                    // a call that already started can no longer be cancelled
                    if (date.compareTo(currentDate) < 0) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case "1": {
                // In the edit path, repeatClickListener preselects weekly only for schType "0" or
                // "100", so for "1" the click below decides. Clicking weekly builds the chips and,
                // because this is the first build, preselects the days in groupCall.weekDays.
                repeatCheck.performClick();
                if (groupCall.weekDays.equals("")) {
                    dailyCheck.performClick();
                } else {
                    weeklyCheck.performClick();
                }
                deleteButton.setVisibility(View.VISIBLE);
                break;
            }
            case "2": {
                repeatCheck.performClick();
                dailyCheck.performClick();
                deleteButton.setVisibility(View.VISIBLE);
                break;
            }
            case "100": {
                deleteButton.setVisibility(View.GONE);
                break;
            }
        }

        if (!groupCall.schType.equals("100")) {
            try {
                // Any exception here is caught and stops the copy at the failing step, so the
                // widgets after it keep their defaults.
                startDate = AppUtils.parseDateTime(groupCall.startDateTime);
                dateButton.setText(AppUtils.formatDateDdMmmYyyy(startDate));
                fromText.setText(AppUtils.formatTime12h(startDate));
                startTime = AppUtils.parseTime12h(AppUtils.formatTime12h(startDate));
                endDate = AppUtils.parseDateTime(groupCall.endDate);
                // The end date keeps its own day but takes the start's hour and minute, with
                // seconds and milliseconds zeroed. Example: a start of 05 Jan 09:30 and a stored
                // end of 20 Jan give endDate 20 Jan 09:30:00.000.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.set(Calendar.HOUR_OF_DAY, startDate.getHours());
                calendar.set(Calendar.MINUTE, startDate.getMinutes());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                endDate = calendar.getTime();
                endDateButton.setText(AppUtils.formatDateDdMmmYyyy(endDate));
                // An empty stored end time falls back to the start time. validateSchedule then
                // rejects the schedule until a later end is picked, because the gap is under one
                // minute.
                if (groupCall.endTime.equals("")) {
                    endTime = AppUtils.parseTime12h(AppUtils.formatTime12h(startDate));
                } else {
                    endTime = AppUtils.parseTime12h(groupCall.endTime);
                }
                toText.setText(AppUtils.formatTime12h(endTime));
                // setChecked(true) fires the listener set in initViews, so the permission check
                // runs here as well and may uncheck the box again.
                if (groupCall.calanderSync != null && groupCall.calanderSync.equals("1")) {
                    // the call is already synced to the calendar
                    syncCalendarCheck.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // daily / weekly button selection
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // By the time onClick runs, CompoundButton has already toggled the tapped box. The
            // forced setChecked(true) below undoes that toggle, so tapping the option that is
            // already chosen keeps it chosen instead of clearing it. The previous choice is
            // cleared only while it is still marked selected.
            CheckBox lastSelectedView = (CheckBox) selectedDayView;
            CheckBox currentSelectedView = (CheckBox) view;
            if (lastSelectedView != null && lastSelectedView.isSelected()) {
                lastSelectedView.setSelected(false);
                lastSelectedView.setChecked(false);
                lastSelectedView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            }
            currentSelectedView.setSelected(true);
            currentSelectedView.setChecked(true);
            currentSelectedView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightRed));
            selectedDayView = view;
            // Choosing weekly rebuilds the seven chips each time. Once firstLoad is false, this
            // also clears every day selection.
            if (weeklyCheck.isChecked()) {
                weeklyLayout.setVisibility(View.VISIBLE);
                buildDayChips();
            } else {
                weeklyLayout.setVisibility(View.GONE);
            }
        }
    };

    // repeat / once button clicked
    View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the same radio-style handling as dayClickListener, here for the once/repeat
            // pair.
            CheckBox lastSelectedView = (CheckBox) selectedRepeatView;
            CheckBox currentSelectedView = (CheckBox) view;
            if (lastSelectedView != null && lastSelectedView.isSelected()) {
                lastSelectedView.setSelected(false);
                lastSelectedView.setChecked(false);
                lastSelectedView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            }
            currentSelectedView.setSelected(true);
            currentSelectedView.setChecked(true);
            currentSelectedView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightRed));
            selectedRepeatView = view;
            if (repeatCheck.isChecked()) {
                repeatLayout.setVisibility(View.VISIBLE);
                // Weekly is preselected for a new schedule from no source or from quick-call
                // history, and when editing a call stored as once or cancelled.
                // "Creategrp_summary_schedule" falls through to the second test, which reads
                // schType from the groupCall passed in. Other repeat types leave the daily/weekly
                // choice to populateFields.
                if (fromSource == null || (fromSource != null && fromSource.equalsIgnoreCase("quickcallhistory"))) {
                    weeklyCheck.performClick();
                } else if (groupCall.schType.equals("0") || groupCall.schType.equals("100")) {
                    weeklyCheck.performClick();
                }
                // When weekly was just clicked above, dayClickListener has already built the
                // chips. This second build starts all seven unselected, because firstLoad is false
                // by then.
                if (weeklyCheck.isChecked()) {
                    weeklyLayout.setVisibility(View.VISIBLE);
                    buildDayChips();
                } else {
                    weeklyLayout.setVisibility(View.GONE);
                }
                endsOnLayout.setVisibility(View.VISIBLE);
            } else {
                // Choosing once hides every repeat section but leaves the daily/weekly boxes and
                // the chip flags untouched; repeatType ignores them while repeatCheck is
                // unchecked.
                endsOnLayout.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
                weeklyLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Recreates the seven chips in weekDaysLayout, Sunday to Saturday, together with a fresh
     * selectedDays of seven false flags. Each chip's tag is its index, which the click handler
     * uses to find its flag. A click flips that flag and switches the chip colour between black
     * (off) and light red (on).
     */
    void buildDayChips() {
        weekDaysLayout.removeAllViews();
        selectedDays = new ArrayList<>();
        ArrayList<String> daysArray = new ArrayList<>();
        daysArray.add("S");
        daysArray.add("M");
        daysArray.add("T");
        daysArray.add("W");
        daysArray.add("T");
        daysArray.add("F");
        daysArray.add("S");
        // days button clicked
        View.OnClickListener selectDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) view;
                // The tag is stored as an Integer; String.valueOf followed by parseInt turns it
                // back into the list index 0 to 6.
                if (selectedDays.get(Integer.parseInt(String.valueOf(textView.getTag())))) {
                    selectedDays.set(Integer.parseInt(String.valueOf(textView.getTag())), false);
                    textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
                } else {
                    selectedDays.set(Integer.parseInt(String.valueOf(textView.getTag())), true);
                    textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorLightRed));
                }
            }
        };
        int index = 0;
        for (String day : daysArray) {
            CustomTextView_Bold customTextView = new CustomTextView_Bold(getApplicationContext());
            customTextView.setText(day);
            customTextView.setTag(index);
            customTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 0, 5, 0);
            customTextView.setPadding(15, 10, 15, 10);
            customTextView.setLayoutParams(layoutParams);
            customTextView.setOnClickListener(selectDayClickListener);
            // The flag is added before the preselect check, so right after this line
            // selectedDays.size() equals the chip's position plus one. The size tests below use
            // this to match a day name to the chip just added.
            selectedDays.add(false);
            weekDaysLayout.addView(customTextView);
            // Preselection happens only on the first build, and only for a non-null source other
            // than quick-call history. Example: weekDays "Monday,Friday" clicks the M chip when
            // the size is 2 and the F chip when the size is 6. Names must match exactly, with no
            // spaces, and a name listed twice toggles its chip twice and leaves it off.
            if ((fromSource != null && !fromSource.equalsIgnoreCase("quickcallhistory")) && firstLoad) {
                String[] arr = groupCall.weekDays.split(",");
                for (int i = 0; i < arr.length; i++) {
                    switch (arr[i]) {
                        case "Sunday": {
                            if (selectedDays.size() == 1)
                                customTextView.performClick();
                            break;
                        }
                        case "Monday": {
                            if (selectedDays.size() == 2)
                                customTextView.performClick();
                            break;
                        }
                        case "Tuesday": {
                            if (selectedDays.size() == 3)
                                customTextView.performClick();
                            break;
                        }
                        case "Wednesday": {
                            if (selectedDays.size() == 4)
                                customTextView.performClick();
                            break;
                        }
                        case "Thursday": {
                            if (selectedDays.size() == 5)
                                customTextView.performClick();
                            break;
                        }
                        case "Friday": {
                            if (selectedDays.size() == 6)
                                customTextView.performClick();
                            break;
                        }
                        case "Saturday": {
                            if (selectedDays.size() == 7)
                                customTextView.performClick();
                            break;
                        }
                    }
                }
            }
            index++;
        }
        // After this, later builds, such as switching to weekly again, no longer preselect.
        firstLoad = false;
    }

    // from time selection clicked
    TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            // Sets both times: the picked start and an end 30 minutes later. Calendar is lenient
            // by default, so a minute value past 59 rolls into the next hour; for example, 10:45
            // gives minute 75, which reads back as 11:15.
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Built on today's date and reduced to a time of day through the formatTime12h/parseTime12h
            // round trip. endTime is built the same way, so validateSchedule compares like values.
            startTime = AppUtils.parseTime12h(AppUtils.formatTime12h(calendar.getTime()));
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, (minute + 30));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = AppUtils.parseTime12h(AppUtils.formatTime12h(calendar.getTime()));
            // Both labels are rewritten, so any end time picked earlier is replaced.
            fromText.setText(AppUtils.formatTime12h(startTime));
            toText.setText(AppUtils.formatTime12h(endTime));
        }
    };

    //   to time selection clicked
    TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            // Changes only the end time; it is not checked against the start until
            // validateSchedule runs.
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = AppUtils.parseTime12h(AppUtils.formatTime12h(calendar.getTime()));
            toText.setText(AppUtils.formatTime12h(calendar.getTime()));
        }
    };

    //   start date selection clicked
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker gives a zero-based month. It is raised here for the padded strings and
            // lowered again in Calendar.set, so the day stored is the one picked.
            // Calendar.getInstance keeps the current clock time, so startDate carries the time of
            // now on the picked day.
            ++monthOfYear;
            String strDate = "" + dayOfMonth;
            String strMonth = "" + monthOfYear;
            if (dayOfMonth < 10)
                strDate = "0" + dayOfMonth;
            if (monthOfYear < 10)
                strMonth = "0" + monthOfYear;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, --monthOfYear, dayOfMonth);
            startDate = calendar.getTime();
            // Keeps the end date at least a day after the start. Example: with an end of 12 Mar
            // and a newly picked start of 12 Mar, endDate becomes 13 Mar and its label is redrawn.
            if (AppUtils.daysBetween(startDate, endDate) < 1) {
                endDate = AppUtils.addDays(startDate, 1);
            }
            endDateButton.setText(AppUtils.formatDateDdMmmYyyy(endDate));
            dateButton.setText(AppUtils.formatDateDdMmmYyyy(startDate));
        }
    };
    //   end date selection clicked
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // No check against startDate is made here. The picker opened in onClick already has
            // its minimum set to the day after the start, and validateSchedule repeats that check
            // for weekly schedules.
            ++monthOfYear;
            String strDate = "" + dayOfMonth;
            String strMonth = "" + monthOfYear;
            if (dayOfMonth < 10)
                strDate = "0" + dayOfMonth;
            if (monthOfYear < 10)
                strMonth = "0" + monthOfYear;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, --monthOfYear, dayOfMonth);
            // As in the start-date listener, endDate keeps the current clock time on the picked
            // day.
            endDate = calendar.getTime();
            endDateButton.setText(AppUtils.formatDateDdMmmYyyy(endDate));
        }
    };

    /**
     * Returns true only when the schedule passes the checks for its type, and shows a toast for
     * the first failure. Weekly needs at least one chosen day and an end at least a day after the
     * start. Once needs a start far enough ahead. Every type, including daily and an empty type,
     * needs the end time at least one minute after the start time.
     */
    boolean validateSchedule() {
        boolean valid = false;
        if (repeatType().equals("1")) {
            if (selectedDaysString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select at least on week day.", Toast.LENGTH_SHORT).show();
                return valid;
            }

            // Both dates are cut to the day first, so their clock times do not affect the count.
            if (AppUtils.daysBetween(AppUtils.truncateToDay(startDate), AppUtils.truncateToDay(endDate)) < 1) {
                Toast.makeText(getApplicationContext(), "End on must be greater than starts on", Toast.LENGTH_SHORT).show();
                return valid;
            }
        }

        if (repeatType().equals("0")) {
            try {
                SimpleDateFormat mobileFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa", Locale.US);
                Date currentDate = new Date();
                // Re-reads the date and time from the button labels, not from startDate, so
                // formatDateDdMmmYyyy and formatTime12h must produce text this pattern accepts. Locale.US
                // keeps the month abbreviations and the AM/PM marker in English. If parsing fails,
                // the exception is caught and the lead-time check is skipped.
                Date startDate = mobileFormat.parse(dateButton.getText().toString() + " " + fromText.getText().toString());
                // toMinutes truncates, and the test allows one minute less than the setting. With
                // minScheduleMinutes 30, a start 29 min 40 s ahead gives 29, which is not under
                // 29, so it passes; 28 min 59 s ahead gives 28 and fails. A start in the past
                // gives a negative count and fails.
                long milliseconds = startDate.getTime() - currentDate.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
                if (minutes < (minScheduleMinutes - 1)) {
                    Toast.makeText(getApplicationContext(), "Please select " + minScheduleMinutes + " min from now.", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the times of day are compared here; the dates play no part. Example: 10:00 to 10:30
        // gives 30 and passes, while equal times give 0 and fail.
        long milliseconds = endTime.getTime() - startTime.getTime();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        if (minutes >= 1) {
            valid = true;
        } else {
            Toast.makeText(getApplicationContext(), "Please select end time must be grater than start time", Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    // submit schedule grptalk
    public void submitSchedule(final String repeatFlag, String repeatType, String repeatDays) {
        // repeatFlag "1" posts a new schedule and "2" posts an edit of groupCall; the loader text
        // differs between the two. Any progress dialog still open is dismissed before the new one
        // is shown.
        AppUtils.dismissProgress();
        if (repeatFlag.equals("1"))
            AppUtils.showProgress(this, getResources().getString(R.string.scheduling_loader));
        else
            AppUtils.showProgress(this, getResources().getString(R.string.scheduleedit_loader));
        // enqueue calls this for any 2xx reply, and the body it passes may be null.
        SuccessListener successListener = new SuccessListener() {
            @Override
            public void onResponse(JsonObject response) {
                AppUtils.dismissProgress();
                Log.d("Success Response: ", "" + response);
                try {
                    GroupCallDetails myGrpTalk = null;
                    if (response != null) {
                        // Success and Message must both be present; if either is missing, the
                        // exception is caught at the end and the screen stays as it is with the
                        // progress dismissed.
                        resultStatus = response.get("Success").getAsString();
                        resultMessage = response.get("Message").getAsString();
                        errorMessage = "";
                        scheduleList = new ArrayList<>();
                        if (response.has("GroupCallDetails")) {
                            // The model keeps the reply's member and history arrays as JSON text.
                            JsonObject details = response.getAsJsonObject("GroupCallDetails");
                            // The key list is copied before the loop because addProperty replaces
                            // entries in the object being iterated. Each array is replaced by its
                            // JSON text, so the array [1,2] becomes the string "[1,2]".
                            for (String key : new ArrayList<>(details.keySet()))
                                if (details.get(key).isJsonArray()) details.addProperty(key, details.get(key).toString());
                            // The server's version of the call is stored before any calendar work,
                            // and it is the object that addCalendarEvent and GroupDetailsActivity
                            // receive.
                            myGrpTalk = new Gson().fromJson(details, GroupCallDetails.class);
                            database.reopenDatabase();
                            database.saveGroupCall(myGrpTalk);
                            database.closeDatabase();
                        }
                    }
                    // A reply with no body leaves resultStatus holding the value from an earlier
                    // reply.
                    if (resultStatus != null) {
                        if (resultStatus.equalsIgnoreCase("true")) {
                            if (scheduleList != null) {
                                if (scheduleList.size() <= 0) {
                                    if (errorMessage.equals("")) {
                                        //add or modify or delete calandar
                                        /**
                                         * if sync is checked, calander sync logic
                                         * if previously not synced, then add calander and mark synced
                                         * if previously synced, modify calander and mark synced
                                         * */

                                        if (repeatFlag.equals("2") && myGrpTalk != null) {
                                            // For an edit, the sync flag is taken from the loaded
                                            // groupCall rather than from the reply.
                                            // addCalendarEvent uses it to choose between replacing
                                            // a synced event and adding a first one.
                                            myGrpTalk.calanderSync = groupCall.calanderSync;
                                        }

                                        // Calendar permission is requested with code 101. When
                                        // requestCalendarPermission returns false, no event is
                                        // added here, and the code-101 permission result later
                                        // opens the home screen.
                                        if (myGrpTalk != null && syncCalendarCheck.isChecked()) {
                                            if (PermissionUtils.requestCalendarPermission(ScheduleActivity.this, 101, coordinatorLayout))
                                                addCalendarEvent(myGrpTalk, repeatFlag);
                                        } else
                                        /**
                                         * if sync is not checked
                                         * if previously synced, delete calander and mark not synced
                                         * else nothing
                                         * */
                                        if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                                            // Runs only when sync is unchecked and calendar read
                                            // permission is granted. For a call that was synced
                                            // before, the event keyed by its numeric group id is
                                            // removed, and an empty id gives key 0.
                                            if (myGrpTalk != null && myGrpTalk.calanderSync != null && myGrpTalk.calanderSync.equals("1")) {
                                                //  delete calander
                                                if (groupCall.groupId != null)
                                                    AppUtils.deleteCalendarEvent(!myGrpTalk.groupId.equals("") ? Integer.parseInt(myGrpTalk.groupId) : 0, getApplicationContext());
                                                // The loaded groupCall is the object stored with
                                                // flag "0", not the reply object.
                                                database.reopenDatabase();
                                                groupCall.calanderSync = "0";
                                                database.saveGroupCall(groupCall);
                                                database.closeDatabase();
                                            }
                                        }

                                        // on success open the call details or the home screen
                                        if (repeatFlag.equals("1")) {
                                            Intent intent = new Intent(ScheduleActivity.this, GroupDetailsActivity.class);
                                            intent.putExtra("grpcall", new Gson().toJson(myGrpTalk));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("from", "create");
                                            finish();
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                                        } else {
                                            Intent intent = new Intent(ScheduleActivity.this, HomeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                                        }
                                    } else {
                                        // Shows errorMessage in a dialog that Back cannot dismiss;
                                        // pressing Ok returns to the home screen.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ConfirmAlertDialog dialog = new ConfirmAlertDialog(ScheduleActivity.this, 1, coordinatorLayout)
                                                        .setTitle(errorMessage).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                                    @Override
                                                    public void onAction(ConfirmAlertDialog dialogg) {
                                                        dialogg.dismiss();
                                                        Intent intent = new Intent(ScheduleActivity.this, HomeActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        finish();
                                                        startActivity(intent);
                                                    }
                                                });
                                                dialog.setCancelable(false);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // A false status shows the server's Message and keeps this screen
                            // open, so the user can change the schedule and send it again.
                            new ConfirmAlertDialog(ScheduleActivity.this, 1, coordinatorLayout).setTitle(resultMessage).setOkText("ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        // This branch is reached when no status was ever read. String.valueOf
                        // gives "null" for a null body, so that case falls through to the toasts,
                        // whose text depends on connectivity.
                        if (String.valueOf(response).equalsIgnoreCase("unauthorized")) {
                            AppUtils.showDeactivatedDialog(ScheduleActivity.this, database, coordinatorLayout);
                        } else {
                            if (connectionChecker.isConnected())
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "You don't have internet.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A 401 status treats the account as deactivated. A 403 passes the StatusMessage header
        // values and the user's token to showListAndRetry. Any other status, or null for a failed
        // request, opens ErrorActivity with request code 404, and onActivityResult answers that
        // code by submitting again.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(Response<JsonObject> error) {
                AppUtils.dismissProgress();
                if (error != null) {
                    Log.d("Error Response code: ", "" + error.code());
                    if (error.code() == 401) {
                        AppUtils.showDeactivatedDialog(ScheduleActivity.this, database, coordinatorLayout);
                    } else if (error.code() == 403) {
                        Map<String, List<String>> mapError = error.headers().toMultimap();
                        if (mapError != null) {
                            AppUtils.showListAndRetry(ScheduleActivity.this, coordinatorLayout, mapError.get("StatusMessage"), user.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 404);
                    }
                } else
                    startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 404);
            }
        };
        try {
            UUID uuid = UUID.randomUUID();
            ArrayList<Contact> scheduledUsers = new ArrayList<>();
            // addAll copies references, so setting selected below also marks the Contact
            // objects held in members.
            scheduledUsers.addAll(members);
            // Every participant is marked selected before the list goes to verifyContactsInLogs.
            for (Contact members : scheduledUsers) {
                members.selected = true;
            }
            boolean isReadCallLoaPermissionGranted = (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
            // Whether READ_CALL_LOG is granted is passed on to verifyContactsInLogs.
            scheduledUsers = AppUtils.verifyContactsInLogs(scheduledUsers, getApplicationContext(), isReadCallLoaPermissionGranted);
            // A new schedule sends "0" for mute-dial, dial-in only, non-members and open-line. Its
            // group id is the one in the groupCall passed in, or "0" when there is none. The date
            // labels are reformatted by convertDateFormat, and the time labels are sent as their
            // text.
            if (repeatFlag.equals("1")) {
                postSchedule(title, AppUtils.convertDateFormat(dateButton.getText().toString()), fromText.getText().toString(), "0",
                        repeatType, repeatDays, "" + minScheduleMinutes, agendaEdit.getText().toString(), scheduledUsers,
                        "0", "0", "0", groupCall != null ? groupCall.groupId : "0", successListener, errorListener, AppUtils.convertDateFormat(endDateButton.getText().toString()), toText.getText().toString());
            } else {
                // Edits send members as given, not the list passed through verifyContactsInLogs.
                postSchedule(title, AppUtils.convertDateFormat(dateButton.getText().toString()), fromText.getText().toString(), groupCall.isMuteDial,
                        repeatType, repeatDays, "" + minScheduleMinutes, agendaEdit.getText().toString(), members,
                        groupCall.isOnlyDialIn, groupCall.isAllowNonMembers, groupCall.openLineBefore, groupCall.groupId, successListener, errorListener, AppUtils.convertDateFormat(endDateButton.getText().toString()), toText.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cancel scheduled grptalk
    public void cancelSchedule(final GroupCallDetails group) {
        // Asks the server to cancel the call, sending only its group id. Both callers pass
        // groupCall, so group and the field are the same object here. On success, any synced
        // calendar event is removed, the call is stored with schType "100" and sync "0", and the
        // home screen opens; a refused reply shows its message instead.
        AppUtils.dismissProgress();
        AppUtils.showProgress(this, getResources().getString(R.string.canceling_grptalk_loader));
        SuccessListener successListener = new SuccessListener() {
            @Override
            public void onResponse(JsonObject response) {
                AppUtils.dismissProgress();
                try {
                    if (response != null) {
                        resultStatus = response.get("Success").getAsString();
                        resultMessage = response.get("Message").getAsString();
                    }
                    if (resultStatus != null) {
                        if (resultStatus.equalsIgnoreCase("true")) {
                            // The calendar event is deleted only with read permission granted and
                            // a sync flag of "1"; an empty group id gives event key 0.
                            if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                                if (groupCall.calanderSync != null && groupCall.calanderSync.equals("1")) {
                                    //  delete calander
                                    if (groupCall.groupId != null)
                                        AppUtils.deleteCalendarEvent(!groupCall.groupId.equals("") ? Integer.parseInt(groupCall.groupId) : 0, getApplicationContext());
                                }
                            }

                            // cancel
                            group.schType = "100";
                            // Storing "100" makes populateFields treat the call as cancelled: no
                            // fields are loaded and the delete button stays hidden.
                            group.calanderSync = "0";
                            database.reopenDatabase();
                            database.saveGroupCall(group);
                            database.closeDatabase();
                            Intent intent = new Intent(ScheduleActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                        } else if (resultStatus.equalsIgnoreCase("false")) {
                            new ConfirmAlertDialog(ScheduleActivity.this, 1, coordinatorLayout).setOkText("Ok").setTitle(resultMessage).setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        // With no status ever read, this falls to the connectivity toasts, the
                        // same way as in submitSchedule.
                        if (String.valueOf(response).equalsIgnoreCase("unauthorized")) {
                            AppUtils.showDeactivatedDialog(ScheduleActivity.this, database, coordinatorLayout);
                        } else {
                            if (connectionChecker.isConnected())
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "You don't have internet conncetion.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Handles errors the same way as the schedule error listener, except that it uses request
        // code 405, whose result retries the cancel.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(Response<JsonObject> error) {
                AppUtils.dismissProgress();
                if (error != null) {
                    Log.d("Error Response code: ", "" + error.code());
                    if (error.code() == 401) {
                        AppUtils.showDeactivatedDialog(ScheduleActivity.this, database, coordinatorLayout);
                    } else if (error.code() == 403) {
                        Map<String, List<String>> mapError = error.headers().toMultimap();
                        if (mapError != null) {
                            AppUtils.showListAndRetry(ScheduleActivity.this, coordinatorLayout, mapError.get("StatusMessage"), user.getAccessToken(), getResources().getString(R.string.version_name));
                        }
                    } else {
                        startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 405);
                }
            }
        };
        JsonObject body = new JsonObject();
        body.addProperty("GroupID", group.groupId);
        enqueue(TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), body, "CancelSchedule?"), successListener, errorListener);
    }

    /**
     * What a schedule request does with its reply: the body of a successful one, or the refused
     * reply (null when none came).
     */
    interface SuccessListener {
        void onResponse(JsonObject response);
    }

    interface ErrorListener {
        void onErrorResponse(Response<JsonObject> error);
    }

    /**
     * Runs the request asynchronously and routes the outcome. A 2xx status hands the body,
     * possibly null, to the success listener. Any other status hands the whole Response to the
     * error listener, so it can read the code and headers. A transport failure hands the error
     * listener null.
     */
    void enqueue(Call<JsonObject> request, final SuccessListener successListener, final ErrorListener errorListener) {
        request.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // isSuccessful covers only status codes 200 to 299; a redirect or a 4xx status
                    // goes to the error listener.
                    successListener.onResponse(response.body());
                } else {
                    errorListener.onErrorResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                errorListener.onErrorResponse(null);
            }
        });
    }

    /**
     * Posts a schedule to ScheduleGroupCall: groupId "0" makes a new group of the given members,
     * any other id replaces that group's schedule. Dates go as "MM-dd-yyyy", times as "hh:mm aa".
     */
    void postSchedule(String title, String date, String time, String muteDial, String repeatType, String repeatDays,
                      String reminder, String agenda, ArrayList<Contact> users, String onlyDialIn, String allowNonMembers,
                      String openLineBefore, String groupId, SuccessListener successListener, ErrorListener errorListener,
                      String endDate, String endTime) {
        // Every field is sent as a string, including the flags and the Reminder minutes.
        JsonObject body = new JsonObject();
        body.addProperty("GroupID", groupId);
        body.addProperty("GroupCallName", title);
        body.addProperty("SchType", repeatType);
        body.addProperty("SchduledDate", date);
        body.addProperty("SchduledTime", time);
        body.addProperty("EndDate", endDate);
        body.addProperty("EndTime", endTime);
        body.addProperty("WeekDays", repeatDays);
        body.addProperty("Reminder", reminder);
        body.addProperty("Agenda", agenda);
        body.addProperty("IsMuteDial", muteDial);
        body.addProperty("IsOnlyDialIn", onlyDialIn);
        body.addProperty("IsAllowNonMembers", allowNonMembers);
        body.addProperty("OpenLineBefore", openLineBefore);
        // Each participant becomes its own JSON object, whose key is the contact's name and whose
        // value is the number, plus its DND flag and a ListId of "0". Two contacts with the same
        // name therefore stay separate entries. An empty users list sends an empty array.
        JsonArray participants = new JsonArray();
        for (Contact member : users) {
            JsonObject participant = new JsonObject();
            participant.addProperty(member.name, member.mobileNumber);
            participant.addProperty("IsDndFlag", member.dndFlag);
            participant.addProperty("ListId", "0");
            participants.add(participant);
        }
        body.add("Participants", participants);
        enqueue(TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), body, "ScheduleGroupCall?"), successListener, errorListener);
    }

    /**
     * get repeat type
     */
    String repeatType() {
        // Returns "0" for once, "1" for weekly and "2" for daily.
        String repeatType = "";
        if (repeatCheck.isChecked()) {
            // repeat check
            if (dailyCheck.isChecked()) {
                // repeat type daily
                repeatType = "2";
            } else if (weeklyCheck.isChecked()) {
                // repeat type weekly
                repeatType = "1";
            }
        } else {
            // once check repeat type
            repeatType = "0";
        }
        // With repeat on and neither daily nor weekly checked, the result stays "".
        // validateSchedule then skips both type-specific checks, and "" is posted as SchType.
        return repeatType;
    }

    /**
     * repeat days
     */
    String selectedDaysString() {
        String selectedDaysString = "";
        // Joins the names of the chosen days with commas in Sunday-to-Saturday order and drops the
        // trailing comma. Example: flags at index 1 and 5 give "Monday,Friday". No chosen day, or
        // chips never built, gives "". The loop needs seven flags, which buildDayChips always
        // creates.
        if (selectedDays.size() > 0) {
            ArrayList<String> daysArray = new ArrayList<>();
            daysArray.add("Sunday");
            daysArray.add("Monday");
            daysArray.add("Tuesday");
            daysArray.add("Wednesday");
            daysArray.add("Thursday");
            daysArray.add("Friday");
            daysArray.add("Saturday");
            for (int i = 0; i < daysArray.size(); i++)
                selectedDaysString = selectedDays.get(i) ? selectedDaysString + daysArray.get(i) + "," : selectedDaysString;
            if (selectedDaysString.length() > 0) {
                selectedDaysString = selectedDaysString.substring(0, selectedDaysString.length() - 1);
            }
        }
        return selectedDaysString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 re-reads calendar permission and sets the sync box to match. Code 404 returns
        // from ErrorActivity after a failed schedule and submits again, and code 405 returns after
        // a failed cancel and cancels again, whatever the result code. The resubmission does not
        // run validateSchedule.
        if (requestCode == 100) {
            if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                syncCalendarCheck.setChecked(true);
            } else {
                syncCalendarCheck.setChecked(false);
            }
        } else if (requestCode == 404)
            submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") || fromSource.equalsIgnoreCase("Creategrp_summary_schedule") ? "1" : "2"), repeatType(), selectedDaysString());
        else if (requestCode == 405)
            cancelSchedule(groupCall);
    }

    /**
     * Handles runtime permission results.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111: {
                // Submits without validating again. Here only a null source or "quickcallhistory"
                // counts as new; any other source, including "Creategrp_summary_schedule", is sent
                // as an edit ("2").
                submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") ? "1" : "2"), repeatType(), selectedDaysString());
                break;
            }
            case 100: {
                // Reads the current permission state rather than grantResults.
                if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                    syncCalendarCheck.setChecked(true);
                } else {
                    syncCalendarCheck.setChecked(false);
                }
                break;
            }
            // Code 101 comes from the calendar request made after a successful schedule. The home
            // screen opens whatever the answer, and no calendar event is added for that reply.
            case 101: {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack: {
                onBackPressed();
                break;
            }
            case R.id.btnFrom: {
                TimePickerDialog fromDialog = TimePickerDialog.newInstance(fromTimeListener, false);
                // The label text is parsed back into startTime so that the picker opens on the
                // time shown; the false argument chooses the 12-hour picker.
                startTime = AppUtils.parseTime12h(fromText.getText().toString());
                fromDialog.setInitialSelection(startTime.getHours(), startTime.getMinutes());
                fromDialog.show(getSupportFragmentManager(), "Timepickerdialog");
                break;
            }
            case R.id.btnTo: {
                TimePickerDialog toDialog = TimePickerDialog.newInstance(toTimeListener, false);
                // The end picker likewise opens on the current to label.
                endTime = AppUtils.parseTime12h(toText.getText().toString());
                toDialog.setInitialSelection(endTime.getHours(), endTime.getMinutes());
                toDialog.show(getSupportFragmentManager(), "Timepickerdialog");
                break;
            }
            case R.id.btnDateSelection: {
                Calendar cal = Calendar.getInstance();
                // The picker opens on startDate and blocks days before today.
                cal.setTime(startDate);
                DatePickerDialog dpd = DatePickerDialog.newInstance(startDateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dpd.setMinDate(Calendar.getInstance());
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
            case R.id.btnEndDateSelection: {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // The picker opens on, and blocks anything before, the day after startDate, which
                // matches the weekly rule in validateSchedule. It opens there even when endDate is
                // later.
                cal.add(Calendar.DATE, 1);
                DatePickerDialog dpd = DatePickerDialog.newInstance(endDateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dpd.setMinDate(cal);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
                break;
            }
            case R.id.btnDeleteSchedule: {
                // The dialog's confirm button, labelled Cancel, cancels the scheduled call on the
                // server; the extra Back button only closes the dialog.
                new ConfirmAlertDialog(this, 2, coordinatorLayout).setOkText("Cancel").setTitle("Are you sure! You want to cancel  scheduled grptalk?").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                        cancelSchedule(groupCall); // group cancel
                    }
                }).setExtraButtonText("Back").setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            }
            case R.id.btnDone: {
                Bundle bundle = new Bundle();
                analytics.logEvent("Creategrp_schedule_done", bundle);
                // Submission happens only when validation passes. The flag maps null,
                // "quickcallhistory" and "Creategrp_summary_schedule" to "1" (new) and any other
                // source to "2" (edit).
                boolean isValid = validateSchedule();
                if (isValid) {
                    submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") || fromSource.equalsIgnoreCase("Creategrp_summary_schedule") ? "1" : "2"), repeatType(), selectedDaysString());
                }
                break;
            }
        }
    }

    /**
     * add calender event
     */

    void addCalendarEvent(GroupCallDetails group, String repeatFlag) {
        // Writes one calendar event for group and marks the call as synced in the database. The
        // event time is the stored start plus 20 minutes and is passed as both start and end, so a
        // 10:00 start gives 10:20. groupId is the event key and must parse as an int. Every branch
        // sets calanderSync to "1" and saves the call.
        Calendar insterTime = Calendar.getInstance();
        insterTime.setTime(AppUtils.parseDateTime(group.startDateTime));
        insterTime.add(Calendar.MINUTE, 20);
        insterTime.getTime();
        String repeatDays = "";
        // Daily ("2") repeats on all seven days; any other type uses the stored weekday names, so
        // a once call with empty weekDays gets "".
        if (group.schType.equals("2"))
            repeatDays = "SU,MO,TU,WE,TH,FR,SA";
        else
            repeatDays = weekdaysToRule(group.weekDays);

        // A new schedule only inserts an event, since there is none to replace.
        if (repeatFlag.equals("1")) {
            // new schedule
            AppUtils.insertCalendarEvent(getApplicationContext(), group.groupName, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupId), repeatDays, group.createdBy);
            // mark the call as synced

            database.reopenDatabase();
            group.calanderSync = "1";
            database.saveGroupCall(group);
            database.closeDatabase();

        } else if (group.calanderSync != null && group.calanderSync.equals("1")) {
            // edited call that was synced: replace its event
            AppUtils.deleteCalendarEvent(!group.groupId.equals("") ? Integer.parseInt(group.groupId) : 0, getApplicationContext());
            // Deleting first means the edited schedule's event replaces the old one instead of
            // sitting beside it.
            AppUtils.insertCalendarEvent(getApplicationContext(), group.groupName, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupId), repeatDays, group.createdBy);
            // mark the call as synced

            database.reopenDatabase();
            group.calanderSync = "1";
            database.saveGroupCall(group);
            database.closeDatabase();



        } else {

            // edited call that was not synced yet
            AppUtils.insertCalendarEvent(getApplicationContext(), group.groupName, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupId), repeatDays, group.createdBy);
            // mark the call as synced

            database.reopenDatabase();
            group.calanderSync = "1";
            database.saveGroupCall(group);
            database.closeDatabase();

        }
    }

    /**
     * Converts comma separated weekday names to calendar rule day codes.
     */

    String weekdaysToRule(String daysStr) {
        String days = "";
        // Example: "Monday,Friday" gives "MO,FR". Names are matched exactly, including case and
        // spaces, and unknown names are skipped; "Monday, Friday" gives "MO", because " Friday"
        // matches no case. Empty input gives "".
        String[] daysArr = daysStr.split(",");
        for (int i = 0; i < daysArr.length; i++) {
            switch (daysArr[i]) {
                case "Sunday":
                    days += "SU,";
                    break;
                case "Monday":
                    days += "MO,";
                    break;
                case "Tuesday":
                    days += "TU,";
                    break;
                case "Wednesday":
                    days += "WE,";
                    break;
                case "Thursday":
                    days += "TH,";
                    break;
                case "Friday":
                    days += "FR,";
                    break;
                case "Saturday":
                    days += "SA,";
                    break;
            }
        }
        // Drops the trailing comma left after the last code.
        if (days.length() > 0) {
            days = days.substring(0, days.length() - 1);
        }
        return days;
    }

}
