package com.mobile.android.grptalk.groups;

import com.mobile.android.grptalk.testsupport.PhoneBook;
import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the group tests share: a signed-in owner with three phone contacts, waiting, taps, the stand-in's answers. */
final class GroupScreens {
    static final String OWNER = "9845012345";

    private GroupScreens() {
    }

    /** The owner is signed in, allowed contacts and storage, and the phone holds Anna, Bala and Chitra. */
    static LoginResponse signedInOwnerWithContacts() {
        Backend.start();
        LoginResponse owner = Backend.signUp("Owner", OWNER);
        Backend.storeUser(owner);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        PhoneBook.install();
        PhoneBook.put("1", "Anna Rao", "9000000001", false, 1);
        PhoneBook.put("2", "Bala Iyer", "9000000002", false, 1);
        PhoneBook.put("3", "Chitra Das", "9000000003", false, 1);
        return owner;
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Lets a second pass and draws a frame, as the screen would: a ViewPager reports its new page while drawn. */
    static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a contact list that shows this name. */
    static void tapContact(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtContactName);
            if (text != null && name.contentEquals(text.getText())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + name);
    }

    /** Types a number on the bottom sheet's dial pad and confirms it. */
    static void dial(Activity activity, String number) {
        tap(activity, R.id.btnkeypad);
        for (char digit : number.toCharArray()) {
            tap(activity, activity.getResources().getIdentifier("dialNum" + digit, "id", activity.getPackageName()));
        }
        tap(activity, R.id.txtdone);
    }

    /** A request to the stand-in with the signed-in user's token, as the app sends it; the JSON answer. */
    static JsonObject call(String path, JsonObject body) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.reopenDatabase();
        String token = db.getUser().getAccessToken();
        db.close();
        return Screens.post(token, path, body);
    }
}
