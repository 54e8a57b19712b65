/*
 * After boot, restarts the screen-watching service when either screen preference is on, then
 * re-creates each enabled schedule stored in the alarm table. For each enabled row it reads three
 * radio flags and seven weekday flags. It then deletes the row's entry in the Pi table by atid and
 * builds an AlarmService from the row's id, times and flags. A cursor index error ends the scan
 * and is only logged.
 */
package net.telroza.wifiautoonoff.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.preference.PreferenceManager;
import android.util.Log;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.service.ScreenService;

public class DeviceBootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ServiceReciever";
	private Cursor cursor;
	private DB db;
	private SharedPreferences currPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			db = new DB(context);
			currPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			cursor = db.fetchAllFromAlarmTable();
			
			try{
				// Both preferences default to true, so the service starts unless both are stored
				// as false.
				if(currPreferences.getBoolean("turn_off_wifi_screen_off", 
						true)||currPreferences.getBoolean("turn_on_wifi_screen_on", true)){
					context.startService(new Intent(context, ScreenService.class));
				}
				
				// A non-empty result is walked row by row until moveToNext returns false.
				if (cursor.getCount() != 0) {
					do {
						boolean isEn = false;
						// Integer columns act as flags: any value above zero counts as true, and
						// zero or a negative value counts as false.
						if (cursor.getInt(cursor.getColumnIndex("isEnabled")) > 0)
							isEn = true;
						if (isEn) {
							boolean wifi = false;
							if (cursor.getInt(cursor.getColumnIndex("wifi")) > 0)
								wifi = true;
							boolean md = false;
							if (cursor.getInt(cursor.getColumnIndex("mobiledata")) > 0)
								md = true;
							boolean bt = false;
							if (cursor.getInt(cursor.getColumnIndex("bluetooth")) > 0)
								bt = true;
							// Order matters: index 0 is wifi, 1 mobile data and 2 bluetooth,
							// matching how ServiceReciever.checkAndRun maps indices to
							// WifiService, MDService and BTService.
							boolean[] cService = { wifi, md, bt };
							int atId = cursor.getInt(cursor.getColumnIndex("atid"));

							boolean sun = false;
							if (cursor.getInt(cursor.getColumnIndex("sunday")) > 0)
								sun = true;

							boolean mon = false;
							if (cursor.getInt(cursor.getColumnIndex("monday")) > 0)
								mon = true;

							boolean tue = false;
							if (cursor.getInt(cursor.getColumnIndex("tuesday")) > 0)
								tue = true;

							boolean wed = false;
							if (cursor.getInt(cursor.getColumnIndex("wednesday")) > 0)
								wed = true;

							boolean thu = false;
							if (cursor.getInt(cursor.getColumnIndex("thursday")) > 0)
								thu = true;

							boolean fri = false;
							if (cursor.getInt(cursor.getColumnIndex("friday")) > 0)
								fri = true;

							boolean sat = false;
							if (cursor.getInt(cursor.getColumnIndex("saturday")) > 0)
								sat = true;

							// Index 0 is left false, so Sunday sits at index 1 and Saturday at 7,
							// the same numbering as Calendar.DAY_OF_WEEK.
							boolean[] weekDays = { false, sun, mon, tue, wed, thu,
									fri, sat };

							// The row's old Pi table entry is removed before a new AlarmService is
							// built for the same atid.
							db.deleteRecFromPiTable(atId);
							new AlarmService(context, atId, cService,
									cursor.getString(cursor.getColumnIndex("timeOff")), 
									cursor.getString(cursor.getColumnIndex("timeOn")), 
									weekDays);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
			}
			catch (CursorIndexOutOfBoundsException ex) {
				Log.v(TAG, "CursorIndexOutOfBoundsException on DeviceBootReceiver");
			}
		}
	}
}
