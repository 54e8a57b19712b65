/*
 * Handles each queued command on the IntentService worker thread by reading the Integer "toogle"
 * extra and turning the default Bluetooth adapter off for AlarmService.RQ_OFF or on for
 * AlarmService.RQ_ON; any other value does nothing. The adapter is only touched when its current
 * state differs from the requested one. A NullPointerException is logged and swallowed, and the
 * finally block runs on every path.
 */
package net.telroza.wifiautoonoff.service;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import net.telroza.wifiautoonoff.AlarmService;

public class BTService extends IntentService {
    private static final String TAG = "ServiceReciever";

    public BTService(String name) {
        super(name);
    }

    public BTService() {
        super("BTService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "trying to start bluetooth service");

        try {
            // getDefaultAdapter returns null on a device without Bluetooth, so the first isEnabled
            // call below throws the NullPointerException caught at the end.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Getting the Bluetooth state toggle
            int toogleOnOff = (Integer) intent.getExtras().get("toogle");
            Log.v(TAG, "toogleOnOff BTService = " + toogleOnOff);
            /* Command 10: turn Bluetooth off */
            if (toogleOnOff == AlarmService.RQ_OFF) {
                // Disable Bluetooth
                if (mBluetoothAdapter.isEnabled()) {
                    // disable and enable only start the change and return at once, so the log
                    // records the request, not the finished state.
                    mBluetoothAdapter.disable();
                    Log.v(TAG, "BT disabled");
                }
            }
            /* Command 20: turn Bluetooth on */
            else if (toogleOnOff == AlarmService.RQ_ON) {
                // Enable Bluetooth
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                    Log.v(TAG, "BT enabled");
                }
            }

        } catch (NullPointerException e) {
            // Also reached when the intent has no extras or no "toogle" key, because unboxing a
            // null Integer throws here too.
            Log.v(TAG, "where is no bluetooth adapter");
        } finally {
            // releases the wake lock that ServiceReciever took for this command
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
