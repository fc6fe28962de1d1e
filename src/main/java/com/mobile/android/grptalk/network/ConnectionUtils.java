package com.mobile.android.grptalk.network;

import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.utils.NetworkChecker;

/**
 * Connection check for callers without a Context of their own; it asks NetworkChecker with the
 * application context.
 */
public class ConnectionUtils {

    public static boolean isConnected() {
        return new NetworkChecker(TelebuTalkApplication.getContext()).isConnected();
    }
}
