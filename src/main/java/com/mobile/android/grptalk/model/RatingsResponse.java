/*
 * Holds a Gson-decoded list of rating choices. Each RatingOption carries a label, selected and
 * unselected image paths, a selected reason, and a nested list of ReasonOption rows. Both levels
 * have an isSelected flag mapped from JSON plus a setter. The decoded objects can therefore hold
 * selection state that is changed in place.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RatingsResponse implements Serializable {


    private static final long serialVersionUID = 5159799613054801157L;
    /**
     * Empty by default, so a reply without Ratings gives an empty list rather than null.
     */
    @SerializedName("Ratings")
    @Expose
    private List<RatingOption> ratings = new ArrayList<RatingOption>();

    public List<RatingOption> getRatings() {
        return ratings;
    }

    public class RatingOption implements Serializable {
        private static final long serialVersionUID = 8790896347102253392L;
        @SerializedName("Rating")
        @Expose
        private String rating;
        @SerializedName("SelectedImg")
        @Expose
        private String selectedImage;
        @SerializedName("UnSelectedImg")
        @Expose
        private String unselectedImage;
        @SerializedName("SelectedReason")
        @Expose
        private String selectedReason;
        /**
         * Has no initializer, so it stays null until the JSON or setReasons supplies a list.
         */
        @SerializedName("Reasons")
        @Expose
        private List<ReasonOption> reasons;

        /**
         * Primitive boolean, so it is false when isSelected is missing; setSelected overwrites the
         * decoded value.
         */
        @SerializedName("isSelected")
        @Expose
        private boolean selected;

        /**
         * Replaces the whole list rather than merging into it.
         */
        public void setReasons(List<ReasonOption> reasons) {
            this.reasons = reasons;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getRating() {
            return rating;
        }

        public String getSelectedImage() {
            return selectedImage;
        }

        public String getUnselectedImage() {
            return unselectedImage;
        }

        public String getSelectedReason() {
            return selectedReason;
        }

        public List<ReasonOption> getReasons() {
            return reasons;
        }


        /**
         * A reason nested inside its rating. ratingId is a separate numeric field from the
         * parent's string rating.
         */
        public class ReasonOption implements Serializable {
            private static final long serialVersionUID = 357647991309641034L;
            /**
             * The key Slno maps to slNo; boxed, so it is null when absent.
             */
            @SerializedName("Slno")
            @Expose
            private Integer slNo;
            @SerializedName("Reason")
            @Expose
            private String reason;
            @SerializedName("RatingId")
            @Expose
            private Integer ratingId;

            /**
             * Same isSelected key as the parent, mapped separately at each level.
             */
            @SerializedName("isSelected")
            @Expose
            private boolean selected;

            public void setSelected(boolean selected) {
                this.selected = selected;
            }

            public boolean isSelected() {
                return selected;
            }

            public Integer getSlNo() {
                return slNo;
            }

            public String getReason() {
                return reason;
            }

            public Integer getRatingId() {
                return ratingId;
            }
        }
    }
}
