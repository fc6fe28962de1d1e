/*
 * Tests the informational pages, the error screen and the loading screen's handling of open-url
 * links, all under Robolectric. Each test builds its activity from an intent whose extras choose
 * what it shows, then runs it through setup() so it is resumed. It then checks the views, the URL
 * the WebView shadow last loaded, the intents the activity started and whether it is finishing.
 * Network state changed through the ConnectivityManager shadow lasts for the rest of a test, so
 * screens opened after the change see it.
 */
package com.mobile.android.grptalk.signup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mobile.android.grptalk.R;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.mobile.android.grptalk.activities.ErrorActivity;
import com.mobile.android.grptalk.activities.LoadingActivity;
import com.mobile.android.grptalk.activities.TermsOfUseActivity;
import com.mobile.android.grptalk.activities.UserGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The "from" extra alone picks the page, so adding a page only needs a new value here and a
     * row in the table below.
     */
    private TermsOfUseActivity openPage(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsOfUseActivity.class).putExtra("from", from);
        return Robolectric.buildActivity(TermsOfUseActivity.class, intent).setup().get();
    }

    @Test
    public void eachPageLoadsItsAddressUnderItsTitle() {
        // Each row holds the "from" extra, the title expected in R.id.title and the URL the
        // WebView must load, read as page[0], page[1] and page[2] in the loop.
        String[][] pages = {
                {"faqs", "FAQ", "https://web.confer.example/faq-app.html"},
                {"terms", "Terms of use", "https://web.confer.example/TermsConditions-app.html"},
                {"aboutus", "About us", "https://web.confer.example/AboutUs.aspx"},
                {"userguide", "User Guide", "https://web.confer.example/slider.aspx"}};
        for (String[] page : pages) {
            TermsOfUseActivity activity = openPage(page[0]);
            WebView webView = activity.findViewById(R.id.webview);
            // The WebView shadow records the last URL passed to loadUrl, so this checks the page
            // chosen without any network access.
            assertEquals(page[2], shadowOf(webView).getLastLoadedUrl());
            assertEquals(page[1], ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void aMailtoLinkOpensAMailAndOtherLinksStayBlocked() {
        TermsOfUseActivity activity = openPage("faqs");
        WebView webView = activity.findViewById(R.id.webview);

        // A true return means the WebView does not load the link itself; for mailto the activity
        // starts a send intent with the address as a one-element EXTRA_EMAIL array.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("mailto:team@confer.example")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"team@confer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Other links are also consumed with true, but nothing is started and the FAQ page stays
        // the last loaded URL, so the WebView never leaves it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://web.confer.example/faq-app.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Supplies the URL under test; the other methods return fixed values for a main-frame GET with
     * a user gesture and no headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void theUserGuideSwipesItsFourSlidesAndItsBackImageCloses() {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager);
        // The adapter holds four slides, so index 3 is the last; setting it checks the pager
        // accepts the final position.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());

        // The back image finishes the guide without starting another activity.
        guide.findViewById(R.id.imgback).performClick();
        assertTrue(guide.isFinishing());
    }

    private ErrorActivity openError(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("Name", name);
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    /**
     * The cast throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void errorScreenShowsPageNotFoundOnlineAndNoInternetOfflineOrForALiveCall() {
        // With Robolectric's default connectivity a network is present, so a "signup" error shows
        // the page-not-found text.
        ErrorActivity online = openError("signup");
        assertEquals("Sorry, Page not found", text(online, R.id.txtoops));
        assertEquals("We can’t find the page that are you looking for.", text(online, R.id.txtsomething));

        // "InProgress" gets the no-internet text even while a network is present.
        ErrorActivity liveCall = openError("InProgress");
        assertEquals("Oops...\nNo internet connection.", text(liveCall, R.id.txtoops));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on no network exists, so the next "signup" screen takes the offline branch;
        // activities built earlier keep what they already showed.
        shadowOf(connectivity).clearAllNetworks();
        ErrorActivity offline = openError("signup");
        assertEquals("Oops...\nNo internet connection.", text(offline, R.id.txtoops));
        assertEquals("Please check your internet settings and try again.", text(offline, R.id.txtsomething));
        assertEquals("Try Again", text(offline, R.id.btntryagain));
    }

    @Test
    public void tryAgainReturnsOkToTheScreenThatRetries() {
        // The controller is kept so the same activity can be checked after the click.
        ActivityController<ErrorActivity> controller = Robolectric.buildActivity(ErrorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("Name", "OTP")).setup();

        controller.get().findViewById(R.id.btntryagain).performClick();

        // Try Again sets RESULT_OK before finishing, which is what the calling screen reads to
        // retry.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anInAppMessagesOpenUrlClickOpensItsAddressAndTheScreenClosesAfter() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The action link carries st=openUrl and a url parameter, and everything after "url=",
        // query string included, becomes the address opened.
        FirebaseInAppMessaging.getInstance().clickForTest(new Action("grptalk://com.mobile.android.grptalk/st=openUrl&url=https://example.org/offer?a=1"));
        // The viewer is started for a result, so the loading screen stays open until it returns.
        Intent viewer = shadowOf(loading).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://example.org/offer?a=1", viewer.getDataString());
        // Even a cancelled result makes the loading screen finish.
        shadowOf(loading).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void openedWithAnOpenUrlLinkTheLoadingScreenOpensItsAddressAndClosesAfter() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("grptalk://com.mobile.android.grptalk/st=openUrl&url=https://example.org/offer?a=1"));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
        ShadowActivity.IntentForResult viewer = shadowOf(loading).getNextStartedActivityForResult();
        // The viewer must be started with request code 1212.
        assertEquals(1212, viewer.requestCode);
        assertEquals("https://example.org/offer?a=1", viewer.intent.getDataString());
        // The spinner is hidden once the link has been handled.
        assertEquals(View.GONE, loading.findViewById(R.id.progressBar).getVisibility());
        shadowOf(loading).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(loading.isFinishing());

        // A link without an address opens nothing and only hides the spinner.
        Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse("grptalk://com.mobile.android.grptalk/st=openUrl"));
        // Started intents are recorded per application, so this clears any left by the first
        // loading screen before the empty-link check.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoadingActivity empty = Robolectric.buildActivity(LoadingActivity.class, bare).setup().get();
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertEquals(View.GONE, empty.findViewById(R.id.progressBar).getVisibility());
    }
}
