package com.dalretix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalretix.activity.SwachhBaratApplication;

public class NetworkChecker {

    /**
     * True when the application's ConnectivityManager has an active network that is connected or
     * connecting.
     */
    public boolean isOnline() {
        // Needs the application's onCreate to have run, since getInstance() is null before then.
        ConnectivityManager manager = (ConnectivityManager) SwachhBaratApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A null active network, as with no connection at all, counts as offline.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
