package com.mobile.android.grptalk.settings;

import static com.mobile.android.grptalk.testsupport.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.scanner.WebLoginActivity;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.State;

/** Web login by QR code against the backend stand-in; the scan's result handler stands for the camera. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    private String mobile;

    @Before
    public void signedIn() {
        mobile = "98460" + (System.nanoTime() % 100000 + 100000);
        Backend.storeUser(Backend.signUp("Ravi", mobile));
    }

    private State.User user() {
        return Backend.server().user(mobile);
    }

    /** Opens the screen from home's drawer and lets its delayed web-session check run. */
    private static WebLoginActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class).putExtra("IsloggedIn", "0");
        WebLoginActivity screen = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return screen;
    }

    private static Result scan(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    /** Scans the web page's code on a screen without a web session; returns the finished screen. */
    private WebLoginActivity scanTheWebPage(String ignoredFirst) throws InterruptedException {
        WebLoginActivity scanner = open();
        await(() -> scanner.findViewById(R.id.rlytLogin).getVisibility() == View.VISIBLE);
        if (ignoredFirst != null) {
            scanner.handleResult(scan(ignoredFirst));
            Backend.awaitIdle();
            assertFalse(scanner.isFinishing());
            assertFalse(user().webLoggedIn);
        }
        scanner.handleResult(scan("grpTalk-web-" + mobile));
        // While the main looper, where the login's reply waits, stands still, only the confirmation in the
        // websocket room "<code>_login" can finish the screen.
        long end = System.currentTimeMillis() + 10000;
        while (!scanner.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(scanner.isFinishing());
        Backend.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    @Test
    public void aScannedCodeLogsTheWebInAndLogoutLogsItOut() throws Exception {
        Backend.server().openWebPage("grpTalk-web-" + mobile, "Chrome", "Windows 10", "Bengaluru, India");
        // A code that is not the web page's is ignored and the camera goes on scanning.
        scanTheWebPage("https://example.com/menu");
        assertTrue(user().webLoggedIn);
        assertEquals("grpTalk-web-" + mobile, user().webQr);

        WebLoginActivity session = open();
        await(() -> session.findViewById(R.id.rlytLogout).getVisibility() == View.VISIBLE);
        // The log-out panel shows the web page's OS and place.
        assertEquals("Windows 10", ((TextView) session.findViewById(R.id.txtOsDetails)).getText().toString());
        assertEquals("Bengaluru, India", ((TextView) session.findViewById(R.id.txtComputerLocation)).getText().toString());
        session.findViewById(R.id.btnLogout).performClick();
        await(session::isFinishing);
        assertFalse(user().webLoggedIn);
    }

    @Test
    public void aRefusedLogoutShowsTheServersMessageAndStays() throws Exception {
        scanTheWebPage(null);
        WebLoginActivity session = open();
        await(() -> session.findViewById(R.id.rlytLogout).getVisibility() == View.VISIBLE);
        user().webLoggedIn = false; // the web session ended elsewhere while the panel is shown

        session.findViewById(R.id.btnLogout).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtcontent) != null);
        assertEquals("You are not logged in to the web",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtcontent)).getText().toString());
        assertFalse(session.isFinishing());
    }
}
