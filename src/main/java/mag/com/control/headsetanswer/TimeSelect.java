/*
 * Settings screen for a daily time window and a few switches. It reads the start and stop hour and
 * minute, the night flag and the SMS and in-call flags from default shared preferences. It shows
 * them in check boxes and HH:MM labels, and writes all seven back together. Time pickers change
 * only the in-memory fields and labels; values reach storage when oncheckWin, onSave or save runs.
 * The public handlers take a View, the form used for onClick handlers declared in layout XML.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class TimeSelect extends Activity {
	private int startHour;
	private int startMinute;
	private int stopHour;
	private int stopMinute;
	private boolean nightMode = false;
	boolean smsEnabled;
	boolean inCallEnabled;


	/**
	 * Called when the start picker is confirmed; nothing is stored until a save handler runs.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			startHour = hourOfDay;
			startMinute = minute;
			((TextView) findViewById(R.id.textstartime)).setText(twoDigits(startHour) + ":" + twoDigits(startMinute));
		}
	};
	private TimePickerDialog.OnTimeSetListener stopTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			stopHour = hourOfDay;
			stopMinute = minute;
			((TextView) findViewById(R.id.TextstopTime)).setText(twoDigits(stopHour) + ":" + twoDigits(stopMinute));
		}
	};

	/**
	 * Pads to two digits, e.g. 7 gives "07" and 12 gives "12".
	 */
	private static String twoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
	}


	private void loadPreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unset times default to zero, so a fresh install shows 00:00 for both ends.
		startHour = prefs.getInt("hourstart", 00);
		startMinute = prefs.getInt("minutestart", 00);
		stopHour = prefs.getInt("hourstop", 00);
		stopMinute = prefs.getInt("minutestop", 00);
		nightMode = prefs.getBoolean("night", false);
		// SMS defaults to on, in-call and night to off.
		smsEnabled = prefs.getBoolean("chSMS", true);
		inCallEnabled = prefs.getBoolean("chInCall", false);
	}
	protected void savePreferences(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("hourstart", startHour);
		editor.putInt("minutestart", startMinute);
		editor.putInt("hourstop", stopHour);
		editor.putInt("minutestop", stopMinute);
		editor.putBoolean("night", nightMode);
		editor.putBoolean("chSMS", smsEnabled);
		editor.putBoolean("chInCall", inCallEnabled);
		// commit writes synchronously; its boolean success result is not checked.
		editor.commit();		
	} 

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settingmain);
		loadPreferences();
		((CheckBox) findViewById(R.id.checkBoxSMS)).setChecked(smsEnabled);
		((CheckBox) findViewById(R.id.checkBoxInCall)).setChecked(inCallEnabled);
		((CheckBox) findViewById(R.id.checkBoxnight)).setChecked(nightMode);
		((TextView) findViewById(R.id.TextstopTime)).setText(twoDigits(stopHour) + ":" + twoDigits(stopMinute));		
		((TextView) findViewById(R.id.textstartime)).setText(twoDigits(startHour) + ":" + twoDigits(startMinute));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    default:
			break;
	    }
	    // The home item finishes the activity, and the item is still passed to the superclass
	    // afterwards.
	    return super.onOptionsItemSelected(item);
	}

	public void onPermission(View v){
		// StartApp is opened only above LOLLIPOP_MR1; on older versions this handler does nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
			Intent intent = new Intent(this, StartApp.class);
			startActivity(intent);
		}
	}

	public void onSave(View v){
		// Stores the in-memory values as they stand. Unlike save, it does not read the night check
		// box first, so a change to that box is not stored.
		savePreferences();
		InfoWidget.updateWidgets(this);
		finish();
	}	

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	protected void onStart(){
		super.onStart();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionlaoyouts);
			// force the action bar height through its private field
	    	int actionBarHeight = 70;
	    	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, actionBarHeight, getResources().getDisplayMetrics());

	    	// Resolves the framework's own action_bar view id by name at run time.
	    	int resId = getResources().getIdentifier("action_bar", "id", "android");
	    	ViewGroup viewGroup  = ( ViewGroup ) getWindow().getDecorView().findViewById( resId );

	    	try {
	    		// mContentHeight is looked up on the superclass of the action bar view's class. If
	    		// it is absent or not writable, the exception is swallowed and the normal height
	    		// stays.
	    		Field actionBarHeightFiled = viewGroup.getClass()
	    				.getSuperclass()
	    				.getDeclaredField("mContentHeight");
	    		actionBarHeightFiled.setAccessible(true);
	    		actionBarHeightFiled.set(viewGroup, px);
	    	} catch (NoSuchFieldException | IllegalAccessException e ) {
	    	}
		    	    	
		}
		
	}

	public void oncheckWin(View v){
		// Reads only the SMS and in-call boxes and stores every field at once, without closing the
		// screen.
		smsEnabled = ((CheckBox) findViewById(R.id.checkBoxSMS)).isChecked();
		inCallEnabled = ((CheckBox) findViewById(R.id.checkBoxInCall)).isChecked();
		savePreferences();		
	}
	
	public void onfinish(View v){
		// Closes without saving, so picker changes not yet stored are lost.
		InfoWidget.updateWidgets(this);
		finish();
	}

	public void onposik(View v){
    	Intent showWindowIntent = new Intent();
    	showWindowIntent.setClass(this, WinPosicTest.class);
    	startActivity(showWindowIntent);
    	
	}
	
	public void onstartTime(View v) {
		// Opens in 24-hour mode, starting from the current in-memory start time.
		TimePickerDialog dialog = new TimePickerDialog(this, startTimeListener, startHour, startMinute, true);		
		dialog.setTitle ("начало периода");
		dialog.show();
	}
	
	public void onstopTime(View v) {
		TimePickerDialog dialog = new TimePickerDialog(this, stopTimeListener, stopHour, stopMinute, true);		
		dialog.setTitle ("конец периода");
		dialog.show();
	}

	public void save(View v){
		// Reads the night box, stores every field and closes the screen.
		nightMode = ((CheckBox) findViewById(R.id.checkBoxnight)).isChecked();
		savePreferences();
		finish();
	}


}
