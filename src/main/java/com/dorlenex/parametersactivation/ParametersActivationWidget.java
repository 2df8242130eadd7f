/*
 * A home-screen widget whose buttons show and change device settings: Wi-Fi, mobile data,
 * location, screen brightness, night light and torch. updateAppWidget reads the current state
 * through Utils and the system managers, draws one icon per setting into every placed widget, and
 * binds each button to a broadcast back to this class carrying that button's action. Taps arrive
 * in onReceive, which runs the matching toggle or opens a screen, then redraws all widgets.
 * onUpdate also registers process-wide receivers and a telephony data-state listener, so Wi-Fi and
 * connectivity broadcasts lead to redraws too. The torch state lives only in a static flag.
 */
package com.dorlenex.parametersactivation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorlenex.parametersactivation.utils.ConnectivityChangeReceiver;
import com.dorlenex.parametersactivation.utils.DataListener;
import com.dorlenex.parametersactivation.utils.Utils;

import java.util.Arrays;

/**
 * Implementation of App Widget functionality.
 */
public class ParametersActivationWidget extends AppWidgetProvider implements ConnectivityChangeReceiver.ConnectionReceiverListener {

    public static final String CLICK_ACTION = "com.dorlenex.parametersactivation.CLICK_ACTION";
    /**
     * Each action string names one button: updateAppWidget sets it on that button's click intent
     * and onReceive matches it, so the two uses must stay identical.
     */
    public final static String ACTION_WIFI = "com.dorlenex.parametersactivation.ACTION_WIFI";
    public final static String ACTION_DATA = "com.dorlenex.parametersactivation.ACTION_DATA";
    public final static String ACTION_BLUETOOTH = "com.dorlenex.parametersactivation.ACTION_BLUETOOTH";
    public final static String ACTION_LOCATION = "com.dorlenex.parametersactivation.ACTION_LOCATION";
    public final static String ACTION_PLANE = "com.dorlenex.parametersactivation.ACTION_PLANE";
    public final static String ACTION_SOUND = "com.dorlenex.parametersactivation.ACTION_SOUND";
    public final static String ACTION_NIGHT_LIGHT = "com.dorlenex.parametersactivation.ACTION_NIGHT_LIGHT";
    public final static String ACTION_SCREEN_LIGHT = "com.dorlenex.parametersactivation.ACTION_SCREEN_LIGHT";
    public final static String ACTION_TORCH = "com.dorlenex.parametersactivation.ACTION_TORCH";


    /**
     * One Utils instance shared by every static method here; all reads and writes of data,
     * location, brightness, night light and torch state go through it.
     */
    private final static Utils utils = new Utils();
    /**
     * Holds the current telephony listener so that initDataChangedListener can stop it before
     * registering a new one.
     */
    private static PhoneStateListener phoneStateListener;
    private static boolean isTorchOn = false;
    /**
     * The receivers that onUpdate registers live as long as the process, so they are registered
     * once.
     */
    private static boolean areReceiversRegistered = false;


