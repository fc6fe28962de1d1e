// Stand-in for Firebase In-App Messaging's message model (not served by any registry).
package com.google.firebase.inappmessaging.model;

public class InAppMessage {
}
