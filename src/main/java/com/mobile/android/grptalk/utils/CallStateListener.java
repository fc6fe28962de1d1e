/*
 * Passes telephony call-state changes on to an optional Callback and keeps a static flag that
 * other code can read. A ringing state sets the flag and an idle state clears it. An off-hook
 * state also clears it but calls no callback.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends PhoneStateListener {
    /**
     * Static, so every instance shares it. It is true only from a ringing event until the next
     * idle or off-hook event.
     */
    public static Boolean isInCall = false;
    Context context;

    public interface Callback {
        void onRinging();

        void onIdle();
    }

    Callback listener;

    public CallStateListener(Context context, Callback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                // The callback runs before the flag is cleared, so onIdle still sees the previous
                // value.
                if (listener != null)
                    listener.onIdle();
                isInCall = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                isInCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                if (listener != null)
                    listener.onRinging();
                isInCall = true;
                break;
        }
    }

}
