/*
 * Exercises the widget and its screens under Robolectric. Each test sets fake phone state through
 * shadows, adds the widget, taps buttons, then checks the system state and the resource name of
 * each button's icon. setUp resets a static flag of the widget class and sets automatic brightness
 * before every test. Tests that tap call addWidgetForTaps, so deliverTapsOnce always follows
 * addWidget. The package-private static helpers take the context and widget id as arguments so
 * LauncherExample can reuse them; the private overloads bind them to this test's fields. tap idles
 * the main looper, so receivers and redraws finish before assertions.
 */
package com.dorlenex.parametersactivation;

import static org.junit.Assert.assertEquals;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParametersActivationWidgetTest {

    private Application app;
    /**
     * Set by addWidget in each test that uses the widget; the private icon and tap overloads read
     * it.
     */
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application, but the widget class and its statics stay loaded.
        ReflectionHelpers.setStaticField(ParametersActivationWidget.class, "areReceiversRegistered", false);
        // This mode makes light_auto the starting icon that the brightness test expects.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /** Adds one widget as a launcher does. */
    static int addWidget(Context context) {
        // createWidget runs the provider's update for a new widget built from the given layout and
        // returns its id, which every other helper uses to find the views.
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(
                ParametersActivationWidget.class, R.layout.parameters_activatin_layout_main);
    }

    /**
     * Robolectric hands a broadcast addressed to the widget class to every registered receiver of
     * that class too; a phone hands it to the manifest receiver alone, so the runtime registration
     * that onUpdate makes is dropped before taps.
     */
    static void deliverTapsOnce(Application app) {
        // Only a widget receiver whose filter includes the wifi state action is unregistered;
        // receivers of other classes stay registered.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof ParametersActivationWidget
                    && wrapper.intentFilter.hasAction(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
    }

    static View button(Context context, int widgetId, int buttonId) {
        // Returns null when the widget layout has no view with that id; LauncherExample relies on
        // this to report unknown taps.
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(buttonId);
    }

    /** The resource entry name of the icon that a button shows, such as wifi_icon. */
    static String icon(Context context, int widgetId, int buttonId) {
        ImageView view = (ImageView) button(context, widgetId, buttonId);
        // The cast takes every button to be an ImageView; getCreatedFromResId gives the drawable
        // resource it was set from, whose entry name the tests compare.
        return context.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static void tap(Context context, int widgetId, int buttonId) {
        // performClick runs the listener the widget set, and idling then delivers the broadcasts
        // and redraws it queued before the caller reads state.
        button(context, widgetId, buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String icon(int buttonId) {
        return icon(app, widgetId, buttonId);
    }

    private void tap(int buttonId) {
        tap(app, widgetId, buttonId);
    }

    private void addWidgetForTaps() {
        widgetId = addWidget(app);
        // Order matters: the receiver that deliverTapsOnce removes exists only after addWidget.
        deliverTapsOnce(app);
    }

    /** The phone's only network: a mobile one, connected or not. */
    private void setMobileConnected(boolean connected) {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // Clearing first leaves exactly one network, so the data icon depends only on the
        // connected flag.
        shadowOf(connectivityManager).clearAllNetworks();
        // Network id 1 of TYPE_MOBILE with subtype 0 and available true; the last argument sets
        // isConnected to match the detailed state.
        shadowOf(connectivityManager).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected));
    }

    @Test
    public void addingTheWidgetShowsTheSystemStateAndWiresEveryButton() {
        // Each value below is picked so that the icons prove it was read: wifi off, mobile
        // connected, GPS on, manual brightness 255 and night mode on.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        setMobileConnected(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        app.getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_YES);

        // No deliverTapsOnce here, because no tap follows; only what the first update drew and
        // wired is checked.
        widgetId = addWidget(app);

        assertEquals("wifi_icon_off", icon(R.id.wifi));
        assertEquals("data", icon(R.id.data));
        assertEquals("gps", icon(R.id.location));
        assertEquals("light_on", icon(R.id.light));
        assertEquals("night_light_on", icon(R.id.night_light));
        assertEquals("torch_off", icon(R.id.torch));
        // Every one of the six buttons must have a click listener after the first update.
        for (int id : new int[]{R.id.wifi, R.id.data, R.id.location, R.id.light, R.id.night_light, R.id.torch}) {
            assertTrue(button(app, widgetId, id).hasOnClickListeners());
        }
    }

    @Test
    public void wifiButtonTogglesWifiAndAWifiBroadcastRedrawsIt() {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        widgetId = addWidget(app);
        // Wifi is on when the widget is added and off afterwards, so the off icon can only come
        // from the broadcast redraw.
        wifiManager.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wifi_icon_off", icon(R.id.wifi));

        // The runtime receiver stays registered for the broadcast above and is removed only before
        // the taps.
        deliverTapsOnce(app);
        tap(R.id.wifi);
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals("wifi_icon", icon(R.id.wifi));
        // A second tap returns wifi to off, which shows the button toggles rather than only
        // enabling.
        tap(R.id.wifi);
        assertFalse(wifiManager.isWifiEnabled());
        assertEquals("wifi_icon_off", icon(R.id.wifi));
    }

    @Test
    public void dataButtonOpensDataUsageAndTheDataIconFollowsTheMobileNetwork() {
        setMobileConnected(true);
        addWidgetForTaps();
        assertEquals("data", icon(R.id.data));
        // The mobile network goes down after the widget is added, so data_off must come from the
        // listener callback below.
        setMobileConnected(false);
        // The phone tells the listener that the widget registered.
        shadowOf(app.getSystemService(TelephonyManager.class)).getListener()
                .onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("data_off", icon(R.id.data));

        tap(R.id.data);
        // The first tap opens the data usage screen of the settings package by its explicit class
        // name.
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Without the data usage screen, the wireless settings open instead.
        shadowOf(app).checkActivities(true);
        Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WirelessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(wireless, settings);
        tap(R.id.data);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void locationButtonAsksForThePermissionThenOpensLocationSettingsAndFollowsTheProvider() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // GPS starts off, so enabling it later is a real change that the icon must follow.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        addWidgetForTaps();
        tap(R.id.location);
        // The tap opens this app's ParametersLocation screen, not a system screen.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ParametersLocation.class.getName(), opened.getComponent().getClassName());

        ActivityController<ParametersLocation> controller = Robolectric.buildActivity(ParametersLocation.class, opened).setup();
        ParametersLocation screen = controller.get();
        // Without the permission, setup leaves a fine location request behind.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // After the grant, the screen opens the location source settings.
        screen.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enabling GPS and idling must update the icon and leave the screen finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps", icon(R.id.location));
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Destroying the screen must leave no location update listener registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationScreenAsksAgainAfterADenialOpensNothingWhenDeniedAndSettingsAtOnceWhenGranted() {
        // Even with the rationale flag set, the screen requests the permission directly and
        // registers no location listener before it is granted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        ParametersLocation again = Robolectric.buildActivity(ParametersLocation.class).setup().get();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        shadowOf(again).getNextStartedActivity(); // the permission request

        ParametersLocation denied = Robolectric.buildActivity(ParametersLocation.class).setup().get();
        shadowOf(denied).getNextStartedActivity(); // the permission request
        denied.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the screen starts nothing further.
        assertNull(shadowOf(denied).getNextStartedActivity());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ParametersLocation granted = Robolectric.buildActivity(ParametersLocation.class).setup().get();
        // With the permission already held, setup asks for nothing and goes straight to location
        // settings.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(granted).getNextStartedActivity().getAction());
    }

    @Test
    public void brightnessButtonCyclesAutoFullLowAutoAndAsksForWriteSettingsWhenNotWritable() {
        addWidgetForTaps();
        // Starting from automatic mode, the taps go automatic, then manual at 255, then 1, then
        // automatic again, with icons light_on, ligth_off and light_auto.
        assertEquals("light_auto", icon(R.id.light));
        tap(R.id.light);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals("light_on", icon(R.id.light));
        tap(R.id.light);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals("ligth_off", icon(R.id.light));
        tap(R.id.light);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals("light_auto", icon(R.id.light));
        // Settings are writable by default here, so none of the three taps starts a screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // MODE_ERRORED for the write settings op makes the next tap open the permission check
        // screen.
        setSettingsWritable(false);
        tap(R.id.light);
        assertEquals(WriteSettingsPermissionCheckActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void torchButtonTurnsTheFirstCameraTorchOnThenOff() {
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        // A single camera with id 0 is added, and the asserts read its torch mode.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        addWidgetForTaps();
        tap(R.id.torch);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals("torch_on", icon(R.id.torch));
        tap(R.id.torch);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals("torch_off", icon(R.id.torch));
    }

    @Test
    public void nightLightButtonTogglesNightMode() {
        UiModeManager uiModeManager = app.getSystemService(UiModeManager.class);
        // Night mode starts at NO, so the first tap has to set YES.
        uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
        addWidgetForTaps();
        assertEquals("night_light_off", icon(R.id.night_light));
        tap(R.id.night_light);
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.getNightMode());
        assertEquals("night_light_on", icon(R.id.night_light));
        tap(R.id.night_light);
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.getNightMode());
        assertEquals("night_light_off", icon(R.id.night_light));
    }

    @Test
    public void connectivityBroadcastRedrawsTheWidgetThroughConnectivityChangeReceiver() {
        setMobileConnected(true);
        widgetId = addWidget(app);
        // There is no tap and no deliverTapsOnce, so the redraw can come only from the
        // connectivity broadcast.
        setMobileConnected(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("data_off", icon(R.id.data));
    }

    @Test
    public void writeSettingsScreenClosesWhenWritableAndOpensTheSystemScreenWhenNot() {
        // With the default writable settings, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(WriteSettingsPermissionCheckActivity.class).setup().get().isFinishing());

        setSettingsWritable(false);
        WriteSettingsPermissionCheckActivity screen = Robolectric.buildActivity(WriteSettingsPermissionCheckActivity.class).setup().get();
        shadowOf(screen).getNextStartedActivity(); // the WRITE_SETTINGS request that onCreate makes last
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        // The data URI names this app's package, so the system screen opens for it.
        assertEquals("package:com.dorlenex.parametersactivation", opened.getDataString());
    }

    private void setSettingsWritable(boolean writable) {
        // The op is set for this process's uid and the app's package; MODE_ALLOWED makes settings
        // writable and MODE_ERRORED makes them not writable.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
