/*
 * Models a paged call-history reply that Gson fills from JSON: each field takes the value of the
 * key in its @SerializedName, and the History array becomes a list of CallHistoryItem records
 * holding batch id, start time, duration, a connected flag and year-month. Callers read the result
 * through getters. Using those accessors, batchId on an item is the only value that can be changed
 * after decoding.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallHistoryModel implements Serializable {

    /**
     * Boxed Boolean that stays null when the Success key is absent, so unboxing getSuccess()
     * directly in a condition would throw.
     */
    @Expose
    @SerializedName("Success")
    private Boolean success;
    @Expose
    @SerializedName("ErrorCode")
    private String errorCode;
    @Expose
    @SerializedName("PageCount")
    private Integer pageCount;
    @Expose
    @SerializedName("History")
    private List<CallHistoryItem> history = new ArrayList<CallHistoryItem>();
    @Expose
    @SerializedName("UpComing")
    private List<Object> upComing = new ArrayList<Object>();
    private final static long serialVersionUID = 1159044469036613354L;

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public List<CallHistoryItem> getHistory() {
        return history;
    }


    public class CallHistoryItem implements Serializable {

        @Expose
        @SerializedName("BatchID")
        private String batchId;
        @Expose
        @SerializedName("StartTime")
        private String startTime;
        @Expose
        @SerializedName("Duration")
        private String duration;
        @Expose
        @SerializedName("Connected")
        private Integer connected;
        @Expose
        @SerializedName("YearMonth")
        private String yearMonth;
        private final static long serialVersionUID = 8992367191715637217L;

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getDuration() {
            return duration;
        }

        public Integer getConnected() {
            return connected;
        }

        public String getYearMonth() {
            return yearMonth;
        }

    }
}
