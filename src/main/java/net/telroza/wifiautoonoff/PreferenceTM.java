/*
 * A settings screen, built from the preferences XML resource, that reacts to changes of its
 * switches and language list: it shows toasts, and it starts or stops ScreenService depending on
 * the two screen options together. A long press on list rows 2 and 4 opens a dialog to pick an
 * interval. The chosen number and its title are saved, and the title is appended to the row
 * summary. The restart row schedules this activity to relaunch and then ends the process. The
 * nested Application applies the stored language at process start. Both share the static
 * currPreferences.
 */
package net.telroza.wifiautoonoff;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

import net.telroza.wifiautoonoff.db.LongCheckBoxPre;
import net.telroza.wifiautoonoff.service.ScreenService;

public class PreferenceTM extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Only the log call in ConnectivityTMApp uses this tag.
	 */
	private static final String TAG = "ServiceReciever";
	
	/**
	 * These keys have to match the keys in the preferences XML, since findPreference and
	 * onPreferenceChange look rows up by them.
	 */
	public static final String KEY_NOTIFICATION = "notification";
	public static final String KEY_TURN_ON_WIFI_SCHEDULER = "turn_on_periodicaly";
	public static final String KEY_TURN_ON_SCREEN_ON = "turn_on_wifi_screen_on";
	public static final String KEY_TURN_OFF_SCREEN_OFF = "turn_off_wifi_screen_off";
	public static final String LANG_KEY = "lang";
	public static final String KEY_RESTART = "restart";
	public static final String KEY_ON_CHARGING = "on_charging";
	
	/**
	 * Each interval is stored twice: the number under the VALUE key and its display title under
	 * the STRING_VALUE key, so the summary can be rebuilt without a lookup.
	 */
	public static final String KEY_TURN_ON_VALUE = "turn_on_value";
	public static final String KEY_TURN_ON_STRING_VALUE = "turn_on_string_value";
	public static final String KEY_TURN_OFF_SCREEN_VALUE = "turn_off_screen_value";
	public static final String KEY_TURN_OFF_SCREEN_STRING_VALUE = "turn_off_screen_string_value";
	
	/**
	 * Stored language value meaning "use the language of the current configuration".
	 */
	public static final String DEFAULT_VALUE_LANG = "default";
	
	private SwitchPreference notification;
	private SwitchPreference turnOnWifiScreenOn;
	private ListPreference languageListPref;
	private Preference restart;
	
	/**
	 * Created once in init and shared by every interval dialog, which commits through it.
	 */
	private SharedPreferences.Editor edit;
	
	private LongCheckBoxPre turnOnWifi;
	private LongCheckBoxPre turnOffScreenOff;
	
	
	/**
	 * Parallel to timeValue: the dialog uses the same index in both arrays, so title i pairs with
	 * value i.
	 */
	private String timeArr[];
	private String timeValue[];
	/**
	 * Relaunches this activity with a copy of the intent that started it; the restart alarm fires
	 * it.
	 */
	private PendingIntent pendingIntent;
	/**
	 * Static so the nested Application can fill it before any activity exists; init sets it again.
	 */
	private static SharedPreferences currPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// This has to run first, because every field used below is assigned in init.
		init();  
		      
		// If no interval was ever chosen, the empty default leaves the base summary plus a
		// trailing space.
		turnOnWifi.setSummary(turnOnWifi.getSummary() + " " + currPreferences.getString(KEY_TURN_ON_STRING_VALUE, ""));
		setLongClickToListView();
		
		turnOnWifi.setOnPreferenceChangeListener(this);
		
		turnOffScreenOff.setOnPreferenceChangeListener(this);
		turnOffScreenOff.setSummary(turnOffScreenOff.getSummary() + " " + currPreferences.getString(KEY_TURN_OFF_SCREEN_STRING_VALUE, ""));
		setLongClickToListView();
        languageListPref.setOnPreferenceChangeListener(this);
        
		restart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
            	// relaunch this activity in a second, then kill the process
            	AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            	// The relaunch is due about 1000 ms later, and System.exit ends the process. The
            	// activity then starts in a new process, where ConnectivityTMApp.onCreate applies
            	// the stored language.
            	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                System.exit(1);
                return true;
            }
        });
	}
	
	private void init(){
		
		notification = (SwitchPreference) findPreference(KEY_NOTIFICATION);
		turnOnWifiScreenOn = (SwitchPreference) findPreference(KEY_TURN_ON_SCREEN_ON);
        
        
        notification.setOnPreferenceChangeListener(this);
        turnOnWifiScreenOn.setOnPreferenceChangeListener(this);

        currPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Request code 0 and flags 0.
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getIntent()), 0);
        
		edit = currPreferences.edit();
		
		languageListPref = (ListPreference) findPreference(LANG_KEY);
        
        // Every entry here must parse as an int, because the dialog calls Integer.parseInt on it.
        timeValue = getResources().getStringArray(R.array.frequency_values);
        timeArr = getResources().getStringArray(R.array.frequency_titles_check);

		turnOnWifi = (LongCheckBoxPre) findPreference(KEY_TURN_ON_WIFI_SCHEDULER);
		turnOffScreenOff = (LongCheckBoxPre) findPreference(KEY_TURN_OFF_SCREEN_OFF);
		restart = findPreference(KEY_RESTART);
	}

    @Override 
    protected void onPause()
    {
    	super.onPause();
    }  
    @Override 
    protected void onResume()
    {    
    	super.onResume();
    }

    private void setLongClickToListView(){
        final ListView listView = getListView();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		        ListView lv = (ListView)parent;
		        ListAdapter la = lv.getAdapter();
		        // The adapter item is the row's Preference. Only rows whose Preference implements
		        // View.OnLongClickListener are handled; other rows return false.
		        Object item = la.getItem(position);
		        boolean isDone = false;
		        if (item != null && item instanceof View.OnLongClickListener)
		        {
		            View.OnLongClickListener rowItem = (View.OnLongClickListener) item;
		            AlertDialog.Builder alertSetTime = null;
		            // Positions count every row of the adapter, so 2 and 4 follow the order of
		            // rows in the preferences XML.
		            switch (position) {   
		            	case 2:
         		        	crDialogForTime(view, alertSetTime, KEY_TURN_ON_VALUE, KEY_TURN_ON_STRING_VALUE, turnOnWifi, R.string.turnonwifi_pref_summ);
		            		break;
         	            case 4:
         	            	crDialogForTime(view, alertSetTime, KEY_TURN_OFF_SCREEN_VALUE, KEY_TURN_OFF_SCREEN_STRING_VALUE, turnOffScreenOff, R.string.turnoffwifi_screen_pref_summ);
         	            	break;
		            	default:
		            		break;
		            }
		            
		            // The row's own long-click handler still runs after the dialog opens, and its
		            // result decides whether the press is consumed.
		            isDone = rowItem.onLongClick(view);

		        }
				
				return isDone;
					
			}
		});
    }
    /**
     * For example, picking item 1 stores Integer.parseInt(timeValue[1]) under keyvalue and
     * timeArr[1] under keyStringValue, then sets the summary to the resource text, a space and
     * timeArr[1].
     */
    private void crDialogForTime(View view, AlertDialog.Builder alertSetTime, final String keyvalue, final String keyStringValue, final LongCheckBoxPre summaryPreference, final int summaryId){
    	alertSetTime = new AlertDialog.Builder(view.getContext());
    
		alertSetTime.setTitle(getResources().getString(R.string.dialog_set_time_txt))
		.setItems(timeArr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				edit.putInt(keyvalue, Integer.parseInt(timeValue[which]));
				edit.putString(keyStringValue, timeArr[which]);
				edit.commit();
				// The summary is rebuilt from the resource string, not from the current summary,
				// so repeated choices don't pile up titles.
				summaryPreference.setSummary(getResources().getString(summaryId) + " " + timeArr[which]);
			} 
		});
  		alertSetTime.create().show();
    }
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		// This runs before the new value is saved, and returning true lets every change be stored.
		switch (preference.getKey()) {
		case LANG_KEY:
			// This only shows the entry name; the new locale takes effect when ConnectivityTMApp
			// next runs, for example after restart.
			int indexofvalue = languageListPref.findIndexOfValue(newValue.toString());
			Toast.makeText(getApplicationContext(), languageListPref.getEntries()[indexofvalue], Toast.LENGTH_SHORT).show();
			break;
		case KEY_TURN_ON_WIFI_SCHEDULER:
			
			// Switch rows deliver a Boolean, which this cast unboxes.
			if ((boolean) newValue){
				Toast.makeText(this, R.string.alarm_started, Toast.LENGTH_SHORT).show();		
			}
			else {
				Toast.makeText(this, R.string.alarm_canceled, Toast.LENGTH_SHORT).show();
			}
			break;
		case KEY_TURN_ON_SCREEN_ON:	
			// The two screen options each pass the other's key, so the service follows both of
			// them.
			checkForEnable((boolean) newValue, KEY_TURN_OFF_SCREEN_OFF);		
			break;
			
		case KEY_TURN_OFF_SCREEN_OFF:
			checkForEnable((boolean) newValue, KEY_TURN_ON_SCREEN_ON);		
			break;
		case KEY_NOTIFICATION:
			if ((boolean) newValue){
			}
			break;
		default:
			Toast.makeText(getBaseContext(), "Yahoo", Toast.LENGTH_SHORT).show();
			;
		}
		return true;
	} 

	/**
	 * The other option's stored value, which is true when absent, decides the outcome. Turning an
	 * option on while the other is false starts the service. Turning it off while the other is
	 * false stops it. If the other is true, nothing changes.
	 */
	private void checkForEnable(boolean newBooleanValue, String keyString){
//		the service only changes state when the other screen option is not checked
		if (newBooleanValue) {
			if(!(currPreferences.getBoolean(keyString, true))){
				setScreenOffService(); 
			}
			else {

			}
		} else {
			if(!(currPreferences.getBoolean(keyString, true))){
				Intent intent = new Intent(getApplicationContext(), ScreenService.class);
				stopService(intent);
			}
		}
	}
	
	private void setScreenOffService(){
		Intent intent = new Intent(getApplicationContext(), ScreenService.class);
		startService(intent);
		// The component is enabled with DONT_KILL_APP, so the enable step does not stop the
		// running process.
		getPackageManager().setComponentEnabledSetting(new ComponentName(this, ScreenService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Applies the chosen language to the whole process. With "default", the language of the
	 * current configuration is used.
	 */
	public static class ConnectivityTMApp extends Application {
		
		private Locale locale = null;
		private String lang;
	    @Override
	    public void onCreate()
	    {
	        super.onCreate();
	        currPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	        lang = currPreferences.getString(LANG_KEY, DEFAULT_VALUE_LANG);
	        // Resolving "default" here gives updateLocale a real language code.
	        if(lang.equals(DEFAULT_VALUE_LANG)) lang = getResources().getConfiguration().locale.getLanguage();
	        updateLocale();
	        
	    }
	    private void updateLocale()
	    {
	    	locale = new Locale(lang);
	    	Locale.setDefault(locale);
	        // The new Configuration carries only the locale, and null display metrics are passed.
	        Configuration	config = new Configuration();
	        config.locale = locale;
	        Log.v(TAG,  "Locale = " + locale);
	        getBaseContext().getResources().updateConfiguration(config, null);
	    }  
	    @Override
	    public void onConfigurationChanged(Configuration newConfig)
	    {    
	    	super.onConfigurationChanged(newConfig);
	    	// This is reapplied because a configuration change would otherwise bring back the
	    	// system locale.
	    	updateLocale();
	    }
	}
}
