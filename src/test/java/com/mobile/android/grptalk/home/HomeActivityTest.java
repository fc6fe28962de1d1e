/*
 * Checks HomeActivity in Robolectric against the Backend test server. A user with three groups is
 * created over HTTP, then the activity is built and each test waits until allCalls holds the
 * expected number of groups. Tests cover list order, search and sort filters, a row click, both
 * outcomes of the call button, the drawer entries, and how launch extras choose the next screen.
 * next idles the main looper and removes the next started intent, so each assertOpens uses up one
 * started screen and a run of clicks is checked in order.
 */
package com.mobile.android.grptalk.home;

import static com.mobile.android.grptalk.testsupport.Screens.withText;
import static com.mobile.android.grptalk.testsupport.Screens.await;
import static com.mobile.android.grptalk.testsupport.Screens.grantAllPermissions;
import static com.mobile.android.grptalk.testsupport.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.QuickEditMembersActivity;
import com.mobile.android.grptalk.activities.QuickTalkHistoryActivity;
import com.mobile.android.grptalk.activities.SettingsActivity;
import com.mobile.android.grptalk.activities.SplashActivity;
import com.mobile.android.grptalk.activities.TermsOfUseActivity;
import com.mobile.android.grptalk.activities.UserGuideActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.purchase.InAppPurchaseActivity;
import com.mobile.android.grptalk.scanner.WebLoginActivity;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen against the backend stand-in: the user's groups, search, sort, a row, the call button, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A signed-up, stored user who owns three groups (made oldest first: Bravo 2 members, alpha 4, Charlie 3). */
    private static String userWithGroups(String mobile) {
        // Starts the server before signing up; each test uses its own mobile number.
        Backend.start();
        LoginResponse login = Backend.signUp("Hema", mobile);
        Backend.storeUser(login);
        // Member count is the numbers given plus one: Bravo 1 + 1 = 2, alpha 3 + 1 = 4, Charlie 2
        // + 1 = 3.
        createGroup(login, "Bravo", "9100000001");
        createGroup(login, "alpha", "9100000001", "9100000002", "9100000003");
        createGroup(login, "Charlie", "9100000002", "9100000003");
        // Returned so a test can post more requests, such as a credit purchase, as this user.
        return login.getAccessToken();
    }

    private static void createGroup(LoginResponse login, String name, String... numbers) {
        JsonObject body = new JsonObject();
        body.addProperty("GroupCallName", name);
        JsonArray participants = new JsonArray();
        for (String number : numbers) {
            JsonObject member = new JsonObject();
            // Each participant is one property: the display name as key and the number as value.
            member.addProperty("Member " + number, number);
            participants.add(member);
        }
        body.add("Participants", participants);
        assertTrue(post(login.getAccessToken(), "CreateGroupCallNew?", body).get("Success").getAsBoolean());
    }

    private static HomeActivity home(Intent intent, int groups) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Loading is asynchronous, so this polls allCalls; with 0 expected it can pass before the
        // answer arrives.
        await(() -> home.allCalls.size() == groups);
        return home;
    }

    private static List<String> shownNames(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.rcyGroups);
        // Laid out at 720 by 1280 so the rows become children; only those children are read.
        layOut(list, 720);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtGroupName)).getText().toString());
        }
        return names;
    }

    private static void layOut(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 1280);
    }

    /** The row of a list that shows this text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        // Each position is scrolled to and laid out, because only bound children can be searched;
        // the first child holding the text anywhere in its views is returned.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            layOut(list, 720);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static Intent next(Activity activity) {
        // Idles first so a startActivity posted by the click has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return intent;
    }

    private static void assertOpens(Activity activity, Class<? extends Activity> screen, String from) {
        Intent intent = next(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A null expected from means the intent must carry no "from" extra.
        assertEquals(from, intent.getStringExtra("from"));
    }

    @Test
    public void loggedInUserLandsOnHomeWithTheGroupsFromTheServer() throws Exception {
        userWithGroups("9700000001");
        grantAllPermissions();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advances the clock three seconds so delayed work in the splash screen runs before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent toHome = next(splash);
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());

        HomeActivity home = home(toHome, 3);
        // The default order is newest first: Charlie, alpha, Bravo reverses the order of creation.
        assertEquals(Arrays.asList("Charlie", "alpha", "Bravo"), shownNames(home));
        assertEquals(View.GONE, home.findViewById(R.id.txtNoGroups).getVisibility());
        TextView balance = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txtUserBalance);
        // No credit was bought, so the drawer header shows a zero balance.
        assertEquals("Balance: INR 0.00", balance.getText().toString());
        // The app's shortcuts (web login, quick talk, create group) are set up once home opens.
        assertEquals(3, home.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
    }

    @Test
    public void userWithoutGroupsSeesTheEmptyView() {
        Backend.start();
        Backend.storeUser(Backend.signUp("Ravi", "9700000002"));
        HomeActivity home = home(new Intent(), 0);
        // Waits for the server to go idle so the empty view is checked after the group list has
        // answered.
        Backend.awaitIdle();
        await(() -> home.findViewById(R.id.txtNoGroups).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.rcyGroups).getVisibility());
    }

    @Test
    public void searchNarrowsAndSortFiltersReorderTheList() {
        userWithGroups("9700000003");
        HomeActivity home = home(new Intent(), 3);

        ((EditText) home.findViewById(R.id.edtSearch)).setText("ha");
        // "ha" occurs in Charlie and alpha but not in Bravo; their order is unchanged.
        assertEquals(Arrays.asList("Charlie", "alpha"), shownNames(home));
        ((EditText) home.findViewById(R.id.edtSearch)).setText("");

        RecyclerView filters = home.findViewById(R.id.rcyFilters);
        row(filters, "A to Z").performClick();
        // A to Z puts alpha first, so the sort ignores case; a plain code-point order would put
        // the capitalised names first.
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), shownNames(home));
        row(filters, "Maximum Members").performClick();
        // Maximum Members sorts 4, 3, 2 members: alpha, Charlie, Bravo.
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), shownNames(home));
        // The screen records the chosen filter's position, 4 for Maximum Members.
        assertEquals(4, home.filterPosition);
    }

    @Test
    public void onlyTheChosenSortLabelIsBlue() {
        userWithGroups("9700000009");
        HomeActivity home = home(new Intent(), 3);
        RecyclerView filters = home.findViewById(R.id.rcyFilters);
        String[] labels = {"A to Z", "Upcoming Calls", "Recently Created"};
        for (String label : labels) {
            row(filters, label).performClick();
        }
        for (String label : labels) {
            int color = ((TextView) withText(row(filters, label), label)).getCurrentTextColor();
            // After three clicks, only the last one, Recently Created, may use the highlight
            // colour; the label is the failure message.
            assertEquals(label, label.equals("Recently Created"), color == Color.parseColor("#6997fd"));
        }
    }

    @Test
    public void aRowOpensItsGroupDetails() {
        userWithGroups("9700000004");
        HomeActivity home = home(new Intent(), 3);
        row(home.findViewById(R.id.rcyGroups), "alpha").performClick();

        Intent intent = next(home);
        assertEquals(GroupDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("home", intent.getStringExtra("from"));
        // The grpcall extra is the group as JSON, carrying GroupName.
        assertEquals("alpha", JsonParser.parseString(intent.getStringExtra("grpcall")).getAsJsonObject().get("GroupName").getAsString());
    }

    @Test
    public void callButtonWithoutBalanceOffersTheRecharge() {
        userWithGroups("9700000005");
        HomeActivity home = home(new Intent(), 3);
        // The user has no credit, so the call button leads to the Insufficient funds dialog
        // instead of dialling.
        row(home.findViewById(R.id.rcyGroups), "Charlie").findViewById(R.id.imBtnCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), "Insufficient funds"));
        withText(dialog.getWindow().getDecorView(), "Recharge").performClick();
        assertOpens(home, InAppPurchaseActivity.class, "home");
    }

    @Test
    public void callButtonWithBalanceDialsAndOpensTheLiveCall() {
        String token = userWithGroups("9700000006");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("OrderId", "GPA.home-1");
        // Credit is bought before Home is built, so the screen starts with a balance.
        assertTrue(post(token, "AddCreditInApp?", purchase).get("Success").getAsBoolean());
        HomeActivity home = home(new Intent(), 3);
        row(home.findViewById(R.id.rcyGroups), "Charlie").findViewById(R.id.imBtnCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The normal-call option of the dialog that the call button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.lytnormalcall).performClick();
        // Waits for the dial request to reach the server.
        Backend.awaitIdle();

        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = next(home);
        assertEquals(InProgressActivity.class.getName(), intent.getComponent().getClassName());
        JsonObject group = JsonParser.parseString(intent.getStringExtra("grpcall")).getAsJsonObject();
        assertEquals("Charlie", group.get("GroupName").getAsString());
        // The handed-on group is marked started and carries the new call's UUID.
        assertEquals("1", group.get("IsStarted").getAsString());
        assertTrue(group.get("CallUUID").getAsString().length() > 0);
    }

    @Test
    public void drawerEntriesAndTheCreateActionOpenTheirScreens() throws Exception {
        userWithGroups("9700000007");
        grantAllPermissions();
        HomeActivity home = home(new Intent(), 3);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Each entry is a menu id, the screen it should open, and the expected "from" extra, or
        // null for none.
        Object[][] entries = {{R.id.nav_quick_talk, QuickEditMembersActivity.class, null},
                {R.id.nav_quick_talk_history, QuickTalkHistoryActivity.class, null},
                {R.id.nav_web_login, WebLoginActivity.class, null},
                {R.id.nav_recharge, InAppPurchaseActivity.class, "home"},
                {R.id.nav_settings, SettingsActivity.class, null},
                {R.id.nav_user_guide, UserGuideActivity.class, null},
                {R.id.nav_faqs, TermsOfUseActivity.class, "faqs"},
                {R.id.nav_about_us, TermsOfUseActivity.class, "aboutus"}};
        for (Object[] entry : entries) {
            // Fires the drawer item as a tap would; assertOpens then uses up the intent before the
            // next entry.
            drawer.getMenu().performIdentifierAction((Integer) entry[0], 0);
            assertOpens(home, (Class<? extends Activity>) entry[1], (String) entry[2]);
        }
        home.findViewById(R.id.btnCreateGroup).performClick();
        assertOpens(home, CreateGroupActivity.class, "home");
    }

    @Test
    public void extrasFromPushQrShortcutAndDeeplinkOpenTheirScreens() throws Exception {
        userWithGroups("9700000008");
        grantAllPermissions();
        // The first loaded group supplies the group id used by the notification extras.
        GroupCall.GroupCallDetails charlie = home(new Intent(), 3).allCalls.get(0);

        // A notification with isStarted "1" opens the live call, while "0" opens the group
        // details.
        HomeActivity pushed = home(new Intent().putExtra("from", "Notification").putExtra("key", "1")
                .putExtra("grpId", charlie.getGroupId()).putExtra("isStarted", "1"), 3);
        assertOpens(pushed, InProgressActivity.class, "home");
        HomeActivity ended = home(new Intent().putExtra("from", "Notification").putExtra("key", "1")
                .putExtra("grpId", charlie.getGroupId()).putExtra("isStarted", "0"), 3);
        assertOpens(ended, GroupDetailsActivity.class, "home");
        HomeActivity qr = home(new Intent().putExtra("from", "qrlogin"), 3);
        Intent web = next(qr);
        assertEquals(WebLoginActivity.class.getName(), web.getComponent().getClassName());
        // A QR launch opens web login with IsloggedIn set to "0".
        assertEquals("0", web.getStringExtra("IsloggedIn"));
        // A deeplink of CreateGroup coming from splash opens group creation.
        HomeActivity linked = home(new Intent().putExtra("from", "splash").putExtra("deeplink", "CreateGroup"), 3);
        assertOpens(linked, CreateGroupActivity.class, "home");
    }
}
