package com.mobile.android.grptalk.calls;

import static com.mobile.android.grptalk.testsupport.Screens.post;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import java.util.Random;

/** What the call tests share: users on the stand-in, calls started there, waiting and reading the screen. */
final class Calls {
    private static final Random RANDOM = new Random();

    private Calls() {
    }

    /** A new number, so that each test has its own user and members on the one stand-in. */
    static String number() {
        return "98" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** A signed-up user stored in the app, without balance (as the stand-in leaves a new user). */
    static LoginResponse newUser() {
        LoginResponse login = Backend.signUp("Host", "+91" + number());
        Backend.storeUser(login);
        return login;
    }

    /** A signed-up user who bought a pack, stored as Home stores the account after a recharge. */
    static LoginResponse fundedUser() {
        LoginResponse login = Backend.signUp("Host", "+91" + number());
        JsonObject credit = new JsonObject();
        credit.addProperty("OrderId", "order-" + login.getAccessToken());
        JsonObject reply = post(login.getAccessToken(), "AddCreditInApp?", credit);
        login.setUserBal(reply.get("UserBal").getAsString());
        Backend.storeUser(login);
        TelebuTalkApplication.getPreferences().putString("IsPremiumUser", reply.get("IsPremiumUser").getAsString());
        TelebuTalkApplication.getPreferences().putString("BillingMode", "PrePaid");
        return login;
    }

    /** Creates a quick call of the given "name", "number" pairs on the stand-in and dials it; returns the group as the app passes it on. */
    static GroupCall.GroupCallDetails startCall(LoginResponse host, String... namesAndNumbers) {
        JsonArray participants = new JsonArray();
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            JsonObject member = new JsonObject();
            member.addProperty(namesAndNumbers[i], namesAndNumbers[i + 1]);
            member.addProperty("IsDndFlag", "true");
            member.addProperty("ListId", "0");
            participants.add(member);
        }
        JsonObject body = new JsonObject();
        body.add("Participants", participants);
        JsonObject group = post(host.getAccessToken(), "CreateQuickCall?", body).getAsJsonObject("GroupCallDetails");
        for (String list : new String[]{"History", "Upcoming", "Participants", "WebLists"}) {
            group.remove(list);
        }
        JsonObject dial = new JsonObject();
        dial.addProperty("ConferenceID", group.get("GroupID").getAsString());
        dial.addProperty("IsAll", "true");
        dial.addProperty("MobileNumber", "");
        dial.addProperty("IsCallFromBonus", "0");
        dial.addProperty("IsMute", "0");
        dial.addProperty("IsRedialAll", "false");
        JsonObject started = post(host.getAccessToken(), "Dial", dial);
        if (!started.get("Success").getAsBoolean()) {
            fail("the stand-in did not start the call: " + started);
        }
        group.addProperty("CallUUID", started.get("CallUUID").getAsString());
        group.addProperty("BatchId", started.get("BatchID").getAsString());
        group.addProperty("IsStarted", "1");
        return new Gson().fromJson(group, GroupCall.GroupCallDetails.class);
    }

    /** The stand-in's own view of the call (GetGroupCallRoom, all members). */
    static JsonObject room(LoginResponse host, GroupCall.GroupCallDetails call) {
        return post(host.getAccessToken(), "GetGroupCallRoom?GroupCallID=" + call.getGroupId() + "&Type=1&PageSize=100&PageNumber=1&SearchText=&CallUUID="
                + call.getCallUuid(), null);
    }

    /** The stand-in's record of one member of the call, or null. */
    static JsonObject leg(LoginResponse host, GroupCall.GroupCallDetails call, String number) {
        JsonObject room = room(host, call);
        if (!room.get("result").getAsJsonObject().has("data")) {
            return null;
        }
        for (JsonElement e : room.getAsJsonObject("result").getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("to_num").getAsString().endsWith(number)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The row of the list whose shown TextView with this id holds the text (trimmed), or null. */
    static View rowShowing(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(textId);
            if (label != null && label.isShown() && label.getText().toString().trim().equals(text)) {
                return row;
            }
        }
        return null;
    }
}
