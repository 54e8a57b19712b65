/*
 * Turns WiFi off or on according to the Integer "toogle" extra and only acts when the current
 * state differs from the requested one. An off command is ignored while the "on_charging"
 * preference is set and the device draws AC or USB power, so WiFi stays up while charging.
 * Preferences are read again on every command, so a changed setting applies to the next intent.
 * NullPointerExceptions are logged and the finally block always releases the wakeful intent.
 */
package net.telroza.wifiautoonoff.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import net.telroza.wifiautoonoff.AlarmService;

public class WifiService extends IntentService {
    private static final String TAG = "ServiceReciever";
    private SharedPreferences currPreferences;

    public WifiService(String name) {
        super("WifiService");
    }

    public WifiService() {
        super("WifiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "trying to start wifi service");
        currPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Taken from the application context rather than the service's own context, so the manager
        // does not hold on to this short-lived service.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only logs the charging state; the check that matters is repeated inside the off branch.
        Log.v(TAG, "BatteryManager.BATTERY_STATUS_CHARGING = " + isExternallyPowered());

        try {
            // Getting the WiFi state toggle
            int toogleOnOff = (Integer) intent.getExtras().get("toogle");
            Log.v(TAG, "toogleOnOff WifiService = " + toogleOnOff);

            /* Command 10: turn WiFi off */
            if (toogleOnOff == AlarmService.RQ_OFF) {
                // The charging check runs only when WiFi is actually on, so an off command for
                // WiFi that is already off skips the battery query.
                if (wifiManager.isWifiEnabled()) {
                    // keep WiFi on while charging if on_charging is set
                    if (currPreferences.getBoolean("on_charging", false) && isExternallyPowered()) {
                        // Returning here still runs the finally block, so the wakeful intent is
                        // released.
                        return;
                    } else {
                        wifiManager.setWifiEnabled(false);
                        Log.v(TAG, "Wifi disabled");
                    }
                }
            }
            /* Command 20: turn WiFi on */
            if (toogleOnOff == AlarmService.RQ_ON) {
                // Enable Wi-Fi
                if (!wifiManager.isWifiEnabled()) {
                    // The returned boolean is ignored, and the switch completes after this call
                    // returns, so the log marks the request only.
                    wifiManager.setWifiEnabled(true);
                    Log.v(TAG, "Wifi enabled");
                }
            }
        } catch (NullPointerException e) {
            Log.v(TAG, "where is no wifi adapter");
        } finally {
            // releases the wake lock that ServiceReciever took for this command
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Same sticky-broadcast lookup as in NotificationService: it returns true only for AC or USB,
     * and false when unplugged or when the extra is missing.
     */
    private boolean isExternallyPowered(){

        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }
}