    /**
     * Registered on the application context because a manifest receiver's own context cannot
     * register receivers. Wi-Fi state broadcasts then come back through onReceive, connectivity
     * changes through ConnectivityChangeReceiver and onNetworkConnectionChanged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        IntentFilter filterRefreshUpdate = new IntentFilter();
        filterRefreshUpdate.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Without this flag, each onUpdate would add another registration, and every Wi-Fi or
        // connectivity broadcast would then be handled once per copy.
        if (!areReceiversRegistered) {
            // Registers this provider instance itself, so WIFI_STATE_CHANGED_ACTION reaches
            // onReceive below alongside the widget's own click actions.
            context.getApplicationContext().registerReceiver(this, filterRefreshUpdate);
            context.getApplicationContext().registerReceiver(new ConnectivityChangeReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            areReceiversRegistered = true;
        }
        // Runs on every update, replacing any earlier telephony listener instead of adding a
        // second one.
        initDataChangedListener(context);
        // There may be multiple widgets active, so update all of them
        updateAppWidget(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts, such as updates, to onUpdate; the
        // custom click actions pass through it unchanged to the switch below.
        super.onReceive(context, intent);


        // The click intents built by initButton carry no widget id, so for them this reads the
        // default of -1.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Log.d("GPS extra", "" + widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.parameters_activatin_layout_main);
        String action = intent.getAction();
        Log.d("ACTION", action);
        switch (action) {
            // A change in the Wi-Fi radio state redraws both the Wi-Fi icon and the data icon.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                setWifi(views, context);
                setData(views, context);
                break;
            case ACTION_WIFI:
                onWifiChanged(views, context);
                break;
            case ACTION_BLUETOOTH:
                break;
            case ACTION_LOCATION: {
                Intent locationsReg = new Intent(context, ParametersLocation.class);
                // Started from a receiver context, so a new task is required
                locationsReg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(locationsReg);
                break;
            }
            case ACTION_PLANE:
                break;
            case ACTION_DATA:
                // The data button does not toggle mobile data; it opens the data usage settings
                // and refreshes the data listener.
                openDataUsage(context);
                break;
            case ACTION_SCREEN_LIGHT:
                onLightChangedWithPermission(views, context);
                break;
            case ACTION_NIGHT_LIGHT:
                onNightLightChanged(views, context);
                break;
            case ACTION_TORCH:
                onTorchChanged(views, context);
                break;

        }

        // The icons shown come from this call, which rebuilds every widget from the current system
        // state after the action has run.
        updateAppWidget(context);
    }

    /**
     * Rebuilds every placed instance of this widget: each id gets fresh RemoteViews, with all
     * icons read from the current state and all click intents rebound. With no widgets placed, the
     * loop does nothing. Because the state is read here rather than passed in, any caller can use
     * this to bring the widget back in line with the device.
     */
    public static void updateAppWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ParametersActivationWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            Log.d("updateAppWidget:", "" + utils.getLocationStatus(context) + "/" + Arrays.asList(appWidgetIds));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.parameters_activatin_layout_main);
            setWifi(views, context);
            onLocationChanged(views, context);
            setData(views, context);
            setLight(views, context);
            setNightLight(views, context);
            setTorch(views);
            initButton(R.id.wifi, ACTION_WIFI, context, views);
            initButton(R.id.data, ACTION_DATA, context, views);
            initButton(R.id.location, ACTION_LOCATION, context, views);
            initButton(R.id.light, ACTION_SCREEN_LIGHT, context, views);
            initButton(R.id.night_light, ACTION_NIGHT_LIGHT, context, views);
            initButton(R.id.torch, ACTION_TORCH,context,views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static void initButton(int viewId, String action, Context context, RemoteViews views) {
        Intent intent = new Intent(context.getApplicationContext(), ParametersActivationWidget.class);
        intent.setAction(action);
        // All buttons share request code 0 and no flags, but their intents differ by action, so
        // each button gets its own PendingIntent instead of reusing another button's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }

    public static void setWifi(RemoteViews views, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Counts the enabling state as on, so right after a tap turns Wi-Fi on, the icon shows on
        // while the radio is still coming up.
        boolean isWifiOn = wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
        Log.d("wifi state:", "" + isWifiOn);

        views.setImageViewResource(R.id.wifi, isWifiOn ? R.drawable.wifi_icon : R.drawable.wifi_icon_off);
    }

    public static void onWifiChanged(RemoteViews views, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // While the radio is still enabling, isWifiEnabled is false, so a tap at that moment asks
        // to enable it again rather than turning it off.
        boolean isWifiOn = wifiManager.isWifiEnabled();
        Log.d("is wifi enabled:", "" + isWifiOn);
        wifiManager.setWifiEnabled(!isWifiOn);
        // The icon shows the requested state straight away; the WIFI_STATE_CHANGED broadcast later
        // redraws it from the real state.
        views.setImageViewResource(R.id.wifi, !isWifiOn ? R.drawable.wifi_icon : R.drawable.wifi_icon_off);
    }

    public static void onLocationChanged(RemoteViews views, Context context) {

        views.setImageViewResource(R.id.location, utils.getLocationStatus(context) ? R.drawable.gps : R.drawable.gps_off);

    }

    public static void setNightLight(RemoteViews views, Context context) {
        views.setImageViewResource(R.id.night_light, utils.isNightLightModeOn(context) ? R.drawable.night_light_on : R.drawable.night_light_off);
    }

    /**
     * Writes through Utils first, then reads the value back, so the icon shows what Utils reports
     * after the change.
     */
    public static void onNightLightChanged(RemoteViews views, Context context) {
        utils.setNightLightValue(context);
        setNightLight(views, context);
    }

    public static void setData(RemoteViews views, Context context) {
        views.setImageViewResource(R.id.data, utils.getDataStatus(context) ? R.drawable.data : R.drawable.data_off);
    }

    /**
     * Only launches the permission screen and does not wait for it, so the caller's brightness
     * change runs at once either way.
     */
    public static void checkWritePermission(Context context) {
        boolean isWritable = Settings.System.canWrite(context);
        if (!isWritable) {
            Intent writeSettingsIntent = new Intent(context, WriteSettingsPermissionCheckActivity.class);
            // Started from a receiver context, so a new task is required
            writeSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(writeSettingsIntent);
        }
    }

    /**
     * Cycles the brightness by its current state. Auto mode is changed to 255 and shows
     * light_on_2; a manual value of 255 is changed to 1; any other value is changed with -1, which
     * Utils interprets. Any exception, including one raised when writing settings is not yet
     * allowed, is caught and only logged.
     */
    public static void onLightChangedWithPermission(RemoteViews views, Context context) {
        checkWritePermission(context);
        try {
            boolean isAuto = utils.isBrightnessModeAuto(context);

            if (isAuto) {
                utils.changeScreenBrightness(context, 255);
                views.setImageViewResource(R.id.light, R.drawable.light_on_2);
            } else {
                int brightness = utils.getBrightnessValue(context);

                if (brightness == 255) {
                    utils.changeScreenBrightness(context, 1);
                    views.setImageViewResource(R.id.light, R.drawable.ligth_off);

                } else {
                    utils.changeScreenBrightness(context, -1);
                    views.setImageViewResource(R.id.light, R.drawable.light_auto);
                }
            }
        } catch (Exception e) {
            Log.d("Screen light:", "error:" + e.getMessage());
        }
    }

    /**
     * Mirrors the cycle above for display: auto mode shows the auto icon, a manual 255 shows on,
     * and every other manual value shows off.
     */
    public static void setLight(RemoteViews views, Context context) {
        try {
            boolean isAuto = utils.isBrightnessModeAuto(context);

            if (isAuto) {
                views.setImageViewResource(R.id.light, R.drawable.light_auto);
            } else {
                int brightness = utils.getBrightnessValue(context);

                if (brightness == 255) {
                    views.setImageViewResource(R.id.light, R.drawable.light_on);
                } else {
                    views.setImageViewResource(R.id.light, R.drawable.ligth_off);
                }
            }
        } catch (Exception e) {
            Log.d("Screen light:", "error:" + e.getMessage());
        }
    }

    /**
     * The torch icon follows only the static isTorchOn flag, so it shows the last toggle made here
     * rather than reading the device's torch.
     */
    public static void setTorch(RemoteViews views) {
        views.setImageViewResource(R.id.torch, isTorchOn ? R.drawable.torch_on : R.drawable.torch_off);
    }

    private static void initDataChangedListener(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // One listener at a time: the one from an earlier call stops listening.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = new DataListener(context);
        // Subscribes only to data connection state changes; DataListener receives the context it
        // is given here.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

    }

    /**
     * Opens the settings screen for mobile data. If the data usage activity cannot be found, it
     * falls back to the wireless settings screen, and if that fails too, the tap does nothing.
     */
    private void openDataUsage(Context context) {
        try {
            initDataChangedListener(context);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity"));
            // NEW_TASK is needed because the start comes from a receiver context; CLEAR_TOP brings
            // an already open instance of that screen to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // Nothing to do if the network settings can't be opened
            }
        }
    }

    public static void onTorchChanged(RemoteViews views, Context context) {
        Log.d("torch:", "" + isTorchOn);

        // Flips the flag before calling Utils, so Utils is passed the new state; the first tap
        // after the process starts therefore asks for on.
        isTorchOn = !isTorchOn;
        utils.setflashLight(context, isTorchOn);
        setTorch(views);
    }

    public static void onAirPlaneChanged(RemoteViews views, Context context) {

    }

    /**
     * Listener callback for the ConnectivityChangeReceiver registered in onUpdate; it logs the
     * current data and Wi-Fi connection state and then redraws all widgets through
     * updateAppWidget.
     */
    @Override
    public void onNetworkConnectionChanged(Context context) {

        RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.parameters_activatin_layout_main);
        boolean isDataOn = utils.getDataStatus(context);
        boolean isWifiOn = utils.getIsConnected(context, ConnectivityManager.TYPE_WIFI);
        Log.d("Connectivity:", "changed: data=" + isDataOn + " / wifi=" + isWifiOn);
        views.setImageViewResource(R.id.data, isDataOn ? R.drawable.data : R.drawable.data_off);
        views.setImageViewResource(R.id.wifi, isWifiOn ? R.drawable.wifi_icon : R.drawable.wifi_icon_off);
        updateAppWidget(context);
    }
}
