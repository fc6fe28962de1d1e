package com.zentador.grptalk.purchase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.android.grptalk.R;
import com.zentador.grptalk.GrpTalkApplication;
import com.zentador.grptalk.activities.BaseActivity;
import com.zentador.grptalk.adapters.InAppHistoryAdapter;
import com.zentador.grptalk.database.DatabaseHelper;
import com.zentador.grptalk.models.PurchaseHistory;
import com.zentador.grptalk.models.User;
import com.zentador.grptalk.utils.AppUtils;
import com.zentador.grptalk.utils.ButtonStyler;
import com.zentador.grptalk.utils.ConnectionChecker;
import com.zentador.grptalk.utils.ListDividerDecoration;
import com.zentador.grptalk.utils.MessageDialog;
import com.zentador.grptalk.webservice.ResponseParser;
import com.zentador.grptalk.webservice.WebServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class InAppPurchaseActivity extends BaseActivity implements View.OnClickListener {
    ConnectionChecker connectionChecker;
    ImageView backImage;
    RequestQueue requestQueue;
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
    ArrayList<PurchaseHistory> purchases;
    InAppHistoryAdapter historyAdapter;
    IabHelper iabHelper;
    String premiumUser;
    String status;
    User user;
    String message;
    String errorCode;
    public SharedPreferences prefs;
    DatabaseHelper localDataStore;
    FirebaseAnalytics analytics;
    String balance;
    static String productId = "com.mobile.android.grptalk.consumable";

    //purchases are always accepted as valid
    boolean isValidPurchase(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("In App Purchases", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
                return;


            Log.d("In App Purchases", "Query inventory was successful.");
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

    public void submitPurchase(final String orginalJson, final PurchaseHistory historyItem) {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(InAppPurchaseActivity.this, getResources().getString(R.string.updateBalnce));
        Response.Listener<String> response_listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                try {
                    ResponseParser loginResponceparsar = new ResponseParser();
                    PurchaseHistory responseHistory = loginResponceparsar.parseAddCreditResponse(response);
                    status = loginResponceparsar.status;
                    message = loginResponceparsar.message;
                    errorCode = loginResponceparsar.errorCode;
                    balance = loginResponceparsar.balance;

                    if (status != null) {

                        if (status.equalsIgnoreCase("1")) {

                            premiumUser = loginResponceparsar.isPremiumUser;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("IsPremiumUser", premiumUser);
                            editor.apply();


                            purchases.add(0, responseHistory);
                            refreshHistory();
                            user.balance = balance;
                            localDataStore.openDatabase();
                            localDataStore.updateUser(user);
                            localDataStore.closeDatabase();
                            showBalance();

                        } else if (status.equalsIgnoreCase("0")) {
                            if (errorCode != null) {
                                if (!errorCode.equals("E0003")) {
                                    new MessageDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                                            .setMessage(message != null ? message : "Something went wrong.")
                                            .setPositiveText("Ok")
                                            .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                                @Override
                                                public void onButtonClick(MessageDialog d) {
                                                    d.dismiss();
                                                }
                                            }).show();

                                }
                            }
                            new MessageDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                                    .setMessage(message != null ? message : "Something went wrong.")
                                    .setPositiveText("Ok")
                                    .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(MessageDialog d) {
                                            d.dismiss();
                                        }
                                    }).show();

                        }
                    } else {
                        new MessageDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                                .setMessage(message != null ? message : "Something went wrong.")
                                .setPositiveText("Ok")
                                .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(MessageDialog d) {
                                        d.dismiss();
                                    }
                                }).show();


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener ErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppUtils.dismissProgressDialog();
                volleyError.printStackTrace();
                volleyError.getStackTrace();
                if (volleyError.networkResponse != null) {
                    Log.d("Error Response code: ", "" + volleyError.networkResponse.statusCode);
                    if (volleyError.networkResponse.statusCode == 401) {
                        AppUtils.handleUnauthorized(InAppPurchaseActivity.this, localDataStore, coordinatorLayout);
                    }
                }


                if (connectionChecker.isConnected()) {
                    MessageDialog dialog = new MessageDialog(InAppPurchaseActivity.this, 2, coordinatorLayout)
                            .setMessage(getResources().getString(R.string.somtingwentworng))
                            .setPositiveText("Retry")
                            .setNegativeText("Cancel")
                            .setPositiveListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog d) {
                                    d.dismiss();

                                    submitPurchase(orginalJson, historyItem);
                                }
                            })
                            .setNegativeListener(new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onButtonClick(MessageDialog d) {
                                    d.dismiss();
                                }
                            });
                    dialog.setCancelable(false);

                    dialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();
                }


            }
        };
        try {
            UUID uuid = UUID.randomUUID();

            JSONObject jsonObject = new JSONObject(orginalJson);
            String orderId = "";
            if (jsonObject.has("orderId")) {
                orderId = jsonObject.getString("orderId");
            }
            //Send the OrderId and the original purchase json to the server to add the credit
            WebServices.addCreditInApp(orderId, "1", orginalJson, String.valueOf(uuid), user.userToken, getResources().getString(R.string.version_name), requestQueue, response_listener, ErrorListener);

            if (jsonObject.has("orderId")) {
                orderId = jsonObject.getString("orderId");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("In App Purchases", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {

                new MessageDialog(InAppPurchaseActivity.this, 1, coordinatorLayout)
                        .setMessage("Recharge Unsuccessful.")
                        .setPositiveListener(new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onButtonClick(MessageDialog d) {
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


    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e("In App Purchases", "Consumption finished. Purchase: " + purchase + ", result: " + result);


            if (iabHelper == null) return;


            if (result.isSuccess()) {
                try {

                    Log.e("purchase.mOriginalJson", "" + purchase.getOriginalJson());
                    PurchaseHistory responses = new PurchaseHistory();
                    JSONObject jsonObject = new JSONObject(purchase.originalJson);
                    responses.packageName = jsonObject.getString("packageName");
                    responses.orderId = jsonObject.has("orderId") ? jsonObject.getString("orderId") : "";
                    responses.productId = jsonObject.getString("productId");
                    try {
                        Date date = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                        responses.purchaseDate = dateFormat.format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    responses.purchaseToken = jsonObject.getString("purchaseToken");
                    responses.purchaseFlag = "false";

                    Bundle bundle = new Bundle();
                    bundle.putString("product_name", responses.orderId);
                    bundle.putString("UserMobileno", user.mobileNumber.replaceAll("\\+", "").replace(" ", ""));
                    analytics.logEvent("Successfull_Purchase", bundle);

                    submitPurchase(purchase.originalJson, responses);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("In App Purchases", "End consumption flow.");
        }
    };


    void setupBilling() {

        // Pick the product for the user's currency; the formatted balance label is built but not shown
        if (prefs.getString("Currency", "INR").equals("INR")) {
            productId = "com.mobile.android.grptalk.consumable";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("AED")) {
            productId = "com.mobile.android.grptalk.consumable.uae";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("USD")) {
            productId = "com.mobile.android.grptalk.consumable.us";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("BHD")) {
            productId = "com.mobile.android.grptalk.consumable.bahrain";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("KWD")) {
            productId = "com.mobile.android.grptalk.consumable.kuwait";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("SAR")) {
            productId = "com.mobile.android.grptalk.consumable.suadi";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("OMR")) {
            productId = "com.mobile.android.grptalk.consumable.oman";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("QAR")) {
            productId = "com.mobile.android.grptalk.consumable.qatar";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("GBP")) {
            productId = "com.mobile.android.grptalk.consumable.uk";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("HKD")) {
            productId = "com.mobile.android.grptalk.consumable.hkd";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";
        } else if (prefs.getString("Currency", "INR").equals("IDR")) {
            productId = "com.mobile.android.grptalk.consumable.idr";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("PHP")) {
            productId = "com.mobile.android.grptalk.consumable.php";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        } else if (prefs.getString("Currency", "INR").equals("SGD")) {
            productId = "com.mobile.android.grptalk.consumable.sgd";
            String balanceLabel = " <font color='#42688e' style='font-weight:bold'> <b>  " + prefs.getString("Currency", "INR") + " "
                    + String.format("%.2f", Double.parseDouble(user.balance)) + "</b></font>";

        }

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        iabHelper = new IabHelper(this, base64EncodedPublicKey);


        // Start setup; the listener is called once setup completes.
        Log.d("In App Purchases", "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("In App Purchases", "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Setup is done, query the inventory of owned items.
                Log.d("In App Purchases", "Setup successful. Querying inventory.");
                try {
                    iabHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabException exception) {
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    void initViews() {
        //Views
        cardView = (RelativeLayout) findViewById(R.id.card_view);
        AppUtils.styleCardView(getApplicationContext(), cardView);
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
        ButtonStyler.style(rechargeButton);
        //Click listners
        rechargeButton.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemDecoration mDividerItemDecoration = new ListDividerDecoration(
                getApplicationContext(), "inapp"
        );
        recyclerView.addItemDecoration(mDividerItemDecoration);

        showBalance();
    }

    //method to updated the balance values to UI
    void showBalance() {
        currencyText.setText(prefs.getString("Currency", "INR"));

        balanceText.setText(String.format("%.2f", Double.parseDouble(user.balance)));
    }

    //Method to handle the purchase history items
    void refreshHistory() {
        if (purchases.size() == 0) {
            emptyHistoryText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyHistoryText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        historyAdapter = new InAppHistoryAdapter(purchases, this);
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("In App Purchases", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("In App Purchases", "onActivityResult handled by IABUtil.");
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.imgback:
                onBackPressed();
                break;


            case R.id.btnRechargeNow:
                Bundle bundle = new Bundle();
                bundle.putString("MobileNumber", user.mobileNumber);
                bundle.putString("product_name", productId);
                analytics.logEvent("Purchases_rechargeNow", bundle);

                try {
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
        setContentView(R.layout.activity_in_app_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        analytics.logEvent("PaymentHistory", bundle);

        localDataStore = new DatabaseHelper(getApplicationContext());
        localDataStore.openDatabase();
        user = localDataStore.getUser();
        localDataStore.closeDatabase();
        connectionChecker = new ConnectionChecker(getApplicationContext());
        requestQueue = GrpTalkApplication.getInstance().getRequestQueue();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        initViews();
        setupBilling();


        loadPurchaseHistory();
    }


    //release the billing helper when the activity is destroyed
    @Override
    public void onDestroy() {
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


    public void loadPurchaseHistory() {
        AppUtils.dismissProgressDialog();
        AppUtils.showProgressDialog(InAppPurchaseActivity.this, getResources().getString(R.string.updateBalnce));

        Response.Listener<String> response_listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.dismissProgressDialog();
                try {
                    ResponseParser loginResponceparsar = new ResponseParser();

                    purchases = loginResponceparsar.parsePurchaseHistory(response);
                    status = loginResponceparsar.status;
                    message = loginResponceparsar.message;
                    rechargeMessage = loginResponceparsar.rechargeMessage;
                    if (status != null) {

                        if (status.equals("1")) {


                            refreshHistory();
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
        };
        Response.ErrorListener ErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppUtils.dismissProgressDialog();
                volleyError.printStackTrace();
                volleyError.getStackTrace();
                if (volleyError.networkResponse != null) {
                    Log.d("Error Response code: ", "" + volleyError.networkResponse.statusCode);
                    if (volleyError.networkResponse.statusCode == 401) {


                        AppUtils.handleUnauthorized(InAppPurchaseActivity.this, localDataStore, coordinatorLayout);
                    } else {

                        if (connectionChecker.isConnected()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (connectionChecker.isConnected()) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somtingwentworng), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Check internet conection", Toast.LENGTH_LONG).show();
                    }
                }


            }
        };
        WebServices.getInAppPurchaseHistory(String.valueOf(UUID.randomUUID()), user.userToken, getResources().getString(R.string.version_name), requestQueue, response_listener, ErrorListener);
    }




}
