/*
 * Stores the current Firebase Instance ID token in the default shared preferences under the key
 * "gcmtoken" each time the token is refreshed.
 */
package com.zentador.grptalk.PushNotification;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    SharedPreferences preferences;
    @Override
    public void onTokenRefresh() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor mEditor=preferences.edit();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is read fresh from FirebaseInstanceId at refresh time, and apply() writes it
        // asynchronously.
        mEditor.putString("gcmtoken",refreshedToken);
        mEditor.apply();
        Log.e("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
    }



}
