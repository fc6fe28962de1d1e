/*
 * Holds the Gson-decoded purchase history reply: a success flag, a message, a description and a
 * list of PurchaseItem rows. Each row holds an amount, a date and a type as strings.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PurchaseResponse implements Serializable {


    /**
     * Keeps serialized copies readable while the field layout is unchanged; the nested
     * PurchaseItem has its own value.
     */
    private static final long serialVersionUID = 8982984764425336031L;
    public String extraField1;
    public String extraField2;
    public String extraField3;
    public String extraField4;
    public String extraField5;
    public String extraField6;
    public String extraField7;
    public String extraField8;
    public String extraField9;
    @SerializedName("Success")
    @Expose
    private Boolean success;
    @SerializedName("Message")
    @Expose
    private String message;
    /**
     * Empty by default, so a reply lacking Items yields an empty list, not null.
     */
    @SerializedName("Items")
    @Expose
    private List<PurchaseItem> items = new ArrayList<PurchaseItem>();
    @SerializedName("PurchaseDescription")
    @Expose
    private String purchaseDescription;


    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<PurchaseItem> getItems() {
        return items;
    }

    public String getPurchaseDescription() {
        return purchaseDescription;
    }


    public class PurchaseItem implements Serializable {
        private static final long serialVersionUID = 2601303816923303461L;
        @SerializedName("RequestedAmount")
        @Expose
        private String requestedAmount;
        @SerializedName("PaymentDate")
        @Expose
        private String paymentDate;
        @SerializedName("PurchaseType")
        @Expose
        private String purchaseType;

        public String getRequestedAmount() {
            return requestedAmount;
        }

        public String getPaymentDate() {
            return paymentDate;
        }

        public String getPurchaseType() {
            return purchaseType;
        }
    }

}
