/*
 * Reacts to screen off, screen on and unlock. On screen off it schedules a timer alarm for the
 * Wi-Fi slot after the configured minutes. A stored flag keeps repeated screen-off events from
 * scheduling it again. On unlock it cancels that alarm, clears the flag and may start WifiService
 * with RQ_ON. The static wasScreenOn keeps the last screen state seen.
 */
package net.telroza.wifiautoonoff.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.service.WifiService;

public class ScreenReceiver extends BroadcastReceiver {

	private static final String TAG = "ServiceReciever";
	public static final int PI_CODE_SCREEN_OFF = 888;
	private SharedPreferences currPreferences;

	public static boolean wasScreenOn = true;

	public static final String KEY_TURN_OFF_SCREEN_TIMER_STARTED = "turn_off_screen_timer_started";

	@Override
	public void onReceive(Context context, Intent intent) {
		currPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			if (currPreferences.getBoolean("turn_off_wifi_screen_off", true)) {
				if (!currPreferences.getBoolean(
						KEY_TURN_OFF_SCREEN_TIMER_STARTED, false)) {

					// The delay is turn_off_screen_value minutes: a value of 5 gives now plus 5 *
					// 60 * 1000 = 300000 ms, and the default 0 puts the trigger at the current
					// time. The flag array selects only index 0, the Wi-Fi slot.
					AlarmService.startTimerAlarm(
							context,
							System.currentTimeMillis()
									+ currPreferences.getInt(
											"turn_off_screen_value", 0)
									* 60 * 1000, new boolean[] { true,
									false, false }, PI_CODE_SCREEN_OFF);
					currPreferences.edit()
							.putBoolean(KEY_TURN_OFF_SCREEN_TIMER_STARTED, true)
							.commit();
				}
			}

			wasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;
		}
		// A separate check, because ACTION_USER_PRESENT is a third action. Here
		// turn_on_wifi_screen_on defaults to false, while DeviceBootReceiver reads it with a
		// default of true.
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if (currPreferences.getBoolean("turn_off_wifi_screen_off", true)) {
				AlarmService.cancelTimerAlarm(context, PI_CODE_SCREEN_OFF);
				currPreferences.edit()
						.putBoolean(KEY_TURN_OFF_SCREEN_TIMER_STARTED, false)
						.commit();
			}
			if (currPreferences.getBoolean("turn_on_wifi_screen_on", false)) {
				context.startService(new Intent(context, WifiService.class)
						.putExtra("toogle", AlarmService.RQ_ON));
			}

		}

	}
}
