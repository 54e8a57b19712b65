/*
 * Drives the TimerTM activity under Robolectric: a duration is picked in the time picker, service
 * buttons are toggled, and the Start/Stop button starts or cancels a countdown. Assertions cover
 * the on-screen text, the default SharedPreferences keys and the one-shot alarm. A countdown
 * already running is simulated by writing an end time into preferences before open(), which the
 * activity reads on launch. tick() advances the paused main looper's clock, so countdown updates
 * run without real waiting.
 */
package net.telroza.wifiautoonoff;

import static net.telroza.wifiautoonoff.TestSupport.alarms;
import static net.telroza.wifiautoonoff.TestSupport.app;
import static net.telroza.wifiautoonoff.TestSupport.requestCode;
import static net.telroza.wifiautoonoff.TestSupport.savedIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the countdown timer. */
@RunWith(RobolectricTestRunner.class)
public class TimerTMTest {

    /**
     * This is the same default preference store the activity reads and writes, so values put here
     * before open() are what the activity finds.
     */
    private SharedPreferences prefs;
    /**
     * Only open() assigns this, and tearDown uses it, so every test must call open().
     */
    private ActivityController<TimerTM> controller;
    private TimerTM timer;

    @Before
    public void setUp() throws Exception {
        // This clears the static timerHasStarted flag and the database statics, which would
        // otherwise carry over from an earlier test.
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(TimerTM.class).setup();
        timer = controller.get();
    }

    private String text(int id) {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    /**
     * idleFor moves the looper clock forward and runs every message due by then, so a countdown's
     * once-a-second updates happen at once.
     */
    private void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startCountsDownWithStoredEndAndAlarmThenStopCancels() {
        open();
        timer.findViewById(R.id.timerCountDownText).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 0 and minute 2 select a 120000 ms countdown, shown as hh:mm "00:02" before it
        // starts.
        picker.updateTime(0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("00:02", text(R.id.timerCountDownText));
        timer.findViewById(R.id.imgWifiButton).performClick();
        assertTrue(timer.findViewById(R.id.imgWifiButton).isActivated());

        // The 2000 ms deltas below allow for the time between this reading and the click.
        long now = System.currentTimeMillis();
        timer.findViewById(R.id.timerStartBtn).performClick();
        tick(2);
        assertEquals("Stop", text(R.id.timerStartBtn));
        // After 2 of 120 seconds the display reads about 00:01:58, and the prefix accepts any
        // value from 00:01:50 to 00:01:59.
        assertTrue(text(R.id.timerCountDownText).startsWith("00:01:5"));
        assertFalse(timer.findViewById(R.id.imgBTButton).isClickable());
        assertEquals(now + 120000, prefs.getLong(TimerTM.KEY_TIMER_FUTURE_TIME, 0), 2000);
        assertTrue(prefs.getBoolean(TimerTM.KEY_TIMER_WIFI, false));
        // The alarm is one-shot (interval 0), and its service flags have only the first entry set,
        // matching the single button that was activated.
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(TimerTM.PI_CODE_TIMER, requestCode(alarm));
        assertEquals(now + 120000, alarm.triggerAtTime, 2000);
        assertEquals(0, alarm.interval);
        assertArrayEquals(new boolean[]{true, false, false},
                savedIntent(alarm).getBooleanArrayExtra(AlarmService.SERVICE_TYPE));

        // A second click on the same button acts as Stop: it cancels the alarm, resets the stored
        // end time to 0 and makes the service buttons clickable again.
        timer.findViewById(R.id.timerStartBtn).performClick();
        assertTrue(alarms().isEmpty());
        assertEquals(0, prefs.getLong(TimerTM.KEY_TIMER_FUTURE_TIME, -1));
        assertEquals("Start", text(R.id.timerStartBtn));
        assertTrue(timer.findViewById(R.id.imgBTButton).isClickable());
    }

    @Test
    public void reopeningResumesRunningCountdown() {
        // The stored end is 90 s ahead, so after tick(1) the display shows about 00:01:29,
        // matching the "00:01:2" prefix. tick(95) then passes the end.
        prefs.edit().putLong(TimerTM.KEY_TIMER_FUTURE_TIME, System.currentTimeMillis() + 90000)
                .putBoolean(TimerTM.KEY_TIMER_BT, true).commit();
        open();
        tick(1);
        assertEquals("Stop", text(R.id.timerStartBtn));
        assertTrue(timer.findViewById(R.id.imgBTButton).isActivated());
        assertFalse(timer.findViewById(R.id.imgWifiButton).isActivated());
        assertTrue(text(R.id.timerCountDownText).startsWith("00:01:2"));
        tick(95);
        assertEquals(TimerTM.TIMER_DONE_TXT, text(R.id.timerCountDownText));
        assertEquals("Start", text(R.id.timerStartBtn));
    }

    @Test
    public void recreatedScreenLeavesNoSecondCountdownRunning() {
        prefs.edit().putLong(TimerTM.KEY_TIMER_FUTURE_TIME, System.currentTimeMillis() + 90000).commit();
        open();
        tick(1);
        // recreate() replaces the activity. If the new instance ran a countdown that Stop did not
        // cancel, the text would still change during the next 3 seconds.
        timer = controller.recreate().get();
        timer.findViewById(R.id.timerStartBtn).performClick();
        String stopped = text(R.id.timerCountDownText);
        tick(3);
        assertEquals(stopped, text(R.id.timerCountDownText));
        assertEquals("Start", text(R.id.timerStartBtn));
    }

    @Test
    public void startWithoutDurationOnlyShowsToast() {
        open();
        // No duration has been picked, so Start only shows the toast; it schedules no alarm and
        // leaves the button label unchanged.
        timer.findViewById(R.id.timerStartBtn).performClick();
        assertEquals("Set the time", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
        assertEquals("Start", text(R.id.timerStartBtn));
    }
}
