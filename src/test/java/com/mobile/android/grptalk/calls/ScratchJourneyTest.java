package com.mobile.android.grptalk.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.activities.InProgressActivity;
import com.mobile.android.grptalk.activities.RatingActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ScratchJourneyTest {
    public static class Empty extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return new android.database.MatrixCursor(p == null ? new String[]{"_id"} : p); }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
    @Test
    public void journey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Robolectric.setupContentProvider(Empty.class, android.provider.ContactsContract.AUTHORITY);
        LoginResponse host = Calls.fundedUser();
        String anu = Calls.number();
        JsonObject body = new JsonObject();
        body.addProperty("GroupCallName", "Team");
        body.addProperty("SchType", "100");
        JsonArray ps = new JsonArray();
        JsonObject p = new JsonObject(); p.addProperty("Anu", anu); p.addProperty("IsDndFlag", "true"); p.addProperty("ListId", "0"); ps.add(p);
        JsonObject p2 = new JsonObject(); p2.addProperty("Ravi", Calls.number()); p2.addProperty("IsDndFlag", "true"); p2.addProperty("ListId", "0"); ps.add(p2);
        body.add("Participants", ps);
        String id = Calls.post(host.getAccessToken(), "CreateGroupCallNew?", body).getAsJsonObject("GroupCallDetails").get("GroupID").getAsString();
        GroupCall list = new Gson().fromJson(Calls.post(host.getAccessToken(), "GetAllGroupCalls?", null), GroupCall.class);
        GroupCall.GroupCallDetails group = null;
        for (GroupCall.GroupCallDetails g : list.getGroups()) if (g.getGroupId().equals(id)) group = g;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity.class).putExtra("grpcall", new Gson().toJson(group)).putExtra("from", "home");
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup().get();
        Calls.await(() -> true);
        details.findViewById(R.id.imgcall).performClick();
        Calls.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lytnormalcall) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.lytnormalcall).performClick();
        Calls.await(() -> { Intent n = shadowOf(details).peekNextStartedActivity(); return n != null && n.getComponent() != null && n.getComponent().getClassName().equals(InProgressActivity.class.getName()); });
        Intent next = shadowOf(details).getNextStartedActivity();
        System.out.println("JOURNEY extras from=" + next.getStringExtra("from") + " grpcall=" + next.getStringExtra("grpcall"));
        InProgressActivity live = Robolectric.buildActivity(InProgressActivity.class, next).setup().get();
        RecyclerView roster = live.findViewById(R.id.rv_on_call_members);
        Calls.await(() -> Calls.rowShowing(roster, R.id.tv_member_name, "Anu") != null);
        Calls.rowShowing(roster, R.id.tv_member_name, "Anu").findViewById(R.id.img_mute).performClick();
        Calls.await(() -> Calls.leg(host, live.groupCall, anu).get("mute").getAsString().equals("true"));
        live.findViewById(R.id.tv_call_hangup).performClick();
        Calls.await(() -> shadowOf(live).peekNextStartedActivityForResult() != null);
        Intent rate = shadowOf(live).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), rate.getComponent().getClassName());
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, rate).setup().get();
        RecyclerView ratings = rating.findViewById(R.id.rcyimages);
        Calls.await(() -> ratings.getChildCount() == 3);
        ratings.getChildAt(2).performClick();
        ((android.widget.LinearLayout) rating.findViewById(R.id.lytReasons)).getChildAt(0).findViewById(R.id.btnreason1).performClick();
        rating.findViewById(R.id.btnsubmit).performClick();
        Calls.await(rating::isFinishing);
        shadowOf(live).receiveResult(rate, android.app.Activity.RESULT_OK, null);
        Intent home = shadowOf(live).getNextStartedActivity();
        System.out.println("JOURNEY home=" + home + " from=" + home.getStringExtra("from"));
    }
}
