/*
 * Activity for the headset screen. Two seek bars set the music volume and the stream 6 volume, a
 * toggle turns Bluetooth SCO audio on or off, and a button plays the default ringtone as a test.
 * From API 11 onCreate builds the controls. Below API 11, onStart adds them once under a header,
 * guarded by the static layoutPending flag that onDestroy resets. Both paths read the current
 * volumes, load the saved speech volume and apply it to the music stream. The music level found on
 * entry is put back when the user leaves through home, back, onSave or onfinish.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

public class MainHeadset extends Activity implements View.OnTouchListener
{
    // stream 6 is the Bluetooth SCO stream
    private AudioManager audioManager;
  
    private ToggleButton bluetoothToggle;
    ImageView bluetoothIcon;
    /**
     * Static, so its value carries over between instances. It lets the pre-API-11 layout in
     * onStart run once until onDestroy sets it true again.
     */
    static public boolean layoutPending = true;
    /**
     * Current and maximum levels of stream 6, read in readVolumes and changed through seekBar2.
     */
    int callVolume=0;
    int maxCallVolume=0;
    /**
     * Music volume set through seekBar1 and stored as "volumSpeech"; it is 6 until preferences
     * load.
     */
    int speechVolume=6;
    /**
     * Top margin in pixels for the pre-API-11 layout. It stays 10 if measuring the header text
     * fails.
     */
    int  headerOffset=10;
    boolean ttsNumber;
 	boolean ttsContact;
 	boolean headsetStatus = false;
	int maxMusicVolume;
	int savedMusicVolume;
	
	/**
	 * Player for the test ringtone, released again in ontestheadset and onDestroy.
	 */
	MediaPlayer testPlayer;
	boolean testStopped;


	/**
	 * Used only below API 11. After the toggle starts it, it calls startBluetoothSco about once a
	 * second for ten seconds; turning the toggle off cancels it.
	 */
	private CountDownTimer scoTimer = new CountDownTimer(10000, 1000)
	{ 
     	public void onTick(long millisUntilFinished)
     		{
     		
     		audioManager.startBluetoothSco();
     		}
     	public void onFinish() 
     	{}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		   super.onCreate(savedInstanceState);
		   // Below API 11 only the header layout is set here, and onStart adds the controls.
		   if (Build.VERSION.SDK_INT < 11 ) {
			      
			   setContentView(R.layout.actionlaoyouts) ;
			  }
			   else
			    {   
		    setContentView(R.layout.main_headset);
		    
		    SeekBar seekBar=(SeekBar) findViewById(R.id.seekBar1);
		    seekBar.setOnTouchListener(this);
		  
		    seekBar=(SeekBar) findViewById(R.id.seekBar2);
			seekBar.setOnTouchListener(this);
		    
			audioManager = ( AudioManager )getSystemService(Context.AUDIO_SERVICE);
			
			bluetoothToggle= (ToggleButton) findViewById(R.id.toggleButton2);
			
			  bluetoothIcon=(ImageView) findViewById(R.id.imageViewbluetoth);
			
		    // The toggle starts checked only when the audio mode is already MODE_IN_COMMUNICATION,
		    // which is the mode the toggle sets from API 11.
		    if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode()==AudioManager.MODE_IN_COMMUNICATION)
		    {
		    	
		    	bluetoothToggle.setChecked(true);
		    	bluetoothIcon.setImageResource(R.drawable.headset_widget_bl);
		    }
		    else
		    {
		    	bluetoothIcon.setImageResource(R.drawable.headset_widgetcb); 
		    	bluetoothToggle.setChecked(false); 
		   	}
		    
			
			// Runs before the bars get their max values; it also stores the entry music level that
			// the exit paths put back.
			readVolumes();
			
			seekBar=(SeekBar) findViewById(R.id.seekBar1);
			seekBar.setMax(maxMusicVolume);
			
  	       
	    
			 // Preferences load before applyVolumes, so the saved speech volume replaces the
			 // current music level.
			 loadPreferences(this);
			 applyVolumes();
			    
			}
			
			}
	
	
	/**
	 * Sets the range and position of both bars and writes the values to their streams;
	 * FLAG_PLAY_SOUND plays a feedback sound. Any exception, such as a missing bar, is swallowed,
	 * and the remaining steps are skipped.
	 */
	public void applyVolumes()
	{
		try
		    {
			 ((SeekBar) findViewById(R.id.seekBar1)).setMax(maxMusicVolume);
			 ((SeekBar) findViewById(R.id.seekBar1)).setProgress(speechVolume);
			 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			 am.setStreamVolume(AudioManager.STREAM_MUSIC,speechVolume,AudioManager.FLAG_PLAY_SOUND);		
			
			 ((SeekBar) findViewById(R.id.seekBar2)).setMax(maxCallVolume);
			 ((SeekBar) findViewById(R.id.seekBar2)).setProgress(callVolume);
			 // callVolume still holds the level read in readVolumes, so this writes the current
			 // stream 6 level back unchanged.
			 am.setStreamVolume(6,callVolume,AudioManager.FLAG_PLAY_SOUND); 
		
		    }
		catch(Exception e)
		   {}
	}
	
	
	 /**
	  * The toggle handler calls this again before each change so that it checks the latest
	  * headset_status.
	  */
	 private void loadPreferences(Context cntx)
	  {
		   
		   final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(cntx);
		   headsetStatus=          prefs.getBoolean("headset_status", false); 
		   ttsNumber=prefs.getBoolean("headset_tts_number", false);
			ttsContact=prefs.getBoolean("headset_tts_contact", false);
			speechVolume=prefs.getInt("volumSpeech",6);
	  }
	
	protected void savePreferences(Context context)
	{
    
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor prefsEdt = prefs.edit();
 	
	    prefsEdt.putBoolean("headset_tts_number",ttsNumber);
 	    prefsEdt.putBoolean("headset_tts_contact",ttsContact);
 	    // Stores the level last set through seekBar1, so the next open applies it to the music
 	    // stream.
 	    prefsEdt.putInt("volumSpeech",speechVolume);
	    prefsEdt.commit();
	  
	}
	
	/**
	 * savedMusicVolume keeps the music level from entry, so home, onSave and onfinish can restore
	 * it.
	 */
	public void readVolumes()
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		savedMusicVolume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxMusicVolume=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Stream 6 levels fill callVolume and give seekBar2 its range.
		callVolume=am.getStreamVolume(6);
		maxCallVolume=am.getStreamMaxVolume(6); 
	}

	
	public void myOnmenu(View v)
	{
		Intent intent = new Intent();
		intent.setClass(MainHeadset.this,TimeSelect.class);
		startActivity(intent);
			
	}
	public void onAbout(View v)
	{
		
		Intent myintent = new Intent(this,About.class);
		startActivity(myintent);
		
	}
	
	/**
	 * Reloads preferences and changes audio only when headset_status is true. From API 11 it turns
	 * SCO on or off and sets MODE_IN_COMMUNICATION or MODE_NORMAL. Below API 11 it sets
	 * MODE_IN_CALL and lets scoTimer start SCO.
	 */
	@SuppressLint("InlinedApi")
	public void onClick__btn_settingSpeakSkreen(View view) {
		
		
		switch (view.getId()) {
				
		case R.id.toggleButton2:
			{
			loadPreferences(this);
			 if (headsetStatus) 
			  {
				 try {
					 
					 
					 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					 
					 if (bluetoothToggle.isChecked())
						 {
						 			 // The click has already flipped the toggle, so isChecked
						 			 // gives the state the user asked for.
						 			 am.setBluetoothScoOn(true);

						    if(Build.VERSION.SDK_INT >= 11){
				               am.startBluetoothSco();
				               am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				                }
							    else 
							    {
							    	audioManager.setMode(AudioManager.MODE_IN_CALL);
							    	scoTimer.start();
							        }
							}
					 else
					 {
						 am.setBluetoothScoOn(false);

						 if(Build.VERSION.SDK_INT >= 11)
						    			{
										 am.stopBluetoothSco();
										 am.setMode(AudioManager.MODE_NORMAL);
						    			}
   								else  
   								{
   									// The timer is cancelled before SCO stops, so no later tick
   									// starts it again.
   									scoTimer.cancel();
   									audioManager.stopBluetoothSco(); 
   									audioManager.setMode(AudioManager.MODE_NORMAL);
								  }			
					 }  			 
					    			
						// The UI follows the resulting mode rather than the requested state, so
						// the toggle shows on only when the SCO mode set above (MODE_IN_CALL
						// before API 11) is actually set.
						if (am.getMode()==(Build.VERSION.SDK_INT >= 11 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL))
						{
							bluetoothToggle.setChecked(true);
					  		bluetoothIcon.setImageResource(R.drawable.headset_widget_bl);
					  	
						}
						else
						{
							
							bluetoothIcon.setImageResource(R.drawable.headset_widgetcb); 
						bluetoothToggle.setChecked(false); 
							
						}
					 
					 
       				} 
				 catch (Exception e) 
				 		{} 
			  }
			 else
			 {
				 // With headset_status false, audio is left unchanged and the toggle is turned
				 // back off.
				 bluetoothToggle.setChecked(false);
			 }
			 break;
			}
		}
	}

	public void onCloseApp(View v)
	{
		savePreferences(this);
	    InfoWidget.updateWidgets(this);
		this.finish();
	}
	
	@Override
	protected void onDestroy()
	{
	  // Resets layoutPending so that a new instance below API 11 builds its layout again. It also
	  // stops and releases any test player.
	  testStopped = true;
	  
	  layoutPending = true;
	  
	  if(testPlayer != null)
	  {
	    testPlayer.stop();
	    testPlayer.release();
	  }
	  
	  super.onDestroy();
	}
	
	public void onEdit(View v)
	{
		((EditText) findViewById(R.id.text_settingsp)).setFocusable(true);
		((EditText) findViewById(R.id.text_settingsp)).setFocusableInTouchMode(true);
	


	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{     
            
			case android.R.id.home:
				{
					// Home puts back the entry music level but saves no preferences, unlike
					// onSave.
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					am.setStreamVolume(AudioManager.STREAM_MUSIC,savedMusicVolume,AudioManager.FLAG_PLAY_SOUND);
					this.finish();
					return true;
				}	
			default://fall back to default handling
			    return super.onOptionsItemSelected(item);	
		}
	}

	@Override
	protected void onPause()
	{
		testStopped=true;
		super.onPause();    
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
	
	public void onSave(View v)
	{
		
		// Saves preferences, puts back the entry music level and closes. The speech volume stays
		// stored for the next open.
		testStopped=true;
		savePreferences(this);
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,savedMusicVolume,AudioManager.FLAG_PLAY_SOUND);
		
		finish();
	}

	
	public void onSetting(View v)
	{
		Intent intent = new Intent();
		intent.setClass(MainHeadset.this,TimeSelect.class);
		startActivity(intent);
			
	}
	
	/**
	 * From API 11, this puts in a custom action bar 70 dp high. Below API 11 it builds the
	 * controls once: it measures the header text, places the inflated main_headset layout below
	 * it, and then wires up views, audio state and volumes in the same order as onCreate.
	 */
	@Override
	@SuppressLint({ "NewApi", "InflateParams" })
	protected void onStart()
	{
		
			super.onStart();
			if (Build.VERSION.SDK_INT > 10)
	        {      
		
	         ActionBar mActionBar=getActionBar();
	       mActionBar.setDisplayShowHomeEnabled(false);
	       mActionBar.setDisplayShowTitleEnabled(false);
		   mActionBar.setDisplayShowCustomEnabled(true);
		   
		   mActionBar.setCustomView(R.layout.actionlaoyout); // load your layout
		   // 70 dp in pixels; for example, 105 px at density 1.5.
		   int heigth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,  getResources().getDisplayMetrics());
		  ViewGroup v = (ViewGroup)getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar", "id", "android"));
		  
		// force the action bar height through its hidden content height field
		try {
		  Field f = v.getClass().getSuperclass().getDeclaredField("mContentHeight");
		  f.setAccessible(true);
		  f.set(v, heigth);
		  
		} catch (NoSuchFieldException | IllegalAccessException e) {
		}  
		   
	        }
	        else
	        {
	        	if (layoutPending)
	        	{
	        		layoutPending = false;
	        		
	        		RelativeLayout rLayout = new RelativeLayout(this);
	        		rLayout.layout(0,0,0,0);
	        		
	        		
	        		try
	        		{
	        			TextView textv=(TextView) findViewById(R.id.textheigth);
	        			// measure(0, 0) passes unspecified specs, so the measured height is the
	        			// natural height of the text; 10 px are added as a gap.
	        			textv.measure(0, 0);
	        			headerOffset = textv.getMeasuredHeight()+10;
	        		}
	        		
	        		
	        		
	        		catch(Exception e)
	        		{
	        			
	        		}
	        		
	        		
	        		RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams(
	        				
	        				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        			// The same params, with this top margin, serve for both the inner view and
	        			// the added container.
	        			pms.setMargins(0, headerOffset, 0, 0);
	        			
	        			LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        			
	        			View view = inf.inflate(R.layout.main_headset, null);
	        			    	

					
	        			rLayout.addView( view, pms);
	        			
	        			
	        			addContentView(rLayout,pms);
	        			
	        			
	        		    // In this branch views are found in the inflated view rather than through
	        		    // the activity.
	        		    SeekBar seekBar=(SeekBar) view.findViewById(R.id.seekBar1);
	        		    seekBar.setOnTouchListener(this);
	        		  
	        		    seekBar=(SeekBar) view.findViewById(R.id.seekBar2);
	        			seekBar.setOnTouchListener(this);
	        		    
	        			audioManager = ( AudioManager )getSystemService(Context.AUDIO_SERVICE);
	        			
	        			bluetoothToggle= (ToggleButton) view.findViewById(R.id.toggleButton2);
	        			
	        			  bluetoothIcon=(ImageView) view.findViewById(R.id.imageViewbluetoth);
	        			
	        		    // Before API 11 the SCO mode set by the toggle is MODE_IN_CALL.
	        		    if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode()==AudioManager.MODE_IN_CALL)
	        		    {
	        		    	
	        		    	bluetoothToggle.setChecked(true);
	        		    	bluetoothIcon.setImageResource(R.drawable.headset_widget_bl);
	        		    }
	        		    else
	        		    {
	        		    	bluetoothIcon.setImageResource(R.drawable.headset_widgetcb); 
	        		    	bluetoothToggle.setChecked(false); 
	        		   	}
	        		    
	        			
	        			// Same order as onCreate: volumes first, then the bar range, then
	        			// preferences, then applyVolumes.
	        			readVolumes();
	        			
	        			seekBar=(SeekBar) view.findViewById(R.id.seekBar1);
	        			seekBar.setMax(maxMusicVolume);

	        			
	        			loadPreferences(this);
	        			
	        			applyVolumes();
			
	        		}
	        					
			}
	
	
	}
	
	
	/**
	 * On down, move or up, reads the bar's progress and sets that level on its stream at once, so
	 * the sound changes while dragging. seekBar1 sets the music stream and speechVolume, and
	 * seekBar2 sets stream 6 and callVolume.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event)
	{
		// The bar takes the touch first, so the progress read below is the one it now shows.
		v.onTouchEvent(event);
		switch (v.getId())
	  
		{
	    
		case R.id.seekBar1:
		  	
			// The non-short-circuit | evaluates all three tests; for booleans the result is the
			// same as with ||.
			if (((event.getAction() == MotionEvent.ACTION_DOWN) | event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_UP)) 
			{
	    	AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    	
	    	
	    	
	    	speechVolume=((SeekBar) findViewById(R.id.seekBar1)).getProgress();
	    	
	    	am.setStreamVolume(AudioManager.STREAM_MUSIC,speechVolume,AudioManager.FLAG_PLAY_SOUND);
	    	
		    }
			break;
		  
			
		case R.id.seekBar2:
			{if (((event.getAction() == MotionEvent.ACTION_DOWN) | event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_UP)) 
										{
		    	AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    	
		    	
		    	
		    	callVolume=((SeekBar) findViewById(R.id.seekBar2)).getProgress();
		    	
		    	am.setStreamVolume(6,callVolume,AudioManager.FLAG_PLAY_SOUND);

			    }
				}
			}
		
		// The SeekBar has processed the touch above, so it is consumed here.
		return true;
	}
	
	/**
	 * Puts back the entry music level without saving preferences, then closes.
	 */
	public void onfinish(View v)
	{
		testStopped=true;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,savedMusicVolume,AudioManager.FLAG_PLAY_SOUND);
		finish();
	}

	// The system back key leaves as onfinish does, putting back the music volume.
	@Override
	public void onBackPressed()
	{
		onfinish(null);
	}

	/**
	 * Plays the default ringtone on the music stream, whose level seekBar1 sets.
	 * setVolumeControlStream makes the hardware volume keys act on that stream while this screen
	 * is in front.
	 */
	public void ontestheadset(View v)
	{
		testStopped=false;
		
		try
		{
		
	     this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	     Uri ringtoneSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	     // MediaPlayer.create returns null on failure; the resulting exception is swallowed and
	     // nothing plays. A tone from an earlier tap is released first.
	     if (testPlayer != null) testPlayer.release();
	     testPlayer=MediaPlayer.create(this, ringtoneSound);
	     testPlayer.start();  		    
	
		}
		catch (Exception e)
		{ 
			
		}
	   
	}

	
	
}
