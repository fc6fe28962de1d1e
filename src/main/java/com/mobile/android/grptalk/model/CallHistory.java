/*
 * Holds one past call of a quick-call group, as listed in QuickCallGroup.history. Each entry has a
 * batch id, a member count, and a start time and total duration kept as the server's strings.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CallHistory implements Serializable {

    @SerializedName("BatchId")
    @Expose
    public String batchId;
    /**
     * Boxed, so it stays null when TotalMembers is missing; unboxing it then throws.
     */
    @SerializedName("TotalMembers")
    @Expose
    public Integer totalMembers;
    @SerializedName("StartTime")
    @Expose
    public String startTime;
    /**
     * Kept as raw text, with no parsing into a number or time span here.
     */
    @SerializedName("TotalDuration")
    @Expose
    public String totalDuration;

    public String getBatchId() {
        return batchId;
    }

    public Integer getTotalMembers() {
        return totalMembers;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTotalDuration() {
        return totalDuration;
    }
}
