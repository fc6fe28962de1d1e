/*
 * Checks the call-history screens in Robolectric against the Backend test server: a group's
 * monthly history with paging, one call's detail, an empty history, and the quick-call history.
 * Each test signs up its own mobile number and gives the owner credit. The private call helper
 * then creates groups and dials and hangs up calls over HTTP with the owner's token. The screen is
 * built from an Intent carrying the group JSON taken from the group list. Rows exist only after an
 * explicit measure and layout, so layout must run before row or text reads them.
 */
package com.mobile.android.grptalk.history;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.CallHistoryIndetailactivity;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.GroupCallHistoryActivity;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.QuickTalkHistoryActivity;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The call history screens against the backend stand-in, after calls were made there. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * Set by signedIn and sent by call as the accesstoken header, so signedIn must run before
     * newGroup, makeCall or listed.
     */
    private String token;

    /** A signed-in owner with a recharged (prepaid) balance, as Home leaves the preferences. */
    private void signedIn(String mobile) throws Exception {
        LoginResponse login = Backend.signUp("Owner", mobile);
        token = login.getAccessToken();
        // The order id is built from the mobile number, so each test makes a different purchase;
        // the UserBal the server returns is copied into the login before it is stored.
        JsonObject credit = call("AddCreditInApp?", o("OrderId", "order-" + mobile));
        login.setUserBal(credit.get("UserBal").getAsString());
        Backend.storeUser(login);
        // Written after storeUser; these two keys mark the user as a premium prepaid payer.
        TelebuTalkApplication.getPreferences().putString("IsPremiumUser", "1");
        TelebuTalkApplication.getPreferences().putString("BillingMode", "PrePaid");
    }

    /** A group (or quick call) with Anna and Bala; its id. */
    private int newGroup(String path, String name) throws Exception {
        // Only two participants are sent, yet the history screens later report "3 Members" and
        // three member rows for such a group.
        JsonArray people = new JsonArray();
        people.add(o("Anna", "9000000001"));
        people.add(o("Bala", "9000000002"));
        JsonObject body = o("GroupCallName", name);
        body.add("Participants", people);
        // The path chooses the kind: CreateGroupCallNew? for a named group, CreateQuickCall? for a
        // quick call; both answers carry the id under GroupCallDetails.GroupID.
        return call(path, body).getAsJsonObject("GroupCallDetails").get("GroupID").getAsInt();
    }

    /** Dials everyone in the group and hangs up all, which ends the call and writes its report. */
    private void makeCall(int groupId) throws Exception {
        // IsAll "true" with an empty MobileNumber dials every member rather than one number; the
        // conference id is the group id as a string.
        JsonObject dial = call("Dial", o("ConferenceID", "" + groupId, "IsAll", "true", "MobileNumber", "", "IsMute", "0"));
        assertTrue(dial.toString(), dial.get("Success").getAsBoolean());
        // Hangup needs the CallUUID that Dial returned; hanging up all with IsAll ends the call.
        call("Hangup?", o("ConferenceID", "" + groupId, "CallUUID", dial.get("CallUUID").getAsString(), "IsAll", "true"));
    }

    /** The group as the group list gives it, the form GroupDetails hands on as "grpcall". */
    private String listed(int groupId) throws Exception {
        // A null body is posted as an empty string; GroupID is compared as a string, so the match
        // works whether the server sends it as a number or as text.
        for (JsonElement group : call("GetAllGroupCalls?", null).getAsJsonArray("Groups")) {
            if (group.getAsJsonObject().get("GroupID").getAsString().equals("" + groupId)) {
                return group.toString();
            }
        }
        // An absent group fails the test here rather than starting the screen with a null extra.
        throw new AssertionError("group " + groupId + " not listed");
    }

    @Test
    public void callsAreListedByMonthTheNextPageLoadsAndTheReportIsEmailed() throws Exception {
        signedIn("9845020001");
        int groupId = newGroup("CreateGroupCallNew?", "Weekly sync");
        // Twelve calls fill more than one page; the first page turns out to hold ten.
        for (int i = 0; i < 12; i++) {
            makeCall(groupId);
        }
        // The three oldest calls were made a month earlier.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        List<stubs.server.State.Call> history = Backend.server().group(groupId).history;
        // Entries 9 to 11 are the three oldest of the twelve, so moving their start back one month
        // splits the history over two months.
        for (int i = 9; i < 12; i++) {
            history.get(i).start = lastMonth.getTime();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCallHistoryActivity.class)
                .putExtra("from", "edit").putExtra("grpcall", listed(groupId));
        GroupCallHistoryActivity screen = Robolectric.buildActivity(GroupCallHistoryActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_group_history);
        // The first page loads asynchronously, so the count is polled before it is read.
        await(() -> list.getAdapter().getItemCount() > 0);

        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        String thisMonth = month.format(Calendar.getInstance().getTime());
        // First page: nine calls of this month and one of the last, each month under its header.
        assertEquals(12, list.getAdapter().getItemCount());
        // Reaching the end of the list asks for page 2: the other two calls of last month.
        layout(list, 400);
        // Laid out only 400 high, the list is scrolled by 5000 to its end, which makes the screen
        // fetch page 2.
        list.scrollBy(0, 5000);
        // 14 = the 12 first-page rows plus the two remaining calls of last month; last month's
        // header is already there.
        await(() -> list.getAdapter().getItemCount() == 14);
        // Laid out again at 4000 high so every row is bound and findViewHolderForAdapterPosition
        // finds them.
        layout(list, 4000);
        // Positions: 0 is this month's header, 1 to 9 are its calls, 10 is last month's header and
        // 11 to 13 are its three calls.
        assertEquals(thisMonth, text(row(list, 0), R.id.tvTitle));
        assertEquals("3 Members", text(row(list, 1), R.id.tv_quick_talk_members_count));
        assertEquals(month.format(lastMonth.getTime()), text(row(list, 10), R.id.tvTitle));
        assertEquals("3 Members", text(row(list, 13), R.id.tv_quick_talk_members_count));
        // The title is the group name followed by " History".
        assertEquals("Weekly sync History", ((TextView) screen.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.nohistorycall).getVisibility());

        // The email reply shows a confirm dialog naming the mobile the server holds for the user.
        screen.findViewById(R.id.btnEmail).performClick();
        assertEquals("The report has been sent to " + Backend.server().user("9845020001").mobile, awaitDialogText());
    }

    @Test
    public void aCallOpensWithItsMembersAndPriceAndEmailsItsReport() throws Exception {
        signedIn("9845020002");
        int groupId = newGroup("CreateGroupCallNew?", "Design review");
        makeCall(groupId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCallHistoryActivity.class)
                .putExtra("grpcall", listed(groupId));
        GroupCallHistoryActivity history = Robolectric.buildActivity(GroupCallHistoryActivity.class, intent).setup().get();
        RecyclerView calls = history.findViewById(R.id.rv_group_history);
        // 2 = one month header and the single call.
        await(() -> calls.getAdapter().getItemCount() == 2);
        layout(calls, 4000);
        // Position 1 is the call, since position 0 is its month header.
        row(calls, 1).performClick();
        // getNextStartedActivity removes the intent from the queue; it is reused to build the
        // detail screen.
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(CallHistoryIndetailactivity.class.getName(), opened.getComponent().getClassName());

        CallHistoryIndetailactivity detail = Robolectric.buildActivity(CallHistoryIndetailactivity.class, opened).setup().get();
        RecyclerView members = detail.findViewById(R.id.rv_history_members);
        await(() -> members.getAdapter().getItemCount() == 3);
        // Index 0 is the only call made, so its price is what the detail screen should show.
        stubs.server.State.Call call = Backend.server().group(groupId).history.get(0);
        assertEquals("3 Members", text(detail.getWindow().getDecorView(), R.id.tv_quick_talk_members_count));
        // The price is formatted with Locale.US to two decimals, so the decimal point does not
        // depend on the default locale.
        assertEquals("INR " + String.format(java.util.Locale.US, "%.2f", call.price), text(detail.getWindow().getDecorView(), R.id.tv_price));
        layout(members, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            names.add(text(row(members, i), R.id.tv_member_name));
        }
        // Only Anna and Bala are checked among the three member rows.
        assertTrue(names.toString(), names.contains("Anna") && names.contains("Bala"));

        detail.findViewById(R.id.btnEmail).performClick();
        assertEquals("The report has been sent to " + Backend.server().user("9845020002").mobile, awaitDialogText());
    }

    @Test
    public void aGroupWithoutCallsShowsNoHistory() throws Exception {
        signedIn("9845020003");
        int groupId = newGroup("CreateGroupCallNew?", "Never called");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCallHistoryActivity.class)
                .putExtra("grpcall", listed(groupId));
        GroupCallHistoryActivity screen = Robolectric.buildActivity(GroupCallHistoryActivity.class, intent).setup().get();
        // The empty view appears only after the history request answers, so it is polled.
        await(() -> screen.findViewById(R.id.nohistorycall).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.rv_group_history).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnEmail).getVisibility());
    }

    @Test
    public void aQuickCallExpandsEmailsMakesAGroupAndRedials() throws Exception {
        signedIn("9845020004");
        // A quick call is created with an empty name; the screen then names it after its
        // participants.
        int quickId = newGroup("CreateQuickCall?", "");
        makeCall(quickId);
        QuickTalkHistoryActivity screen = Robolectric.buildActivity(QuickTalkHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_quick_talk_history);
        await(() -> list.getAdapter().getItemCount() == 1);
        layout(list, 4000);
        View row = row(list, 0);
        assertEquals("Anna, Bala", text(row, R.id.tv_quick_talk_name));
        // The member count text on this screen ends with a space.
        assertEquals("3 Members ", text(row, R.id.tv_quick_talk_members_count));

        row.findViewById(R.id.tv_expand).performClick();
        // Runs the work the expand click posted, before the list is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        layout(list, 4000);
        // The row is looked up again after the new layout instead of reusing the earlier row view.
        RecyclerView members = row(list, 0).findViewById(R.id.rv_quick_contacts);
        // The nested list's adapter can still be null until the expanded row is bound.
        await(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rl_members_expand).getVisibility());

        row(list, 0).findViewById(R.id.tv_email_the_report).performClick();
        assertEquals("The report has been sent to " + Backend.server().user("9845020004").mobile, awaitDialogText());

        row(list, 0).findViewById(R.id.tv_create_group).performClick();
        Intent group = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("quickcallhistory", group.getStringExtra("from"));
        // The members extra lists the two participants.
        assertEquals(2, ((List<?>) group.getSerializableExtra("members")).size());

        row(list, 0).findViewById(R.id.tv_quick_talk_call).performClick();
        // Redial goes through the server before the live-call screen starts, so the started intent
        // is polled.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(InProgressActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("quickcall", call.getStringExtra("from"));
        // The server group has an active call again, and the history screen finishes itself.
        assertNotNull(Backend.server().group(quickId).active);
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----

    private static JsonObject o(String... kv) {
        // Arguments are key, value pairs; an odd count throws on kv[i + 1]. Every value is added
        // as a JSON string, so "true" and "0" are strings too.
        JsonObject json = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            json.addProperty(kv[i], kv[i + 1]);
        }
        return json;
    }

    /** A request to the stand-in with the owner's token, as the app sends it; the JSON answer. */
    private JsonObject call(String path, JsonObject body) throws Exception {
        // The URL is the api_base_url resource plus the path unchanged, so paths carry their own
        // trailing '?'.
        Request.Builder request = new Request.Builder()
                .url(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + path)
                .header("accesstoken", token);
        // A null body is sent as an empty string with the JSON media type.
        request.post(RequestBody.create(MediaType.get("application/json"), body == null ? "" : body.toString()));
        // try-with-resources closes the response; an answer that is not a JSON object makes
        // getAsJsonObject throw.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** The text of the confirm dialog that the next reply shows. */
    private static String awaitDialogText() {
        // A one-element array lets the lambda hand out the dialog it found.
        Dialog[] shown = new Dialog[1];
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing dialog with a txtcontent view counts, so earlier or unrelated dialogs
            // are skipped.
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.txtcontent) != null) {
                shown[0] = latest;
                return true;
            }
            return false;
        });
        // The txtcontent view is passed as its own root; findViewById returns the view itself when
        // its id matches.
        String text = text(shown[0].findViewById(R.id.txtcontent), R.id.txtcontent);
        // Dismissed so a later awaitDialogText does not pick up this dialog again, because
        // isShowing is then false.
        shown[0].dismiss();
        return text;
    }

    private static void layout(RecyclerView list, int height) {
        // Fixed 720 wide at the given height; a taller height binds more rows as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, height);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for an unbound position, so this throws
        // unless the list was laid out tall enough.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
