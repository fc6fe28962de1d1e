// Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging.FirebaseInAppMessaging),
// which no registry serves: the messaging campaign service is not rebuilt. It keeps the click listeners
// the app adds and removes; with no campaigns, no message is shown, and only a test's own call clicks one.
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();
    private final List<FirebaseInAppMessagingClickListener> clickListeners = new ArrayList<>();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.remove(listener);
    }

    /** For tests only: a user clicks a shown message's button that leads to this action. */
    public void clickForTest(Action action) {
        for (FirebaseInAppMessagingClickListener listener : new ArrayList<>(clickListeners)) {
            listener.messageClicked(new InAppMessage(), action);
        }
    }
}
