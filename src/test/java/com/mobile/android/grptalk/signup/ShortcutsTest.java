/*
 * Tests the screen that routes launcher shortcuts, which chooses a target from the "from" extra or
 * the intent action and then finishes. route() builds it from a shortcut intent, requires it to
 * finish at once and returns the intent it started. A stored user decides whether a shortcut
 * reaches its screen or onboarding. Quick talk also needs the "IsAllowQuickCall" preference set to
 * "1". All permissions are granted before each test, so the routing never stops to ask for one.
 */
package com.mobile.android.grptalk.signup;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.activities.HowitWorksActivity;
import com.mobile.android.grptalk.activities.InterfaceActivity;
import com.mobile.android.grptalk.activities.QuickEditMembersActivity;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void permissionsGranted() throws Exception {
        Screens.grantAllPermissions();
    }

    /**
     * Signs up a user through Backend and stores the result, so the routing screen sees a
     * logged-in user.
     */
    private static void loggedIn() {
        Backend.storeUser(Backend.signUp("Lata", "+919876500030"));
    }

    /**
     * Fails unless the screen finishes during setup, and returns null if it started nothing.
     */
    private Intent route(Intent shortcut) {
        InterfaceActivity activity = Robolectric.buildActivity(InterfaceActivity.class, shortcut).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent shortcut(String from) {
        return new Intent(app, InterfaceActivity.class).putExtra("from", from);
    }

    @Test
    public void eachShortcutOpensItsScreen() {
        loggedIn();
        Intent home = route(shortcut("qrlogin"));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("qrlogin", home.getStringExtra("from"));

        // This shortcut is given as the intent action rather than a "from" extra, and the
        // create-group screen is told it came from "home".
        Intent createGroup = route(new Intent(app, InterfaceActivity.class).setAction("creategroup"));
        assertEquals(CreateGroupActivity.class.getName(), createGroup.getComponent().getClassName());
        assertEquals("home", createGroup.getStringExtra("from"));

        // The flag must be written before routing, since the screen reads it when it is created.
        TelebuTalkApplication.getPreferences().putString("IsAllowQuickCall", "1");
        Intent quickTalk = route(shortcut("quicktalk"));
        assertEquals(QuickEditMembersActivity.class.getName(), quickTalk.getComponent().getClassName());
    }

    @Test
    public void quickTalkIsRefusedUnlessAllowed() {
        loggedIn();
        InterfaceActivity activity = Robolectric.buildActivity(InterfaceActivity.class, shortcut("quicktalk")).setup().get();

        // Without the flag no screen is started; a dialog explains the refusal instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(dialog.getWindow().getDecorView(), "Quick Talk is not available"));
        // Dismissing the refusal with OK finishes the routing screen.
        dialog.findViewById(R.id.btnInfoOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStoredUserAShortcutOpensOnboarding() {
        // No user is stored in this test, so even the create-group shortcut leads to onboarding.
        Intent next = route(shortcut("creategroup"));
        assertEquals(HowitWorksActivity.class.getName(), next.getComponent().getClassName());
    }
}
