/*
 * Refreshes the app widget each time telephony reports a data-connection state change, first
 * logging the new state and network type and using the context given at construction.
 */
package com.dorlenex.parametersactivation.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.util.Log;

import com.dorlenex.parametersactivation.ParametersActivationWidget;

public class DataListener extends PhoneStateListener {
    private Context context;

    public DataListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        Log.d("Data connect change", state + "/" + networkType);
        ParametersActivationWidget.updateAppWidget(context);
    }
}
