/*
 * Schedules AlarmManager broadcasts to ServiceReciever that switch a service off and, when an on
 * time is given, back on, and cancels them. The constructor computes the off-to-on gap, then posts
 * a loop to the main looper. For each selected weekday that loop calls setAlarmTime, which shares
 * the calendars and parsed time across calls. Each weekly alarm's random request code is stored in
 * db under the action-time id, so cancelAlarm can rebuild and cancel the matching PendingIntents.
 * Static helpers set a repeating checking alarm and a one-shot timer alarm, and cancel the timer.
 */
package net.telroza.wifiautoonoff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.db.Tools;
import net.telroza.wifiautoonoff.reciever.ServiceReciever;

public class AlarmService {
    private static final String TAG = "ServiceReciever";
    private Context c;
    private AlarmManager am;
    private DB db;
    private SimpleDateFormat sdf;
    /**
     * Holds the most recently parsed off time and is reused by every setAlarmTime call.
     */
    private Date d1 = null;
    private String offServiceTime = null;
    private String onServiceTime = null;
    /**
     * Stays 0 when onServiceTime is empty or equal to offServiceTime, because neither branch in
     * getDifferenceTime assigns it then.
     */
    private long timeFromOffToOn;
    public static final String WHAT_ALARM = "whatAlarm";
    public static final String TOGGLE = "toogle";
    public static final String SERVICE_TYPE = "serviceType";
    public static final int RQ_OFF = 10;  // service will down
    public static final int RQ_ON = 20; // service will up
    public static final int RQ_DAILY_ALARM = 30;
    public static final int RQ_PREFERENCE_ALARM = 40;
    /**
     * c1 is fixed at construction and serves as "now" for every alarm; c2 is reset and reused on
     * each setAlarmTime call.
     */
    private Calendar c1;
    private Calendar c2;
    private Handler handler;
    private int idAT;

