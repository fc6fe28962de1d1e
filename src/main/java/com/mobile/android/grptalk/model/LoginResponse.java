/*
 * Holds the Gson-decoded login reply: a success flag, a message, an access token, and the
 * account's profile, balance and limit fields. The fields up to UnblilledAmount carry @Expose and
 * the later ones do not. A Gson built to require @Expose therefore skips the later fields on both
 * read and write, while a default Gson maps them all. Those later fields have setters, as do the
 * token, image path, nickname, email and balance, so the object can be filled or edited locally
 * after decoding.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResponse implements Serializable {

  @SerializedName("Success")
  @Expose
  private Boolean success;
  @SerializedName("Message")
  @Expose
  private String message;
  @SerializedName("AccessToken")
  @Expose
  private String accessToken;
  @SerializedName("ProfileImagePath")
  @Expose
  private String profileImagePath;

  @SerializedName("NickName")
  @Expose
  private String nickName;

  @SerializedName("Email")
  @Expose
  private String email;

  /**
   * Bonus minutes, the premium flag, the balance and the minimum balance arrive as strings, not
   * numbers, so any arithmetic needs a parse first.
   */
  @SerializedName("BonusMinutes")
  @Expose
  private String bonusMinutes;

  @SerializedName("IsPremiumUser")
  @Expose
  private String isPremiumUser;

  @SerializedName("UserBal")
  @Expose
  private String userBal;

  /**
   * Counts and limits are boxed Integers. Each is null when absent, so unboxing one without a
   * check throws.
   */
  @SerializedName("CallsCount")
  @Expose
  private Integer callsCount;

  @SerializedName("MaxMemberCount")
  @Expose
  private Integer maxMemberCount;

  @SerializedName("MinMemberCount")
  @Expose
  private Integer minMemberCount;

  @SerializedName("CreditLimit")
  @Expose
  private Integer creditLimit;

  @SerializedName("MinimumBalance")
  @Expose
  private String minimumBalance;

  /**
   * The Java field is unbilledAmount, but the JSON key keeps the spelling UnblilledAmount.
   * Changing the key would stop the value from mapping.
   */
  @SerializedName("UnblilledAmount")
  @Expose
  private String unbilledAmount;

  @SerializedName("mobileNumber")
  private String mobileNumber;

  @SerializedName("username")
  private String username;

  @SerializedName("role")
  private String role;

  @SerializedName("websiteurl")
  private String websiteUrl;

  @SerializedName("worknumber")
  private String workNumber;

  @SerializedName("company")
  private String company;

  /**
   * DNDNumber and ServiceProviderNumber keep capitalized keys, unlike their lowercase neighbours.
   */
  @SerializedName("DNDNumber")
  private String dndNumber;

  @SerializedName("ServiceProviderNumber")
  private String serviceProviderNumber;

  /**
   * Primitive int, so it is 0 when the key is absent. setLocalUserId lets a local id be stored
   * alongside the server data.
   */
  @SerializedName("localUserId")
  private int localUserId;

  /**
   * Boxed, so it is null if Success is missing; a condition that tests it directly unboxes and
   * throws.
   */
  public Boolean getSuccess() {
    return success;
  }

  public void setLocalUserId(int localUserId) {
    this.localUserId = localUserId;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getMessage() {
    return message;
  }

  public void setProfileImagePath(String profileImagePath) {
    this.profileImagePath = profileImagePath;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public String getProfileImagePath() {
    return profileImagePath;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public void setUserBal(String userBal) {
    this.userBal = userBal;
  }

  public String getBonusMinutes() {
    return bonusMinutes;
  }

  public void setMobileNumber(String mobileNumber) {
    this.mobileNumber = mobileNumber;
  }

  public String getIsPremiumUser() {
    return isPremiumUser;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUserBal() {
    return userBal;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public Integer getCallsCount() {
    return callsCount;
  }

  public void setWebsiteUrl(String websiteUrl) {
    this.websiteUrl = websiteUrl;
  }

  public Integer getMaxMemberCount() {
    return maxMemberCount;
  }

  public void setWorkNumber(String workNumber) {
    this.workNumber = workNumber;
  }

  public Integer getCreditLimit() {
    return creditLimit;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getUnbilledAmount() {
    return unbilledAmount;
  }

  public void setDndNumber(String dndNumber) {
    this.dndNumber = dndNumber;
  }

  public String getMinimumBalance() {
    return minimumBalance;
  }

  public void setServiceProviderNumber(String serviceProviderNumber) {
    this.serviceProviderNumber = serviceProviderNumber;
  }

  public Integer getMinMemberCount() {
    return minMemberCount;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  public String getUsername() {
    return username;
  }

  public String getRole() {
    return role;
  }

  public String getWebsiteUrl() {
    return websiteUrl;
  }

  public String getWorkNumber() {
    return workNumber;
  }

  public String getCompany() {
    return company;
  }

  public String getDndNumber() {
    return dndNumber;
  }

  public String getServiceProviderNumber() {
    return serviceProviderNumber;
  }


}
