package com.dalretix.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for connectivity changes; tells the listener that the application
 * holds whether the device is online.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Static, so there is one listener at a time; each set replaces the last, and broadcasts that
     * arrive while it is null are dropped.
     */
    public static ConnectivityListener connectivityListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityListener != null) {
            connectivityListener.onConnectivityChanged(new NetworkChecker().isOnline());
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }
}
