/*
 * Holds one quick-call group: its id, name, call history and participant list, plus an active flag
 * kept apart from the annotated server fields.
 */
package com.mobile.android.grptalk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class QuickCallGroup implements Serializable {
    @SerializedName("GroupID")
    @Expose
    public Integer groupId;
    @SerializedName("GroupName")
    @Expose
    public String groupName;
    /**
     * history and participants start as null, not empty, so each stays null when its key is
     * missing and must be checked before iterating.
     */
    @SerializedName("history")
    @Expose
    public List<CallHistory> history = null;
    @SerializedName("participants")
    @Expose
    public List<GroupContact> participants = null;
    private boolean active = false;

    public Integer getGroupId() {
        return groupId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<CallHistory> getHistory() {
        return history;
    }

    public List<GroupContact> getParticipants() {
        return participants;
    }

    public boolean isActive() {
        return active;
    }


}
