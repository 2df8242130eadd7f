/*
 * Relays connectivity and Wi-Fi state broadcasts to one listener held in a static field that all
 * instances share. The constructor that takes a listener stores it only when none is set yet, so
 * the first listener registered stays in place. onReceive forwards both broadcast actions to that
 * same callback with the receiving context.
 */
package com.dorlenex.parametersactivation.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public static ConnectionReceiverListener connectionReceiverListener;

    public ConnectivityChangeReceiver() {
    }

    public ConnectivityChangeReceiver(ConnectionReceiverListener connectivityReceiverListener) {
        // Building a second receiver with another listener leaves the first one in effect.
        if (connectionReceiverListener == null) {
            connectionReceiverListener = connectivityReceiverListener;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectionReceiverListener != null) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                connectionReceiverListener.onNetworkConnectionChanged(context);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // for wifi only
                connectionReceiverListener.onNetworkConnectionChanged(context);
            }
        }
    }

    public interface ConnectionReceiverListener {
        void onNetworkConnectionChanged(Context context);
    }
}
