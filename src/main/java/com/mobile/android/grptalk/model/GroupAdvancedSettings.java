/*
 * Holds a group advanced-settings reply decoded by Gson: a success flag, a message, one nested
 * Settings object and a templates list. Settings carries a pin, four Integer flags and a weblists
 * string. getSettings() returns null when the JSON has no Settings key, so callers must check it
 * before reading fields. No accessor here can change a value after decoding.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupAdvancedSettings implements Serializable {
    @Expose
    @SerializedName("Success")
    private Boolean success;
    @Expose
    @SerializedName("Message")
    private String message;
    @Expose
    @SerializedName("Settings")
    private GroupAdvancedSettings.Settings settings;
    @Expose
    @SerializedName("Templates")
    private List<Object> templates = new ArrayList<Object>();

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public GroupAdvancedSettings.Settings getSettings() {
        return settings;
    }

    public List<Object> getTemplates() {
        return templates;
    }

    public class Settings implements Serializable {
        @Expose
        @SerializedName("Pin")
        private String pin;
        /**
         * These flags are Integers here, whereas GroupCall.GroupCallDetails keeps the same
         * IsAllowNonMembers, IsOnlyDialIn and OpenLineBefore keys as Strings.
         */
        @Expose
        @SerializedName("IsAllowNonMembers")
        private Integer allowNonMembers;
        /**
         * The JSON key is IsMuteDail while the field is muteDial. Gson reads the key exactly as
         * spelled in the annotation.
         */
        @Expose
        @SerializedName("IsMuteDail")
        private Integer muteDial;
        @Expose
        @SerializedName("IsOnlyDialIn")
        private Integer onlyDialIn;
        @Expose
        @SerializedName("OpenLineBefore")
        private Integer openLineBefore;
        /**
         * Maps the key Weblists with a capital W, which Gson treats as different from the
         * lower-case weblists key in GroupCall.GroupCallDetails.
         */
        @Expose
        @SerializedName("Weblists")
        private String weblists;

        private static final long serialVersionUID = -3842679042127018768L;

        public String getPin() {
            return pin;
        }

        public Integer getAllowNonMembers() {
            return allowNonMembers;
        }

        public Integer getMuteDial() {
            return muteDial;
        }

        public Integer getOnlyDialIn() {
            return onlyDialIn;
        }

        public Integer getOpenLineBefore() {
            return openLineBefore;
        }

        public String getWeblists() {
            return weblists;
        }
    }

}
