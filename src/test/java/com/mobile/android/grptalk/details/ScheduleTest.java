/*
 * Walks one group through scheduling and cancelling on screens built by Robolectric. The test
 * signs in, creates a group and opens its details, then follows the edit icon's intent into
 * ScheduleActivity. There it sets a daily repeat starting at 10:00 and saves, and reads the saved
 * schedule back through Details.listed. That listed group, as JSON, then seeds a second
 * ScheduleActivity whose delete button, once confirmed, reverts the schedule type. The second
 * screen is built from the listed group so that it sees the saved schedule and shows its delete
 * button.
 */
package com.mobile.android.grptalk.details;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.GroupDetailsActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.LoginResponse;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.mobile.android.grptalk.activities.ScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting and cancelling a group's schedule from its details screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void editingMakesTheGroupDailyAndCancellingMakesItAdHocAgain() throws Exception {
        LoginResponse owner = Details.signIn("Nila", "9847000010");
        String token = owner.getAccessToken();
        String id = Details.createGroup(token, "Yoga", "Anna Rao", "9000000001");
        GroupDetailsActivity details = Details.open(token, id, 2);

        details.findViewById(R.id.imgedit_grp).performClick();
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric records the started intent instead of launching it, so the schedule screen
        // is built from that intent by hand.
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, opened).setup().get();
        assertEquals(View.GONE, schedule.findViewById(R.id.btnDeleteSchedule).getVisibility()); // nothing scheduled yet
        schedule.findViewById(R.id.chkRepeat).performClick();
        schedule.findViewById(R.id.chkDaily).performClick();
        schedule.findViewById(R.id.btnFrom).performClick();
        // Runs the posted work so the time picker fragment is attached and can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) schedule.getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        picker.getOnTimeSetListener().onTimeSet(picker, 10, 0, 0); // the clock's OK at 10:00
        schedule.findViewById(R.id.btnDone).performClick();

        // Saving reaches the backend before the screen finishes, so the test waits for finishing
        // before reading the group back.
        await(schedule::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(schedule).getNextStartedActivity().getComponent().getClassName());
        GroupCall.GroupCallDetails daily = Details.listed(token, id);
        assertEquals("2", daily.getSchType());
        // Skips the first eleven characters so only the time of day is compared.
        assertEquals("10:00:00 AM", daily.getStartDateTime().substring(11));

        Intent again = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                .putExtra("from", "edit").putExtra("grpcall", new Gson().toJson(daily)).putExtra("Agenda", "");
        ScheduleActivity cancel = Robolectric.buildActivity(ScheduleActivity.class, again).setup().get();
        cancel.findViewById(R.id.btnDeleteSchedule).performClick();
        Details.confirm();

        // Cancelling counts as done once the screen starts another activity; only then is the type
        // read back from the backend.
        await(() -> shadowOf(cancel).peekNextStartedActivity() != null);
        assertEquals("100", Details.listed(token, id).getSchType());
    }
}
