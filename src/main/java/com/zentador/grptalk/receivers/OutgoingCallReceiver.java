/*
 * When the dialed number contains the non-empty stored SHARED_MOBILENUMBER value, writes the
 * string "true" under "outgoing" in default shared preferences with a synchronous commit.
 */
package com.zentador.grptalk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String storedNumber = pref.getString("SHARED_MOBILENUMBER", "");
        // Substring match, so a stored "12345" matches a dialed "+9112345".
        if (!storedNumber.isEmpty() && number.contains(storedNumber)) {
            SharedPreferences.Editor prefEdit = pref.edit();
            prefEdit.putString("outgoing", "true");
            prefEdit.commit();
        }
    }
}
