/*
 * A countdown screen. The user taps the time text to pick hours and minutes, toggles the wifi, md
 * and bt buttons, and presses start. That computes the duration, runs ServiceTimer with one tick
 * per second to update the text, stores the end time and button states, and calls
 * AlarmService.startTimerAlarm. Pressing start again cancels all of it. onCreate resumes a stored
 * end time that is still in the future. The views and timerHasStarted are static and shared with
 * ServiceTimer and setClickable.
 */
package net.telroza.wifiautoonoff;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.telroza.wifiautoonoff.db.ItemButton;
import net.telroza.wifiautoonoff.db.MyTimePicker;
import net.telroza.wifiautoonoff.db.Tools;

public class TimerTM extends AppCompatActivity{
	
	private static final String TAG = "ServiceReciever";
	
	public static final String KEY_TIMER_WIFI = "timer_wifi_service";
	public static final String KEY_TIMER_MD = "timer_md_service";	
	public static final String KEY_TIMER_BT = "timer_bt_service";
	
	/**
	 * Absolute end time in ms; 0 means no timer is running.
	 */
	public static final String KEY_TIMER_FUTURE_TIME = "timer_future_time";
	/**
	 * Start and cancel both pass this code, so the cancel targets the alarm that was scheduled.
	 */
	public static final int PI_CODE_TIMER = 999;
	
	private SharedPreferences.Editor edit;
	private SimpleDateFormat sdf;
	private Date date = null;

	/**
	 * These views are static because the static ServiceTimer and setClickable use them. init()
	 * replaces them on each onCreate.
	 */
	private static Button startButton;
	private static ItemButton wifiButton;	
	private static ItemButton mdButton;
	private static ItemButton btButton;
	
	private ServiceTimer countDownTimer;
	
	/**
	 * Shown when no time is set; start refuses to run while the text equals this.
	 */
	public static final String TIMER_DONE_TXT = "--:--";
	
	private static TextView timerCountDownText;
	
	/**
	 * setUnclickable sets this and setClickable clears it. It decides whether start begins or
	 * stops a timer.
	 */
	private static boolean timerHasStarted = false;
	private static SharedPreferences currPreferences;
	
	private Context ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_layout);

		init();
		// This comes after init, because init assigns currPreferences.
		edit = currPreferences.edit();
		sdf = Tools.getSDF();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Hidden but still read: its activated state goes into the stored flags and the alarm
			// array.
			mdButton.setVisibility(View.INVISIBLE);
		}
