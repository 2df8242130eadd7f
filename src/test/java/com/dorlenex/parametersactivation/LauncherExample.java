/*
 * Seeds phone state through shadows, adds the widget with the static helpers of
 * ParametersActivationWidgetTest and prints a line of icons after each step of the taps property.
 * After each step it drains the application's started-activity queue. A screen in this app's
 * package is built with Robolectric, and what it starts is drained in turn, so the log follows the
 * chain of screens one tap causes. The app and widgetId fields are set in run and read by icons,
 * so icons only works once addWidget has returned.
 */
package com.dorlenex.parametersactivation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Plays the phone's launcher under Robolectric: adds one widget, prints its icons, then taps each
 * button named in the taps property and prints the icons again and the screens that the tap opened.
 * The tap "connectivity" is the phone losing its networks and broadcasting CONNECTIVITY_ACTION.
 * Run: mvn -B -q test -Dtest=LauncherExample -Dtaps=wifi,light,torch,data,location
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    private Application app;
    /**
     * The id that addWidget returns; icons and the helper lookups find the widget's views by it.
     */
    private int widgetId;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // State that the phone owns: a camera for the torch, and the screen brightness.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Automatic brightness mode with level 128 gives the light button a known state before the
        // first tap.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        widgetId = ParametersActivationWidgetTest.addWidget(app);
        // Must come after addWidget, because the receiver it unregisters is registered only when
        // the widget is added; without it each tap broadcast would reach the widget twice.
        ParametersActivationWidgetTest.deliverTapsOnce(app);
        System.out.println("added: " + icons());
        // An unset property gives an empty string, which split turns into one empty name;
        // "wifi,,torch" likewise yields an empty name between the two taps, and both are skipped
        // below.
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            if (name.equals("connectivity")) {
                // Every network is removed before the broadcast, so the receivers that redraw on
                // it read a phone with no networks.
                shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // Idling runs the queued broadcast receivers before icons reads the widget.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // getIdentifier returns 0 when no id resource has that name; an id that is not in
                // the widget layout gives a null button. Both cases are reported and skipped.
                int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
                if (id == 0 || ParametersActivationWidgetTest.button(app, widgetId, id) == null) {
                    System.out.println("unknown tap: " + name);
                    continue;
                }
                ParametersActivationWidgetTest.tap(app, widgetId, id);
            }
            System.out.println(name + ": " + icons());
            Intent opened;
            // Each call removes one intent from the queue, so the loop ends once every screen the
            // step opened has been printed.
            while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("  opened: " + describe(opened));
                // Only explicit intents for this app's package are started; implicit ones such as
                // settings actions are just printed, because equals(null) is false.
                if (app.getPackageName().equals(opened.getComponent() == null ? null : opened.getComponent().getPackageName())) {
                    startScreen(opened);
                }
            }
        }
    }

    /** Starts a screen of this app as the phone would, and answers what it asks of the phone. */
    private void startScreen(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, so whatever the screen starts or asks for in
        // those callbacks is already queued when it is read below.
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        printOpenedBy(screen);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Only the last request is examined, and it is answered only when its first permission is
        // fine location.
        if (asked != null && ACCESS_FINE_LOCATION.equals(asked.requestedPermissions[0])) {
            System.out.println("    granted: " + ACCESS_FINE_LOCATION);
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
            // The request code and permissions are passed back as asked, with one GRANTED result,
            // which fits a one-permission request.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // printOpenedBy prints and drains what the screen started after the grant; its text
            // contains the settings action when location settings opened.
            if (printOpenedBy(screen).contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                // The user switches the GPS provider in the location settings.
                LocationManager locationManager = app.getSystemService(LocationManager.class);
                boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // The provider is flipped and the looper idled so that listeners run before icons
                // is read; "off"/"on" is worked out from the state before the flip.
                shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, !gpsOn);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("    GPS switched " + (gpsOn ? "off" : "on") + ": " + icons());
            }
        }
        // isFinishing reports whether the screen called finish during its callbacks or the
        // permission answer.
        System.out.println("    " + screenClass.getSimpleName() + (screen.isFinishing() ? " closed" : " open"));
    }

    private String printOpenedBy(Activity screen) {
        // The descriptions are joined with no separator; the caller only tests the result with
        // contains.
        StringBuilder all = new StringBuilder();
        Intent opened;
        while ((opened = shadowOf(screen).getNextStartedActivity()) != null) {
            System.out.println("    opened: " + describe(opened));
            all.append(describe(opened));
        }
        return all.toString();
    }

    private static String describe(Intent intent) {
        // An explicit intent is named by its short component string, such as com.example/.Screen,
        // and an implicit one by its action; any data URI is appended after a space.
        String what = intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction();
        return intent.getData() == null ? what : what + " " + intent.getData();
    }

    /** Each button of the widget with the resource name of the icon it shows. */
    private String icons() {
        // Each direct child is read as a button; getResourceEntryName throws for a child that has
        // no id resource.
        ViewGroup widget = (ViewGroup) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < widget.getChildCount(); i++) {
            int id = widget.getChildAt(i).getId();
            line.append(app.getResources().getResourceEntryName(id)).append('=')
                    .append(ParametersActivationWidgetTest.icon(app, widgetId, id)).append(' ');
        }
        // trim drops the space after the last entry, giving lines such as "wifi=wifi_icon
        // light=light_auto".
        return line.toString().trim();
    }
}
