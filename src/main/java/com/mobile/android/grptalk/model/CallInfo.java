package com.mobile.android.grptalk.model;

/**
 * One member event of a running conference, read from a websocket message: the member, its call
 * state and the conference counters.
 */
public class CallInfo {
    public String channelName;
    public String direction;
    public String number;
    public String member;
    public String mute;
    public String isMuted;
    public String callStatus;
    public String confRoom;
    public String pendingAction;
    public String confAction;
    public String pendingStatus;
    public String imageUrl;
    public String onHold;
    public String memberType;
    public String memberJoinTime;
    public String seqNo;
    public String isAll;
    public String isModerator;
    public String isMember;

    public int inproCount;
    public int dialingCount;
    public int unmuteCount;
    public int muteCount;
    public int handriseCount;
    public int allMembersCount;
    public int hangupCount;
    public int privateCount;
    public int isHandrise;
    public int confId;
}
