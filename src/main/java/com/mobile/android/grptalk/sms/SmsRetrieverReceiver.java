/*
 * Passes the SMS Retriever result to the single listener set through setListener: the message text
 * on success, or a timeout call when the wait ran out.
 */
package com.mobile.android.grptalk.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands the message text, or the timeout, to the listener.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {
    private SmsListener listener;

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts of any other action, and any broadcast arriving before a listener is set, are
        // dropped with no effect.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || listener == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        // A broadcast without extras, or without a status, is ignored, so the listener may hear
        // nothing at all.
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null) {
            return;
        }
        // Status codes other than success and timeout fall through the switch and are ignored.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                listener.onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                break;
            case CommonStatusCodes.TIMEOUT:
                listener.onTimeout();
                break;
        }
    }

    public interface SmsListener {
        void onSmsReceived(String message);

        void onTimeout();
    }
}
