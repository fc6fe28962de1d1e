/*
 * Wraps a billing response code with readable text: code 0 counts as success and any other code as
 * failure.
 */
package com.mobile.android.grptalk.purchase;

public class PurchaseResult {
    int responseCode;
    String message;

    public PurchaseResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null or blank message falls back to the code's description alone; otherwise the
        // description follows in brackets, as "text (response: description)".
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.getResponseDescription(responseCode);
        } else {
            this.message = message + " (response: " + ResponseCodes.getResponseDescription(responseCode) + ")";
        }
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return responseCode == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
