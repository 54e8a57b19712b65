/*
 * Switches mobile data on or off from the Integer "toogle" extra by calling ConnectivityManager's
 * non-public setMobileDataEnabled through reflection. The switch only runs when the device's API
 * level is below Lollipop; on newer devices the service only logs the version and does nothing
 * else. Reflection failures are printed and swallowed, and the wakeful intent is released as the
 * last step.
 */
package net.telroza.wifiautoonoff.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.telroza.wifiautoonoff.AlarmService;

public class MDService extends IntentService {

    private static final String TAG = "ServiceReciever";

    public MDService(String name) {
        super(name);
    }

    public MDService() {
        super("MDService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "trying to start mobile data service");

        // Read once and compared with LOLLIPOP below; for example, API 19 takes the reflection
        // path and API 23 takes the logging branch.
        int currentapiVersion = Build.VERSION.SDK_INT;

        // Getting the mobile data state toggle
        int toogleOnOff = (Integer) intent.getExtras().get("toogle");
        Log.v(TAG, "toogleOnOff MDService = " + toogleOnOff);

        final ConnectivityManager dataManager;

        // The hidden setMobileDataEnabled method is only reachable before API 21
        if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
            dataManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // The lookup matches the parameter types exactly, so the primitive boolean.class
                // is required; Boolean.class would not find the method and would throw
                // NoSuchMethodException.
                Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                // Needed because the method is not public; without it invoke throws
                // IllegalAccessException.
                dataMtd.setAccessible(true);

                if (toogleOnOff == AlarmService.RQ_OFF) {
                    // The argument is autoboxed, and any exception thrown inside the target method
                    // comes back wrapped in InvocationTargetException.
                    dataMtd.invoke(dataManager, false);
                    Log.v(TAG, "mobile data is disabled");
                } else if (toogleOnOff == AlarmService.RQ_ON) {
                    dataMtd.invoke(dataManager, true);
                    Log.v(TAG, "mobile data is enabled");
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // Only the version is logged, so on these devices a command leaves mobile data
            // unchanged.
            Log.v(TAG, "version = " + currentapiVersion);
            Log.v(TAG, "Sorry not gonna work. Can't start mobile data service");
        }
        // releases the wake lock that ServiceReciever took for this command
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
