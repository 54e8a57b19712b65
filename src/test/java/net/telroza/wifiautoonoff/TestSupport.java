package net.telroza.wifiautoonoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.other.SoundManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Shared steps of the tests: the app keeps state in statics, which outlive one test's sandbox. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the statics that point at an earlier test's application and database. */
    public static void reset() throws Exception {
        setStatic(DB.class, "instance", null);
        setStatic(DB.class, "mDb", null);
        setStatic(TimerTM.class, "timerHasStarted", false);
        ConnectivityTM.mainHandler = null;
        SoundManager.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    public static Intent savedIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    public static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    /** The battery state that Android keeps as a sticky broadcast. */
    public static void battery(int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Adds a schedule row the way the add dialog stores it; days run Sunday to Saturday. */
    public static void addSchedule(DB db, int atId, String off, String on, boolean enabled,
                                   boolean[] services, boolean... days) {
        db.addRecToAlarmTable(atId, off, on, enabled, days[0], days[1], days[2], days[3], days[4],
                days[5], days[6], services[0], services[1], services[2]);
    }
}
