package com.dorlenex.parametersactivation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import static android.Manifest.permission.WRITE_SETTINGS;

/**
 * Opened from the widget when system settings are not writable, for example before a brightness
 * change.
 */
public class WriteSettingsPermissionCheckActivity extends AppCompatActivity {
    /**
     * Used by the runtime request below, so its result goes to the default branch.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 1;

    /**
     * Shared by the write-settings screen on M and later and by the request before M.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameters_activatin_layout_main);
        // Finishes at once when writing is allowed, but onCreate still runs the request after this
        // call.
        checkSystemWritePermission(this);

        getPermissionToWriteSettings();
    }

    public void getPermissionToWriteSettings() {
        // Always check for permission (even if permission has already been granted)
        // since the user can revoke permissions at any time through Settings
        if (ContextCompat.checkSelfPermission(this,
                WRITE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(
                    WRITE_SETTINGS)) {
            }

            // Request the permission with the standard permission dialog
            requestPermissions(new String[]{WRITE_SETTINGS},
                    WRITE_SETTINGS_PERMISSIONS_REQUEST);

        }
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Check if grantResults contains PERMISSION_GRANTED
            case CODE_WRITE_SETTINGS_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Write settings", "ok");
                } else {
                    boolean showRationale =
                            shouldShowRequestPermissionRationale(WRITE_SETTINGS);
                    if (!showRationale) {
                        // The user has denied the permission and checked
                        // "Don't ask again."
                        Toast.makeText(this, "Write settings permission denied", Toast.LENGTH_SHORT).show();

                    }
                }
                break;

            default:
                // Let system handle the result
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * From M on, WRITE_SETTINGS is granted through the per-app system screen and checked with
     * canWrite; earlier versions use the ordinary permission check.
     */
    public static void checkSystemWritePermission(Activity context) {
        boolean isWritable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWritable = Settings.System.canWrite(context);
        } else {
            isWritable = ContextCompat.checkSelfPermission(context, WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }

        if (isWritable) {
            Log.d("write permissions", "ok");
            context.finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens this app's own toggle instead of the full list.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{WRITE_SETTINGS},
                        CODE_WRITE_SETTINGS_PERMISSION);

            }
        }
    }

    /**
     * Back from the write-settings screen, whatever the user chose there; the widget's next tap
     * reads the permission again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
