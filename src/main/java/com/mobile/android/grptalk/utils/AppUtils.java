/*
 * Gathers static helpers used across the app: date arithmetic, formatting and parsing,
 * phone-number clean-up, call-eligibility checks read from shared preferences, device calendar,
 * call-log and SMS queries, prompt dialogs and simple view animations. Calendar events are written
 * with their _ID set to the group id, so updateCalendarEvent and deleteCalendarEvent later reach
 * the same row through that id. One static ProgressDialog is shared: showProgress dismisses the
 * current one before making a new one, and dismissProgress closes whatever is stored. The dialog
 * helpers build ConfirmAlertDialog instances, and some of their buttons start another screen and
 * finish the calling activity.
 */
package com.mobile.android.grptalk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.InterfaceActivity;
import com.mobile.android.grptalk.activities.SignupActivity;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall.GroupCallDetails;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.purchase.InAppPurchaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Shared by showProgress, showDefaultProgress and dismissProgress; it holds the last dialog
     * shown and is not cleared after dismissal, so it stays non-null once set.
     */
    public static ProgressDialog progressDialog;
    public static String pendingMessage = "";

    public static int getLauncherIcon() {
        // Use regular icon for versions lower than 21
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_app_transperent
                : R.mipmap.ic_launcher;
    }

    /**
     * Parses totalMembers as a decimal int, so a null or non-numeric value throws
     * NumberFormatException.
     */
    public static int getUserPlanCode(GroupCallDetails groupCallDetails) {
        return Integer.parseInt(groupCallDetails.totalMembers);
    }

    /**
     * Counts whole 24-hour blocks between the two instants, truncating toward zero: 36 hours apart
     * gives 1, and an end before the start gives a negative count.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        long days = diff / (24 * 60 * 60 * 1000);
        long exindays = diff % (24 * 60 * 60 * 1000);

        return days;
    }

    /**
     * The checks run in order. A call whose getPlanStatus is "2" is always allowed. Otherwise,
     * when getPremiumStatusFlag gives "1", BonusMinutes must be above 0. Otherwise, for
     * BillingMode "PostPaid" (the default), UnblilledAmount must be at least 0 and below
     * CreditLimit minus MinimumBalance. Otherwise the user's balance must exceed MinimumBalance.
     * Postpaid example: with limit 500 and minimum 50, unbilled 420 passes because 420 < 450,
     * while 460 fails. Non-numeric preference values throw NumberFormatException. The pair carries
     * the result and the premium flag.
     */
    public static Pair<Boolean, String> checkCallEligibility(GroupCallDetails groupCallDetails, LoginResponse userInfo) {
        String premiumUser = AppUtils.getPremiumStatusFlag();
        boolean status = groupCallDetails != null && AppUtils.getPlanStatus(groupCallDetails).equalsIgnoreCase("2") ? true :
                premiumUser.equals("1") ? (Float.parseFloat(TelebuTalkApplication.getPreferences().getString("BonusMinutes", "0")) > 0)
                        : TelebuTalkApplication.getPreferences().getString("BillingMode", "PostPaid").equals("PostPaid") ?
                        Float.parseFloat("" + TelebuTalkApplication.getPreferences().getString("UnblilledAmount", "0")) < Float.parseFloat("" + TelebuTalkApplication.getPreferences().getString("CreditLimit", "0")) - Float.parseFloat(TelebuTalkApplication.getPreferences().getString("MinimumBalance", "0"))
                                && Float.parseFloat("" + TelebuTalkApplication.getPreferences().getString("UnblilledAmount", "0")) >= 0 :
                        (Float.parseFloat("" + userInfo.getUserBal())
                                > Float.parseFloat(TelebuTalkApplication.getPreferences().getString("MinimumBalance", "0")));

        return new Pair<>(status, premiumUser);
    }

    /**
     * Days 11, 12 and 13 return "th" before the last-digit switch is reached, so 12 gives "th"
     * while 22 gives "nd" and 31 gives "st".
     */
    private static String ordinalSuffix(int day) {
        if (day >= 11 && day <= 13) return "th";
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * The suffix is quoted in the pattern so letters such as "st" or "th" are copied literally
     * instead of being read as format fields. Day 3 yields a leading space, "3rd", the short month
     * name in the default locale and the four-digit year.
     */
    public static String formatDateWithOrdinal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String moth_date = AppUtils.ordinalSuffix(c.get(Calendar.DATE));
        SimpleDateFormat formatter = new SimpleDateFormat(" d'" + moth_date + "' MMM yyyy");
        return formatter.format(c.getTime());
    }

    /**
     * Only when verify is true, each member is checked and isLogged is turned from "true" to
     * "false" if the number appears in the call log or in an SMS address. Members are changed in
     * place and the same list is returned. isLogged must be non-null, and the queries need
     * call-log and SMS read permission or the resolver throws SecurityException.
     */
    public static ArrayList<Contact> verifyContactsInLogs(ArrayList<Contact> plannedGroupMembers, Context context, boolean verify) {

        if (verify) {
            for (Contact member : plannedGroupMembers) {

                String[] strFields = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME, CallLog.Calls._ID};

                // CONTENT_FILTER_URI matches call-log entries by the encoded number; the sort asks
                // for newest first.
                Uri uri = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(member.mobileNumber));

                Cursor cursor = context.getContentResolver().query(uri, strFields, null, null, CallLog.Calls._ID + " DESC");
                // The loop runs at most once because of the break, so it acts as a test for
                // whether any matching row exists.
                while (cursor != null && cursor.moveToNext()) {
                    Log.e("CallLog.Calls.CONTENT_FILTER_URI", member.mobileNumber + "," + member.isLogged);
                    if (member.isLogged.equalsIgnoreCase("true")) {
                        member.isLogged = "false";
                    }
                    break;
                }

                if (cursor != null) {
                    cursor.close();
                }

                //Create SMS URI
                Uri inboxURI = Uri.parse("content://sms/");

// List required columns
                String[] reqCols = new String[]{"_id", "address", "body"};

// Get Content Resolver object, which will deal with Content Provider
                ContentResolver cr = context.getContentResolver();

// Fetch SMS messages from the built-in Content Provider
                Cursor c = cr.query(inboxURI, reqCols, "address like ?", new String[]{"%" + member.mobileNumber}, null);
                // The LIKE pattern has a leading % only, so it matches addresses that end with the
                // number.
                if (c != null) {
                    // As with the call log, the break turns this loop into a test for at least one
                    // matching message.
                    while (c.moveToNext()) {
                        Log.e(inboxURI.toString(), member.mobileNumber + "," + member.isLogged);
                        if (member.isLogged.equalsIgnoreCase("true")) {
                            member.isLogged = "false";
                        }
                        break;
                    }

                    // Finally, Close the Cursor object
                    c.close();
                }
            }
        }
        return plannedGroupMembers;
    }

    /**
     * Calendar.add carries over into months and years, and a negative count moves backward.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Removes the event whose _ID equals the given id, which insertCalendarEvent sets to the group
     * id. The count of deleted rows is not checked.
     */
    public static void deleteCalendarEvent(int id, Context context) {
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long
                .parseLong(String.valueOf(id)));
        context.getContentResolver().delete(eventUri, null, null);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        //Find Current Focused Keyboard
        View v = activity.getCurrentFocus();

        //Make sure View is not null
        if (v == null)
            v = new View(activity);

        //Close Keyboard
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showInsufficientFundsDialog(final Activity activity, ViewGroup parentView) {
        // Recharge opens InAppPurchaseActivity with from=home and leaves this dialog open; only
        // the back listener dismisses it.
        final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(activity, 2, parentView)
                .setTitle("Insufficient funds").setOkText("Recharge").setExtraButtonText("Cancel").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        Intent intent = new Intent(activity, InAppPurchaseActivity.class);
                        intent.putExtra("from", "home");
                        activity.startActivity(intent);
                    }
                }).setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                    }
                });

        confirmAlertDialog.setCancelable(false);
        confirmAlertDialog.show();
    }

    /**
     * The message is the list's toString form, such as "[a, b]". Ok dismisses the dialog and then
     * shows the shared progress dialog.
     */
    public static void showListAndRetry(final Activity activity, ViewGroup parentView, final List<String> outallList, String message, String title) {

        String outList = new String(String.valueOf(outallList));
        final String progressMessage = message;
        final String progressTitle = title;
        final ConfirmAlertDialog confirmAlertDialog = new ConfirmAlertDialog(activity, 3, parentView)
                .setTitle("").setMessage(outallList.toString()).setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                    @Override
                    public void onAction(ConfirmAlertDialog dialog) {
                        dialog.dismiss();
                        showDefaultProgress(activity, progressMessage, progressTitle);
                    }
                });
        confirmAlertDialog.setCancelable(false);
        confirmAlertDialog.show();
    }


    public static void showDeactivatedDialog(final Activity activity, final DatabaseHelper databaseHelper, ViewGroup parentView) {
        // Ok dismisses the dialog, then reopens, deletes and closes the local database in that
        // order. After that it starts SignupActivity with CLEAR_TOP and finishes this activity.
        ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity, 3, parentView).setTitle("Your Account is deactivated").setMessage("\u2022 You must have activated your number on grpTalk on another device \n \u2022 There might be authentication problem with your device. In this case contact us at hello@support.example").setOkText("Ok").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
            @Override
            public void onAction(ConfirmAlertDialog confirmAlertDialog) {
                confirmAlertDialog.dismiss();
                databaseHelper.reopenDatabase();
                databaseHelper.deleteDatabaseFile(activity);
                databaseHelper.closeDatabase();

                Intent intent = new Intent(activity, SignupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                // Called right after startActivity and finish so the slide animation applies to
                // this screen switch.
                activity.overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);

            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Any dialog still showing is dismissed first, so only the newest is kept in the shared field.
     * The new dialog cannot be closed by the back key or by outside taps.
     */
    public static void showProgress(Activity activity, String message) {
        dismissProgress();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * The dialog text is always the fixed "Please wait...", shown through showProgress.
     */
    public static void showDefaultProgress(Activity activity, String message, String title) {
        dismissProgress();

        showProgress(activity, "Please wait...");
    }

    /**
     * Adds a one-off or weekly event to a device calendar, with the event's _ID set to group_id,
     * and attaches a reminder to it. recurance must be non-null; an empty string means no repeat
     * rule.
     */
    public static void insertCalendarEvent(Context context, String title, long start, long end, int group_id, String recurance, String owner_name) {
        ContentResolver cr = context.getContentResolver();
        TimeZone timeZone = TimeZone.getDefault();
        Cursor cursor;
        // Release string 8 and up use the com.android.calendar authority with the
        // calendar_displayName column; older releases use the calendar authority and displayname.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 8) {
            cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"), new String[]{
                    "_id", "calendar_displayName"
            }, null, null, null);

        } else {
            cursor = cr.query(Uri.parse("content://calendar/calendars"), new String[]{
                    "_id", "displayname"
            }, null, null, null);
        }


        // With no calendars on the device, nothing is inserted and the cursor is still closed
        // below.
        if (cursor.moveToFirst()) {
            String calName[] = new String[cursor.getCount()];
            int[] calId = new int[cursor.getCount()];
            for (int i = 0; i < calName.length; i++) {
                calId[i] = cursor.getInt(0);
                calName[i] = cursor.getString(1);
                cursor.moveToNext();
            }

            int calID = 0;

            // The last calendar whose display name passes isValidEmail wins. For example, a
            // holidays calendar followed by one named like an email address gives the second one's
            // id.
            for (int i = 0; i < calName.length; i++) {
                if (AppUtils.isValidEmail(calName[i])) {
                    calID = calId[i];
                }
            }

            // Falls back to the first calendar when no name passed the email check.
            if (calID == 0) {
                calID = calId[0];
            }


            ContentValues values = new ContentValues();
            values.put("calendar_id", calID);
            values.put("title", "grptalk-" + title);
            values.put("dtstart", start);
            values.put("hasAlarm", 1);
            values.put("dtend", end);
            // The group id becomes the event id, which is how updateCalendarEvent and
            // deleteCalendarEvent find this event later.
            values.put(CalendarContract.Events._ID, group_id);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(CalendarContract.Events.DESCRIPTION, "Hosted by " + owner_name);

            // Day codes such as "MO,WE" give the rule "FREQ=WEEKLY;BYDAY=MO,WE;".
            if (!recurance.equals("")) {
                values.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;BYDAY=" + recurance + ";");
            }

            Uri uri = cr.insert(Uri.parse(Integer.parseInt(android.os.Build.VERSION.SDK) >= 8 ? "content://com.android.calendar/events" : "content://calendar/events"), values);

            // The new event's id is read from the last path segment of the returned URI. The
            // reminder uses method 1, the alert method, 15 minutes before the start.
            if (uri != null) {
                long eventID = Long.parseLong(uri.getLastPathSegment());

                ContentValues reminderValue = new ContentValues();
                reminderValue.put("event_id", eventID);
                reminderValue.put("method", 1);
                reminderValue.put("minutes", 15);

                Uri reminderURI = cr.insert(Uri.parse(Integer.parseInt(android.os.Build.VERSION.SDK) >= 8 ? "content://com.android.calendar/reminders" : "content://calendar/reminders"), reminderValue);
            }
        }
        cursor.close();
    }

    /**
     * Starts transparent and one view-height below its rest position, then rises and fades in over
     * 200 ms. If the view has not been laid out yet, its height is 0 and it only fades.
     */
    public static void slideInView(final View bottomSheet) {
        bottomSheet.setVisibility(View.VISIBLE);
        bottomSheet.setAlpha(0);
        bottomSheet.setTranslationY(bottomSheet.getHeight());
        bottomSheet.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     super.onAnimationEnd(animation);

                                 }
                             }

                )
                .alpha(1)
                .start();
    }

    /**
     * setErrorEnabled(false) removes the error text and the space reserved for it.
     */
    public static void clearInputError(final TextInputLayout inputError) {
        inputError.setErrorEnabled(false);
    }

    /**
     * Rewrites the event stored under group_id, the _ID that insertCalendarEvent assigned. The
     * calendar query only supplies the first calendar's id, and with no calendars nothing is
     * updated.
     */
    public static void updateCalendarEvent(String title, int group_id, Context context, long start, long end, String recurance) {
        ContentResolver cr = context.getContentResolver();
        TimeZone timeZone = TimeZone.getDefault();
        Cursor cursor;
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 8) {
            cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"), new String[]{
                    "_id", "calendar_displayName"
            }, null, null, null);

        } else {
            cursor = cr.query(Uri.parse("content://calendar/calendars"), new String[]{
                    "_id", "displayname"
            }, null, null, null);
        }


        if (cursor.moveToFirst()) {
            String calName[] = new String[cursor.getCount()];
            int[] calId = new int[cursor.getCount()];
            for (int i = 0; i < calName.length; i++) {
                calId[i] = cursor.getInt(0);
                calName[i] = cursor.getString(1);
                cursor.moveToNext();
            }

            Uri l_eventUri;
            // SDK_INT 7 and below use the old calendar authority, in line with the release-string
            // checks elsewhere.
            if (android.os.Build.VERSION.SDK_INT <= 7) {
                l_eventUri = Uri.parse("content://calendar/events");
            } else {
                l_eventUri = Uri.parse("content://com.android.calendar/events");
            }

            ContentValues values = new ContentValues();
            values.put("calendar_id", calId[0]);
            values.put("title", title);
            values.put("dtstart", start);
            values.put("hasAlarm", 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
            values.put(CalendarContract.Events.DESCRIPTION, "Ur grpTalk updated will start in 15 min");

            // This rule adds INTERVAL=1, so "FR" gives "FREQ=WEEKLY;BYDAY=FR;INTERVAL=1".
            if (!recurance.equals("")) {
                values.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;BYDAY=" + recurance + ";INTERVAL=1");
            }

            Uri uri = ContentUris.withAppendedId(l_eventUri, group_id);
            context.getContentResolver().update(uri, values, null, null);
        }
        cursor.close();
    }

    /**
     * An isMandatory of "0" in any case gives an optional prompt: Update opens the app's market:
     * listing and finishes the activity, while the back listener only dismisses. Any other value
     * gives a single-button prompt that cannot be cancelled, whose Update button finishes the
     * activity without dismissing first.
     */
    public static void showUpdateDialog(String isMandatory, final Activity activity, ViewGroup parentView) {
        ConfirmAlertDialog dialog;

        if (isMandatory.equalsIgnoreCase("0")) {
            dialog = new ConfirmAlertDialog(activity, 2, parentView).setTitle("New Version is Available.").setOkText("Update").setExtraButtonText("Skip").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                @Override
                public void onAction(ConfirmAlertDialog confirmAlertDialog) {

                    confirmAlertDialog.dismiss();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mobile.android.grptalk")));
                    activity.finish();
                }
            }).setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                @Override
                public void onAction(ConfirmAlertDialog confirmAlertDialog) {
                    confirmAlertDialog.dismiss();
                }
            });
        } else {
            dialog = new ConfirmAlertDialog(activity, 3, parentView).setTitle("New Version is Available.").setMessage("Update the version for better experience").setOkText("Update").setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                @Override
                public void onAction(ConfirmAlertDialog confirmAlertDialog) {

                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mobile.android.grptalk")));
                    activity.finish();
                }
            });

            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * Only SIM_STATE_READY counts; absent, locked or unknown SIM states and a missing telephony
     * service all give false.
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int simState = telephonyManager.getSimState();
            return simState == TelephonyManager.SIM_STATE_READY;
        }
        return false;
    }

    /**
     * Rotates to 135 degrees when rotated is true and back to 0 otherwise, over 200 ms. A
     * ViewPropertyAnimator starts on its own, so no start() call is needed. The argument is
     * returned unchanged for the caller to store.
     */
    public static boolean animateRotation(View view, boolean rotated) {
        view.animate()
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                })
                .rotation(rotated ? 135f : 0f);

        return rotated;
    }

    /**
     * Whitespace counts as text, so "  " returns true.
     */
    public static boolean hasText(EditText editText) {
        return !editText.getText().toString().isEmpty();
    }

    /**
     * The local part allows letters, digits, _, - and +, with optional dot-separated groups. The
     * domain must end in a dot plus two or more letters, so a value with no dot after the @ sign
     * fails. A new Pattern is compiled on each call, and null input throws.
     */
    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)"
                        + "*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Gives only the minutes left over after whole hours: 125 minutes apart returns 5.
     */
    public static long minutesBetween(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        long minutes = diff / (60 * 1000) % 60;

        return minutes;
    }


    /**
     * Returns "1" when IsCreated is "1"; otherwise "2" for a secondary moderator and "0" for
     * everyone else. checkCallEligibility treats "2" as always eligible.
     */
    public static String getPlanStatus(GroupCallDetails callDetails) {
        return !callDetails.getIsCreated().equals("1") ? (callDetails.getIsSecondaryModerator().equals("1")
                ? "2" : "0") : "1";
    }

    /**
     * The character class holds the range from ( to + plus the listed symbols, but no hyphen,
     * which is why a second call strips hyphens. A 12-character value beginning 91, as left by a
     * +91 prefix on a ten-digit number, loses those two digits. Otherwise an 11-character value
     * starting with 0 loses the 0.
     */
    public static String normalizePhoneNumber(String pNum) {
        // Remove all special characters

        pNum = pNum.replaceAll("[(-+.^:,#*@!&$)]", "").replaceAll("-", "");

        // 91xxxxxx89
        if (pNum.length() == 12 && pNum.substring(0, 2).equals("91")) {
            pNum = pNum.substring(2, pNum.length());
        }

        if (pNum.length() == 11 && pNum.substring(0, 1).equals("0")) {
            pNum = pNum.substring(1, pNum.length());
        }

        return pNum;
    }

    /**
     * Formats the date to month/day/year and parses it back, which drops the time of day and gives
     * midnight in the default time zone. On failure the current time is returned.
     */
    public static Date truncateToDay(Date date) {
        Date result = new Date();
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            return fmt.parse(fmt.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A negative count moves backward, and Calendar carries the change into hours and days.
     */
    public static Date addMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * Resets the view to fully visible at rest first, so the slide always starts from the top even
     * after hideViewInstantly. At the end the view is set GONE, so it no longer takes layout
     * space.
     */
    public static void slideOutView(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        view.setTranslationY(0);

        view.animate()
                .setDuration(200)
                .translationY(view.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     view.setVisibility(View.GONE);
                                     super.onAnimationEnd(animation);

                                 }
                             }

                )
                .alpha(0).start();

    }

    public static boolean supportsJellyBean() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Compares each running service's class name with the sync service's full name as a literal
     * string, so renaming that service class means changing this string too.
     */
    public static boolean isContactsSyncRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.mobile.android.grptalk.services.ContactsSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts whole hours, truncated toward zero: 150 minutes apart gives 2.
     */
    public static long hoursBetween(Date start, Date end) {
        return (end.getTime() - start.getTime()) / (60 * 60 * 1000);
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and up keeps the same parsing as the one-argument call used
     * on older releases.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlText(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Locale.US keeps month abbreviations in English: a two-digit day, a three-letter month and a
     * four-digit year joined by hyphens. convertDateFormat reads this same pattern.
     */
    public static String formatDateDdMmmYyyy(Date date) {
        String result = "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            result = fmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Does nothing when no dialog was made or it is already hidden. Any exception from dismiss is
     * printed and swallowed, and the field keeps its reference.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null)
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the view straight into slideOutView's end state: gone, shifted down by its height and
     * transparent.
     */
    public static void hideViewInstantly(View view) {
        view.setVisibility(View.GONE);
        view.setTranslationY(view.getHeight());
        view.setAlpha(0);
    }

    // Returns false when a foreground process lists this app's package, true otherwise
    public static boolean isAppInForeground(Context context) {
        boolean IS_IN_FOREGROUND = true;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // Only processes at IMPORTANCE_FOREGROUND are checked, and within each one every
            // listed package is compared with this app's package name.
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            IS_IN_FOREGROUND = false;
                        }
                    }
                }
            }
        } else {
            activityManager.getRunningTasks(1);
        }

        return IS_IN_FOREGROUND;
    }

    /**
     * Returns "0" only when getString("IsPremiumUser", "0") gives "1". Any other value, the default
     * included, yields "1".
     */
    public static String getPremiumStatusFlag() {
        return !TelebuTalkApplication.getPreferences().getString("IsPremiumUser", "0").equals("1") ? "1" : "0";
    }

    /**
     * On API 25 and up, replaces the app's dynamic shortcuts with three that open
     * InterfaceActivity. Each shortcut carries a "from" extra naming the feature to open.
     * ACTION_MAIN is set because a shortcut intent must have an action.
     */
    public static void setupAppShortcuts(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortList = new ArrayList<ShortcutInfo>();

            Intent intent = new Intent(context, InterfaceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);

            shortList.add(new ShortcutInfo.Builder(context, "id3")
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_qr_scanner))
                    .setShortLabel("Web Login")
                    .setLongLabel("Web Login")
                    .setIntent(intent.putExtra("from", "qrlogin"))
                    .build());

            shortList.add(new ShortcutInfo.Builder(context, "id2")
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_quick_talk))
                    .setShortLabel("Quicktalk")
                    .setLongLabel("Quicktalk")
                    .setIntent(intent.putExtra("from", "quicktalk"))
                    .build());

            shortList.add(new ShortcutInfo.Builder(context, "id1")
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_create_group_widget))
                    .setShortLabel("Create Group")
                    .setLongLabel("Create Group")
                    .setIntent(intent.putExtra("from", "creategroup"))
                    .build());

            // Reversing the list leaves it in id1, id2, id3 order before it is set.
            Collections.reverse(shortList);
            shortcutManager.setDynamicShortcuts(shortList);
        }
    }

    /**
     * Maps a currency code to a dialling prefix without "+", so "AED" gives "971". An unmapped
     * code returns "", and null throws because a switch on a String calls methods on it.
     */
    public static String getCountryCodeForCurrency(String currency) {

        String code = "";
        switch (currency) {
            case "INR":
                code = "91";
                break;
            case "AED":
                code = "971";
                break;
            case "QAR":
                code = "974";
                break;
            case "SAR":
                code = "966";
                break;
            case "BHD":
                code = "973";
                break;
            case "USD":
                code = "1";
                break;
            case "OMR":
                code = "968";
                break;
            case "GBP":
                code = "44";
                break;
            case "KWD":
                code = "965";
                break;
        }

        return code;
    }

    /**
     * With Locale.US this gives a zero-padded 12-hour time followed by AM or PM, such as "09:05
     * PM". parseTime12h reads the same pattern.
     */
    public static String formatTime12h(Date date) {
        String result = "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("hh:mm aa", Locale.US);
            result = fmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * After the \D pass only digits remain. Eleven digits starting with 0 lose the 0 and get the
     * currency's country code. Ten digits just get the code. Other lengths come back as bare
     * digits. Example, with getString("Currency", "INR") giving "INR": "01234567890" becomes
     * "911234567890". An unmapped currency adds "".
     */
    public static String formatPhoneWithCurrency(String phoneNo) {

        phoneNo = phoneNo.replaceAll("(Z[-+.^:,])", ""); // to remove various forms
        phoneNo = phoneNo.replaceAll("\\s+", ""); // to remove white spaces
        phoneNo = phoneNo.replaceAll("\\p{P}", ""); // to remove punctuations
        phoneNo = phoneNo.replaceAll("\\D", ""); // to remove of special chars from mobile

        if (phoneNo.length() == 11) {
            if (Character.isDigit(phoneNo.charAt(0)) && String.valueOf(phoneNo.charAt(0)).equalsIgnoreCase("0")) {
                phoneNo = phoneNo.substring(1, phoneNo.length());
                phoneNo = getCountryCodeForCurrency(TelebuTalkApplication.getPreferences().getString("Currency", "INR")) + phoneNo;
            }
        } else if (phoneNo.length() == 10) {
            phoneNo = getCountryCodeForCurrency(TelebuTalkApplication.getPreferences().getString("Currency", "INR")) + phoneNo;
        }


        return phoneNo;
    }

    /**
     * Uses the pattern that parseDateTime reads, so values round-trip at one-second precision.
     */
    public static String formatDateTimeSeconds(Date date) {
        String result = "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
            result = fmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns a dd-MMM-yyyy string, as produced by formatDateDdMmmYyyy, into MM-dd-yyyy. Unparseable
     * input returns "" after the stack trace is printed.
     */
    public static String convertDateFormat(String datePattern) {

        String result = "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Date date = fmt.parse(datePattern);
            SimpleDateFormat formater = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            result = formater.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only time fields are parsed, so the date part is that of the epoch in the default time zone.
     * A failed parse returns the current time.
     */
    public static Date parseTime12h(String d) {
        Date result = new Date();
        try {
            SimpleDateFormat formater = new SimpleDateFormat("hh:mm aa", Locale.US);
            result = formater.parse(d);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * An empty string or a failed parse yields the current time, so the result is never null.
     */
    public static Date parseDateTime(String datePattern) {
        Date result = new Date();
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
            result = datePattern.equalsIgnoreCase("") ? new Date() : fmt.parse(datePattern);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Date();
        }

        return result;
    }

    /**
     * Unlike the other parsers, this one uses the default locale. Empty or unparseable input
     * returns the current time.
     */
    public static Date parseDate(String datePattern) {
        Date result = new Date();
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            result = datePattern.equalsIgnoreCase("") ? new Date() : fmt.parse(datePattern);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Date();
        }

        return result;
    }
}
