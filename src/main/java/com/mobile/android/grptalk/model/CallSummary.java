/*
 * Carries four call-summary values mapped by Gson from PascalCase JSON keys, all as Strings, so
 * member counts, hours and prices arrive as text and callers must parse them before doing
 * arithmetic.
 */
package com.mobile.android.grptalk.model;

import java.io.Serializable;

public class CallSummary implements Serializable {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("TotalMembers")
    public String totalMembers;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("DurationInHours")
    public String durationInHours;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("TotalCallPrice")
    public String totalCallPrice;

    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("Date")
    public String date;
}
