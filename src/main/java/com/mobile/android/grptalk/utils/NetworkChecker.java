/*
 * Reports whether any network the system knows about is in the CONNECTED state. From Lollipop on
 * it uses the per-network API, and before that the older all-network list. Only the reported state
 * is checked.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkChecker {
    private Context context;

    public NetworkChecker(Context context){
        this.context = context;
    }

    public boolean isConnected() {
        try {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null service, an empty network list or any exception all end in false.
            if (conManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = conManager.getAllNetworks();
                    for (Network network : networks) {
                        // This can return null, and a null entry is skipped instead of being read.
                        NetworkInfo networkInfo = conManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            return true;
                        }
                    }
                } else {
                    if (conManager != null) {
                        @SuppressWarnings({"deprecation"})
                        NetworkInfo[] info = conManager.getAllNetworkInfo();
                        if (info != null) {
                            for (NetworkInfo networkInfo : info) {
                                // Returns on the first connected entry, so the order of entries
                                // doesn't change the result.
                                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
