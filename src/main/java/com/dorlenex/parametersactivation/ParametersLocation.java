/*
 * A short-lived activity started by the widget's location button. It makes sure fine location
 * access is granted, opens the system location settings and, once the GPS provider is switched on
 * or off, redraws the widget and closes. The permission is requested with code 0: a grant leads to
 * openSettingsLocation, and a refusal finishes the activity. openSettingsLocation also subscribes
 * this activity to GPS updates, whose provider callbacks are what end it, and onDestroy
 * unsubscribes.
 */
package com.dorlenex.parametersactivation;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RemoteViews;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ParametersLocation extends AppCompatActivity implements LocationListener {


    /**
     * Request code for the location settings screen, kept apart from the 0 used for the permission
     * request; no result handler is defined here, so it only tags that launch.
     */
    private static final int REQUEST_CODE_LOCATION = 10;
    /**
     * Declaring a Location Manager
     */
    protected LocationManager mLocationManager;
    private int mAppWidgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Open location", "onCreate");
        // The intent sent by the widget's location button has no widget id extra, so this normally
        // falls back to 0.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Log.d("GPS extra widget id", "" + mAppWidgetId);
        initLocationPermission();
    }


    /**
     * Permission already granted opens settings; otherwise, with or without a pending rationale,
     * the permission is requested and onRequestPermissionsResult continues.
     */
    private void initLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    ACCESS_FINE_LOCATION)) {
                Log.d("GPS permissions", "rationale");
                // Still not granted: ask again, and onRequestPermissionsResult opens the settings.
                ActivityCompat.requestPermissions(this,
                        new String[]{ACCESS_FINE_LOCATION},
                        0);
            } else {
                // No explanation needed, we can request the permission.
                Log.d("GPS permissions", "non ok");
                ActivityCompat.requestPermissions(this,
                        new String[]{ACCESS_FINE_LOCATION},
                        0);

            }
        } else {
            Log.d("GPS permissions", "ok deja fait");
            openSettingsLocation();

        }
    }

    private void openSettingsLocation() {
        if (ContextCompat.checkSelfPermission(this,
                ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            Log.d("GPS permissions", "ok");

            // The null check keeps a second pass through here from subscribing twice. A minimum
            // time and distance of 0 ask for every GPS update, but only the provider on/off
            // callbacks act on them.
            if (mLocationManager == null) {
                Log.d("GPS permissions", "init location manager");
                mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            Log.d("GPS open settings", "permission ok");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE_LOCATION);
        } else {
            Log.d("GPS open settings", "non");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("GPS permissions code", "" + requestCode);

        switch (requestCode) {
            // 0 matches the code passed to requestPermissions; an empty result array, as after a
            // cancelled dialog, counts as a denial.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    openSettingsLocation();

                } else {
                    // Permission denied
                    Log.d("permission denied", "");
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("GPS onLocationChanged", location.toString());
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("GPS onStatusChanged", s);
    }

    @Override
    public void onProviderEnabled(String s) {

        Log.d("GPS status enabled", s);

        // Switching GPS on in the settings screen arrives here while the subscription from
        // openSettingsLocation is active, which redraws the widgets and closes this activity.
        updateLocationWidget(true);
    }

    @Override
    public void onProviderDisabled(String s) {

        Log.d("GPS status disabled", s);
        updateLocationWidget(false);
    }

    private void updateLocationWidget(boolean isEnable) {
        RemoteViews remoteViews = new RemoteViews(
                getPackageName(),
                R.layout.parameters_activatin_layout_main);

        remoteViews.setImageViewResource(R.id.location, isEnable ? R.drawable.gps : R.drawable.gps_off);
        // The location icon is read again inside updateAppWidget, so every placed widget is
        // redrawn, not only one id.
        ParametersActivationWidget.updateAppWidget(getApplicationContext());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            // Stops the GPS updates so the listener does not outlive the activity; the null check
            // covers runs where the permission was never granted.
            mLocationManager.removeUpdates(this);
        }
    }

}
