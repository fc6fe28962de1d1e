package com.mobile.android.grptalk;

import android.app.Application;

import com.mobile.android.grptalk.utils.ApiService;
import com.mobile.android.grptalk.utils.PrefsManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the app-wide REST client and preferences, both made once when the process starts.
 */
public class TelebuTalkApplication extends Application {
    private static ApiService apiService;
    private static PrefsManager preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PrefsManager(this);
        apiService = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static ApiService getApiService() {
        return apiService;
    }

    public static PrefsManager getPreferences() {
        return preferences;
    }
}
