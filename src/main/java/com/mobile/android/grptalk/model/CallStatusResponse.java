/*
 * Holds the Gson-decoded reply to a live call status request, nested three levels deep.
 * ResponseStatus holds the status text and message. CallStatusResult holds call-wide counters,
 * times, batch id and moderator. CallMember holds one participant per row. Setters let callers
 * change the decoded counters and member rows in place, and Java serialization carries the whole
 * tree, each level with its own serialVersionUID.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallStatusResponse implements Serializable {

    /**
     * Keeps serialized copies readable while the class shape is unchanged; changing the number
     * makes earlier serialized forms fail to load.
     */
    private final static long serialVersionUID = 641907886139990075L;
    /**
     * The keys here are lowercase, unlike the capitalized Success and Message of the other
     * replies. Gson matches keys case-sensitively, so the names must match the server exactly.
     */
    @SerializedName("response")
    @Expose
    private ResponseStatus response;
    @SerializedName("result")
    @Expose
    private CallStatusResult result;

    public ResponseStatus getResponse() {
        return response;
    }

    public CallStatusResult getResult() {
        return result;
    }

    /**
     * Call-wide figures for one call. The counters are boxed Integers, so each is null when its
     * key is missing.
     */
    public class CallStatusResult implements Serializable {

        private final static long serialVersionUID = -3686253489469235107L;

        @SerializedName("AllMembersCount")
        @Expose
        private Integer allMembersCount;
        /**
         * The keys are lowercase servertime and starttime, and both values stay raw strings with
         * no parsing here.
         */
        @SerializedName("servertime")
        @Expose
        private String serverTime;
        @SerializedName("starttime")
        @Expose
        private String startTime;
        @SerializedName("OnCallCount")
        @Expose
        private Integer onCallCount;
        @SerializedName("HangUpCount")
        @Expose
        private Integer hangUpCount;
        @SerializedName("UnMuteCount")
        @Expose
        private Integer unMuteCount;
        @SerializedName("HandRaiseCount")
        @Expose
        private Integer handRaiseCount;
        /**
         * The key is BatchID with a capital D, unlike BatchId in CallHistory.
         */
        @SerializedName("BatchID")
        @Expose
        private String batchId;
        @SerializedName("Moderator")
        @Expose
        private String moderator;
        @SerializedName("data")
        @Expose
        private List<CallMember> members = new ArrayList<>();

        public Integer getUnMuteCount() {
            return unMuteCount;
        }

        public void setUnMuteCount(Integer unMuteCount) {
            this.unMuteCount = unMuteCount;
        }

        /**
         * Returns the same list the object holds, so adding or removing through it changes this
         * result.
         */
        public List<CallMember> getMembers() {
            return members;
        }

        public void setAllMembersCount(Integer allMembersCount) {
            this.allMembersCount = allMembersCount;
        }

        public String getServerTime() {
            return serverTime;
        }

        public void setOnCallCount(Integer onCallCount) {
            this.onCallCount = onCallCount;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setHangUpCount(Integer hangUpCount) {
            this.hangUpCount = hangUpCount;
        }

        public Integer getAllMembersCount() {
            return allMembersCount;
        }

        public void setHandRaiseCount(Integer handRaiseCount) {
            this.handRaiseCount = handRaiseCount;
        }

        public Integer getOnCallCount() {
            return onCallCount;
        }

        public Integer getHangUpCount() {
            return hangUpCount;
        }

        public Integer getHandRaiseCount() {
            return handRaiseCount;
        }

        public String getBatchId() {
            return batchId;
        }

        public String getModerator() {
            return moderator;
        }

        /**
         * One participant row. Flags such as mute, handraise and onhold are kept as strings, not
         * booleans.
         */
        public class CallMember implements Serializable {

            private final static long serialVersionUID = 6726735390552738847L;
            @SerializedName("member")
            @Expose
            private String member;
            /**
             * The keys to_num and call_status use snake case, while the Java names use camel case.
             */
            @SerializedName("to_num")
            @Expose
            private String toNum;
            /**
             * Primitive int, so it reads 0 when joinedMinutes is missing, unlike the boxed
             * counters above. A non-integer value makes Gson fail the whole parse.
             */
            @SerializedName("joinedMinutes")
            @Expose
            private int joinedMinutes;
            @SerializedName("direction")
            @Expose
            private String direction;
            @SerializedName("type")
            @Expose
            private String type;
            @SerializedName("mute")
            @Expose
            private String mute;
            @SerializedName("handraise")
            @Expose
            private String handRaise;
            @SerializedName("imageUrl")
            @Expose
            private String imageUrl;
            /**
             * Kept as a string, so comparing two values compares text: "10" orders before "9".
             */
            @SerializedName("seqno")
            @Expose
            private String seqNo;
            @SerializedName("MemberJoinTime")
            @Expose
            private String memberJoinTime;
            @SerializedName("call_status")
            @Expose
            private String callStatus;
            @SerializedName("onhold")
            @Expose
            private String onHold;

            public String getSeqNo() {
                return seqNo;
            }

            public void setJoinedMinutes(int joinedMinutes) {
                this.joinedMinutes = joinedMinutes;
            }

            public void setSeqNo(String seqNo) {
                this.seqNo = seqNo;
            }

            public String getMemberJoinTime() {
                return memberJoinTime;
            }

            public void setMemberJoinTime(String memberJoinTime) {
                this.memberJoinTime = memberJoinTime;
            }

            public int getJoinedMinutes() {
                return joinedMinutes;
            }

            public void setMember(String member) {
                this.member = member;
            }

            public String getMember() {
                return member;
            }

            public void setToNum(String toNum) {
                this.toNum = toNum;
            }

            public String getToNum() {
                return toNum;
            }

            public void setDirection(String direction) {
                this.direction = direction;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getMute() {
                return mute;
            }

            public void setMute(String mute) {
                this.mute = mute;
            }

            public String getImageUrl() {
                return imageUrl;
            }

            public void setHandRaise(String handRaise) {
                this.handRaise = handRaise;
            }

            public String getCallStatus() {
                return callStatus;
            }

            public void setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
            }

            public String getOnHold() {
                return onHold;
            }

            public void setCallStatus(String callStatus) {
                this.callStatus = callStatus;
            }

            public void setOnHold(String onHold) {
                this.onHold = onHold;
            }

        }

    }


    /**
     * Status and message of the reply itself, separate from the call data in result.
     */
    public class ResponseStatus implements Serializable {

        private final static long serialVersionUID = -4909382133183155744L;
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("msg")
        @Expose
        private String msg;

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

    }
}