//		================== Setting Onclick Listeners ======================
		
		timerCountDownText.setOnClickListener(setTimerTime());
		
		if(System.currentTimeMillis() < currPreferences.getLong(KEY_TIMER_FUTURE_TIME, 0)){
			startButton.setText(R.string.timer_stop_btn_text);
			
			if (currPreferences.getBoolean(KEY_TIMER_WIFI, false)){
				wifiButton.setActivated(true);
			}
			if (currPreferences.getBoolean(KEY_TIMER_MD, false)){
				mdButton.setActivated(true);
			}
			if (currPreferences.getBoolean(KEY_TIMER_BT, false)){
				btButton.setActivated(true);
			}
			
			// The duration is the remaining time; for example, an end 90 s away gives a 90000 ms
			// timer.
			countDownTimer = new ServiceTimer(currPreferences.getLong(KEY_TIMER_FUTURE_TIME, 0) - System.currentTimeMillis(), 1000);
			countDownTimer.start();
			setUnclickable();
		}
	}
		
		private void init(){
			
		    ctx = this;
		    
			wifiButton = (ItemButton) findViewById(R.id.imgWifiButton);
			mdButton = (ItemButton) findViewById(R.id.imgMDButton);
			btButton = (ItemButton) findViewById(R.id.imgBTButton);
			startButton = (Button) findViewById(R.id.timerStartBtn);
			timerCountDownText = (TextView) findViewById(R.id.timerCountDownText);
			
			currPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
		private void setUnclickable(){
			timerHasStarted=true;
			
			timerCountDownText.setClickable(false);
			wifiButton.setClickable(false);
			mdButton.setClickable(false);
			btButton.setClickable(false);
			startButton.setText(R.string.timer_stop_btn_text);
		}
		private static void setClickable(){
			timerHasStarted=false;
			
			timerCountDownText.setClickable(true);
			wifiButton.setClickable(true);
			mdButton.setClickable(true);
			btButton.setClickable(true);
			startButton.setText(R.string.timer_start_btn_text);
		}

		@NonNull
		private View.OnClickListener setTimerTime() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens at 01:30.
					int hour = 1;
					int minut = 30;
					MyTimePicker tpd = new MyTimePicker(ctx, new TimePickerDialog.OnTimeSetListener() {
				      	@Override
				      	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				      		// For example, 9 and 5 give "09:05".
				      		timerCountDownText.setText(getTimeReadable(hourOfDay)+ hourOfDay + ":" + getTimeReadable(minute) + minute);
				      	}
					}, hour, minut, true);
					tpd.show();
				}
			};
		}
		// leading zero for values below ten
		@NonNull
		public static String getTimeReadable(int time){
			// Returns only the prefix and the caller appends the number; for example, 7 gives "0"
			// and so "07".
			return time<10 ? "0" : "";
		}
	
	@Override
	protected void onDestroy() {
		// onCreate resumes the countdown from the stored end time, so this screen's one ends here.
		if (countDownTimer != null) countDownTimer.cancel();
		timerHasStarted = false;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {

		case R.id.donate:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID")));
			break;
	    case R.id.settings:
	    	Toast.makeText( getApplicationContext(), getString(R.string.settings), Toast.LENGTH_SHORT).show();
	    	startActivity(new Intent(TimerTM.this, PreferenceTM.class));
	        break;
	    default:
	        break;
	    }

	    // The super result is returned even when an item was handled here.
	    return super.onOptionsItemSelected(item);
	}

	public void timerServiceType(View view) {
			// Every button toggles its activated state. For the service buttons that state is the
			// selection; only the start button drives the timer.
			view.setActivated(!view.isActivated());
			if(view.getId() == R.id.timerStartBtn){
				if(!timerHasStarted){
					try {
						if(timerCountDownText.getText().toString().equals(TIMER_DONE_TXT)){
							Toast.makeText(ctx, R.string.dialog_set_time_txt, Toast.LENGTH_SHORT).show();
							return;
						}
						// The text is parsed with the format from Tools.getSDF(), so the picker's
						// text has to match it.
						date = sdf.parse(timerCountDownText.getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					int hours = date.getHours();
					int min = date.getMinutes();
					
					// int arithmetic: 01:30 gives 3600000 + 1800000 = 5400000 ms, and 23:59 gives
					// 86340000, which fits in an int.
					long timeInMills = hours*60*60*1000 + min*60*1000;

					countDownTimer = new ServiceTimer(timeInMills, 1000);
					countDownTimer.start();
					setUnclickable();
					
					// Stored so onCreate can resume the countdown and restore the button states.
					edit.putLong(KEY_TIMER_FUTURE_TIME, System.currentTimeMillis() + timeInMills)
					.putBoolean(KEY_TIMER_WIFI, wifiButton.isActivated())
					.putBoolean(KEY_TIMER_MD, mdButton.isActivated())
					.putBoolean(KEY_TIMER_BT, btButton.isActivated())					
					.commit();
					
					// Array order is wifi, md, bt.
					AlarmService.startTimerAlarm(ctx, System.currentTimeMillis() + timeInMills, new boolean[]{wifiButton.isActivated(), mdButton.isActivated(), btButton.isActivated()}, PI_CODE_TIMER);
				}
				else {
					countDownTimer.cancel();
					setClickable();
					// Storing 0 makes the resume check in onCreate fail.
					edit.putLong(KEY_TIMER_FUTURE_TIME, 0).commit();
					AlarmService.cancelTimerAlarm(ctx, PI_CODE_TIMER);
				}
			}
	}


	/**
	 * Static, so it reaches only the static views, which are whichever ones init assigned last.
	 */
	static class ServiceTimer extends CountDownTimer {
			
		public ServiceTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			
			// For example, 5399000 ms gives 1 h, 89 % 60 = 29 min and 5399 % 60 = 59 s, shown as
			// "01:29:59". Hours wrap after 24.
			int hours = (int) ((millisUntilFinished / 3600000) % 24);
			int minutes = (int) ((millisUntilFinished / 60000) % 60);
			int seconds = (int) (millisUntilFinished / 1000) % 60;
			
			timerCountDownText.setText(getTimeReadable(hours)+ hours + ":" + getTimeReadable(minutes) + minutes + ":" + getTimeReadable(seconds) + seconds);
		}

		@Override
		public void onFinish() {
			// The placeholder makes start refuse until a new time is picked, and setClickable
			// unlocks the controls.
			timerCountDownText.setText(TIMER_DONE_TXT);
			setClickable();
		}
	}


}
