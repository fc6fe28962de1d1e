/*
 * Drives the recharge screen end to end against the Backend test server and the billing service.
 * Each test signs up and stores a user, opens the screen, and checks what it shows against the
 * server's own purchase history. The open helper waits for the screen's history reply before a
 * test reads views, and history lays the list out so its rows exist. A purchase is unpaid unless
 * the billing service is told beforehand that the product was paid. The offline test points all
 * HTTP traffic at an unreachable proxy and puts the system properties back afterwards.
 */
package com.mobile.android.grptalk.purchase;

import static com.mobile.android.grptalk.testsupport.Screens.withText;
import static com.mobile.android.grptalk.testsupport.Screens.await;
import static com.mobile.android.grptalk.testsupport.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.testsupport.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The recharge screen against the backend stand-in and the store stand-in (which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Product id the billing service is told to report as paid in the paid-purchase test.
     */
    private static final String PRODUCT = "com.mobile.android.grptalk.consumable";

    /**
     * Starts the Backend, signs the user up there and stores the login locally, so the screen
     * opens for a signed-in user; each test passes its own mobile number.
     */
    private static LoginResponse user(String mobile) {
        Backend.start();
        LoginResponse login = Backend.signUp("Asha", mobile);
        Backend.storeUser(login);
        return login;
    }

    /**
     * Asks the server itself, with the user's token and an empty body, for the purchase history
     * and counts its Items, so these checks do not depend on what the screen shows.
     */
    private static int serverHistorySize(String token) {
        return post(token, "InAppPurchaseHistory", new JsonObject()).getAsJsonArray("Items").size();
    }

    /** Opens the screen and waits for the history reply. */
    private static InAppPurchaseActivity open() {
        // setup runs the activity through create, start and resume, which sends the history
        // request; historyAdapter stays null until that reply has been handled.
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        await(() -> screen.historyAdapter != null);
        return screen;
    }

    private static String text(InAppPurchaseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The history rows, laid out. */
    private static RecyclerView history(InAppPurchaseActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A RecyclerView creates its child rows only on a layout pass, so it is measured at an
        // exact 720 by 1280 and laid out before getChildCount is read; without this the row count
        // would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static String storedBalance() {
        // The balance saved with the local user after a credit, read straight from the database
        // rather than from the screen.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.reopenDatabase();
        String balance = db.getUser().getUserBal();
        db.closeDatabase();
        return balance;
    }

    @Test
    public void historyListsThePurchasesTheServerHolds() {
        LoginResponse login = user("9650000001");
        JsonObject credit = new JsonObject();
        credit.addProperty("OrderId", "GPA.history-1");
        credit.addProperty("PurchaseJson", "{\"orderId\":\"GPA.history-1\"}");
        // One credit is placed on the server through AddCreditInApp? before the screen opens; the
        // checks below expect it as one 100.00 row of type InApp and as a balance of INR 100.00.
        assertTrue(post(login.getAccessToken(), "AddCreditInApp?", credit).get("Success").getAsBoolean());

        InAppPurchaseActivity screen = open();
        RecyclerView list = history(screen);
        assertEquals(1, list.getChildCount());
        assertNotNull(withText(list.getChildAt(0), "100.00"));
        assertNotNull(withText(list.getChildAt(0), "InApp"));
        // With one row the no-history text is hidden; the purchase test below sees it visible for
        // a new user.
        assertEquals(View.GONE, screen.findViewById(R.id.txtNoInAppHistory).getVisibility());
        assertEquals("Balance: INR 100.00", text(screen, R.id.txtrecharge));
    }

    @Test
    public void purchaseWithTheStoreAsItShipsEndsUnpaidAndCreditsNothing() {
        LoginResponse login = user("9650000002");
        InAppPurchaseActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoInAppHistory).getVisibility());

        screen.findViewById(R.id.btnRechargeNow).performClick();
        // Backend.awaitIdle lets the server finish its requests, and idling the main looper then
        // runs the reply callbacks, so the dialog and views are final before they are checked.
        Backend.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Recharge Unsuccessful."));
        assertEquals("0.00", text(screen, R.id.txtcurrentbalence));
        // A failed purchase leaves the premium flag at "0", credits nothing on the server and adds
        // nothing to the screen's purchases.
        assertEquals("0", TelebuTalkApplication.getPreferences().getString("IsPremiumUser"));
        assertEquals(0, serverHistorySize(login.getAccessToken()));
        assertEquals(0, screen.purchases.size());
    }

    @Test
    public void paidPurchaseIsCreditedOnScreenInTheStoredUserAndTheHistory() {
        LoginResponse login = user("9650000003");
        InAppPurchaseActivity screen = open();
        assertEquals("0.00", text(screen, R.id.txtcurrentbalence));

        // Must come before the click: it makes the billing service answer paid for PRODUCT, so the
        // purchase goes on to the server credit.
        InAppBillingService.getInstance().setPaidForTest(PRODUCT);
        screen.findViewById(R.id.btnRechargeNow).performClick();
        // The purchase list grows to one only after the credit reply, so this wait puts every
        // check below after it.
        await(() -> screen.purchases.size() == 1);

        assertEquals("100.00", text(screen, R.id.txtcurrentbalence));
        assertEquals("INR", text(screen, R.id.txtUserCurrancy));
        // Parsed as a number with a 0.001 tolerance, so "100", "100.0" or "100.00" all pass.
        assertEquals(100.0, Double.parseDouble(storedBalance()), 0.001);
        assertEquals("1", TelebuTalkApplication.getPreferences().getString("IsPremiumUser"));
        assertEquals(1, history(screen).getChildCount());
        assertEquals(1, serverHistorySize(login.getAccessToken()));
    }

    @Test
    public void offlineTheHistoryShowsTheNoInternetError() {
        user("9650000004");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing every network alone would leave the server reachable over HTTP, hence the proxy
        // settings below.
        shadowOf(connectivity).clearAllNetworks();
        // No network: the stand-in is unreachable (every connection goes to a closed proxy port).
        String[] keys = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
        // HTTP proxy settings are JVM-wide system properties, so their earlier values are kept and
        // restored in the finally block; a value that was null is cleared, because setProperty
        // rejects null.
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            saved[i] = System.getProperty(keys[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "");
        try {
            Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
            // The screen's failed history request ends in this toast; the wait passes only once it
            // is the latest toast.
            await(() -> "Check internet conection".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse("the progress stays up", ShadowDialog.getLatestDialog().isShowing());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
        }
    }
}
