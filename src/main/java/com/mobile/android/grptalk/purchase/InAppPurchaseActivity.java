/*
 * Runs a balance recharge screen. On creation it loads the stored user from the local database,
 * shows the balance, starts the billing helper and requests the purchase history from the server.
 * Once billing setup succeeds it queries owned items and consumes any held unit of the chosen
 * product. A tap on recharge launches the purchase flow, and a successful purchase is consumed the
 * same way. Each successful consumption sends the purchase's original JSON to the server, whose
 * reply updates the premium flag in preferences, the balance in the database and on screen, and
 * reloads the history.
 */
package com.mobile.android.grptalk.purchase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.activities.BaseActivity;
import com.mobile.android.grptalk.adapters.PurchaseAdapter;
import com.mobile.android.grptalk.database.DatabaseHelper;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.PurchaseResponse;
import com.mobile.android.grptalk.utils.AppUtils;
import com.mobile.android.grptalk.utils.ConfirmAlertDialog;
import com.mobile.android.grptalk.utils.DividerDecoration;
import com.mobile.android.grptalk.utils.NetworkChecker;
import com.mobile.android.grptalk.utils.ViewPressEffect;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class InAppPurchaseActivity extends BaseActivity implements View.OnClickListener {
    NetworkChecker connectionChecker;
    ImageView backImage;
    TextView rechargeText;
    TextView backText;
    TextView balanceText;
    TextView currencyText;
    TextView inAppPurchaseText;
    Button rechargeButton;
    RecyclerView recyclerView;
    RelativeLayout cardView;
    TextView emptyHistoryText;
    String rechargeMessage;
    CoordinatorLayout coordinatorLayout;
    /**
     * Replaced as a whole by each history response rather than added to, so any adapter built
     * earlier still points at the old list.
     */
    List<PurchaseResponse.PurchaseItem> purchases = new ArrayList<>();
    PurchaseAdapter historyAdapter;
    /**
     * Stays null until setupBilling runs, and onDestroy sets it back to null; every billing
     * listener checks for null before doing anything.
     */
    IabHelper iabHelper;
    String premiumUser;
    /**
     * Written by both server callbacks as "1" for success, "0" for failure, or null when the
     * history reply has no Success value.
     */
    String status;
    LoginResponse user;
    String message;
    String errorCode;
    public SharedPreferences prefs;
    DatabaseHelper localDataStore;
    FirebaseAnalytics analytics;
    String balance;
    /**
     * Static, so the product picked by setupBilling for one currency stays in place until another
     * setupBilling call overwrites it; it starts as the INR product.
     */
    static String productId = "com.mobile.android.grptalk.consumable";

    //purchases are always accepted as valid
    boolean isValidPurchase(Purchase purchase) {
        // The payload is read and then discarded, so the answer never depends on it.
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Runs after the inventory query started in setupBilling finishes. If an unconsumed unit of
     * productId is owned, it is consumed, and consumeListener then sends it to the server for
     * credit; otherwise nothing further happens.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(PurchaseResult result, PurchaseInventory inventory) {
            Log.d("In App Purchases", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
                return;


            Log.d("In App Purchases", "Query inventory was successful.");
            // Looks up whatever productId held when the query finished, which is the product
            // chosen by setupBilling for the current currency.
            Purchase gasPurchase = inventory.getPurchase(productId);
            if (gasPurchase != null && isValidPurchase(gasPurchase)) {
                Log.d("In App Purchases", "We have gas. Consuming it.");
                try {
                    iabHelper.consumeAsync(inventory.getPurchase(productId), consumeListener);
                } catch (IabHelper.IabException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            Log.d("In App Purchases", "Initial inventory query finished; enabling main UI.");

        }
    };

    /**
     * Shows a progress dialog and posts the order id and the raw purchase JSON to the server so it
     * can add credit. The retry dialog calls this method again with the same JSON. Any existing
     * progress dialog is dismissed first so two are never stacked.
     */
    public void submitPurchase(final String orginalJson) {
        AppUtils.dismissProgress();
        AppUtils.showProgress(InAppPurchaseActivity.this, getResources().getString(R.string.updateBalnce));
        Callback<JsonObject> response_listener = new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    onErrorResponse(response.code());
                    return;
                }
                try {
                    JsonObject loginResponceparsar = response.body();
                    // Success must be present: if it is missing, get returns null and the call
                    // throws, so the catch below only logs it and no dialog appears.
                    status = loginResponceparsar.get("Success").getAsBoolean() ? "1" : "0";
                    // Message, ErrorCode and UserBal are optional and become null when absent.
                    message = loginResponceparsar.has("Message") ? loginResponceparsar.get("Message").getAsString() : null;
                    errorCode = loginResponceparsar.has("ErrorCode") ? loginResponceparsar.get("ErrorCode").getAsString() : null;
                    balance = loginResponceparsar.has("UserBal") ? loginResponceparsar.get("UserBal").getAsString() : null;

                    if (status != null) {

                        if (status.equalsIgnoreCase("1")) {

                            // Read only on success; stored as a string under the same key the
                            // server uses.
                            premiumUser = loginResponceparsar.get("IsPremiumUser").getAsString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("IsPremiumUser", premiumUser);
                            editor.apply();


                            // The new balance is written into the cached user and saved, and
                            // showBalance then reads it back from that same object. The database
                            // is opened just around the update, as in onCreate.
                            user.setUserBal(balance);
                            localDataStore.reopenDatabase();
                            localDataStore.updateUser(user);
                            localDataStore.closeDatabase();
                            showBalance();
                            // Reloads the history so the newly credited order is listed.
                            loadPurchaseHistory();

                        } else if (status.equalsIgnoreCase("0")) {
                            // E0003: this order was credited before; the message below still tells so.
                            new ConfirmAlertDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                                    .setTitle(message != null ? message : "Something went wrong.")
                                    .setOkText("Ok")
                                    .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                        @Override
                                        public void onAction(ConfirmAlertDialog d) {
                                            d.dismiss();
                                        }
                                    }).show();

                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure has no HTTP status, so it is passed on as 0 and handled like
                // any error other than 401.
                AppUtils.dismissProgress();
                t.printStackTrace();
                onErrorResponse(0);
            }

            // A 401 shows the deactivated-account dialog. Any other code shows a Retry/Cancel
            // dialog when the device is online, and only a toast with no retry when it is offline.
            void onErrorResponse(int statusCode) {
                Log.d("Error Response code: ", "" + statusCode);
                if (statusCode == 401) {
                    AppUtils.showDeactivatedDialog(InAppPurchaseActivity.this, localDataStore, coordinatorLayout);
                    return;
                }


                if (connectionChecker.isConnected()) {
                    ConfirmAlertDialog dialog = new ConfirmAlertDialog(InAppPurchaseActivity.this, 2, coordinatorLayout)
                            .setTitle(getResources().getString(R.string.somtingwentworng))
                            .setOkText("Retry")
                            .setExtraButtonText("Cancel")
                            .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog d) {
                                    d.dismiss();

                                    // Resends exactly the same purchase JSON, which also brings
                                    // the progress dialog back.
                                    submitPurchase(orginalJson);
                                }
                            })
                            .setOnBackListener(new ConfirmAlertDialog.ButtonListener() {
                                @Override
                                public void onAction(ConfirmAlertDialog d) {
                                    d.dismiss();
                                }
                            });
                    // Cannot be dismissed by tapping outside, so the user has to pick Retry or
                    // Cancel.
                    dialog.setCancelable(false);

                    dialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();
                }


            }
        };
        try {
            // The order id defaults to "" when the JSON lacks orderId. If the JSON cannot be
            // parsed, the catch logs the error and no request is sent.
            JSONObject jsonObject = new JSONObject(orginalJson);
            String orderId = "";
            if (jsonObject.has("orderId")) {
                orderId = jsonObject.getString("orderId");
            }
            //Send the OrderId and the original purchase json to the server to add the credit
            JsonObject params = new JsonObject();
            params.addProperty("OrderId", orderId);
            params.addProperty("PurchaseJson", orginalJson);
            // Authenticates with the access token of the user loaded in onCreate; the reply is
            // handled by response_listener above.
            TelebuTalkApplication.getApiService().postWithSuffix(user.getAccessToken(), params, "AddCreditInApp?").enqueue(response_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of the flow launched from onClick. A failed purchase shows a one-button
     * dialog. A successful purchase of the current productId is consumed, which leads to
     * consumeListener; a purchase of any other SKU is only logged.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(PurchaseResult result, Purchase purchase) {
            Log.d("In App Purchases", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {

                new ConfirmAlertDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                        .setTitle("Recharge Unsuccessful.")
                        .setOnOkListener(new ConfirmAlertDialog.ButtonListener() {
                            @Override
                            public void onAction(ConfirmAlertDialog d) {
                                d.dismiss();
                            }
                        }).show();
                Log.e("Error purchasing result", "" + result);
                return;
            }
            if (!isValidPurchase(purchase)) {
                Log.e("Error ", "Error purchasing. Authenticity verification failed");
                return;
            }

            Log.d("In App Purchases", "Purchase successful.");

            // Compares against the product as chosen at this moment, so only the current
            // currency's product is consumed here.
            if (purchase.getSku().equals(productId)) {
                Log.d("In App Purchases", "Purchase is gas. Starting gas consumption.");
                try {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    };


    /**
     * Called after consumption from both the inventory path and the purchase path. On success it
     * logs an analytics event with the order id and the mobile number with "+" and spaces removed,
     * so "+1 555 0100" becomes "15550100", and then submits the purchase JSON. A failed
     * consumption sends nothing, and the unit stays owned for the next inventory query to pick up.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, PurchaseResult result) {
            Log.e("In App Purchases", "Consumption finished. Purchase: " + purchase + ", result: " + result);


            if (iabHelper == null) return;


            if (result.isSuccess()) {
                try {

                    Log.e("purchase.mOriginalJson", "" + purchase.getOriginalJson());
                    // Parsed only to get orderId for analytics; submitPurchase parses the same
                    // string again on its own.
                    JSONObject jsonObject = new JSONObject(purchase.originalJson);

                    Bundle bundle = new Bundle();
                    bundle.putString("product_name", jsonObject.has("orderId") ? jsonObject.getString("orderId") : "");
                    bundle.putString("UserMobileno", user.getMobileNumber().replaceAll("\\+", "").replace(" ", ""));
                    // The analytics call shares the try block with submitPurchase, so an exception
                    // while building the event also skips the server submission.
                    analytics.logEvent("Successfull_Purchase", bundle);

                    submitPurchase(purchase.originalJson);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("In App Purchases", "End consumption flow.");
        }
    };


    /**
     * Maps the Currency preference (default INR) to a product id. A currency that matches no
     * branch leaves productId at its previous value. It then creates the billing helper and starts
     * its asynchronous setup, which chains to the inventory query. Each branch parses the cached
     * balance, so that value must be numeric.
     */
    void setupBilling() {

        // Pick the product for the user's currency; the formatted balance label is built but not shown
        if (prefs.getString("Currency", "INR").equals("INR")) {
            productId = "com.mobile.android.grptalk.consumable";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("AED")) {
            productId = "com.mobile.android.grptalk.consumable.uae";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("USD")) {
            productId = "com.mobile.android.grptalk.consumable.us";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("BHD")) {
            productId = "com.mobile.android.grptalk.consumable.bahrain";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("KWD")) {
            productId = "com.mobile.android.grptalk.consumable.kuwait";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("SAR")) {
            productId = "com.mobile.android.grptalk.consumable.suadi";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("OMR")) {
            productId = "com.mobile.android.grptalk.consumable.oman";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("QAR")) {
            productId = "com.mobile.android.grptalk.consumable.qatar";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("GBP")) {
            productId = "com.mobile.android.grptalk.consumable.uk";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("HKD")) {
            productId = "com.mobile.android.grptalk.consumable.hkd";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("IDR")) {
            productId = "com.mobile.android.grptalk.consumable.idr";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("PHP")) {
            productId = "com.mobile.android.grptalk.consumable.php";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("SGD")) {
            productId = "com.mobile.android.grptalk.consumable.sgd";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.getUserBal())) + "</b></font>";

        }

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(this, base64EncodedPublicKey);


        // Start setup; the listener is called once setup completes.
        Log.d("In App Purchases", "Starting setup.");
        // If setup fails, the inventory query is skipped and nothing is shown to the user.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(PurchaseResult result) {
                Log.d("In App Purchases", "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Setup is done, query the inventory of owned items.
                Log.d("In App Purchases", "Setup successful. Querying inventory.");
                try {
                    // Its result arrives in inventoryListener, which may begin consumption.
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Binds the views and click handlers and sets up the history list. It ends by calling
     * showBalance, so prefs and user must already be assigned, as onCreate does before calling it.
     */
    void initViews() {
        //Views
        cardView = (RelativeLayout) findViewById(R.id.card_view);
        backImage = (ImageView) findViewById(R.id.imgback);
        backImage.setOnClickListener(this);

        currencyText = (TextView) findViewById(R.id.txtUserCurrancy);
        emptyHistoryText = (TextView) findViewById(R.id.txtNoInAppHistory);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        backText = (TextView) findViewById(R.id.txtback);
        balanceText = (TextView) findViewById(R.id.txtcurrentbalence);
        inAppPurchaseText = (TextView) findViewById(R.id.txtinapppurchase);
        rechargeText = (TextView) findViewById(R.id.txtrecharge);
        rechargeButton = (Button) findViewById(R.id.btnRechargeNow);
        ViewPressEffect.attachPressFeedback(rechargeButton);
        //Click listners
        rechargeButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemDecoration mDividerItemDecoration = new DividerDecoration(
                getApplicationContext(), "inapp"
        );
        recyclerView.addItemDecoration(mDividerItemDecoration);

        showBalance();
    }

    //method to updated the balance values to UI
    void showBalance() {
        // Shows the currency code, defaulting to INR when none is stored.
        currencyText.setText(prefs.getString("Currency", "INR"));

        // Formats the stored balance string to two decimals, so "125.5" is shown as "125.50". The
        // separator follows the default locale, and a null or non-numeric balance throws.
        balanceText.setText(String.format("%.2f", Double.parseDouble(user.getUserBal())));
    }

    //Method to handle the purchase history items
    void refreshHistory() {
        // Shows the empty-state text in place of the list when there are no purchases.
        if (purchases.size() == 0) {
            emptyHistoryText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyHistoryText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // A fresh adapter is built on every call because purchases is replaced, not mutated, by
        // loadPurchaseHistory.
        historyAdapter = new PurchaseAdapter(purchases, this);
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("In App Purchases", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Relies on iabHelper, which setupBilling created during onCreate.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("In App Purchases", "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    public void onClick(View v) {

        // Only the back image and the recharge button register this listener in initViews.
        switch (v.getId()) {


            case R.id.imgback:
                onBackPressed();
                break;


            case R.id.btnRechargeNow:
                Bundle bundle = new Bundle();
                // Logs the raw mobile number, unlike consumeListener, which strips "+" and spaces.
                bundle.putString("MobileNumber", user.getMobileNumber());
                bundle.putString("product_name", productId);
                analytics.logEvent("Purchases_rechargeNow", bundle);

                try {
                    // Starts the purchase with request code 10001 and an empty payload. Its result
                    // comes back through onActivityResult to purchaseListener; exceptions from the
                    // helper are only logged.
                    iabHelper.launchPurchaseFlow(this, productId, 10001, purchaseListener, "");
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: user and prefs must be loaded before initViews and
        // setupBilling, since both read the balance and the currency.
        setContentView(R.layout.activity_in_app_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        // Logged with an empty bundle each time the screen is created.
        analytics.logEvent("PaymentHistory", bundle);

        localDataStore = new DatabaseHelper(getApplicationContext());
        localDataStore.reopenDatabase();
        user = localDataStore.getUser();
        localDataStore.closeDatabase();
        connectionChecker = new NetworkChecker(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        initViews();
        setupBilling();


        // Runs at the same time as the asynchronous billing setup; neither waits for the other.
        loadPurchaseHistory();
    }


    //release the billing helper when the activity is destroyed
    @Override
    public void onDestroy() {
        // Setting the helper to null after dispose makes any billing callback still pending return
        // at its null check.
        super.onDestroy();
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabException exception) {
                exception.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
    }


    /**
     * Fetches the user's purchase list and the recharge description text. Any reply that carries a
     * Success value ends in refreshHistory, and a reply without one shows a toast. Unlike
     * submitPurchase, errors here offer no retry, only a toast or the deactivated dialog.
     */
    public void loadPurchaseHistory() {
        AppUtils.dismissProgress();
        AppUtils.showProgress(InAppPurchaseActivity.this, getResources().getString(R.string.updateBalnce));

        Callback<PurchaseResponse> response_listener = new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                AppUtils.dismissProgress();
                if (!response.isSuccessful()) {
                    onErrorResponse(response.code());
                    return;
                }
                try {
                    PurchaseResponse loginResponceparsar = response.body();

                    // A null item list becomes an empty list, so refreshHistory shows the
                    // empty-state text.
                    purchases = loginResponceparsar.getItems() != null ? loginResponceparsar.getItems() : new ArrayList<PurchaseResponse.PurchaseItem>();
                    // Maps the nullable Boolean to "1", "0" or null, and null falls through to the
                    // toast below.
                    status = loginResponceparsar.getSuccess() != null ? (loginResponceparsar.getSuccess() ? "1" : "0") : null;
                    message = loginResponceparsar.getMessage();
                    rechargeMessage = loginResponceparsar.getPurchaseDescription();
                    if (status != null) {

                        if (status.equals("1")) {


                            refreshHistory();
                            // On success the recharge text is set even when the description is
                            // null; on failure it is changed only when a description exists.
                            rechargeText.setText(rechargeMessage);
                        } else if (status.equals("0")) {
                            if (rechargeMessage != null) {
                                rechargeText.setText("" + rechargeMessage);
                            }

                            refreshHistory();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_SHORT).show();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                AppUtils.dismissProgress();
                t.printStackTrace();
                onErrorResponse(0);
            }

            // A 401 shows the deactivated dialog; otherwise the toast depends on whether the
            // device is connected.
            void onErrorResponse(int statusCode) {
                Log.d("Error Response code: ", "" + statusCode);
                if (statusCode == 401) {


                    AppUtils.showDeactivatedDialog(InAppPurchaseActivity.this, localDataStore, coordinatorLayout);
                } else {

                    if (connectionChecker.isConnected()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();
                    }
                }


            }
        };
        // Sends the history request with the access token of the user loaded in onCreate.
        TelebuTalkApplication.getApiService().getInAppPurchaseHistory(user.getAccessToken()).enqueue(response_listener);
    }




}
