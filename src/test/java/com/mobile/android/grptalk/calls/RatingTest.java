/*
 * Checks the rating screen's submit rules after a call has really ended at the test backend. The
 * test starts a call and ends it for all parties with a direct Hangup request. It then opens the
 * rating screen with the call as JSON and its batch id. Submit is pressed three times: with
 * nothing chosen, with only a rating, and with a rating, a reason and feedback. Only the last
 * press closes the screen, with RESULT_OK and a success toast.
 */
package com.mobile.android.grptalk.calls;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.RatingActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Test
    public void aRatingIsSubmittedOnlyWithARatingAndAReason() {
        LoginResponse host = Calls.fundedUser();
        GroupCall.GroupCallDetails call = Calls.startCall(host, "Anu", Calls.number(), "Ravi", Calls.number());
        // The hangup body names the group, the host's number and the call uuid, with IsAll set to
        // "True". The call is ended before rating begins.
        JsonObject hangup = new JsonObject();
        hangup.addProperty("ConferenceID", call.getGroupId());
        hangup.addProperty("IsAll", "True");
        hangup.addProperty("MobileNumber", host.getMobileNumber());
        hangup.addProperty("CallUUID", call.getCallUuid());
        Screens.post(host.getAccessToken(), "Hangup?", hangup);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class)
                .putExtra("grpcall", new Gson().toJson(call))
                .putExtra("BatchId", call.batchId);
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        RecyclerView ratings = rating.findViewById(R.id.rcyimages);
        // The rating images fill in later, so three children are awaited. Without this wait,
        // getChildAt(0) below could return null.
        Screens.awaitAdvancing(() -> ratings.getChildCount() == 3);
        View submit = rating.findViewById(R.id.btnsubmit);

        submit.performClick();
        assertEquals("Please select rating..!", ShadowToast.getTextOfLatestToast());

        // The first image is the lowest rating; choosing it names it "Poor" and shows the reason
        // section.
        ratings.getChildAt(0).performClick();
        assertEquals("Poor", ((TextView) rating.findViewById(R.id.ratingname)).getText().toString());
        assertTrue(rating.findViewById(R.id.lytreason).isShown());
        submit.performClick();
        assertEquals("Please select reason..!", ShadowToast.getTextOfLatestToast());
        // A missing reason keeps the screen open; the problem is reported only by the toast.
        assertFalse(rating.isFinishing());

        View firstReasons = ((LinearLayout) rating.findViewById(R.id.lytReasons)).getChildAt(0);
        // The reason is picked from the first row of reasons, and free-text feedback is filled in
        // as well before the final submit.
        firstReasons.findViewById(R.id.btnreason1).performClick();
        ((EditText) rating.findViewById(R.id.edtfeedback)).setText("Line was clear");
        submit.performClick();

        // The finish is awaited rather than checked at once, since it can arrive after the click
        // returns.
        Screens.awaitAdvancing(rating::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        assertEquals("Your grptalk call was finish successfully", ShadowToast.getTextOfLatestToast());
    }
}
