/*
 * Turns scheduled alarm broadcasts into service starts. Each alarm intent carries whatAlarm, a
 * three-flag serviceType array and a toogle value. checkAndRun starts WifiService, MDService or
 * BTService for each set flag, through startWakefulService with toogle copied over. Daily alarms
 * may also start or cancel the pair of periodical alarms, and both daily and timer alarms may
 * start NotificationService. Any exception, such as one from a missing extra, is printed and the
 * broadcast goes no further.
 */
package net.telroza.wifiautoonoff.reciever;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.ArrayList;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.service.BTService;
import net.telroza.wifiautoonoff.service.MDService;
import net.telroza.wifiautoonoff.service.NotificationService;
import net.telroza.wifiautoonoff.service.WifiService;

public class ServiceReciever extends WakefulBroadcastReceiver {
	
	private static final String TAG = "ServiceReciever";
	
	/**
	 * Static and overwritten on each broadcast before the helpers read it, so checkNotifAndStart
	 * relies on onReceive having set it first.
	 */
	private static SharedPreferences currPreferences;
	
	public static final int PI_CODE_PERIODICAL_ON = 123;
	public static final int PI_CODE_PERIODICAL_OFF = 321;
	
	/**
	 * Request codes of both periodical alarms, passed together to cancelAlarm so that both are
	 * removed in one call.
	 */
	public static ArrayList<Integer> listPiPeriodical = new ArrayList<Integer>();
	static {
		listPiPeriodical.add(PI_CODE_PERIODICAL_ON);
		listPiPeriodical.add(PI_CODE_PERIODICAL_OFF);
	}

	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try { 
            Bundle extras = intent.getExtras();
            // The cast unboxes, so a missing whatAlarm gives a NullPointerException, which the
            // outer catch handles.
            int whatAlarm = (Integer)extras.get("whatAlarm");
            currPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			boolean[] cService = (boolean[])extras.get("serviceType");
			

			
			
			// checking alarm
			if (whatAlarm == AlarmService.RQ_DAILY_ALARM) {
				checkAndRun(context, intent, cService);
				
				// When a daily alarm carries RQ_OFF, two checking alarms are scheduled with the
				// same turn_on_value (default 30), one with RQ_ON and one with RQ_OFF. When a
				// daily alarm carries RQ_ON, both are cancelled.
				if (currPreferences.getBoolean("turn_on_periodicaly", false)) {
					int toogleOnOff = (Integer)extras.get("toogle");
					if (toogleOnOff == AlarmService.RQ_OFF) {
						AlarmService.startCheckingAlarm(context, currPreferences.getInt("turn_on_value", 30)
								, PI_CODE_PERIODICAL_ON, AlarmService.RQ_ON);
						AlarmService.startCheckingAlarm(context, currPreferences.getInt("turn_on_value", 30)
								, PI_CODE_PERIODICAL_OFF, AlarmService.RQ_OFF);
					}
					if (toogleOnOff == AlarmService.RQ_ON) {
						AlarmService.cancelAlarm(context, listPiPeriodical);
					}
				}
				
				checkNotifAndStart(context,  intent);
			}
			
			
			// timer alarm
			if (whatAlarm == AlarmService.RQ_PREFERENCE_ALARM) {
				checkAndRun(context, intent, cService);
				checkNotifAndStart(context,  intent);
			}
				
        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    
	}
	
	
	
	
	private void checkNotifAndStart(Context context, Intent intent) {
		// The notification service gets the same toogle value as the radio services, so a missing
		// toogle stops this start too.
		if (currPreferences.getBoolean("notification", false)){
			Intent eventService = new Intent(context.getApplicationContext(), NotificationService.class);
			startEventService(context, intent, eventService);
	}
	}




	private void checkAndRun(Context context, Intent intent, boolean[] cService) {
		// Index 0 starts WifiService, 1 MDService and 2 BTService; indices past 2 match no case
		// and are skipped. With {true, false, true}, the Wi-Fi and Bluetooth services each get
		// their own wakeful start.
		for (int i = 0; i < cService.length; i++) {
			if (cService[i]) {
				switch (i) {
					case 0:
						{	
							Intent eventService = new Intent(context.getApplicationContext(), WifiService.class);
							startEventService(context, intent, eventService);
							break;
						}
					case 1:
						{
							Intent eventService = new Intent(context.getApplicationContext(), MDService.class);
							startEventService(context, intent, eventService);
							break;
						}
	
					case 2:
						{
							Intent eventService = new Intent(context.getApplicationContext(), BTService.class);
							startEventService(context, intent, eventService);
							break;
						}
				}
			}
		}
	}
	
	
	
	private void startEventService(Context context, Intent intent, Intent eventService ) {
		// The toogle value is forwarded unchanged to each started service. If it is missing, the
		// exception is caught in onReceive. A wake lock keeps the device awake until the service
		// has switched its radio.
		int toogleOnOff = (Integer)intent.getExtras().get("toogle");
		eventService.putExtra("toogle", toogleOnOff);
		startWakefulService(context, eventService);
	}

}
