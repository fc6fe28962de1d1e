/*
 * Holds the billing response codes the helper uses and turns any code into readable text.
 */
package com.mobile.android.grptalk.purchase;

/**
 * The app store's billing response codes and their descriptions.
 */
public class ResponseCodes {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Split on "/", this gives nine entries whose index equals their code, and each text already
     * starts with its code.
     */
    private static final String[] DESCRIPTIONS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Invalid developer payload/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    public static String getResponseDescription(int code) {
        // Codes outside 0 to 8 get a built text; for example, 9 gives "9:Unknown" and -1 gives
        // "-1:Unknown".
        if (code < 0 || code >= DESCRIPTIONS.length) {
            return code + ":Unknown";
        }
        return DESCRIPTIONS[code];
    }
}
