/*
 * Shows an analytics screen with four tabs; for the selected tab it builds a fresh fragment each
 * time the tab or the reporting period changes. The period lives in the public fromDate and toDate
 * strings, formatted as yyyy-MM-dd. onCreate sets them to seven days back through today, and later
 * the period popup or the custom range dialog overwrites them before calling showFragmentForTab
 * again. Each press of the filter button rebuilds the popup and its PeriodSelectAdapter with this
 * activity as listener, so picks arrive in onPeriodSelected. The account is read once from
 * SessionManager, and balances come from it and from default shared preferences.
 */
package com.zentador.grptalk.activities;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mobile.android.grptalk.R;
import com.ptrstovka.calendarview2.CalendarView2;
import com.ptrstovka.calendarview2.q;
import com.ptrstovka.calendarview2.s;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.adapters.PeriodSelectAdapter;
import com.zentador.grptalk.database.SessionManager;
import com.zentador.grptalk.fragments.CallsFragment;
import com.zentador.grptalk.fragments.MembersFragment;
import com.zentador.grptalk.fragments.RechargeFragment;
import com.zentador.grptalk.fragments.SummaryFragment;
import com.zentador.grptalk.models.UserAccount;
import com.zentador.grptalk.utils.ConnectionChecker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*** AnalyticsActicity is to show summary, calls, members and recharge information for the selected period

 extends {@link AppCompatActivity} methods
 implements {@link View.OnClickListener} onclick methods
 implementes {@link com.zentador.grptalk.adapters.PeriodSelectAdapter.PeriodSelectListener} for listner methods

 the selected period is kept as from and to dates,
 applying fragment tabs in front of userinterface this tabs havinng four windows like summary,calls,members and recharge when user selecting any tab that tab's fragment is shown in the container.
 ***/

public class AnalyticsActicity extends AppCompatActivity implements View.OnClickListener, PeriodSelectAdapter.PeriodSelectListener {
    //variable and obejet declaration
    public RequestQueue requestQueue;
    public ConnectionChecker networkHelper;
    SessionManager dbHelper;
    /**
     * Read once from SessionManager in onCreate; updateBalances reads its currentBalance, so it
     * must be loaded before that call.
     */
    public UserAccount userInfo;

    /**
     * Filled only by updateBalances: the balance from userInfo, the limit from the MaxConcurrency
     * preference.
     */
    TextView balanceText, limitText;
    //todate and fromdate
    public String toDate, fromDate;
    //filter
    ImageView backButton, filterButton;
    /**
     * Its selected position, 0 to 3, decides which fragment class showFragmentForTab builds.
     */
    public TabLayout tabLayout;
    FrameLayout fragmentContainer;
    /**
     * The fragment last handed to a transaction in showFragmentForTab; null until that method
     * first runs.
     */
    Fragment currentFragment;

    /**
     * Replaced on every filter-button press and null before the first one, which is why
     * onPeriodSelected and onClick check it before dismissing.
     */
    Dialog filterDialog;
    RecyclerView popupList;
    PeriodSelectAdapter adapter;
    /**
     * Index of the last chosen period: 0 sets both dates to today, 1 goes one day back, 2 seven
     * days back, 3 thirty days back, and 4 opens the custom range dialog. It starts at 2 to match
     * the seven-day range set in onCreate.
     */
    public int selectedPeriod = 2;
    CalendarView2 calendarView;
    /**
     * singleDate holds the last day tapped in the range dialog, already formatted by formatDate.
     */
    public String singleDate = "", selectedRange = "";
    /**
     * Fallback passed to getString for the limit when no MaxConcurrency value is stored.
     */
    String defaultLimit;

