/*
 * Tests how AlarmService places weekly alarms and how DB keeps request codes, reading back the
 * alarms that Robolectric's shadow AlarmManager holds. Each test starts from TestSupport.reset().
 * It builds an AlarmService from a schedule id, service flags, off and on times and day flags, and
 * calls idle() so queued main-looper work finishes. It then compares trigger times or saved intent
 * extras with values worked out from the current clock.
 */
package net.telroza.wifiautoonoff;

import static net.telroza.wifiautoonoff.TestSupport.alarms;
import static net.telroza.wifiautoonoff.TestSupport.app;
import static net.telroza.wifiautoonoff.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.telroza.wifiautoonoff.db.DB;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The rules under jobs 2 to 6 and 16: when the weekly alarms fire, and the stored request codes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    /**
     * Only the first flag, WiFi, is set; ReceiversTest's traces show the three slots start
     * WifiService, MDService and BTService in that order.
     */
    private static final boolean[] WIFI = {true, false, false};
    /**
     * Seven days in milliseconds: the step that moves an already passed time to next week.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Epoch millis for today at hour:minute in the default time zone. Seconds and millis are
     * zeroed so the result can be compared exactly with alarm trigger times; today(0, 0) is the
     * midnight that began the current day.
     */
    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Trigger times of every scheduled alarm, sorted ascending so the assertion does not depend on
     * the order the shadow keeps them in.
     */
    private static List<Long> triggerTimes() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            times.add(alarm.triggerAtTime);
        }
        times.sort(null);
        return times;
    }

    @Test
    public void passedOffTimeMovesToNextWeekWhileOnTimeStillAheadStaysToday() {
        // Eight slots so the array can be indexed straight by Calendar.DAY_OF_WEEK, which runs
        // from 1 (Sunday) to 7 (Saturday); slot 0 is unused. Only today is marked.
        boolean[] days = new boolean[8];
        days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)] = true;
        new AlarmService(app(), 1, WIFI, "00:00", "23:59", days);
        idle();

        // 23:59 is normally still ahead and stays today; the expected value moves a week on only
        // if the test runs after it.
        long on = today(23, 59);
        if (on < System.currentTimeMillis()) {
            on += WEEK;
        }
        // 00:00 has already passed today, so the off alarm is expected a week from this midnight.
        assertEquals(Arrays.asList(on, today(0, 0) + WEEK), triggerTimes());
    }

    @Test
    public void emptyOnTimeSetsOffAlarmsAlone() {
        // Slots 1 and 7 mark Sunday and Saturday, giving two off alarms; the empty on time adds
        // none.
        new AlarmService(app(), 2, WIFI, "08:00", "",
                new boolean[]{false, true, false, false, false, false, false, true});
        idle();
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmService.RQ_OFF, TestSupport.savedIntent(alarm).getIntExtra(AlarmService.TOGGLE, 0));
            // Each alarm is in the future, so a day or time that had already passed was moved
            // forward.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
    }

    @Test
    public void requestCodesAreReadOnceAndRemoved() {
        // Three codes under two schedule ids. getPiRequestCode returns one id's codes in insertion
        // order and deletes them, so a second read for 7 is empty while id 8's code stays for
        // getAllPiRequestCode.
        DB db = new DB(app());
        db.addRecToPendingTable(7, 111);
        db.addRecToPendingTable(7, 222);
        db.addRecToPendingTable(8, 333);
        assertEquals(Arrays.asList(111, 222), db.getPiRequestCode(7));
        assertTrue(db.getPiRequestCode(7).isEmpty());
        assertEquals(Arrays.asList(333), db.getAllPiRequestCode());
    }
}
