/*
 * Exercises WifiService, BTService, MDService and NotificationService by calling onHandleIntent
 * directly with toggle intents, then reads the results from Robolectric's wifi, Bluetooth,
 * notification, power and log shadows. The battery state is a sticky ACTION_BATTERY_CHANGED
 * broadcast, reset to unplugged before each test. Whether an off toggle takes effect depends on
 * that plug value together with the on-charging preference. One test goes through ServiceReciever
 * instead, to check that the wake lock the receiver takes is released once the service has run.
 */
package net.telroza.wifiautoonoff.service;

import static net.telroza.wifiautoonoff.TestSupport.app;
import static net.telroza.wifiautoonoff.TestSupport.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import java.util.List;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.PreferenceTM;
import net.telroza.wifiautoonoff.TestSupport;
import net.telroza.wifiautoonoff.reciever.ServiceReciever;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 8 to 11: the services that ServiceReciever starts with a toggle. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The shadow wifi state lasts for the whole test, so every call sees the state left by the
     * previous one.
     */
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // A plugged value of 0 means no power source; tests that need another value send a new
        // sticky broadcast, which replaces this one.
        battery(0);
    }

    /**
     * The intent carries only the toggle extra, which is all these direct onHandleIntent calls
     * supply.
     */
    private static Intent toggle(int toggle) {
        return new Intent().putExtra(AlarmService.TOGGLE, toggle);
    }

    private void onCharging() {
        // commit() writes synchronously, so the preference is already stored when the next service
        // call reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(PreferenceTM.KEY_ON_CHARGING, true).commit();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void wifiServiceSwitchesWifiOffAndOn() {
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        wifi.setWifiEnabled(true);
        // the alarm's receiver starts the service under a wake lock, which the service lets go
        app().sendBroadcast(new Intent(app(), ServiceReciever.class)
                .putExtra(AlarmService.WHAT_ALARM, AlarmService.RQ_PREFERENCE_ALARM)
                .putExtra(AlarmService.SERVICE_TYPE, new boolean[]{true, false, false})
                .putExtra(AlarmService.TOGGLE, AlarmService.RQ_OFF));
        // Idling delivers the broadcast, so the receiver has taken the wake lock and recorded the
        // service start before the assertions.
        TestSupport.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The intent the receiver started is taken from the shadow application and passed in by
        // hand; handling it is what releases the lock.
        service.onHandleIntent(shadowOf(app()).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(wifi.isWifiEnabled());
        service.onHandleIntent(toggle(AlarmService.RQ_ON));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiStaysOnWhileChargingOnlyWithOnChargingSet() {
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        wifi.setWifiEnabled(true);
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        // AC power without the on-charging preference still lets wifi go off.
        service.onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertFalse(wifi.isWifiEnabled());

        wifi.setWifiEnabled(true);
        onCharging();
        // With the preference set and AC power, the off toggle leaves wifi on.
        service.onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertTrue(wifi.isWifiEnabled());

        // Wireless charging with the preference set does not keep wifi on, so only the AC case in
        // this test is exempt.
        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        service.onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void btServiceSwitchesBluetoothOffAndOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BTService service = Robolectric.buildService(BTService.class).create().get();
        // The shadow adapter starts disabled, so enabling it first gives the off toggle a state to
        // change.
        adapter.enable();
        service.onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertFalse(adapter.isEnabled());
        service.onHandleIntent(toggle(AlarmService.RQ_ON));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void mdServiceOnlyLogsFromLollipopOn() {
        Robolectric.buildService(MDService.class).create().get().onHandleIntent(toggle(AlarmService.RQ_OFF));
        // The assertion reads only the last entry under this tag, so any earlier log lines under
        // the same tag do not affect it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ServiceReciever");
        assertEquals("Sorry not gonna work. Can't start mobile data service", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void notificationTellsDisabledAndEnabled() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertEquals("Services disabled", shadowOf(notifications().get(0)).getContentText());
        assertEquals("WiFi Auto On/Off", shadowOf(notifications().get(0)).getContentTitle());
        // After the on toggle the list still holds one notification, so the enabled notice
        // replaces the disabled one instead of being added beside it.
        service.onHandleIntent(toggle(AlarmService.RQ_ON));
        assertEquals(1, notifications().size());
        assertEquals("Services enabled", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void noDisabledNotificationWhileChargingWithOnCharging() {
        onCharging();
        // USB power with the on-charging preference set suppresses the disabled notification
        // entirely, so nothing is posted.
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        Robolectric.buildService(NotificationService.class).create().get().onHandleIntent(toggle(AlarmService.RQ_OFF));
        assertTrue(notifications().isEmpty());
    }
}
