/*
 * Starts the overlay service when the phone rings for a number matching one of the comma-separated
 * caller IDs stored in default shared preferences. onReceive turns the broadcast's state string
 * into a TelephonyManager call-state constant and passes it to handleCallState. handleCallState
 * acts only when the state differs from the last one seen. That last state is static, so all
 * receiver instances share it, while an outgoing-call broadcast only stores the dialed number in
 * the instance field.
 */
package com.zentador.grptalk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentador.grptalk.services.OverlayWindowService;

import java.util.ArrayList;

public class CallReceiver extends BroadcastReceiver {
    String phoneNumber;
    /**
     * Static so it carries over between receiver instances; because it starts at idle, a first
     * idle broadcast changes nothing.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, such as a broadcast with no extras, is printed and the broadcast is
        // dropped.
        try {
            Log.e("onreceive", "onreceicve:::::");
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            } else {
                // Stays 0 for a state string matching none of the three, and 0 is CALL_STATE_IDLE,
                // so such strings are handled as idle.
                int state = 0;
                String extra_state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String extra_value = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                // Ringing broadcasts without an incoming number never reach handleCallState, so
                // they neither act nor update lastCallState.
                if (extra_value != null || state != TelephonyManager.CALL_STATE_RINGING) {
                    this.handleCallState(context, state, extra_value);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Starts the overlay service when a ringing call comes from one of the stored caller IDs.
    public void handleCallState(Context context, int state, String incomingNumber) {
        // Repeated broadcasts for one state are ignored; for example, a second RINGING in a row
        // returns here.
        if (lastCallState == state) {
            return;
        }
        int member = 0;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                phoneNumber = incomingNumber;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                String callerId = settings.getString("CallerID", "");
                ArrayList<String> arraycallerIds = new ArrayList<String>();
                // An empty CallerID splits into a single empty entry, which the isEmpty check
                // below skips, so nothing matches.
                String[] goupMembers = callerId.split(",");
                for (int i = 0; i < goupMembers.length; i++) {
                    // Inside this loop phoneNumber names the local entry; in the matching loop
                    // below it again means the field set from incomingNumber.
                    String phoneNumber = goupMembers[i];
                    arraycallerIds.add(phoneNumber);
                }
                for (int i = 0; i < arraycallerIds.size(); i++) {
                    // Substring match, so the stored ID "9876543210" matches the incoming
                    // "+919876543210". incomingNumber is non-null here because onReceive filters
                    // out ringing broadcasts that have no number.
                    if (!arraycallerIds.get(i).isEmpty() && phoneNumber.contains(arraycallerIds.get(i))) {
                        member = 1;
                        break;
                    }
                }
                if (member == 1) {
                    Intent serviceIntent = new Intent(context, OverlayWindowService.class);
                    // From Android O the service must be started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
        }
        // Offhook and idle are recorded too, so a later ringing call counts as a change again.
        lastCallState = state;
    }
}
