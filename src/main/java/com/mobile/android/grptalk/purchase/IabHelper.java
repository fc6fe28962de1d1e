/*
 * Wraps the billing service for one screen: startSetup has to run first, because it fetches the
 * service instance that every later flow uses, and checkSetup rejects any flow before setup or
 * after dispose. Each flow calls the service directly and gives its outcome to the listener before
 * returning, as a PurchaseResult whose code 0 means success. Purchase JSON from the inventory or a
 * purchase becomes a Purchase through purchase(). A parse failure or a missing setup surfaces as
 * an IabException that carries an error-code result.
 */
package com.mobile.android.grptalk.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/**
 * Runs the in-app billing flows (setup, inventory, purchase, consume) against the app store's billing service
 * and reports each result to the listener the screen passes.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";

    Context context;
    String signatureBase64;
    InAppBillingService service;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the helper does not hold on to a screen that may be
        // destroyed.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        service = InAppBillingService.getInstance();
        // Code 0 means supported; any other code is passed on unchanged with the not-supported
        // message, so the listener has to check the code.
        int response = service.isBillingSupported(context.getPackageName());
        listener.onIabSetupFinished(new PurchaseResult(response, response == 0 ? "Setup successful." : "Billing is not supported."));
    }

    /**
     * Runs on the caller's thread despite its name. Each purchase string the service lists is
     * parsed, and one unparseable entry throws IabException, so the listener is never called.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabException {
        checkSetup();
        PurchaseInventory inventory = new PurchaseInventory();
        for (String json : service.getPurchases(context.getPackageName())) {
            inventory.addPurchase(purchase(json));
        }
        listener.onQueryInventoryFinished(new PurchaseResult(0, "Inventory refresh successful."), inventory);
    }

    /** The store answers at once; without a payment the flow ends as cancelled, with no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabException {
        checkSetup();
        String json;
        try {
            // A JSONException from the service is rethrown as IabException with code 6, so callers
            // handle a single exception type.
            json = service.purchase(context.getPackageName(), sku, extraData);
        } catch (JSONException e) {
            throw new IabException(new PurchaseResult(ResponseCodes.BILLING_RESPONSE_RESULT_ERROR, e.getMessage()));
        }
        if (json == null) {
            listener.onIabPurchaseFinished(new PurchaseResult(ResponseCodes.BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
        } else {
            listener.onIabPurchaseFinished(new PurchaseResult(0, "Success"), purchase(json));
        }
    }

    /** The purchase flow leaves no activity result behind, so none is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabException {
        checkSetup();
        // The service's response code is passed through as is; the message only names the SKU, so
        // success has to be read from the code.
        int response = service.consumePurchase(context.getPackageName(), purchase.getToken());
        listener.onConsumeFinished(purchase, new PurchaseResult(response, "Consume " + purchase.getSku()));
    }

    public void dispose() throws IabException {
        // After this, every flow fails in checkSetup until startSetup runs again.
        service = null;
    }

    void checkSetup() throws IabException {
        if (service == null) {
            throw new IabException(new PurchaseResult(ResponseCodes.BILLING_RESPONSE_RESULT_ERROR, "Billing helper is not set up."));
        }
    }

    /**
     * Every purchase is typed as in-app; a malformed string becomes an IabException with code 6.
     */
    Purchase purchase(String json) throws IabException {
        try {
            return new Purchase(ITEM_TYPE_INAPP, json);
        } catch (JSONException e) {
            throw new IabException(new PurchaseResult(ResponseCodes.BILLING_RESPONSE_RESULT_ERROR, e.getMessage()));
        }
    }

    public static class IabException extends Exception {
        PurchaseResult result;

        public IabException(PurchaseResult result) {
            // The result's message becomes the exception message, and the whole result stays on
            // the exception for the caller.
            super(result.getMessage());
            this.result = result;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(PurchaseResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(PurchaseResult result, PurchaseInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(PurchaseResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, PurchaseResult result);
    }
}
