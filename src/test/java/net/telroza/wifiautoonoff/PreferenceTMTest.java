/*
 * Tests the PreferenceTM settings screen and the ConnectivityTMApp application class. The screen
 * is driven through its ListView by row position, so the tests depend on row order: 0
 * notification, 2 the periodic WiFi check, 3 and 4 the screen options, 6 the restart. Results are
 * read from the default SharedPreferences, from toasts, and from the services and alarms the
 * shadow application recorded. The default Locale is saved once and restored after each test,
 * because the language tests change it.
 */
package net.telroza.wifiautoonoff;

import static net.telroza.wifiautoonoff.TestSupport.alarms;
import static net.telroza.wifiautoonoff.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.security.Permission;
import java.util.Locale;

import net.telroza.wifiautoonoff.service.ScreenService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the settings screen and the language applied by the application class. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceTMTest {

    /**
     * Captured when the class loads, before any test changes the default locale.
     */
    private static final Locale START_LOCALE = Locale.getDefault();

    private SharedPreferences prefs;
    private ActivityController<PreferenceTM> controller;
    private PreferenceTM settings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        controller = Robolectric.buildActivity(PreferenceTM.class).setup();
        settings = controller.get();
        list = settings.getListView();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Locale.setDefault(START_LOCALE);
    }

    private void click(int position) {
        // Passes the position as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private boolean longPress(int position) {
        // Calls the list's long-click listener directly and returns its result, which is true only
        // when that row handles long presses.
        return list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, position);
    }

    private String startedService() {
        // The next service started on the application, or null when none was started since the
        // last read.
        Intent started = shadowOf(app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void switchesPersistAndLongPressPicksInterval() {
        click(0);
        assertTrue(prefs.getBoolean(PreferenceTM.KEY_NOTIFICATION, false));
        click(2);
        assertTrue(prefs.getBoolean(PreferenceTM.KEY_TURN_ON_WIFI_SCHEDULER, false));
        assertEquals("Alarm started", ShadowToast.getTextOfLatestToast());

        assertTrue(longPress(2));
        // Item 1 of the interval dialog stores 30 minutes and rewrites the row's summary to match.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(30, prefs.getInt(PreferenceTM.KEY_TURN_ON_VALUE, 0));
        Preference periodic = settings.findPreference(PreferenceTM.KEY_TURN_ON_WIFI_SCHEDULER);
        assertEquals("Long press to set the interval: 30 min", periodic.getSummary().toString());

        assertTrue(longPress(4));
        // Item 0 stores 15 both as an int and as the display string "15 min".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(15, prefs.getInt(PreferenceTM.KEY_TURN_OFF_SCREEN_VALUE, 0));
        assertEquals("15 min", prefs.getString(PreferenceTM.KEY_TURN_OFF_SCREEN_STRING_VALUE, ""));
        // the other rows are no long-press rows
        assertEquals(false, longPress(3));
    }

    @Test
    public void screenOptionsStartAndStopScreenServiceOnlyWhenTheOtherIsOff() {
        click(4);
        // With row 4 turned on alone, ScreenService is started and its component is enabled.
        assertEquals(ScreenService.class.getName(), startedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), ScreenService.class)));

        // Turning row 3 on while 4 is on starts nothing new, since the service already runs.
        // Turning 4 off while 3 stays on stops nothing; the service stops only when row 3 is
        // turned off as well.
        click(3);
        assertNull(startedService());
        click(4);
        assertNull(shadowOf(app()).getNextStoppedService());
        click(3);
        assertEquals(ScreenService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void languageListShowsChoiceAndRestartSetsRelaunchAlarmAndEndsProcess() {
        ListPreference lang = (ListPreference) settings.findPreference(PreferenceTM.LANG_KEY);
        assertEquals(3, lang.getEntryValues().length);
        // The change listener accepts "ru" by returning true and toasts the language's own name.
        assertTrue(lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "ru"));
        assertEquals("Русский", ShadowToast.getTextOfLatestToast());

        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // A security manager whose checkExit records the status and throws, so the System.exit
        // behind the restart row ends only the click and not the test JVM. checkPermission does
        // nothing, which lets the manager be set and later restored.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            click(6);
        } catch (SecurityException expected) {
            // System.exit, stopped here
        } finally {
            System.setSecurityManager(before);
        }
        // Restart exits with status 1 after setting an RTC alarm whose intent opens PreferenceTM
        // again.
        assertEquals(1, status[0]);
        ScheduledAlarm relaunch = alarms().get(0);
        assertEquals(AlarmManager.RTC, relaunch.type);
        assertEquals(PreferenceTM.class.getName(),
                shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void applicationAppliesStoredLanguage() {
        // Under Robolectric the application object is the manifest's ConnectivityTMApp, so
        // onCreate can be called again to apply the stored language again.
        PreferenceTM.ConnectivityTMApp application = (PreferenceTM.ConnectivityTMApp) app();
        application.onCreate();
        // With no language stored, the locale stays English.
        assertEquals("en", Locale.getDefault().getLanguage());
        prefs.edit().putString(PreferenceTM.LANG_KEY, "ru").commit();
        application.onCreate();
        assertEquals("ru", Locale.getDefault().getLanguage());
        // The choice is applied both to the default Locale and to the application's resource
        // configuration.
        assertEquals("ru", application.getResources().getConfiguration().locale.getLanguage());

        Configuration system = new Configuration();
        system.locale = Locale.ENGLISH;
        // A system configuration change to English does not replace the stored language.
        application.onConfigurationChanged(system);
        assertEquals("ru", Locale.getDefault().getLanguage());
    }
}
