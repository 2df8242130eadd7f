/*
 * Reads and changes device settings: GPS provider state, mobile data connectivity, airplane mode,
 * screen brightness and its automatic mode, night mode and the torch. Each method gets its system
 * service or content resolver from the passed context on every call and keeps no state, so the
 * calls can come in any order. The brightness reads throw when their setting is missing, while the
 * airplane read falls back to off.
 */
package com.dorlenex.parametersactivation.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

public class Utils {
    public boolean getLocationStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d("GPS status", locationStatus + "");
        return locationStatus;
    }


    public boolean getDataStatus(Context context) {
        // Mobile data counts as on only when a network of the mobile type is currently connected.
        return getIsConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public boolean getIsConnected(Context context, int connectionType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true at the first network whose type matches and is connected. With no networks,
        // or with only unmatched or disconnected ones, the loop ends and false is returned;
        // networks with no info are skipped.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null) {
                Log.d("Check network", networkInfo.getTypeName() + "");
                if (networkInfo.getType() == connectionType) {
                    if (networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, so airplane mode is reported as off.
        boolean airplaneStatus = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        Log.d("airplane status", airplaneStatus + "/" + Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0));
        return airplaneStatus;
    }

    // auto brightness light is on or off
    public boolean isBrightnessModeAuto(Context context) throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException if the mode setting is absent; any value other than
        // automatic, such as manual, yields false.
        int brightnessMode = android.provider.Settings.System.getInt(context.getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        if (brightnessMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            return true;
        }
        return false;
    }

    public int getBrightnessValue(Context context) throws Settings.SettingNotFoundException {
        return android.provider.Settings.System.getInt(context.getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
    }

    public void changeScreenBrightness(Context context, int screenBrightnessValue) {
        Log.d("Screen light:", "set:" + screenBrightnessValue);
        // A positive value, for example 120, first switches the mode to manual and then stores 120
        // as the level. Zero or a negative value only switches to automatic mode and writes no
        // level.
        if (screenBrightnessValue > 0) {
            Settings.System.putInt(context.getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(context.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, screenBrightnessValue);
        } else {
            Settings.System.putInt(context.getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    public void setNightLightValue(Context context) {
        UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Flips the current state: night yes becomes no, and any other mode, including auto,
        // becomes yes.
        um.setNightMode(isNightLightModeOn(context) ? UiModeManager.MODE_NIGHT_NO : UiModeManager.MODE_NIGHT_YES);
    }

    public boolean isNightLightModeOn(Context context) {
        UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only an explicit night yes counts as on; auto or no report off.
        return um.getNightMode() == UiModeManager.MODE_NIGHT_YES;
    }

    public void setflashLight(Context context, boolean isEnable) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Uses the first camera ID that the manager lists.
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, isEnable);
        } catch (CameraAccessException e) {
        }
    }
}
