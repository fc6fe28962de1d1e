// Stand-in for Firebase In-App Messaging's Action model (not served by any registry): the URL a
// clicked message's button leads to.
package com.google.firebase.inappmessaging.model;

public class Action {
    private final String actionUrl;

    public Action(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