    public AlarmService(Context context, final int idactiontime, final boolean[] cService, final String offServiceTime, final String onServiceTime, final boolean[] weekDays) {
        c = context;
        idAT = idactiontime;
        db = new DB(c);
        sdf = new SimpleDateFormat("HH:mm");
        this.offServiceTime = offServiceTime;
        this.onServiceTime = onServiceTime;
        c1 = Calendar.getInstance();
        c2 = Calendar.getInstance();
        getDifferenceTime(offServiceTime, onServiceTime);
        am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // The alarms are set later, on the main thread, when the handler runs this, not before
        // the constructor returns; this works with or without the main screen open.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The array index is passed unchanged as the Calendar.DAY_OF_WEEK value in
                // setAlarmTime.
                for (int weekday = 0; weekday < weekDays.length; weekday++) {
                    if (weekDays[weekday]) {
                        // One Intent per weekday is shared by the off and on calls. The off
                        // PendingIntent is created before the second call overwrites the TOGGLE
                        // extra.
                        Intent i = new Intent(c, ServiceReciever.class);
                        i.putExtra(SERVICE_TYPE, cService);
                        i.putExtra(WHAT_ALARM, RQ_DAILY_ALARM);    //alarm for scheduled service off/on
                        setAlarmTime(weekday, RQ_OFF, i);
                        if (!(AlarmService.this.onServiceTime.isEmpty())) {
                            setAlarmTime(weekday, RQ_ON, i);
                        }
                    }
                }
            }
        });
    }

    // sets the time from switching the service off to switching it back on, wrapping past midnight
    private void getDifferenceTime(String offServiceTime, String onServiceTime) {
        if (!onServiceTime.isEmpty()) {
            long lon, lof;
            try {
                lon = sdf.parse(onServiceTime).getTime();
                lof = sdf.parse(offServiceTime).getTime();
                if (lon > lof) {
                    timeFromOffToOn = lon - lof;
                }
                if (lon < lof) {
                    // Wraps past midnight: off 23:00 and on 07:00 give 86400000 - 82800000 +
                    // 25200000 = 28800000 ms, which is eight hours.
                    timeFromOffToOn = AlarmManager.INTERVAL_DAY - lof + lon;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAlarmTime(int weekday, int rqCode, Intent i) {
        if (rqCode == RQ_OFF) {
            i.putExtra(TOGGLE, RQ_OFF);
        } else if (rqCode == RQ_ON) {
            i.putExtra(TOGGLE, RQ_ON);
        }
        // the "on" alarm is derived from the off time plus timeFromOffToOn
        try {
            d1 = sdf.parse(offServiceTime);
        } catch (ParseException e) {
        }
        // Starts from the current moment, then moves c2 to the chosen weekday at the off hour and
        // minute within the current week.
        c2.setTimeInMillis(System.currentTimeMillis());
        c2.set(Calendar.MILLISECOND, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.DAY_OF_WEEK, weekday);
        c2.set(Calendar.HOUR_OF_DAY, d1.getHours());
        c2.set(Calendar.MINUTE, d1.getMinutes());
        // A past off alarm moves a week ahead. The on alarm moves only if its weekday is not
        // today, since on today off plus the gap may still be ahead; the check below catches it if
        // not.
        if (c2.before(c1)) {
            if (rqCode == RQ_OFF) {
                c2.add(Calendar.WEEK_OF_YEAR, 1);
            }
            if (rqCode == RQ_ON && weekday != (c1.get(Calendar.DAY_OF_WEEK))) {
                c2.add(Calendar.WEEK_OF_YEAR, 1);
            }
        }
        Long time = c2.getTimeInMillis();
        if (rqCode == RQ_ON) {
            // Example: now Monday 10:00, off 09:00, on 11:00. c2 is Monday 09:00, which is past,
            // but it is the same weekday, so it is not shifted. Adding two hours gives 11:00
            // today.
            time = time + timeFromOffToOn;
            if (time < c1.getTimeInMillis()) {
                time = time + AlarmManager.INTERVAL_DAY * 7;
            }
        }
        // A fresh request code per alarm keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // does not merge the off and on alarms.
        int requestcodePI = Tools.randomValue();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, requestcodePI, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Repeats every seven days from the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        db.addRecToPendingTable(idAT, requestcodePI);
    }

    /**
     * Rebuilds each PendingIntent with a bare Intent. PendingIntent matching ignores extras, so
     * the same target class and request code find the alarm set earlier. Each one is cancelled
     * both as a PendingIntent and in AlarmManager.
     */
    public static void cancelAlarm(Context mcontext, ArrayList<Integer> listRq) {
        AlarmManager mam = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        Intent mintent = new Intent(mcontext, ServiceReciever.class);
        for (int requestcodePI : listRq) {
            PendingIntent mpendingIntent = PendingIntent.getBroadcast(mcontext, requestcodePI, mintent, PendingIntent.FLAG_UPDATE_CURRENT);
            mpendingIntent.cancel();
            mam.cancel(mpendingIntent);
        }
    }

    /**
     * The interval is in minutes and alarmService is used as the request code. For example,
     * interval 15 with toggle RQ_OFF first fires in 20 minutes and then every 15 minutes.
     */
    public static void startCheckingAlarm(Context context, int interval, int alarmService, int toggle) {
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ServiceReciever.class);
        i.putExtra(AlarmService.WHAT_ALARM, AlarmService.RQ_PREFERENCE_ALARM);
        i.putExtra(AlarmService.TOGGLE, toggle);
        i.putExtra(AlarmService.SERVICE_TYPE, new boolean[]{true, false, false});
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmService, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Long time;
        time = System.currentTimeMillis() + interval * 1000 * 60;
        if (toggle == RQ_OFF) {
            time = time + 1000 * 60 * 5;    // дополнительные 5 минут
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, interval * 60 * 1000, pendingIntent);
    }

    /**
     * Fires once, with no repeat, at the absolute wall-clock time tms in milliseconds. It always
     * carries the RQ_OFF toggle.
     */
    public static void startTimerAlarm(Context mcontext, long tms, boolean[] cService, int piCodeTimer) {
        AlarmManager mam = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        Intent mintent = new Intent(mcontext, ServiceReciever.class);
        mintent.putExtra(AlarmService.TOGGLE, AlarmService.RQ_OFF);
        mintent.putExtra(AlarmService.SERVICE_TYPE, cService);
        mintent.putExtra(AlarmService.WHAT_ALARM, AlarmService.RQ_PREFERENCE_ALARM);
        PendingIntent mpendingIntent = PendingIntent.getBroadcast(mcontext, piCodeTimer, mintent, PendingIntent.FLAG_UPDATE_CURRENT);

        mam.set(AlarmManager.RTC_WAKEUP, tms, mpendingIntent);
    }

    /**
     * Cancels by piCodeTimer alone; it must be the same code that was passed to startTimerAlarm.
     */
    public static void cancelTimerAlarm(Context mcontext, int piCodeTimer) {
        AlarmManager mam = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        Intent mintent = new Intent(mcontext, ServiceReciever.class);
        PendingIntent mpendingIntent = PendingIntent.getBroadcast(mcontext, piCodeTimer, mintent, PendingIntent.FLAG_UPDATE_CURRENT);
        mpendingIntent.cancel();
        mam.cancel(mpendingIntent);
    }

}
