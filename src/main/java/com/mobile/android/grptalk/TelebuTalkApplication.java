package com.mobile.android.grptalk;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.mobile.android.grptalk.utils.ApiService;
import com.mobile.android.grptalk.utils.PrefsManager;
import com.squareup.picasso.Picasso;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the app-wide REST client and preferences, both made once when the process starts.
 */
public class TelebuTalkApplication extends Application {
    private static ApiService apiService;
    private static PrefsManager preferences;
    private static TelebuTalkApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        preferences = new PrefsManager(this);
        // What Picasso's own provider does on a device; the instance outlives an Application under tests.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
        }
        apiService = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Replies are handled on the main thread, where the screens update their views.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiService.class);
        // The channel that push notifications are posted to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static ApiService getApiService() {
        return apiService;
    }

    public static PrefsManager getPreferences() {
        return preferences;
    }
}
