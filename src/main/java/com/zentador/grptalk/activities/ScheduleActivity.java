package com.zentador.grptalk.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.api.ApiClient;
import com.zentador.grptalk.api.ResponseParser;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.models.ContactEntry;
import com.zentador.grptalk.models.GroupCall;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.CustomTextView_Bold;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.utils.PermissionUtils;
import com.zentador.grptalk.utils.ViewUtils;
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

/**
 * Screen for creating or editing a group call's schedule: once, daily, or weekly on chosen days,
 * with optional device calendar sync. The "from" extra chooses between the create and edit paths.
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener {

    Button doneButton, deleteButton, endDateButton;
    TextView fromText, toText;
    Button dateButton;
    ImageButton backButton;
    CheckBox onceCheck, repeatCheck, syncCalendarCheck, dailyCheck, weeklyCheck;
    LinearLayout weekDaysLayout;
    /**
     * Seven flags, Sunday first, parallel to the day chips.
     */
    ArrayList<Boolean> selectedDays = new ArrayList<>();
    String title;
    Date startDate, endDate, startTime, endTime;
    LinearLayout repeatLayout, endsOnLayout, weeklyLayout, middleLayout;
    ConnectionChecker connectionChecker;
    GroupCall groupCall;
    ArrayList<ContactEntry> scheduleList, members;
    SessionManager database;
    UserAccount user;
    String resultStatus, resultMessage, errorMessage, fromSource, agenda;
    RequestQueue requestQueue;
    View selectedDayView, selectedRepeatView;
    CoordinatorLayout coordinatorLayout;
    FirebaseAnalytics analytics;
    /**
     * True until the first chip build, the only build that applies the stored week days.
     */
    boolean firstLoad = true;
    EditText agendaEdit;
    SharedPreferences preferences;
    /**
     * Minimum lead time in minutes for a once schedule, replaced from preferences in onCreate.
     */
    int minScheduleMinutes = 30;
    boolean unusedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference holds the minimum lead time in minutes as a decimal string. Any other
        // text makes parseInt throw here.
        minScheduleMinutes = Integer.parseInt(preferences.getString("MinScheduleMinutes", "30"));
        connectionChecker = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        if (fromSource != null) {
            if (fromSource.equalsIgnoreCase("edit")) {
                analytics.logEvent("GroupEdit_Schedule", bundle);
            }
            if (fromSource.equalsIgnoreCase("Creategrp_summary_schedule")) {
                analytics.logEvent("CreateGroup_Schedule", bundle);
            }
        }
        agenda = getIntent().getStringExtra("Agenda");
        startDate = new Date();
        startTime = new Date();
        endTime = new Date();
        // The default end date is one day after the start, the smallest gap a weekly schedule
        // accepts.
        endDate = AppUtils.addDays(startDate, 1);
        initViews();
        database = new SessionManager(getApplicationContext());
        database.openDatabase();
        user = database.getUser();
        database.closeDatabase();
        // New-call entries (no "from", "Creategrp_summary_schedule" or "quickcallhistory") take
        // members and title from extras and hide delete. Any other value loads an existing
        // schedule, which needs a non-null "grpcall" extra.
        if (fromSource == null || (fromSource != null && (fromSource.equalsIgnoreCase("Creategrp_summary_schedule") || fromSource.equalsIgnoreCase("quickcallhistory")))) {
            groupCall = intent.getParcelableExtra("grpcall");
            members = intent.getParcelableArrayListExtra("members");
            title = intent.getStringExtra("titel");
            deleteButton.setVisibility(View.GONE);
        } else {
            groupCall = intent.getParcelableExtra("grpcall");
            title = groupCall.title;
            Type type = new TypeToken<List<ContactEntry>>(){}.getType();
            // Members are rebuilt from the JSON stored on the call.
            members = (new Gson()).fromJson(groupCall.membersJson, type);
            populateFields();
        }
    }

    void initViews() {
        middleLayout = findViewById(R.id.lytMiddile);
        AppUtils.adjustLayout(getApplicationContext(), middleLayout);
        deleteButton = findViewById(R.id.btnDeleteSchedule);
        ViewUtils.applyTouchEffect(deleteButton);
        deleteButton.setOnClickListener(this);
        coordinatorLayout = findViewById(R.id.container);
        endsOnLayout = findViewById(R.id.lytEndsON);
        backButton = findViewById(R.id.btnBack);
        ViewUtils.applyTouchEffect(backButton);
        backButton.setOnClickListener(this);
        onceCheck = findViewById(R.id.chkOnce);
        onceCheck.setOnClickListener(repeatClickListener);
        repeatCheck = findViewById(R.id.chkRepeat);
        repeatCheck.setOnClickListener(repeatClickListener);
        fromText = findViewById(R.id.btnFrom);
        ViewUtils.applyTouchEffect(fromText);
        fromText.setOnClickListener(this);
        toText = findViewById(R.id.btnTo);
        ViewUtils.applyTouchEffect(toText);
        toText.setOnClickListener(this);
        dateButton = findViewById(R.id.btnDateSelection);
        ViewUtils.applyTouchEffect(dateButton);
        dateButton.setOnClickListener(this);
        endDateButton = findViewById(R.id.btnEndDateSelection);
        ViewUtils.applyTouchEffect(endDateButton);
        endDateButton.setOnClickListener(this);
        doneButton = findViewById(R.id.btnDone);
        ViewUtils.applyTouchEffect(doneButton);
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

        Calendar startCalender = Calendar.getInstance();
        startCalender.setTime(startDate);
        long timeInMillis = startCalender.getTimeInMillis();
        // The default start is ten minutes from now: 10 × 60 × 1000 = 600000 ms.
        startDate = new Date(timeInMillis + (10 * 60 * 1000));

        dateButton.setText(AppUtils.formatDate(startDate));
        fromText.setText(AppUtils.formatTime(startDate));
        startTime = AppUtils.parseTime(AppUtils.formatTime(startDate));
        // The default end is 30 minutes after the start, so a 10:50 start gives 11:20.
        toText.setText(AppUtils.formatTime(AppUtils.addMinutes(startDate, 30)));
        endTime = AppUtils.parseTime(AppUtils.formatTime(AppUtils.addMinutes(startDate, 30)));
        endDateButton.setText(AppUtils.formatDate(endDate));
        // Selects "once" as the default. This runs repeatClickListener, so it must follow the view
        // lookups above. The edit path may change it later in populateFields.
        onceCheck.performClick();
        syncCalendarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Calendar permission is requested with code 100. The box stays unchecked
                    // until onActivityResult or onRequestPermissionsResult checks it again once
                    // the permission is granted.
                    if (!PermissionUtils.checkCalendarPermission(ScheduleActivity.this, 100, coordinatorLayout)) {
                        syncCalendarCheck.setChecked(false);
                    }
                }
            }
        });
    }

    void populateFields() {
        agendaEdit.setText(agenda);
        // scheduleType values are "0" once, "1" weekly, "2" daily and "100" cancelled, matching
        // repeatType and cancelSchedule.
        switch (groupCall.scheduleType) {
            case "0": {
                onceCheck.performClick();
                try {
                    // A 12-hour pattern with an AM/PM marker. Locale.US lets the marker parse
                    // whatever the device language is.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                    // An empty startDateTime counts as the current moment.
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
                repeatCheck.performClick();
                // A weekly type with no stored days is shown as daily.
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

        // Cancelled schedules keep the defaults set in initViews.
        if (!groupCall.scheduleType.equals("100")) {
            try {
                startDate = AppUtils.parseDateTime(groupCall.startDateTime);
                dateButton.setText(AppUtils.formatDate(startDate));
                fromText.setText(AppUtils.formatTime(startDate));
                startTime = AppUtils.parseTime(AppUtils.formatTime(startDate));
                endDate = AppUtils.parseDateTime(groupCall.endDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // The end date takes the start's hour and minute with seconds cleared, so the two
                // differ by whole days.
                calendar.set(Calendar.HOUR_OF_DAY, startDate.getHours());
                calendar.set(Calendar.MINUTE, startDate.getMinutes());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                endDate = calendar.getTime();
                endDateButton.setText(AppUtils.formatDate(endDate));
                // An empty stored end time makes the end equal the start, and validateSchedule
                // rejects that until the end time is changed.
                if (groupCall.endTime.equals("")) {
                    endTime = AppUtils.parseTime(AppUtils.formatTime(startDate));
                } else {
                    endTime = AppUtils.parseTime(groupCall.endTime);
                }
                toText.setText(AppUtils.formatTime(endTime));
                if (groupCall.calendarSynced != null && groupCall.calendarSynced.equals("1")) {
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
            // Daily and weekly act as a pair: clicking one clears the one selected before.
            // selectedDayView is null until the first click.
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
            if (weeklyCheck.isChecked()) {
                weeklyLayout.setVisibility(View.VISIBLE);
                // Each time weekly is selected, the day chips are rebuilt, which clears any days
                // chosen so far.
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
            // Once and repeat are paired the same way through selectedRepeatView.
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
                // New schedules default to weekly when switched to repeat, and so do edits of a
                // once or cancelled schedule. An existing repeat schedule is left for
                // populateFields to set to daily or weekly.
                if (fromSource == null || (fromSource != null && fromSource.equalsIgnoreCase("quickcallhistory"))) {
                    weeklyCheck.performClick();
                } else if (groupCall.scheduleType.equals("0") || groupCall.scheduleType.equals("100")) {
                    weeklyCheck.performClick();
                }
                // After weeklyCheck.performClick above, the chips may be built a second time here.
                // Each build clears selectedDays, and firstLoad is already false, so the stored
                // week days are not applied again.
                if (weeklyCheck.isChecked()) {
                    weeklyLayout.setVisibility(View.VISIBLE);
                    buildDayChips();
                } else {
                    weeklyLayout.setVisibility(View.GONE);
                }
                endsOnLayout.setVisibility(View.VISIBLE);
            } else {
                endsOnLayout.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);
                weeklyLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds seven day chips, Sunday first, and a parallel selectedDays list of flags. This order
     * must match the names in selectedDaysString.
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
                // The tag is the chip's index, 0 for Sunday up to 6 for Saturday. A click toggles
                // its flag and its colour.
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
            selectedDays.add(false);
            weekDaysLayout.addView(customTextView);
            // Runs only on the first build for an edit-style entry, so the stored week days are
            // applied once. Each chip's flag is added just before this check, so
            // selectedDays.size() equals the chip's index plus one: "Sunday" matches size 1 and
            // "Saturday" size 7. For weekDays "Monday,Friday" the second and sixth chips are
            // clicked. Names must match exactly and unknown names are ignored. A name listed twice
            // is clicked twice and ends up unselected.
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
        // From here on, chips start unselected.
        firstLoad = false;
    }

    // from time selection clicked
    TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Built on today's date and reduced to a time of day through the formatTime/parseTime
            // round trip. endTime is built the same way, so validateSchedule compares like values.
            startTime = AppUtils.parseTime(AppUtils.formatTime(calendar.getTime()));
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            // Calendar is lenient, so minute + 30 may pass 59 and roll into the next hour: 10:45
            // gives MINUTE 75, which becomes 11:15. Picking a start time always resets the end
            // time to 30 minutes later.
            calendar.set(Calendar.MINUTE, (minute + 30));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = AppUtils.parseTime(AppUtils.formatTime(calendar.getTime()));
            fromText.setText(AppUtils.formatTime(startTime));
            toText.setText(AppUtils.formatTime(endTime));
        }
    };

    //   to time selection clicked
    TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = AppUtils.parseTime(AppUtils.formatTime(calendar.getTime()));
            toText.setText(AppUtils.formatTime(calendar.getTime()));
        }
    };

    //   start date selection clicked
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based. It is raised by one for the padded strings and
            // lowered again below, so Calendar.set gets the zero-based value.
            ++monthOfYear;
            String strDate = "" + dayOfMonth;
            String strMonth = "" + monthOfYear;
            if (dayOfMonth < 10)
                strDate = "0" + dayOfMonth;
            if (monthOfYear < 10)
                strMonth = "0" + monthOfYear;
            Calendar calendar = Calendar.getInstance();
            // Only year, month and day are set, so the hour and minute stay at the current time.
            calendar.set(year, --monthOfYear, dayOfMonth);
            startDate = calendar.getTime();
            // Keeps the end date at least one day after the start. Moving the start to the 20th
            // while the end is the 18th makes the end the 21st.
            if (AppUtils.daysBetween(startDate, endDate) < 1) {
                endDate = AppUtils.addDays(startDate, 1);
            }
            endDateButton.setText(AppUtils.formatDate(endDate));
            dateButton.setText(AppUtils.formatDate(startDate));
        }
    };
    //   end date selection clicked
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            ++monthOfYear;
            String strDate = "" + dayOfMonth;
            String strMonth = "" + monthOfYear;
            if (dayOfMonth < 10)
                strDate = "0" + dayOfMonth;
            if (monthOfYear < 10)
                strMonth = "0" + monthOfYear;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, --monthOfYear, dayOfMonth);
            // Not checked against the start here; validateSchedule checks this for weekly
            // schedules only.
            endDate = calendar.getTime();
            endDateButton.setText(AppUtils.formatDate(endDate));
        }
    };

    boolean validateSchedule() {
        boolean valid = false;
        // Weekly schedules need at least one chosen day and an end date at least one day after the
        // start. Daily and once schedules skip both checks.
        if (repeatType().equals("1")) {
            if (selectedDaysString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select at least on week day.", Toast.LENGTH_SHORT).show();
                return valid;
            }

            if (AppUtils.daysBetween(AppUtils.dateOnly(startDate), AppUtils.dateOnly(endDate)) < 1) {
                Toast.makeText(getApplicationContext(), "End on must be greater than starts on", Toast.LENGTH_SHORT).show();
                return valid;
            }
        }

        if (repeatType().equals("0")) {
            try {
                SimpleDateFormat mobileFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa", Locale.US);
                Date currentDate = new Date();
                // Re-reads the date and time from the button labels, not from startDate, so
                // formatDate and formatTime must produce text this pattern accepts. Locale.US
                // keeps the month abbreviations and the AM/PM marker in English. If parsing fails,
                // the exception is caught and the lead-time check is skipped.
                Date startDate = mobileFormat.parse(dateButton.getText().toString() + " " + fromText.getText().toString());
                long milliseconds = startDate.getTime() - currentDate.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
                // Allows one minute of slack below the configured lead. With minScheduleMinutes
                // 30, a start 29 minutes away passes and 28 fails. toMinutes truncates, so 28
                // minutes 59 seconds counts as 28.
                if (minutes < (minScheduleMinutes - 1)) {
                    Toast.makeText(getApplicationContext(), "Please select " + minScheduleMinutes + " min from now.", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Applies to every repeat type: the end time of day must be at least one whole minute
        // after the start time of day.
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
        // Dismisses any open loader first so only one is shown.
        AppUtils.dismissLoader();
        if (repeatFlag.equals("1"))
            AppUtils.showLoader(this, getResources().getString(R.string.scheduling_loader));
        else
            AppUtils.showLoader(this, getResources().getString(R.string.scheduleedit_loader));
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissLoader();
                Log.d("Success Response: ", "" + response.toString());
                try {
                    GroupCall myGrpTalk = null;
                    if (response != null) {
                        ResponseParser parser = new ResponseParser();
                        database.openDatabase();
                        scheduleList = parser.parseScheduleResponse(response, database, true);
                        myGrpTalk = parser.groupCall;
                        database.closeDatabase();
                        resultStatus = parser.status;
                        resultMessage = parser.message;
                        errorMessage = parser.errorMessage;
                    }
                    if (resultStatus != null) {
                        if (resultStatus.equalsIgnoreCase("true")) {
                            if (scheduleList != null) {
                                if (scheduleList.size() <= 0) {
                                    // Success needs a true status, an empty scheduleList and an
                                    // empty errorMessage. A non-empty errorMessage is shown in a
                                    // dialog that leads home.
                                    if (errorMessage.equals("")) {
                                        //add or modify or delete calandar
                                        /**
                                         * if sync is checked, calander sync logic
                                         * if previously not synced, then add calander and mark synced
                                         * if previously synced, modify calander and mark synced
                                         * */

                                        if (repeatFlag.equals("2")) {
                                            // Edit responses take the locally known sync flag, so
                                            // addCalendarEvent can tell whether to replace an
                                            // existing event or insert a new one.
                                            myGrpTalk.calendarSynced = groupCall.calendarSynced;
                                        }

                                        if (myGrpTalk != null && syncCalendarCheck.isChecked()) {
                                            // If calendar permission is missing, it is requested
                                            // with code 101. The result in
                                            // onRequestPermissionsResult only goes home and adds
                                            // no event. The schedule itself is already saved at
                                            // this point.
                                            if (PermissionUtils.checkCalendarPermission(ScheduleActivity.this, 101, coordinatorLayout))
                                                addCalendarEvent(myGrpTalk, repeatFlag);
                                        } else
                                        /**
                                         * if sync is not checked
                                         * if previously synced, delete calander and mark not synced
                                         * else nothing
                                         * */
                                        if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                                            if (myGrpTalk.calendarSynced != null && myGrpTalk.calendarSynced.equals("1")) {
                                                //  delete calander
                                                if (groupCall.groupCallId != null)
                                                    AppUtils.deleteCalendarEvent(!myGrpTalk.groupCallId.equals("") ? Integer.parseInt(myGrpTalk.groupCallId) : 0, getApplicationContext());
                                                // Marks the call passed in to this screen as not
                                                // synced, not the one from the response.
                                                database.openDatabase();
                                                groupCall.calendarSynced = "0";
                                                database.saveGroupCall(groupCall);
                                                database.closeDatabase();
                                            }
                                        }

                                        // on success open the call details or the home screen
                                        if (repeatFlag.equals("1")) {
                                            Intent intent = new Intent(ScheduleActivity.this, GrpCallDetailActivity.class);
                                            intent.putExtra("grpcall", myGrpTalk);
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
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageDialog dialog = new MessageDialog(ScheduleActivity.this, 1, coordinatorLayout)
                                                        .setMessage(errorMessage).setPositiveText("Ok").setPositiveListener(new MessageDialog.DialogButtonListener() {
                                                    @Override
                                                    public void onButtonClick(MessageDialog dialogg) {
                                                        dialogg.dismiss();
                                                        Intent intent = new Intent(ScheduleActivity.this, HomeActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        finish();
                                                        startActivity(intent);
                                                    }
                                                });
                                                // Not cancelable, so the only way out is Ok, which
                                                // finishes this screen and goes home.
                                                dialog.setCancelable(false);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            new MessageDialog(ScheduleActivity.this, 1, coordinatorLayout).setMessage(resultMessage).setPositiveText("ok").setPositiveListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        // When no status was parsed, the literal body "unauthorized" triggers the
                        // session handling. Anything else shows a generic error or a no-internet
                        // message.
                        if (response.equalsIgnoreCase("unauthorized")) {
                            AppUtils.handleUnauthorized(ScheduleActivity.this, database, coordinatorLayout);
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
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissLoader();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    // 401 is handled as an expired session and 403 through the "StatusMessage"
                    // header. Any other HTTP status, or no response at all, opens ErrorActivity
                    // with request code 404, and its result retries the submit in
                    // onActivityResult.
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(ScheduleActivity.this, database, coordinatorLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> mapError = error.networkResponse.headers;
                        if (mapError != null) {
                            AppUtils.handleForbidden(ScheduleActivity.this, coordinatorLayout, mapError.get("StatusMessage"), user.accessToken, getResources().getString(R.string.version_name), requestQueue);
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
            ArrayList<ContactEntry> scheduledUsers = new ArrayList<>();
            // addAll copies references, so setting selected below also marks the ContactEntry
            // objects held in members.
            scheduledUsers.addAll(members);
            for (ContactEntry members : scheduledUsers) {
                members.selected = "true";
            }
            boolean isReadCallLoaPermissionGranted = (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
            // Whether READ_CALL_LOG is granted is passed on to prepareMembers.
            scheduledUsers = AppUtils.prepareMembers(scheduledUsers, getApplicationContext(), isReadCallLoaPermissionGranted);
            if (repeatFlag.equals("1")) {
                // The server receives the dates and times as shown on the buttons, so the labels,
                // not the Date fields, are what gets saved. A new UUID is made on every call,
                // retries included.
                ApiClient.createSchedule(title, AppUtils.formatServerDate(dateButton.getText().toString()), fromText.getText().toString(), "0",
                        repeatType, repeatDays, "" + minScheduleMinutes, agendaEdit.getText().toString(), scheduledUsers, user.accessToken,
                        String.valueOf(uuid), getResources().getString(R.string.version_name), "", "0",
                        "0", "0", groupCall != null ? groupCall.groupCallId : "0", requestQueue, successListener, errorListener, AppUtils.formatServerDate(endDateButton.getText().toString()), toText.getText().toString());
            } else {
                // Edits send members as given, not the list passed through prepareMembers.
                ApiClient.editSchedule(title, AppUtils.formatServerDate(dateButton.getText().toString()), fromText.getText().toString(), groupCall.callMode,
                        repeatType, repeatDays, "" + minScheduleMinutes, agendaEdit.getText().toString(), members, user.accessToken,
                        String.valueOf(uuid), groupCall.groupCallId, getResources().getString(R.string.version_name), "", groupCall.optionFlag, groupCall.settingFlag, groupCall.featureFlag, requestQueue, successListener, errorListener, AppUtils.formatServerDate(endDateButton.getText().toString()), toText.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cancel scheduled grptalk
    public void cancelSchedule(final GroupCall group) {
        AppUtils.dismissLoader();
        AppUtils.showLoader(this, getResources().getString(R.string.canceling_grptalk_loader));
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissLoader();
                try {
                    if (response != null) {
                        ResponseParser parser = new ResponseParser();
                        parser.parseCancelResponse(response);
                        resultStatus = parser.status;
                        resultMessage = parser.message;
                        String responseMessage = parser.statusDetail;
                    }
                    if (resultStatus != null) {
                        if (resultStatus.equalsIgnoreCase("true")) {
                            // Both callers pass groupCall as group, so the field and the parameter
                            // hold the same sync state here.
                            if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                                if (groupCall.calendarSynced != null && groupCall.calendarSynced.equals("1")) {
                                    //  delete calander
                                    if (groupCall.groupCallId != null)
                                        AppUtils.deleteCalendarEvent(!groupCall.groupCallId.equals("") ? Integer.parseInt(groupCall.groupCallId) : 0, getApplicationContext());
                                }
                            }

                            // cancel
                            group.scheduleType = "100";
                            group.scheduleDetail = "";
                            group.calendarSynced = "0";
                            database.openDatabase();
                            database.saveGroupCall(group);
                            database.closeDatabase();
                            Intent intent = new Intent(ScheduleActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
                        } else if (resultStatus.equalsIgnoreCase("false")) {
                            new MessageDialog(ScheduleActivity.this, 1, coordinatorLayout).setPositiveText("Ok").setMessage(resultMessage).setPositiveListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } else {
                        if (response.equalsIgnoreCase("unauthorized")) {
                            AppUtils.handleUnauthorized(ScheduleActivity.this, database, coordinatorLayout);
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
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissLoader();
                error.printStackTrace();
                error.getStackTrace();
                if (error.networkResponse != null) {
                    Log.d("Error Response code: ", "" + error.networkResponse.statusCode);
                    if (error.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(ScheduleActivity.this, database, coordinatorLayout);
                    } else if (error.networkResponse.statusCode == 403) {
                        Map<String, String> mapError = error.networkResponse.headers;
                        if (mapError != null) {
                            AppUtils.handleForbidden(ScheduleActivity.this, coordinatorLayout, mapError.get("StatusMessage"), user.accessToken, getResources().getString(R.string.version_name), requestQueue);
                        }
                    } else {
                        // Same handling as the submit error path, but request code 405 makes
                        // onActivityResult retry the cancel.
                        startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 405);
                    }
                } else {
                    startActivityForResult(new Intent(ScheduleActivity.this, ErrorActivity.class).putExtra("Name", "Schedule"), 405);
                }
            }
        };
        ApiClient.cancelSchedule(group.groupCallId, user.accessToken, getResources().getString(R.string.version_name), requestQueue, successListener, errorListener);
    }

    /**
     * get repeat type
     */
    String repeatType() {
        // Returns an empty string when repeat is on but neither daily nor weekly is chosen.
        // validateSchedule then applies only the end-time check.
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
        return repeatType;
    }

    /**
     * repeat days
     */
    String selectedDaysString() {
        // Joins the chosen names in Sunday-to-Saturday order, so flags set for chips 1 and 5 give
        // "Monday,Friday". Empty before the chips are built or when no day is chosen.
        String selectedDaysString = "";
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
                // Drops the trailing comma.
                selectedDaysString = selectedDaysString.substring(0, selectedDaysString.length() - 1);
            }
        }
        return selectedDaysString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                // Same as the permission result for code 100: the box follows whether
                // READ_CALENDAR is now granted.
                syncCalendarCheck.setChecked(true);
            } else {
                syncCalendarCheck.setChecked(false);
            }
        } else if (requestCode == 404)
            submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") ? "1" : "2"), repeatType(), selectedDaysString());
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
                submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") ? "1" : "2"), repeatType(), selectedDaysString());
                break;
            }
            case 100: {
                // Code 100 comes from the sync checkbox. After the dialog, the box follows the
                // actual permission state.
                if ((ContextCompat.checkSelfPermission(ScheduleActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
                    syncCalendarCheck.setChecked(true);
                } else {
                    syncCalendarCheck.setChecked(false);
                }
                break;
            }
            case 101: {
                // Code 101 comes from the calendar request made after a successful save in
                // submitSchedule. The schedule is already stored, so whatever the answer, the
                // screen goes home.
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
                startTime = AppUtils.parseTime(fromText.getText().toString());
                // Seeds the picker with the time currently shown.
                fromDialog.a(startTime.getHours(), startTime.getMinutes());
                fromDialog.show(getFragmentManager(), "Timepickerdialog");
                break;
            }
            case R.id.btnTo: {
                TimePickerDialog toDialog = TimePickerDialog.newInstance(toTimeListener, false);
                endTime = AppUtils.parseTime(toText.getText().toString());
                // Seeds the picker with the end time currently shown.
                toDialog.a(endTime.getHours(), endTime.getMinutes());
                toDialog.show(getFragmentManager(), "Timepickerdialog");
                break;
            }
            case R.id.btnDateSelection: {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                DatePickerDialog dpd = DatePickerDialog.newInstance(startDateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dpd.a(Calendar.getInstance());
                dpd.show(getFragmentManager(), "Datepickerdialog");
                break;
            }
            case R.id.btnEndDateSelection: {
                Calendar cal = Calendar.getInstance();
                // The end picker always opens one day after the start, not at the current end
                // date.
                cal.setTime(startDate);
                cal.add(Calendar.DATE, 1);
                DatePickerDialog dpd = DatePickerDialog.newInstance(endDateListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dpd.a(cal);
                dpd.show(getFragmentManager(), "Datepickerdialog");
                break;
            }
            case R.id.btnDeleteSchedule: {
                // The positive button, labelled "Cancel", cancels the schedule; "Back" only closes
                // the dialog.
                new MessageDialog(this, 2, coordinatorLayout).setPositiveText("Cancel").setMessage("Are you sure! You want to cancel  scheduled grptalk?").setPositiveListener(new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onButtonClick(MessageDialog dialog) {
                        dialog.dismiss();
                        cancelSchedule(groupCall); // group cancel
                    }
                }).setNegativeText("Back").setNegativeListener(new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onButtonClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            }
            case R.id.btnDone: {
                Bundle bundle = new Bundle();
                analytics.logEvent("Creategrp_schedule_done", bundle);
                boolean isValid = validateSchedule();
                if (isValid) {
                    // "1" creates a schedule (no "from", "quickcallhistory" or
                    // "Creategrp_summary_schedule"); "2" edits an existing one.
                    submitSchedule(fromSource == null ? "1" : (fromSource.equalsIgnoreCase("quickcallhistory") || fromSource.equalsIgnoreCase("Creategrp_summary_schedule") ? "1" : "2"), repeatType(), selectedDaysString());
                }
                break;
            }
        }
    }

    /**
     * add calender event
     */

    void addCalendarEvent(GroupCall group, String repeatFlag) {
        // The calendar event starts 20 minutes after the call and has zero length, so a 10:00 call
        // gives an event at 10:20.
        Calendar insterTime = Calendar.getInstance();
        insterTime.setTime(AppUtils.parseDateTime(group.startDateTime));
        insterTime.add(Calendar.MINUTE, 20);
        insterTime.getTime();
        String repeatDays = "";
        // Daily schedules repeat on all seven days. Otherwise the days come from weekDays, which
        // gives "" for a once schedule with no days.
        if (group.scheduleType.equals("2"))
            repeatDays = "SU,MO,TU,WE,TH,FR,SA";
        else
            repeatDays = weekdaysToRule(group.weekDays);

        // All three branches insert an event and store calendarSynced "1". They differ only in
        // whether an old event is removed first. groupCallId must be numeric for parseInt.
        if (repeatFlag.equals("1")) {
            // new schedule
            AppUtils.insertCalendarEvent(getApplicationContext(), group.title, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupCallId), repeatDays, group.description);
            // mark the call as synced

            database.openDatabase();
            group.calendarSynced = "1";
            database.saveGroupCall(group);
            database.closeDatabase();

        } else if (group.calendarSynced != null && group.calendarSynced.equals("1")) {
            // edited call that was synced: replace its event
            AppUtils.deleteCalendarEvent(!group.groupCallId.equals("") ? Integer.parseInt(group.groupCallId) : 0, getApplicationContext());
            // The old event is deleted before the insert, so an edited call keeps a single event.
            AppUtils.insertCalendarEvent(getApplicationContext(), group.title, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupCallId), repeatDays, group.description);
            // mark the call as synced

            database.openDatabase();
            group.calendarSynced = "1";
            database.saveGroupCall(group);
            database.closeDatabase();



        } else {

            // edited call that was not synced yet
            AppUtils.insertCalendarEvent(getApplicationContext(), group.title, insterTime.getTimeInMillis(), insterTime.getTimeInMillis(), Integer.parseInt(group.groupCallId), repeatDays, group.description);
            // mark the call as synced

            database.openDatabase();
            group.calendarSynced = "1";
            database.saveGroupCall(group);
            database.closeDatabase();

        }
    }

    /**
     * Converts comma separated weekday names to calendar rule day codes.
     */

    String weekdaysToRule(String daysStr) {
        // Day names map to two-letter codes, so "Monday,Friday" gives "MO,FR". Unknown names are
        // skipped, and an empty input returns "".
        String days = "";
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
        if (days.length() > 0) {
            days = days.substring(0, days.length() - 1);
        }
        return days;
    }

}
