/*
 * Tests the broadcast side: ServiceReciever handling schedule and timer alarms, ScreenReceiver
 * working through ScreenService, and the boot broadcast. Alarms are set through AlarmService or
 * preferences and then fired with the shadow AlarmManager. The outcome is read in two places: the
 * services started, each recorded as its simple class name plus its TOGGLE extra, and the alarms
 * still scheduled, looked up by request code. In these traces a fired off alarm gives toggle 10
 * and an on alarm gives 20.
 */
package net.telroza.wifiautoonoff;

import static net.telroza.wifiautoonoff.TestSupport.addSchedule;
import static net.telroza.wifiautoonoff.TestSupport.alarms;
import static net.telroza.wifiautoonoff.TestSupport.app;
import static net.telroza.wifiautoonoff.TestSupport.idle;
import static net.telroza.wifiautoonoff.TestSupport.requestCode;
import static net.telroza.wifiautoonoff.TestSupport.savedIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.reciever.ScreenReceiver;
import net.telroza.wifiautoonoff.reciever.ServiceReciever;
import net.telroza.wifiautoonoff.service.BTService;
import net.telroza.wifiautoonoff.service.MDService;
import net.telroza.wifiautoonoff.service.NotificationService;
import net.telroza.wifiautoonoff.service.ScreenService;
import net.telroza.wifiautoonoff.service.WifiService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 7, 15 and 16: the alarm, screen and boot receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The services started since the last call, as "Class toggle". */
    private List<String> startedServices() {
        // Drains the shadow's queue of started services, so each call sees only the starts since
        // the previous one; a missing TOGGLE extra shows as 0.
        List<String> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + i.getIntExtra(AlarmService.TOGGLE, 0));
        }
        return started;
    }

    private ScheduledAlarm alarm(int requestCode) {
        // First scheduled alarm with that request code, or null once that alarm is cancelled.
        for (ScheduledAlarm alarm : alarms()) {
            if (requestCode(alarm) == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(ScheduledAlarm alarm) {
        // fireAlarm sends the alarm's pending intent; idle then runs the receiver and the services
        // it starts.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
    }

    private Intent alarmIntent(int whatAlarm, int toggle) {
        // All three service flags are set, so the receiver handles a request that covers every
        // service.
        return new Intent(app(), ServiceReciever.class).putExtra(AlarmService.WHAT_ALARM, whatAlarm)
                .putExtra(AlarmService.TOGGLE, toggle)
                .putExtra(AlarmService.SERVICE_TYPE, new boolean[]{true, true, true});
    }

    @Test
    public void dailyAlarmStartsServicesAndSetsPeriodicCheck() throws Exception {
        // Periodic WiFi check and notification both on; no interval is stored, and the check is
        // expected every 30 minutes.
        prefs.edit().putBoolean(PreferenceTM.KEY_TURN_ON_WIFI_SCHEDULER, true)
                .putBoolean(PreferenceTM.KEY_NOTIFICATION, true).commit();
        // 22:00 on every day (slots 1 to 7) with no on time gives seven off alarms.
        new AlarmService(app(), 1, new boolean[]{true, false, true}, "22:00", "",
                new boolean[]{false, true, true, true, true, true, true, true});
        idle();
        assertEquals(7, alarms().size());
        fire(alarms().get(0));

        // Flags for WiFi and Bluetooth start those two services with toggle 10, and the
        // notification preference adds NotificationService.
        assertEquals(List.of("WifiService 10", "BTService 10", "NotificationService 10"), startedServices());
        ScheduledAlarm on = alarm(ServiceReciever.PI_CODE_PERIODICAL_ON);
        ScheduledAlarm off = alarm(ServiceReciever.PI_CODE_PERIODICAL_OFF);
        assertEquals(30 * 60 * 1000L, on.interval);
        assertEquals(AlarmService.RQ_ON, savedIntent(on).getIntExtra(AlarmService.TOGGLE, 0));
        assertEquals(AlarmService.RQ_OFF, savedIntent(off).getIntExtra(AlarmService.TOGGLE, 0));
        // The periodic off alarm comes 5 minutes after the on alarm, within one second.
        assertEquals(5 * 60 * 1000L, off.triggerAtTime - on.triggerAtTime, 1000);

        // the periodic check switches WiFi alone
        fire(on);
        assertEquals(List.of("WifiService 20", "NotificationService 20"), startedServices());

        // A schedule on request cancels both periodic alarms and, with all three flags set, starts
        // the WiFi, MD, Bluetooth and notification services in that order.
        app().sendBroadcast(alarmIntent(AlarmService.RQ_DAILY_ALARM, AlarmService.RQ_ON));
        idle();
        assertNull(alarm(ServiceReciever.PI_CODE_PERIODICAL_ON));
        assertNull(alarm(ServiceReciever.PI_CODE_PERIODICAL_OFF));
        assertEquals(List.of("WifiService 20", "MDService 20", "BTService 20", "NotificationService 20"),
                startedServices());
    }

    @Test
    public void timerAlarmStartsServicesAndBroadcastWithoutExtrasIsDropped() {
        // An intent without WHAT_ALARM and TOGGLE extras starts nothing.
        app().sendBroadcast(new Intent(app(), ServiceReciever.class));
        idle();
        assertTrue(startedServices().isEmpty());

        // Timer for the middle flag only, with request code 999. Firing it starts MDService with
        // toggle 10 and leaves no alarm behind.
        AlarmService.startTimerAlarm(app(), System.currentTimeMillis() + 60000, new boolean[]{false, true, false}, 999);
        fire(alarms().get(0));
        assertEquals(List.of("MDService 10"), startedServices());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void screenOffSetsWifiOffTimerOnceAndUserPresentCancelsIt() {
        prefs.edit().putBoolean(PreferenceTM.KEY_TURN_OFF_SCREEN_OFF, true)
                .putBoolean(PreferenceTM.KEY_TURN_ON_SCREEN_ON, true)
                .putInt(PreferenceTM.KEY_TURN_OFF_SCREEN_VALUE, 15).commit();
        // create() registers ScreenReceiver; startCommand delivers a start as the app would.
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);

        // Read before the broadcast, so the expected trigger at now plus 15 minutes holds within 5
        // seconds.
        long now = System.currentTimeMillis();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // A second screen-off while the timer is pending adds no alarm: there is one alarm after
        // two broadcasts.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(1, alarms().size());
        ScheduledAlarm timer = alarm(ScreenReceiver.PI_CODE_SCREEN_OFF);
        assertEquals(now + 15 * 60 * 1000L, timer.triggerAtTime, 5000);
        // The screen timer switches WiFi alone.
        assertArrayEquals(new boolean[]{true, false, false},
                savedIntent(timer).getBooleanArrayExtra(AlarmService.SERVICE_TYPE));

        // User present cancels the pending timer and, with the screen-on preference set, starts
        // WifiService with toggle 20.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(alarms().isEmpty());
        assertEquals(List.of("WifiService 20"), startedServices());

        // After destroy the receiver is unregistered, so a screen-off sets nothing.
        service.destroy();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootSetsAlarmsOfEnabledSchedulesAgain() {
        DB db = new DB(app());
        boolean[] wifi = {true, false, false};
        // Schedule 100 is enabled on Monday and Friday; 200 is disabled, so boot sets alarms only
        // for 100.
        addSchedule(db, 100, "22:00", "07:00", true, wifi, false, true, false, false, false, true, false);
        addSchedule(db, 200, "09:00", "", false, wifi, true, true, true, true, true, true, true);
        // An earlier code stored for 100; after boot, the four codes stored for 100 are those of
        // the four alarms.
        db.addRecToPendingTable(100, 12345);
        // Screen-off option off and screen-on option on; boot still starts ScreenService.
        prefs.edit().putBoolean(PreferenceTM.KEY_TURN_OFF_SCREEN_OFF, false)
                .putBoolean(PreferenceTM.KEY_TURN_ON_SCREEN_ON, true).commit();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ScheduledAlarm> alarms = alarms();
        // Two days times two times gives four alarms.
        assertEquals(4, alarms.size());
        List<Integer> codes = db.getPiRequestCode(100);
        assertEquals(4, codes.size());
        for (ScheduledAlarm alarm : alarms) {
            assertTrue(codes.contains(requestCode(alarm)));
        }
        assertEquals(ScreenService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
