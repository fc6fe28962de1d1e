/*
 * Holds the account and group data that Gson decodes from one large JSON object: profile and
 * contact details, balance, billing and bonus figures, app-version and update flags, status
 * fields, and a list of GroupCallDetails with one element per entry of the Groups array. Most
 * top-level values can only be read through getters; the public historyVos and contactsVos lists
 * are the exceptions. GroupCallDetails exposes public fields plus setters, so code can edit a
 * group after decoding. Many amounts, dates and flags are raw Strings, and boxed Integer and
 * Boolean fields are null when their key is absent.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupCall implements Serializable {

    @Expose
    @SerializedName("UserName")
    private String userName;
    @Expose
    @SerializedName("Email")
    private String email;
    /**
     * A String flag, so callers test its text rather than a Boolean. It is null if the key is
     * absent.
     */
    @Expose
    @SerializedName("IsPremiumUser")
    private String isPremiumUser;
    /**
     * The key BonusExpiryIndays is matched with its exact casing, including the lower-case d, even
     * though the field is named bonusExpiryInDays.
     */
    @Expose
    @SerializedName("BonusExpiryIndays")
    private String bonusExpiryInDays;
    /**
     * Boxed Boolean that is null when InAppPurchase is absent, so unboxing getInAppPurchase()
     * directly would throw.
     */
    @Expose
    @SerializedName("InAppPurchase")
    private Boolean inAppPurchase;
    /**
     * This and maxConcurrency come from separate keys. Nothing here relates them, and each is null
     * if missing.
     */
    @Expose
    @SerializedName("MembersConcurrency")
    private Integer membersConcurrency;
    @Expose
    @SerializedName("BonusMinutes")
    private Integer bonusMinutes;
    /**
     * Minutes kept as a String, so arithmetic needs parsing first.
     */
    @Expose
    @SerializedName("MinimumScheduleMinutes")
    private String minimumScheduleMinutes;
    /**
     * Starts empty and stays empty when Groups is missing. An explicit JSON null replaces it with
     * null.
     */
    @Expose
    @SerializedName("Groups")
    private List<GroupCall.GroupCallDetails> groups = new ArrayList<GroupCall.GroupCallDetails>();
    @Expose
    @SerializedName("PusherAppKey")
    private String pusherAppKey;
    @Expose
    @SerializedName("SupportNumber")
    private String supportNumber;
    @Expose
    @SerializedName("IsContactsSync")
    private String isContactsSync;
    @Expose
    @SerializedName("IsAutoSync")
    private String isAutoSync;
    /**
     * The JSON key UnblilledAmount is matched literally. Only the key spelling matters to Gson,
     * not the field name unbilledAmount.
     */
    @Expose
    @SerializedName("UnblilledAmount")
    private String unbilledAmount;
    /**
     * Credit limit, unbilled amount, balance and minimum balance are all Strings, so they must be
     * parsed before comparing. Compared as text, "100" sorts before "20".
     */
    @Expose
    @SerializedName("CreditLimit")
    private String creditLimit;
    @Expose
    @SerializedName("BillingMode")
    private String billingMode;
    /**
     * Null when Success is missing, so a plain if (getSuccess()) would throw on unboxing.
     */
    @Expose
    @SerializedName("Success")
    private Boolean success;
    /**
     * An Integer here, while CallHistoryModel maps the same ErrorCode key to a String.
     */
    @Expose
    @SerializedName("ErrorCode")
    private Integer errorCode;
    @Expose
    @SerializedName("TimeStamp")
    private String timeStamp;
    @Expose
    @SerializedName("CallerIds")
    private String callerIds;
    @Expose
    @SerializedName("DNDNumber")
    private String dndNumber;
    @Expose
    @SerializedName("UserBal")
    private String userBal;
    @Expose
    @SerializedName("ProfileImagePath")
    private String profileImagePath;
    /**
     * Kept as raw text. No parsing or time-zone handling happens in this class.
     */
    @Expose
    @SerializedName("UserCurrentDate")
    private String userCurrentDate;
    /**
     * An Integer flag, unlike the String flags around it, and null when absent.
     */
    @Expose
    @SerializedName("IsAllowQuickCall")
    private Integer isAllowQuickCall;
    @Expose
    @SerializedName("ServiceProviderNumber")
    private String serviceProviderNumber;
    /**
     * bonusDuration and bonusMinutes are separate Integer keys. This class does not relate or
     * convert them.
     */
    @Expose
    @SerializedName("BonusDuration")
    private Integer bonusDuration;
    @Expose
    @SerializedName("BonusExpiryTime")
    private String bonusExpiryTime;
    @Expose
    @SerializedName("BonusMsg")
    private String bonusMsg;
    @Expose
    @SerializedName("MaxConcurrency")
    private Integer maxConcurrency;
    /**
     * A Boolean, unlike the String IsForcibleUpdate and IsPremiumUser, so the two kinds of flag
     * need different checks.
     */
    @Expose
    @SerializedName("IsBonusAvailable")
    private Boolean isBonusAvailable;
    @Expose
    @SerializedName("MinimumBalance")
    private String minimumBalance;
    /**
     * Version values are Strings. Compared as text, "1.10" ranks below "1.9", so a numeric
     * comparison must split the parts first.
     */
    @Expose
    @SerializedName("CurrentAppVersion")
    private String currentAppVersion;
    @Expose
    @SerializedName("IsForcibleUpdate")
    private String isForcibleUpdate;
    @Expose
    @SerializedName("AndroidAppVersion")
    private String androidAppVersion;
    /**
     * Minutes as a String. Each GroupCallDetails also carries its own OpenLineBefore string.
     */
    @Expose
    @SerializedName("OpenLineBeforeMinutes")
    private String openLineBeforeMinutes;
    @Expose
    @SerializedName("Currency")
    private String currency;
    @Expose
    @SerializedName("RequestedAmount")
    private String requestedAmount;
    @Expose
    @SerializedName("RequestedMinutes")
    private String requestedMinutes;
    /**
     * Public and typed as Object, so Gson fills it with generic maps, lists, strings, doubles or
     * booleans. Callers may replace or edit it directly.
     */
    @Expose
    @SerializedName("historyVos")
    public ArrayList<Object> historyVos = new ArrayList<Object>();
    /**
     * Public list of Contact entries under the lower-case key contactsVos. It starts empty and can
     * be edited without a getter.
     */
    @Expose
    @SerializedName("contactsVos")
    public ArrayList<Contact> contactsVos = new ArrayList<Contact>();
    @Expose
    @SerializedName("WebAccess")
    private String webAccess;

    /**
     * Object-typed list whose elements arrive as Gson's generic maps and primitives, not model
     * objects.
     */
    @Expose
    @SerializedName("DeletedArray")
    private List<Object> deletedArray = new ArrayList<Object>();
    /**
     * A fixed stream id, so stored GroupCall objects still deserialize through Java serialization
     * after compatible field changes.
     */
    private final static long serialVersionUID = -2554728698150558456L;

    public String getWebAccess() {
        return this.webAccess;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getIsPremiumUser() {
        return isPremiumUser;
    }

    public String getBonusExpiryInDays() {
        return bonusExpiryInDays;
    }

    public Boolean getInAppPurchase() {
        return inAppPurchase;
    }

    public Integer getMembersConcurrency() {
        return membersConcurrency;
    }

    public Integer getBonusMinutes() {
        return bonusMinutes;
    }

    public String getMinimumScheduleMinutes() {
        return minimumScheduleMinutes;
    }

    /**
     * Returns the stored list itself, so adding or removing entries changes this object.
     */
    public List<GroupCall.GroupCallDetails> getGroups() {
        return groups;
    }

    public String getPusherAppKey() {
        return this.pusherAppKey;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public String getIsContactsSync() {
        return isContactsSync;
    }

    public String getIsAutoSync() {
        return isAutoSync;
    }

    public String getUnbilledAmount() {
        return unbilledAmount;
    }

    public String getCreditLimit() {
        return creditLimit;
    }

    public String getBillingMode() {
        return billingMode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getCallerIds() {
        return callerIds;
    }

    public String getDndNumber() {
        return dndNumber;
    }

    public String getUserBal() {
        return userBal;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }

    public String getUserCurrentDate() {
        return userCurrentDate;
    }

    public Integer getIsAllowQuickCall() {
        return isAllowQuickCall;
    }

    public String getServiceProviderNumber() {
        return serviceProviderNumber;
    }

    public Integer getBonusDuration() {
        return bonusDuration;
    }

    public String getBonusExpiryTime() {
        return bonusExpiryTime;
    }

    public String getBonusMsg() {
        return bonusMsg;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public Boolean getIsBonusAvailable() {
        return isBonusAvailable;
    }

    public String getMinimumBalance() {
        return minimumBalance;
    }

    public String getCurrentAppVersion() {
        return currentAppVersion;
    }

    public String getIsForcibleUpdate() {
        return isForcibleUpdate;
    }

    public String getAndroidAppVersion() {
        return androidAppVersion;
    }

    public String getOpenLineBeforeMinutes() {
        return openLineBeforeMinutes;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRequestedAmount() {
        return requestedAmount;
    }

    public String getRequestedMinutes() {
        return requestedMinutes;
    }

    /**
     * One decoded group entry whose fields are public and mostly Strings. Code may change them
     * directly or through the setters, which assign without checks, so null and any text are
     * accepted.
     */
    public class GroupCallDetails implements Serializable {
        @Expose
        @SerializedName("IsCallFromLists")
        public String isCallFromLists;
        @Expose
        @SerializedName("IsOnlyDialIn")
        public String isOnlyDialIn;
        @Expose
        @SerializedName("IsAllowNonMembers")
        public String isAllowNonMembers;
        @Expose
        @SerializedName("OpenLineBefore")
        public String openLineBefore;
        @Expose
        @SerializedName("IsSecondaryModerator")
        public String isSecondaryModerator;
        /**
         * A String keeps leading zeros from a quoted value such as "0123", which an Integer field
         * would drop.
         */
        @Expose
        @SerializedName("GroupCallPin")
        public String groupCallPin;
        @Expose
        @SerializedName("GroupID")
        public String groupId;
        @Expose
        @SerializedName("SchType")
        public String schType;
        @Expose
        @SerializedName("CreatedBy")
        public String createdBy;
        /**
         * Primitive int under the key localGroupID, so it reads as 0 when the key is absent
         * instead of null. A real 0 therefore cannot be told apart from a missing value.
         */
        @Expose
        @SerializedName("localGroupID")
        public int localGroupId;

        /**
         * Primitive boolean under the key isQuickCall with a lower-case i. A missing key leaves it
         * false.
         */
        @Expose
        @SerializedName("isQuickCall")
        public boolean isQuickCall;
        /**
         * Has a setter but no getter, so code reads the public field. The key SchduledDate is
         * matched exactly as spelled.
         */
        @Expose
        @SerializedName("SchduledDate")
        public String schduledDate;
        @Expose
        @SerializedName("SchduledTime")
        public String schduledTime;
        @Expose
        @SerializedName("CreatedTimeForApp")
        public String createdTimeForApp;
        @Expose
        @SerializedName("LastDate")
        public String lastDate;
        @Expose
        @SerializedName("LastGroupCallForApp")
        public String lastGroupCallForApp;
        @Expose
        @SerializedName("SecondaryModerNumber")
        public String secondaryModerNumber;
        @Expose
        @SerializedName("GroupImagePath")
        public String groupImagePath;
        @Expose
        @SerializedName("DndContacts")
        public String dndContacts;
        /**
         * CallUUID maps to callUuid. Only the key's casing matters when Gson matches it.
         */
        @Expose
        @SerializedName("CallUUID")
        public String callUuid;
        @Expose
        @SerializedName("GroupName")
        public String groupName;
        /**
         * A String field. If the JSON sends a number such as 5, Gson still stores it as the text
         * "5", so counting needs parsing.
         */
        @Expose
        @SerializedName("TotalMembers")
        public String totalMembers;
        @Expose
        @SerializedName("CreatedTime")
        public String createdTime;
        /**
         * BatchId here has a lower-case d, while CallHistoryItem maps BatchID. Gson treats the two
         * as different keys.
         */
        @Expose
        @SerializedName("BatchId")
        public String batchId;
        @Expose
        @SerializedName("LastGroupCall")
        public String lastGroupCall;
        @Expose
        @SerializedName("StartDateTime")
        public String startDateTime;
        @Expose
        @SerializedName("IsStarted")
        public String isStarted;
        /**
         * The key CalanderSync is matched exactly as spelled.
         */
        @Expose
        @SerializedName("CalanderSync")
        public String calanderSync;
        @Expose
        @SerializedName("TimeToGo")
        public String timeToGo;
        @Expose
        @SerializedName("EndDate")
        public String endDate;
        @Expose
        @SerializedName("EndTime")
        public String endTime;
        @Expose
        @SerializedName("IsMuteDial")
        public String isMuteDial;
        @Expose
        @SerializedName("GrpCallRoom")
        public String grpCallRoom;
        @Expose
        @SerializedName("Link")
        public String link;
        @Expose
        @SerializedName("Duration")
        public String duration;
        @Expose
        @SerializedName("WeekDays")
        public String weekDays;
        /**
         * Time zone kept as raw text. Nothing in this class uses it to convert scheduled dates or
         * times.
         */
        @Expose
        @SerializedName("TimeZone")
        public String timeZone;
        @Expose
        @SerializedName("IsCreated")
        public String isCreated;
        /**
         * Participant names, participants, history and upcoming are each a single String here, not
         * a list, so any splitting is left to the caller.
         */
        @Expose
        @SerializedName("ParticipantNames")
        public String participantNames;
        @Expose
        @SerializedName("History")
        public String history;
        @Expose
        @SerializedName("Participants")
        public String participants;
        @Expose
        @SerializedName("Upcoming")
        public String upcoming;
        @Expose
        @SerializedName("CreatedByMobile")
        public String createdByMobile;
        /**
         * The key LeavedParticipents is matched literally, and the getter and setter use the same
         * spelling.
         */
        @Expose
        @SerializedName("LeavedParticipents")
        public String leavedParticipents;
        /**
         * The key isGrpcallModified starts lower-case, unlike most keys, and must keep that casing
         * to be matched.
         */
        @Expose
        @SerializedName("isGrpcallModified")
        public String isGrpcallModified;
        /**
         * The key weblists is all lower-case, while GroupAdvancedSettings.Settings maps Weblists.
         * Gson treats these as different keys.
         */
        @Expose
        @SerializedName("weblists")
        public String weblists;
        private boolean dirty = false;

        /**
         * The accessors below only read or assign the matching public field. They add no
         * validation or defaults.
         */
        public String getGroupCallPin() {
            return groupCallPin;
        }

        public void setCreatedByMobile(String createdByMobile) {
            this.createdByMobile = createdByMobile;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setLeavedParticipents(String leavedParticipents) {
            this.leavedParticipents = leavedParticipents;
        }

        public String getSchType() {
            return schType;
        }

        public void setWeblists(String weblists) {
            this.weblists = weblists;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        /**
         * Flag setters take Strings, so a numeric flag must be converted first; for example,
         * String.valueOf(1) gives "1".
         */
        public void setIsOnlyDialIn(String isOnlyDialIn) {
            this.isOnlyDialIn = isOnlyDialIn;
        }

        public void setIsAllowNonMembers(String isAllowNonMembers) {
            this.isAllowNonMembers = isAllowNonMembers;
        }

        public void setOpenLineBefore(String openLineBefore) {
            this.openLineBefore = openLineBefore;
        }

        public void setIsSecondaryModerator(String isSecondaryModerator) {
            this.isSecondaryModerator = isSecondaryModerator;
        }

        public void setGroupCallPin(String groupCallPin) {
            this.groupCallPin = groupCallPin;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setSchType(String schType) {
            this.schType = schType;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public String getCallUuid() {
            return callUuid;
        }

        /**
         * Callers may overwrite callUuid after decoding. Nothing here keeps it in step with
         * batchId or groupId.
         */
        public void setCallUuid(String callUuid) {
            this.callUuid = callUuid;
        }

        public String getGroupImagePath() {
            return groupImagePath;
        }

        public void setLastDate(String lastDate) {
            this.lastDate = lastDate;
        }

        public String getDndContacts() {
            return dndContacts;
        }

        public void setLastGroupCallForApp(String lastGroupCallForApp) {
            this.lastGroupCallForApp = lastGroupCallForApp;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setSecondaryModerNumber(String secondaryModerNumber) {
            this.secondaryModerNumber = secondaryModerNumber;
        }

        public String getTotalMembers() {
            return totalMembers;
        }

        public void setGroupImagePath(String groupImagePath) {
            this.groupImagePath = groupImagePath;
        }

        public String getCreatedTime() {
            return createdTime;
        }

        public void setDndContacts(String dndContacts) {
            this.dndContacts = dndContacts;
        }

        public String getLastGroupCall() {
            return lastGroupCall;
        }

        public void setSchduledTime(String schduledTime) {
            this.schduledTime = schduledTime;
        }

        public String getStartDateTime() {
            return startDateTime;
        }

        public void setCreatedTimeForApp(String createdTimeForApp) {
            this.createdTimeForApp = createdTimeForApp;
        }

        public String getIsStarted() {
            return isStarted;
        }

        public void setSchduledDate(String schduledDate) {
            this.schduledDate = schduledDate;
        }

        public String getCalanderSync() {
            return calanderSync;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setTotalMembers(String totalMembers) {
            this.totalMembers = totalMembers;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setCreatedTime(String createdTime) {
            this.createdTime = createdTime;
        }

        public String getIsMuteDial() {
            return isMuteDial;
        }

        public void setLastGroupCall(String lastGroupCall) {
            this.lastGroupCall = lastGroupCall;
        }

        public String getGrpCallRoom() {
            return grpCallRoom;
        }

        public void setStartDateTime(String startDateTime) {
            this.startDateTime = startDateTime;
        }

        public String getWeekDays() {
            return weekDays;
        }

        public void setIsStarted(String isStarted) {
            this.isStarted = isStarted;
        }

        public String getIsCreated() {
            return isCreated;
        }

        public void setCalanderSync(String calanderSync) {
            this.calanderSync = calanderSync;
        }

        public String getParticipants() {
            return participants;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getCreatedByMobile() {
            return createdByMobile;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getLeavedParticipents() {
            return leavedParticipents;
        }

        public void setIsMuteDial(String isMuteDial) {
            this.isMuteDial = isMuteDial;
        }

        public String getIsGrpcallModified() {
            return isGrpcallModified;
        }

        public void setGrpCallRoom(String grpCallRoom) {
            this.grpCallRoom = grpCallRoom;
        }

        public String getWeblists() {
            return weblists;
        }

        public void setWeekDays(String weekDays) {
            this.weekDays = weekDays;
        }

        public String getIsCallFromLists() {
            return isCallFromLists;
        }

        public void setIsCreated(String isCreated) {
            this.isCreated = isCreated;
        }

        public String getIsOnlyDialIn() {
            return isOnlyDialIn;
        }

        public void setParticipantNames(String participantNames) {
            this.participantNames = participantNames;
        }

        public String getIsAllowNonMembers() {
            return isAllowNonMembers;
        }

        public void setHistory(String history) {
            this.history = history;
        }

        public String getOpenLineBefore() {
            return openLineBefore;
        }

        public void setParticipants(String participants) {
            this.participants = participants;
        }

        public String getIsSecondaryModerator() {
            return isSecondaryModerator;
        }

        public void setUpcoming(String upcoming) {
            this.upcoming = upcoming;
        }

    }
}
