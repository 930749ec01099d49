/*
 * Settings screen for SMS announcements: it shows the saved start text and the speak-number and
 * speak-body switches, and writes them back when the activity is destroyed. The keys are the ones
 * SMSReceiver.loadPrefs reads. On API 11 and up it swaps in a custom action-bar view and sets its
 * height to 70 dp by reflection; the buttons open TimeSelect or About, or refresh the widgets and
 * close.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.EditText;

import java.lang.reflect.Field;

public class SelectSMS extends Activity {

	
/**
 * Defaults match those in SMSReceiver, so a never-saved screen shows what the receiver already
 * uses.
 */
private void loadSettings() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				
		String sstart = settings.getString("speak_startSMS", getString(R.string.speak16));
		
		EditText text0 = (EditText) findViewById(R.id.editTextsms);
		text0.setText(sstart);
		
		boolean ssmsnum =settings.getBoolean("smsnumber", true);	
		CheckBox number = (CheckBox) findViewById(R.id.checkBoxsmsnum);
		number.setChecked(ssmsnum);
		
		boolean ssmsbody =settings.getBoolean("smsbody", true);	
		CheckBox body = (CheckBox) findViewById(R.id.checkBoxsmsbody);
		body.setChecked(ssmsbody); 
		
		
	}
	
	/**
	 * Called only from onDestroy here, so edits reach storage when the screen closes; commit
	 * writes synchronously.
	 */
	protected void saveSettings() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=settings.edit();
		
		  
		EditText text0 = (EditText) findViewById(R.id.editTextsms);
		String textString0 = text0.getText().toString();
		editor.putString("speak_startSMS", textString0);
		
		CheckBox number = (CheckBox) findViewById(R.id.checkBoxsmsnum);
		boolean smsnum = number.isChecked();
		editor.putBoolean("smsnumber", smsnum);
		
		CheckBox body = (CheckBox) findViewById(R.id.checkBoxsmsbody);
		boolean smsbody = body.isChecked();
		editor.putBoolean("smsbody", smsbody);
		
		
		editor.commit();
		
	}
	
	public void myOnmenu(View view){
		Intent intent = new Intent();
        intent.setClass(this, TimeSelect.class);
        startActivity(intent);
	}
	
	@SuppressLint({ "NewApi", "InflateParams" })  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_sms);
		
		// Skipped below API 11, where getActionBar is not available.
		if (Build.VERSION.SDK_INT>10){
		ActionBar actionBar = getActionBar();
		
		 actionBar.setDisplayShowHomeEnabled(false);
		 actionBar.setDisplayShowTitleEnabled(false);
		 actionBar.setDisplayShowCustomEnabled(true);

		 actionBar.setCustomView(R.layout.actionlaoyout);
		
		 // 70 dp in pixels, e.g. 140 at a density of 2.0.
		 int height = (int) TypedValue.applyDimension(
                 TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
                         .getDisplayMetrics());

		 // Get Declared parent field i.e. mContentHeight
		 ViewGroup potentialActionBar = (ViewGroup) getWindow()
                .getDecorView().findViewById(
                        getResources().getIdentifier("action_bar", "id", "android"));
          Field privateStringField;
     try {
            // The height lives in a private field of the action bar's superclass; if that field is
            // missing or inaccessible the exception is swallowed and the default height stays.
            privateStringField = potentialActionBar.getClass().getSuperclass()
                    .getDeclaredField("mContentHeight");
            privateStringField.setAccessible(true);
            privateStringField.set(potentialActionBar,height);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
	}
		
		
		// Runs after setContentView, since findViewById needs the inflated layout.
		loadSettings();	
		
	}
	
	@Override
    protected void onDestroy() {
		
		// Saved before super.onDestroy, while the views can still be read.
		saveSettings();
        
        super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked
	            finish();
	            break;
	      
	        default:
	     
	        	break;
	    }

	    // Home closes the screen, but the call still falls through to the default handling.
	    return super.onOptionsItemSelected(item);
	}
	
	public void onSetting(View view) {
	    Intent intent = new Intent();
        intent.setClass(this, TimeSelect.class);
       startActivity(intent);	    
	}
	
	public void onCloseApp(View view) {
		// Widgets are asked to refresh before the screen finishes.
		InfoWidget.updateWidgets(this);
	  finish();
	}

	public void onAbout(View view) {
		 
		 Intent intent = new Intent(this, About.class);
	         
		 	
		 		startActivity(intent);
	     
		} 
}
