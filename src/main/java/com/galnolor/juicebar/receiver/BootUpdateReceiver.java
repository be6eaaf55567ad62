/*
 * Starts BatteryService after boot completes or after the app is replaced, but only when the
 * stored serviceisenabled flag is set and no BatteryService is already running. onReceive loads
 * the preferences and the stored intent string into static fields that startService then reads, so
 * it must run first. The service intent is built once, saved as a URI string, and parsed back on
 * later broadcasts; each start adds a receiver extra set to true.
 */
package com.galnolor.juicebar.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galnolor.juicebar.service.BatteryService;

import java.net.URISyntaxException;

/**
 * Boot up receiver that starts up the BatteryService on boot completed or app updated.
 * If the sharedPreferences "serviceisenabled" is false or if the battery service is currently
 * running, nothing will happen.
 */

public class BootUpdateReceiver extends BroadcastReceiver {
    /**
     * Static, so values set by one broadcast remain for the next receiver instance in the same
     * process.
     */
    private static SharedPreferences sharedPreferences;
    private static Intent batteryService;
    private static String uriString;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("com.galnolor.juicebar", Context.MODE_PRIVATE);
        uriString = sharedPreferences.getString("batteryintent", null);
        boolean serviceIsEnabled = sharedPreferences.getBoolean("serviceisenabled", false);

        if (serviceIsEnabled && !isServiceRunning(context)) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                startService();
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                startService();
            }
        }
    }

    private void startService() {
        // On the first run, build the explicit intent and save its URI form, so later starts
        // rebuild the same intent.
        if (uriString == null) {
            batteryService = new Intent(context, BatteryService.class);
            uriString = batteryService.toUri(2345);
            sharedPreferences.edit().putString("batteryintent", uriString).apply();
        } else {
            try {
                batteryService = Intent.parseUri(uriString, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        batteryService.putExtra("receiver", true);
        context.startService(batteryService);
    }

    /**
     * Also read by MainActivity for its activate switch.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the exact class name
        // string, so renaming or moving the service class stops it matching.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.galnolor.juicebar.service.BatteryService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
