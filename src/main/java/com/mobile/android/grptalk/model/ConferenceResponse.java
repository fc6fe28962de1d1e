/*
 * Holds a conference-details reply decoded by Gson: a success flag and message, admin and
 * concurrency settings, an agenda, lists of current participants, participants who left, web-list
 * records and text templates, plus a list of number strings. GroupParticipant is the only nested
 * type whose values can change after decoding, through setters for mobile number and moderator
 * flag. numbers is the only top-level list whose reference can be swapped. Every list getter
 * returns the stored list itself, so edits made by a caller show up in this object.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConferenceResponse implements Serializable {
    @Expose
    @SerializedName("Success")
    private Boolean success;
    @Expose
    @SerializedName("Message")
    private String message;
    /**
     * Arrives as a String, not a Boolean, so callers compare its text.
     */
    @Expose
    @SerializedName("IsAllowAdmin")
    private String isAllowAdmin;
    /**
     * Null when MaxConcurrency is absent, so unboxing it into an int would throw.
     */
    @Expose
    @SerializedName("MaxConcurrency")
    private Integer maxConcurrency;
    @Expose
    @SerializedName("Agenda")
    private String agenda;
    @Expose
    @SerializedName("PartcipantArray")
    private List<ConferenceResponse.GroupParticipant> participantArray = new ArrayList<ConferenceResponse.GroupParticipant>();
    @Expose
    @SerializedName("LeftParticipants")
    private List<ConferenceResponse.GroupContact> leftParticipants = new ArrayList<ConferenceResponse.GroupContact>();
    @Expose
    @SerializedName("WebListArray")
    private List<ParcelableRecord> webListArray = new ArrayList<ParcelableRecord>();
    @Expose
    @SerializedName("Templates")
    private List<GroupShareItem> templates = new ArrayList<GroupShareItem>();

    /**
     * Lower-case key, unlike the rest. It starts empty and stays empty if numbers is missing from
     * the JSON.
     */
    @Expose
    @SerializedName("numbers")
    private ArrayList<String> numbers=new ArrayList<>();

    public ArrayList<String> getNumbers(){
        return numbers;
    }
    /**
     * Stores the given reference instead of copying it, so later edits to the passed list change
     * this object. A null argument is stored as given.
     */
    public void setNumbers(ArrayList<String> numbers){

        this.numbers=numbers;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getIsAllowAdmin() {
        return isAllowAdmin;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public String getAgenda() {
        return agenda;
    }

    public List<ConferenceResponse.GroupParticipant> getParticipantArray() {
        return participantArray;
    }

    public List<ConferenceResponse.GroupContact> getLeftParticipants() {
        return leftParticipants;
    }

    public List<GroupShareItem> getTemplates() {
        return templates;
    }

    /**
     * Static, unlike GroupContact and GroupShareItem, so instances can be created without an
     * enclosing ConferenceResponse.
     */
    public static class GroupParticipant implements Serializable {

        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("MobileNumber")
        private String mobileNumber;
        /**
         * Nullable Integer flag. GroupCall.GroupCallDetails maps the same IsSecondaryModerator key
         * to a String, so the two models need different checks.
         */
        @Expose
        @SerializedName("IsSecondaryModerator")
        private Integer isSecondaryModerator;
        /**
         * The key is Imagepath with a lower-case p, and Gson matches it with that exact casing.
         */
        @Expose
        @SerializedName("Imagepath")
        private String imagePath;
        private static final long serialVersionUID = -2083927069128024122L;

        public String getImagePath() {
            return imagePath;
        }

        public String getName() {
            return name;
        }

        public void setIsSecondaryModerator(Integer isSecondaryModerator) {
            this.isSecondaryModerator=isSecondaryModerator;

        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }
        public String getMobileNumber() {
            return mobileNumber;
        }

        public Integer getIsSecondaryModerator() {
            return isSecondaryModerator;
        }
    }
    //Left Participants
    public class GroupContact implements Serializable {

        @Expose
        @SerializedName("Name")
        private String name;
        @Expose
        @SerializedName("MobileNumber")
        private String mobileNumber;
        /**
         * LeftOn is kept as raw text, and no date parsing happens in this class.
         */
        @Expose
        @SerializedName("LeftOn")
        private String leftOn;

        public String getName() {
            return name;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public String getLeftOn() {
            return leftOn;
        }
    }
  //Group Templates
  public class GroupShareItem  implements Serializable {

      /**
       * The only field of a template entry. It has no setter, so it holds whatever Gson decoded.
       */
      @Expose
      @SerializedName("TemplateContent")
      private String templateContent;
      private final static long serialVersionUID = 4224669551069493911L;

      public String getTemplateContent() {
          return templateContent;
      }
  }
}
