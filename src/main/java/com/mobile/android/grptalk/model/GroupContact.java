/*
 * Holds one participant of a quick-call group: a display name and a mobile number.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupContact implements Serializable {
    @SerializedName("Name")
    @Expose
    public String name;
    @SerializedName("MobileNumber")
    @Expose
    public String mobileNumber;

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
