/*
 * Holds the Gson-decoded reply to a call action. It carries a success flag and a message, a
 * CallSummary payload, a page of CallLogEntry rows with a total page count, and two untyped lists.
 * Only some fields have getters; data2 and rcFiles are reached through their public fields.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ActionResponse implements Serializable {

    @SerializedName("Success")
    @Expose
    public Boolean success;
    @SerializedName("Message")
    @Expose
    public String message;
    @SerializedName("Data")
    @Expose
    public CallSummary data;
    /**
     * Declared as List<Object>, so Gson fills it with generic forms: maps for JSON objects,
     * strings for text, and doubles for every number.
     */
    @SerializedName("Data2")
    @Expose
    public List<Object> data2 = null;
    @SerializedName("Items")
    @Expose
    public List<CallLogEntry> items = null;
    /**
     * Boxed, so it is null when IsCallFromBonus is missing; unboxing it then throws.
     */
    @SerializedName("IsCallFromBonus")
    @Expose
    public Integer isCallFromBonus;
    @SerializedName("RcFiles")
    @Expose
    public List<Object> rcFiles = null;
    @SerializedName("TotalPageCount")
    @Expose
    public Integer totalPageCount;

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public CallSummary getData() {
        return data;
    }

    public List<CallLogEntry> getItems() {
        return items;
    }

    public Integer getCallFromBonus() {
        return isCallFromBonus;
    }

    public Integer getTotalPageCount() {
        return totalPageCount;
    }

}
