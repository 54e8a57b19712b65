/*
 * Drives the main activity ConnectivityTM under Robolectric: the schedule list filled by a
 * background loader, the add and edit dialogs with their time fields and day boxes, the ON/OFF
 * ItemButton on each row, the long-press delete menu and the options menu. Schedules are put
 * straight into DB with TestSupport.addSchedule, plus an AlarmService call when a test needs their
 * alarms. Results are checked in three places: the DB tables, the shadow AlarmManager's alarms and
 * the list view. Because the list refreshes off the main thread, each test that changes data keeps
 * the old cursor and waits until the adapter replaces it.
 */
package net.telroza.wifiautoonoff;

import static net.telroza.wifiautoonoff.TestSupport.addSchedule;
import static net.telroza.wifiautoonoff.TestSupport.alarms;
import static net.telroza.wifiautoonoff.TestSupport.idle;
import static net.telroza.wifiautoonoff.TestSupport.requestCode;
import static net.telroza.wifiautoonoff.TestSupport.savedIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.db.ItemButton;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 6 and 18: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTMTest {

    /**
     * WiFi and Bluetooth set and the middle slot clear; a row shows these flags as "WiFi
     * Bluetooth".
     */
    private static final boolean[] WIFI_BT = {true, false, true};
    /**
     * One week in milliseconds, the repeat interval every schedule alarm must have.
     */
    private static final long WEEK = android.app.AlarmManager.INTERVAL_DAY * 7;

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<ConnectivityTM> controller;
    private ConnectivityTM activity;
    private ListView list;
    private DB db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        db = new DB(TestSupport.app());
    }

    @After
    public void tearDown() {
        // Null when a test fails before open() runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() throws InterruptedException {
        // setup() creates, starts and resumes the activity. The adapter has no cursor yet, so
        // waitForList(null) waits for the first one.
        controller = Robolectric.buildActivity(ConnectivityTM.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.listAT);
        waitForList(null);
    }

    /** The loader reads on a background thread: waits until it hands the list a new cursor. */
    private void waitForList(Cursor before) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main looper
        // each round so the loader's result is applied. It stops as soon as the cursor differs
        // from before; on timeout it returns quietly and the later assertions fail.
        for (int i = 0; i < 250 && adapter().getCursor() == before; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A saved, enabled schedule whose alarms are set, as the add dialog leaves it. */
    private void schedule(int atId, String off, String on) {
        // The seven addSchedule day flags run Sunday to Saturday and mark Monday and Friday.
        // AlarmService takes the same days in an eight-slot array indexed by Calendar.DAY_OF_WEEK,
        // so Monday is slot 2 and Friday slot 6.
        addSchedule(db, atId, off, on, true, WIFI_BT, false, true, false, false, false, true, false);
        new AlarmService(TestSupport.app(), atId, WIFI_BT, off, on,
                new boolean[]{false, false, true, false, false, false, true, false});
        // Lets the alarm setup finish before any test counts alarms.
        idle();
    }

    private View laidOutRow(int position) {
        // A row built straight from the adapter is not attached to the list. Measuring and laying
        // the list out at 480x800 makes it create real child rows, and the long press needs such a
        // row to open the list's context menu.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private CursorAdapter adapter() {
        return (CursorAdapter) list.getAdapter();
    }

    private View row(int position) {
        // Builds a new, unattached row through the adapter; this is enough to read its text or
        // click its button.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks a time through the field's own MyTimePicker. */
    private void pick(Dialog dialog, int field, int hour, int minute) {
        // Clicking the field opens its time picker as the newest dialog, and the positive button
        // passes the hour and minute to the field's listener.
        dialog.findViewById(field).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void check(Dialog dialog, int... ids) {
        for (int id : ids) {
            ((CheckBox) dialog.findViewById(id)).setChecked(true);
        }
    }

    private Set<Integer> codes(List<ScheduledAlarm> alarms) {
        // Request codes of the given alarms, as a set to compare with what DB stored.
        Set<Integer> codes = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            codes.add(requestCode(alarm));
        }
        return codes;
    }

    @Test
    public void mainScreenListsSavedSchedules() throws Exception {
        addSchedule(db, 11111, "22:00", "07:00", true, WIFI_BT, false, true, false, false, false, true, false);
        // A second schedule with no on time, so that it can fill a recycled row below.
        addSchedule(db, 11112, "08:00", "", true, WIFI_BT, true, false, false, false, false, false, false);
        open();

        assertEquals(2, list.getCount());
        View row = row(0);
        // Only the set flags are named, and the days text puts a space after each day, the last
        // one included.
        assertEquals("WiFi Bluetooth", text(row, R.id.service_text));
        assertEquals("22:00", text(row, R.id.off_time));
        assertEquals("07:00", text(row, R.id.on_time));
        assertEquals("Mon Fri ", text(row, R.id.days_text));
        // "ON" because the schedule was saved as enabled.
        assertEquals("ON", text(row, R.id.at_button));
        // a recycled row keeps no on time of the schedule it showed before
        assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.on_time));
        // The floating add button and the delete-all menu item exist once setup finishes.
        assertNotNull(activity.findViewById(R.id.fab));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.deleteAll));
    }

    @Test
    public void addScheduleSavesRowAndSetsWeeklyAlarmPerDayAndTime() throws Exception {
        open();
        // Kept so waitForList can tell when the loader hands over the refreshed cursor.
        Cursor before = adapter().getCursor();
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        // The click above, on the first child of the list's parent, opens the add dialog, which is
        // the newest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        pick(dialog, R.id.timeStart, 23, 0);
        pick(dialog, R.id.timeEnd, 7, 5);
        // WiFi only, on Monday and Wednesday: two days times two times gives the four alarms
        // checked below.
        check(dialog, R.id.checkWifi, R.id.check_MON, R.id.checkWED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitForList(before);

        Cursor c = db.fetchAllFromAlarmTable();
        assertEquals(1, c.getCount());
        // Times are stored as zero-padded "HH:mm" strings, so 7 h 5 min becomes "07:05".
        assertEquals("23:00", c.getString(c.getColumnIndex(DB.TIME_OFF)));
        assertEquals("07:05", c.getString(c.getColumnIndex(DB.TIME_ON)));
        // The service flags are stored as 0 or 1.
        assertEquals(1, c.getInt(c.getColumnIndex(DB.WIFI)));
        assertEquals(0, c.getInt(c.getColumnIndex(DB.BLUETOOTH)));
        assertEquals(1, list.getCount());

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(4, alarms.size());
        // Robolectric's PendingIntent keeps the intent that AlarmService reuses for both times,
        // so the times, not the toggle extras, tell the off alarms from the on ones.
        Set<String> times = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            Intent i = savedIntent(alarm);
            assertEquals(WEEK, alarm.interval);
            assertEquals(AlarmService.RQ_DAILY_ALARM, i.getIntExtra(AlarmService.WHAT_ALARM, 0));
            assertTrue(i.getBooleanArrayExtra(AlarmService.SERVICE_TYPE)[0]);
            // The minute of slack lets through a trigger in the current minute, whose zeroed
            // seconds may already be behind the clock.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis() - 60000);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Each alarm becomes "dayOfWeek hour:minute" with unpadded numbers; Monday 23:00
            // becomes "2 23:0", since Calendar.MONDAY is 2.
            times.add(at.get(Calendar.DAY_OF_WEEK) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        }
        // the on time wraps past midnight into the next day
        assertEquals(new HashSet<>(java.util.Arrays.asList(Calendar.MONDAY + " 23:0", Calendar.WEDNESDAY + " 23:0",
                Calendar.TUESDAY + " 7:5", Calendar.THURSDAY + " 7:5")), times);
        // DB's pending table holds exactly the request codes of the scheduled alarms, no more and
        // no fewer.
        assertEquals(codes(alarms), new HashSet<>(db.getAllPiRequestCode()));
    }

    @Test
    public void editScheduleUpdatesRowAndReplacesItsAlarms() throws Exception {
        // Saved with its alarms already set, so saving the edit must cancel these four before
        // setting new ones.
        schedule(22222, "22:00", "07:00");
        Set<Integer> oldCodes = codes(alarms());
        open();
        // Clicking an item opens the edit dialog, filled from that row's schedule.
        list.performItemClick(row(0), 0, adapter().getItemId(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("22:00", text(dialog.getWindow().getDecorView(), R.id.timeStart));
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkFRI)).isChecked());
        pick(dialog, R.id.timeStart, 21, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Cursor c = db.fetchAllFromAlarmTable();
        assertEquals("21:30", c.getString(c.getColumnIndex(DB.TIME_OFF)));
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(4, alarms.size());
        Set<Integer> newCodes = codes(alarms);
        // The intersection with the old codes is empty: no alarm from before the edit is left, and
        // the new alarms use new codes.
        newCodes.retainAll(oldCodes);
        assertTrue(newCodes.isEmpty());
        assertEquals(codes(alarms), new HashSet<>(db.getAllPiRequestCode()));
    }

    @Test
    public void rowButtonSwitchesScheduleOffAndOn() throws Exception {
        schedule(33333, "22:00", "07:00");
        open();

        ItemButton button = (ItemButton) row(0).findViewById(R.id.at_button);
        // First click turns the schedule off: DB flag 0, label OFF in the background colour, all
        // four alarms cancelled.
        button.performClick();
        idle();
        Cursor c = db.fetchAllFromAlarmTable();
        assertEquals(0, c.getInt(c.getColumnIndex(DB.IS_ENABLED)));
        assertEquals("OFF", button.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.atBackground), button.getCurrentTextColor());
        assertTrue(alarms().isEmpty());
        assertEquals("Alarm canceled", ShadowToast.getTextOfLatestToast());

        // A newly built row still reads OFF, so the state comes from the updated DB and survives
        // rebinding.
        button = (ItemButton) row(0).findViewById(R.id.at_button);
        assertEquals("OFF", button.getText().toString());
        button.performClick();
        idle();
        c = db.fetchAllFromAlarmTable();
        assertEquals(1, c.getInt(c.getColumnIndex(DB.IS_ENABLED)));
        assertEquals("ON", button.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.itemTxtButton), button.getCurrentTextColor());
        // Turning it back on sets the four weekly alarms again.
        assertEquals(4, alarms().size());
        assertEquals("Alarm started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDeletesOneScheduleAndItsAlarms() throws Exception {
        schedule(44444, "22:00", "07:00");
        open();
        Cursor before = adapter().getCursor();
        // performLongClick returns true only when the press is handled, here by opening the
        // context menu.
        assertTrue(laidOutRow(0).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The context menu is shown as an alert dialog whose first item is Delete.
        assertEquals("Delete", String.valueOf(menu.getAdapter().getItem(0)));
        menu.clickOnItem(0);
        idle();
        waitForList(before);

        assertEquals(0, db.fetchAllFromAlarmTable().getCount());
        assertTrue(alarms().isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    public void deleteAllEmptiesBothTablesAndCancelsAlarms() throws Exception {
        schedule(55555, "22:00", "07:00");
        schedule(55556, "08:00", "");
        open();
        // Two days times two times gives four alarms for the first schedule, and two days with no
        // on time gives two for the second: six in all.
        assertEquals(6, alarms().size());
        // Delete all cancels every alarm and also empties both the schedule table and the pending
        // request codes.
        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        idle();

        assertTrue(alarms().isEmpty());
        assertEquals(0, db.fetchAllFromAlarmTable().getCount());
        assertTrue(db.getAllPiRequestCode().isEmpty());
        assertEquals("All schedules deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTimerSettingsAndDonation() throws Exception {
        open();
        // Donate starts an ACTION_VIEW intent on ConnectivityTM's donation URL; the timer and
        // settings items start TimerTM and PreferenceTM by explicit component.
        shadowOf(activity).clickMenuItem(R.id.donate);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ConnectivityTM.MY_PAYPAL_URL, browser.getDataString());
        shadowOf(activity).clickMenuItem(R.id.timerOnMenu);
        assertEquals(TimerTM.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(PreferenceTM.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
