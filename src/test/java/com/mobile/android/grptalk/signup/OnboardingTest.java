/*
 * Tests the first-run path: the splash screen's timed hand-off, the how-it-works slides, and where
 * a stored user is sent from a push or a link. Each test first grants every permission, so the
 * splash is not stopped by a permission request; the last test then denies a set of four itself.
 * Time on the main looper is advanced by hand with idleFor, so the tests can place the splash's
 * delay between two moments and read the started intents in order.
 */
package com.mobile.android.grptalk.signup;

import com.mobile.android.grptalk.testsupport.Screens;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.activities.CreateGroupActivity;
import com.mobile.android.grptalk.activities.HomeActivity;
import com.mobile.android.grptalk.activities.HowitWorksActivity;
import com.mobile.android.grptalk.activities.SignupActivity;
import com.mobile.android.grptalk.activities.SplashActivity;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void permissionsGranted() throws Exception {
        // Grants every permission the app asks for, so the splash goes on without a request.
        Screens.grantAllPermissions();
    }

    @Test
    public void newUserLaunchedAtSplashSeesTheFirstSlideAfterTheDelay() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher's intent for the package, so the splash starts as it does from the home
        // screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        // Nothing is started at 1.9 s but HowitWorks is started by 2.1 s, which places the
        // splash's delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HowitWorksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The onboarding screen is opened with the intent the splash sent; idling lets the first
        // slide's views settle before their text is read.
        HowitWorksActivity onboarding = Robolectric.buildActivity(HowitWorksActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = onboarding.getWindow().getDecorView();
        assertTrue(Screens.shows(root, "Dial-out is faster"));
        // Matches the slide text exactly, including the spaces around the line break.
        assertTrue(Screens.shows(root, "Just answer a call to join! \n Schedule a conference or start now."));
        assertTrue(Screens.shows(root, "Get started"));
    }

    @Test
    public void getStartedOpensSignUpWithTheDeepLinkStep() {
        // The deeplink extra must reach sign-up unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowitWorksActivity.class)
                .putExtra("deeplink", "CreateGroup");
        HowitWorksActivity onboarding = Robolectric.buildActivity(HowitWorksActivity.class, intent).setup().get();

        onboarding.findViewById(R.id.btngetStarted).performClick();

        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CreateGroup", next.getStringExtra("deeplink"));
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void aStoredUserGoesHomeWithThePushExtras() {
        // A user stored locally sends the splash to Home instead of onboarding.
        Backend.storeUser(Backend.signUp("Asha", "+919876500020"));
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("grpId", "7").putExtra("batchId", "b1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();

        // Two seconds covers the splash delay measured in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is told it came from the splash and receives the push's grpId and batchId.
        assertEquals("splash", home.getStringExtra("from"));
        assertEquals("7", home.getStringExtra("grpId"));
        assertEquals("b1", home.getStringExtra("batchId"));
    }

    @Test
    public void aCreateGroupLinkResolvesToTheSplashAndTakesAStoredUserStraightToCreateGroup() {
        Backend.storeUser(Backend.signUp("Asha", "+919876500021"));
        // The BROWSABLE category makes this a link as a browser sends it; resolving it checks that
        // the manifest routes it to the splash.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://grptalk.example/open?st=CreateGroup")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SplashActivity.class.getName(), resolved.activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // Only idle, which does not move the clock, so the create-group step starts without
        // waiting out the splash delay.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), next.getComponent().getClassName());
        // Create-group is started with from set to "home".
        assertEquals("home", next.getStringExtra("from"));
    }

    @Test
    public void anotherStepsLinkTakesAStoredUserWithoutQuickTalkHome() {
        Backend.storeUser(Backend.signUp("Asha", "+919876500022"));
        // A link with another step value goes home after the usual delay.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://grptalk.example/open?st=QuickTalk"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSplashMovesOnOnlyOnceThePermissionSetIsGranted() {
        String[] set = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
        Application app = RuntimeEnvironment.getApplication();
        // Denying these four makes the splash ask for them instead of moving on.
        shadowOf(app).denyPermissions(set);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // The permission request is the only thing started; no next screen follows it.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Request code 3 with the four permissions in this order; the result below is sent under
        // the same code.
        assertEquals(3, request.requestCode);
        assertArrayEquals(set, request.requestedPermissions);

        shadowOf(app).grantPermissions(set);
        // The result is delivered by calling the callback directly with all four granted, after
        // granting them in the shadow so later permission checks pass too.
        splash.onRequestPermissionsResult(3, set, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Without a stored user, the granted set leads on to onboarding.
        assertEquals(HowitWorksActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
