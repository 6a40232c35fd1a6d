/*
 * Answers whether an active network is connected, through a context stored once by init.
 */
package com.tormeren.camila_cabello_piano_music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity. A component that asks hands it the application context first.
 */
final class NetworkStatus {
    private static Context context;

    private NetworkStatus() {
    }

    static void init(Context component) {
        // Storing the application context statically keeps no activity or service alive.
        context = component.getApplicationContext();
    }

    static boolean isConnected() {
        // init must have run first, or context is null here.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
