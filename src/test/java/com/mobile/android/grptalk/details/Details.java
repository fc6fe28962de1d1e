package com.mobile.android.grptalk.details;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** What the group-details tests share: users and groups at the stand-in, the group as Home hands it on, waiting, dialogs. */
final class Details {
    private Details() {
    }

    /** Signs the user up and stores them as the app's user, with the storage permission the screen asks for. */
    static LoginResponse signIn(String name, String mobile) {
        LoginResponse login = signUp(name, mobile);
        Backend.storeUser(login);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return login;
    }

    static LoginResponse signUp(String name, String mobile) {
        Backend.start();
        return Backend.signUp(name, mobile);
    }

    /** Makes a group at the stand-in as the create screen does; members are name/number pairs. Returns its id. */
    static String createGroup(String token, String name, String... members) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("GroupCallName", name);
        body.addProperty("SchType", "100");
        JsonArray participants = new JsonArray();
        for (int i = 0; i < members.length; i += 2) {
            JsonObject participant = new JsonObject();
            participant.addProperty(members[i], members[i + 1]);
            participant.addProperty("IsDndFlag", "true");
            participant.addProperty("ListId", "0");
            participants.add(participant);
        }
        body.add("Participants", participants);
        return call(token, "CreateGroupCallNew?", body).getAsJsonObject("GroupCallDetails").get("GroupID").getAsString();
    }

    /** The group as this user's group list (Home) has it, or null when the list lacks it. */
    static GroupCall.GroupCallDetails listed(String token, String groupId) throws Exception {
        GroupCall list = new Gson().fromJson(call(token, "GetAllGroupCalls?", null), GroupCall.class);
        TelebuTalkApplication.getPreferences().putString("Currency", list.getCurrency()); // as Home saves it
        for (GroupCall.GroupCallDetails group : list.getGroups()) {
            if (group.getGroupId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /** Opens the details screen as Home does. */
    static GroupDetailsActivity start(String token, String groupId) throws Exception {
        return start(listed(token, groupId));
    }

    /** Opens the details screen with the group as Home listed it (perhaps before a later change at the server). */
    static GroupDetailsActivity start(GroupCall.GroupCallDetails group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity.class)
                .putExtra("grpcall", new Gson().toJson(group))
                .putExtra("from", "home");
        countBackgroundTasks();
        return Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup().get();
    }

    /** Opens the details screen as Home does and waits until its member rows are in. */
    static GroupDetailsActivity open(String token, String groupId, int rows) throws Exception {
        GroupDetailsActivity screen = start(token, groupId);
        RecyclerView list = screen.findViewById(R.id.rcymembers);
        awaitRows(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return screen;
    }

    /** Waits until the screen's background row loading has stopped and then the condition holds (rows are only laid out then). */
    static void awaitRows(BooleanSupplier condition) {
        await(() -> running.get() == 0 && idle() && running.get() == 0 && condition.getAsBoolean());
    }

    /** Background tasks (the screen fills its rows in AsyncTasks) not yet done. */
    private static final AtomicInteger running = new AtomicInteger();

    private static void countBackgroundTasks() {
        Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The member list's row at this position, laid out. */
    static View row(GroupDetailsActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rcymembers);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2560);
        return list.getChildAt(position);
    }

    /** The titles of the popup menu shown last. */
    static List<String> menu() {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString().trim());
        }
        return titles;
    }

    /** Picks the item with this title in the popup menu shown last. */
    static void choose(String title) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, menu().indexOf(title), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the dialog shown last. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the stand-in with this user's token; the JSON answer. */
    static JsonObject call(String token, String path, JsonObject body) throws Exception {
        Request.Builder request = new Request.Builder()
                .url(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + path)
                .header("accesstoken", token);
        if (body != null) {
            request.post(RequestBody.create(MediaType.get("application/json"), body.toString()));
        }
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
