/*
 * Posts a status notification that tells the user a scheduled toggle ran, using the Integer
 * "toogle" extra to choose between the enabled and disabled text. For an RQ_OFF command it posts
 * nothing when the "on_charging" preference is set and the device is on AC or USB power. This
 * matches WifiService, which leaves WiFi on in that case. Tapping the notification opens
 * ConnectivityTM. The finally block releases the wakeful intent on every path, including the early
 * return.
 */
package net.telroza.wifiautoonoff.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.ConnectivityTM;
import net.telroza.wifiautoonoff.R;

public class NotificationService extends IntentService {

    private SharedPreferences currPreferences;
    private static final String TAG = "ServiceReciever";
    /**
     * A fixed id, so each notify call replaces the previous notice and only one is shown at a
     * time.
     */
    private int mNotificationId = 1;

    public NotificationService() {
        super("NotificationService");
    }

    public NotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "trying to start notification service");
        try {
            currPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            NotificationManager mNotifyMgr =
                    (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

            int toogleOnOff = (Integer) intent.getExtras().get("toogle");
            Log.v(TAG, "toogleOnOff NotificationService = " + toogleOnOff);

            // The cast is needed because the setters return the base builder type and not the v7
            // subclass.
            NotificationCompat.Builder mBuilder =
                    (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.app_name));

            // A value other than RQ_OFF or RQ_ON sets no content text, but a notification with
            // only the title is still posted.
            if (toogleOnOff == AlarmService.RQ_OFF) {
                if (currPreferences.getBoolean("on_charging", false) && isExternallyPowered()) {
                    // The early return still runs the finally block.
                    return;
                } else {
                    Log.v(TAG, "notification is disabled");
                    mBuilder.setContentText(getString(R.string.notification_disabled));
                }
            } else if (toogleOnOff == AlarmService.RQ_ON) {
                Log.v(TAG, "notification is enabled");
                mBuilder.setContentText(getString(R.string.notification_enabled));
            }

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(getBaseContext(), ConnectivityTM.class);
            // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same
            // PendingIntent and updates its extras instead of creating a new one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        } catch (NullPointerException e) {
            Log.v(TAG, "where is some trouble on notification");
        } finally {
            // releases the wake lock that ServiceReciever took for this command
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering a null receiver just returns
     * the last battery intent without registering anything. EXTRA_PLUGGED is 0 on battery and
     * defaults to -1 if absent, and neither counts as powered. Wireless charging is not counted
     * either. A null battery intent throws a NullPointerException, which onHandleIntent catches.
     */
    private boolean isExternallyPowered(){

        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }
}
