/*
 * Holds one row of a call log, carried in ActionResponse.items: a member's number, leave time and
 * duration, all kept as server strings.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CallLogEntry implements Serializable {

  @SerializedName("MobileNumber")
  @Expose
  public String mobileNumber;
  @SerializedName("LeftOn")
  @Expose
  public String leftOn;
  @SerializedName("DurationInHours")
  @Expose
  public String durationInHours;
  /**
   * Member and Status have no getter and are read through the public fields.
   */
  @SerializedName("Member")
  @Expose
  public String member;
  @SerializedName("Status")
  @Expose
  public String status;

  public String getMobileNumber() {
    return mobileNumber;
  }

  public String getLeftOn() {
    return leftOn;
  }

  public String getDurationInHours() {
    return durationInHours;
  }

}
