/*
 * Holds the Gson-decoded reply that lists quick-call groups: a success flag, a message, a total
 * count, and the groups in quickCallDetails.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QuickCallListResponse implements Serializable {

    @SerializedName("Success")
    @Expose
    public Boolean success;
    @SerializedName("Message")
    @Expose
    public String message;
    /**
     * Read from the server as its own value, not computed from the size of quickCallDetails.
     */
    @SerializedName("TotalCount")
    @Expose
    public Integer totalCount;
    /**
     * Null when the key is absent, so callers must check it before iterating.
     */
    @SerializedName("quickCallDetails")
    @Expose
    public List<QuickCallGroup> quickCallDetails = null;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public List<QuickCallGroup> getQuickCallDetails() {
        return quickCallDetails;
    }

}