    //Dsate formatting
    public static String formatDate(Date date) {
        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale is. If
        // formatting throws, the stack trace is printed and the empty string is returned.
        String dateString = "";
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateString = dateFormatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }
    // initialzing tf layout xml objects in java class
    private void initViews() {
        // Must run after setContentView, because every lookup reads the inflated layout. Both
        // image buttons route their clicks to onClick in this class.
        backButton = (ImageView) findViewById(R.id.imgback);
        backButton.setOnClickListener(this);

        filterButton = (ImageView) findViewById(R.id.imgfilter);
        filterButton.setOnClickListener(this);

        balanceText = (TextView) findViewById(R.id.txt_current_balance);
        limitText = (TextView) findViewById(R.id.txt_available_member_limit);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // showFragmentForTab treats positions 0 to 3 as Summary, Calls, Members and Recharge, the
        // same order as these labels, so reordering one side means reordering the other.
        tabLayout.a(tabLayout.newTab().a("Summary"));
        tabLayout.a(tabLayout.newTab().a("Calls"));
        tabLayout.a(tabLayout.newTab().a("Members"));
        tabLayout.a(tabLayout.newTab().a("Recharge"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Only the first callback of this listener does anything, rebuilding the fragment through
        // showFragmentForTab; the other two are empty.
        tabLayout.a(new TabLayout.OnTabSelectedListener() {
            @Override
            public void a(TabLayout.Tab tab) {
                showFragmentForTab();
            }

            @Override
            public void b(TabLayout.Tab tab) {

            }

            @Override
            public void c(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public void onPeriodSelected(int selectedIndex) {

        // Choosing the current fixed period again only closes the popup, so no fragment is
        // rebuilt; the custom range always reopens its dialog.
        if (selectedIndex != selectedPeriod || selectedIndex == 4) {
            // Each fixed period passes a signed day offset to the setters and then rebuilds the
            // current tab's fragment at once. For example, case 3 gives fromDate thirty days back
            // and toDate today.
            switch (selectedIndex) {
                case 0:
                    setFromDaysAgo(0);
                    setToDaysAgo(0);
                    showFragmentForTab();
                    break;

                case 1:
                    setFromDaysAgo(-1);
                    setToDaysAgo(0);
                    showFragmentForTab();
                    break;

                case 2:
                    setFromDaysAgo(-7);
                    setToDaysAgo(0);
                    showFragmentForTab();
                    break;

                case 3:
                    setFromDaysAgo(-30);
                    setToDaysAgo(0);
                    showFragmentForTab();
                    break;

                // The custom range changes no dates here. The calendar listeners write them as
                // soon as the user taps, and the fragment is rebuilt only by the dialog's Set
                // button.
                case 4:
                    showDateRangeDialog();
                    break;

                // An unknown index changes no dates, but it is still stored as selectedPeriod
                // below.
                default:
                    break;


            }

            if (filterDialog != null && filterDialog.isShowing())
                filterDialog.dismiss();
            // Stored after the switch so the next call can compare against it. Storing 4 never
            // blocks reopening the dialog, because the check above lets 4 through every time.
            selectedPeriod = selectedIndex;

            adapter.g();
        } else {
            if (filterDialog != null && filterDialog.isShowing())
                filterDialog.dismiss();
        }
    }

    /**
     * Shifts the current moment by a signed number of days through Calendar, which rolls across
     * month and year ends and keeps the time of day. For example, -30 gives the same clock time
     * thirty calendar days earlier. If Calendar throws, the unshifted current date is returned.
     */
    public Date getDateOffset(int days) {

        Date date = new Date();

        try {

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, days);

            date = cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Callers pass a negative value to go back, for example -7 for a week ago. A positive value
     * would move forward.
     */
    void setFromDaysAgo(int value) {

        fromDate = formatDate(getDateOffset(value));
    }

    void setToDaysAgo(int value) {
        toDate = formatDate(getDateOffset(value));

    }
    //balances updating
    public void updateBalances() {
        balanceText.setText(userInfo.currentBalance);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        limitText.setText(preferences.getString("MaxConcurrency", defaultLimit));
    }
    //filterdialog used for the popup dialog box listing the periods
    public void showFilterPopup() {


        // Builds the dialog but does not show it. onClick next calls initAdapter, which needs the
        // popupList found here, and only then shows the dialog.
        filterDialog = new Dialog(AnalyticsActicity.this);
        filterDialog.setContentView(R.layout.popup);
        WindowManager.LayoutParams wmlp = filterDialog.getWindow().getAttributes();
        // Pins the popup to the top-right corner and moves it down 100 pixels. The params object
        // from getAttributes is edited directly.
        wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
        wmlp.y = 100;
        popupList = (RecyclerView) filterDialog.findViewById(R.id.rcycliniclist);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        popupList.setLayoutManager(llm);
        popupList.setItemAnimator(new DefaultItemAnimator());

    }
    //calling PeriodSelectAdapter to get the selected adapter items
    public void initAdapter() {
        // Must follow showFilterPopup, because popupList comes from the dialog built there. A new
        // adapter is made each time the popup opens.
        adapter = new PeriodSelectAdapter(this, this);
        popupList.setAdapter(adapter);
    }
    /**
     * Opens a new, title-less dialog on each call. The dialog cannot be closed by touching outside
     * it, so Close or Set must be used.
     */
    public void showDateRangeDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rating_alert);
        final EditText fromDateField = (EditText) dialog.findViewById(R.id.edtfromdate);
        final EditText toDateField = (EditText) dialog.findViewById(R.id.edttodate);
        final Button closeButton = (Button) dialog.findViewById(R.id.btnclose);//ok and cancel buttons

        final Button setButton = (Button) dialog.findViewById(R.id.btnset);//ok and cancel buttons

        calendarView = (CalendarView2) dialog.findViewById(R.id.calendar);

        // selectable range is the last 90 days
        long curTime = System.currentTimeMillis(), pastTime = curTime - (86400000L * 90);

        // pastTime is 90 × 86,400,000 = 7,776,000,000 ms before now. That exceeds the int range,
        // so the L suffix on the day length is needed.
        com.ptrstovka.calendarview2.b_2 pastDay = com.ptrstovka.calendarview2.b_2.a(new Date(pastTime)), currentDay = com.ptrstovka.calendarview2.b_2.a(new Date(curTime));

        calendarView.i().a().a(pastDay).b(currentDay).a();

        calendarView.setSelectionMode(3);
        calendarView.setSelectionColor(Color.parseColor("#FFFF8800"));
        calendarView.setOnDateChangedListener(new q() {
            @Override
            public void a(CalendarView2 widget, com.ptrstovka.calendarview2.b_2 date, boolean selected) {

                // A single tap fills singleDate and the from field, and sets fromDate and toDate
                // to that one day.
                singleDate = formatDate(date.e());
                fromDate = singleDate;
                toDate = singleDate;

                fromDateField.setText(singleDate);
                setButton.setBackgroundResource(R.drawable.btn_filterwithgradient);

            }
        });

        calendarView.setOnRangeSelectedListener(new s() {
            @Override
            public void a(CalendarView2 widget, List<com.ptrstovka.calendarview2.b_2> dates) {


                // The first and last entries of the list become the bounds, so a one-day list
                // gives equal fromDate and toDate. Both fields and the Set button's look are
                // updated together.
                fromDate = formatDate(dates.get(0).e());

                toDate = formatDate(dates.get(dates.size() - 1).e());

                fromDateField.setText(fromDate);

                toDateField.setText(toDate);
                setButton.setBackgroundResource(R.drawable.btn_filterwithgradient);
            }
        });
        //close button method
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dismisses without restoring the old dates, so any tap already made stays
                // in fromDate and toDate for the next fragment build.
                dialog.dismiss();
            }
        });
        //set button method
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds before dismissing, using whatever the calendar listeners last wrote
                // into fromDate and toDate.
                showFragmentForTab();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    //on click method for menu icons like filter and back buttons
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imgback:
                onBackPressed();
                break;

            case R.id.imgfilter:

                // The previous popup is dismissed before filterDialog is replaced, so no earlier
                // instance is left on screen.
                if (filterDialog != null)
                    filterDialog.dismiss();

                // The order matters: showFilterPopup creates popupList, initAdapter attaches an
                // adapter to it, and only then is the dialog shown.
                showFilterPopup();
                initAdapter();

                filterDialog.show();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_acticity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        networkHelper = new ConnectionChecker(getApplicationContext());

        // The session store is opened, read and closed before any view setup.
        dbHelper = new SessionManager(getApplicationContext());
        dbHelper.open();
        userInfo = dbHelper.getUserAccount();
        dbHelper.close();

        //calling the method of initviews
        initViews();

        // Must follow initViews, which finds the text views, and the account read above, which
        // sets userInfo.
        updateBalances();

        // The default period runs from seven days back through today, matching the starting value
        // 2 of selectedPeriod.
        setFromDaysAgo(-7);
        setToDaysAgo(0);

        showFragmentForTab();
    }

    /**
     * Each call builds a new fragment instance for the selected position, even when the same tab
     * is shown again. The previous fragment, then the new one with the container id, are passed to
     * the same transaction, which is then finished. A position outside 0 to 3, such as -1 from
     * getSelectedTabPosition when no tab is selected, builds nothing.
     */
    void showFragmentForTab() {
        if (tabLayout.getSelectedTabPosition() == 0) {
            SummaryFragment fragment = new SummaryFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null)
                transaction.a(currentFragment);

            // currentFragment is updated before the transaction finishes, so the next call hands
            // this instance to its own transaction.
            currentFragment = fragment;
            transaction.a(R.id.fragmentContainer, fragment);
            transaction.c();
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            CallsFragment fragment = new CallsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null)
                transaction.a(currentFragment);

            currentFragment = fragment;
            transaction.a(R.id.fragmentContainer, fragment);
            transaction.c();
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            MembersFragment fragment = new MembersFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null)
                transaction.a(currentFragment);

            currentFragment = fragment;
            transaction.a(R.id.fragmentContainer, fragment);
            transaction.c();
        } else if (tabLayout.getSelectedTabPosition() == 3) {
            RechargeFragment fragment = new RechargeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null)
                transaction.a(currentFragment);

            currentFragment = fragment;
            transaction.a(R.id.fragmentContainer, fragment);
            transaction.c();
        }
    }


}
