/*
 * Holds the Gson-decoded reply for user profiles: a success flag and a list of ProfileEntry rows.
 * Each row has a nickname, number, email, birth date, location, gender and picture path, all as
 * strings, with getters only.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileResponse implements Serializable {


    /**
     * The key is lowercase success here, unlike Success in the other replies, so a capitalized key
     * would leave this null.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;
    /**
     * Starts as an empty list, so a reply without Profile gives an empty list rather than null. An
     * explicit null in the JSON still sets it to null.
     */
    @SerializedName("Profile")
    @Expose
    private List<ProfileEntry> profiles = new ArrayList<ProfileEntry>();

    public Boolean getSuccess() {
        return success;
    }

    public List<ProfileEntry> getProfiles() {
        return profiles;
    }

    public class ProfileEntry implements Serializable {
        @SerializedName("NickName")
        @Expose
        private String nickName;
        @SerializedName("MobileNumber")
        @Expose
        private String mobileNumber;
        @SerializedName("EmailID")
        @Expose
        private String email;
        /**
         * DOB is kept as the server's string, with no date parsing.
         */
        @SerializedName("DOB")
        @Expose
        private String dob;
        @SerializedName("Location")
        @Expose
        private String location;
        @SerializedName("Gender")
        @Expose
        private String gender;
        @SerializedName("DisplayPicPath")
        @Expose
        private String displayPicPath;

        public String getNickName() {
            return nickName;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public String getEmail() {
            return email;
        }

        public String getDob() {
            return dob;
        }

        public String getLocation() {
            return location;
        }

        public String getGender() {
            return gender;
        }

        public String getDisplayPicPath() {
            return displayPicPath;
        }
    }

}
