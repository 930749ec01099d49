/*
 * Handles phone-state broadcasts and a custom "SpeakInfoAction" broadcast to answer, reject or
 * announce incoming calls. On the first RINGING of a call it cleans the number, looks up the
 * contact and a stored list entry (callInfo), and may start AnswerCallTask threads and the
 * SpeachNum service with composed text. OFFHOOK can turn on the speakerphone and stops speech, and
 * IDLE resets the per-call flags, schedules an alarm or a DelayedCallTask, and saves the audio
 * mode. Instance settings are reloaded from default SharedPreferences by loadSettings on each
 * broadcast. State that must outlive one broadcast, or be read by the answer threads, sits in
 * static fields and in preferences.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mag.com.control.headsetanswer.listbase.Contact;

/**
 * SimpleDateFormat is only used for "HH:mm" strings within isNightTime, so the lint warning about
 * locale is suppressed for the class.
 */
@SuppressLint("SimpleDateFormat")
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	
	//-----------
	private NumberStore numberLookup;
	//-----------
	
		private boolean blNumberHave = false ;
		/**
		 * Reused as a gate: loadSettings fills it from "headset_status", then the ringing and
		 * speech paths recompute it from btHtsEnabled, htsSpeech and the wired-headset state.
		 */
		private boolean headsetConnected = false;
		/**
		 * Holds the cleaned incoming number during RINGING, and saveNumber stores it under
		 * "numberTel". loadSettings overwrites it with the last stored value on every broadcast.
		 */
		private String number;
		/**
		 * Set at each ringing call: "" for a hidden number or no matching contact, null for a
		 * matched contact without a custom ringtone.
		 */
		public static  String contactRingtone;
		public static boolean speechEnabled = true;
		
		/**
		 * Static, so AnswerCallTask threads and later broadcasts see the entry looked up at
		 * ringing. It is replaced on each new ring and cleared when the call ends.
		 */
		public static Contact callInfo;
		public TtsHelper speechControl=null;
		
		/**
		 * Set for every ringing call that has a number and cleared at OFFHOOK.
		 */
		public static boolean contactMatched = false;
		/**
		 * Set when an answer is scheduled with a delay, or after a reject. At IDLE, true selects
		 * the alarm path instead of DelayedCallTask. AnswerCallTask clears it just before
		 * answering.
		 */
		public static boolean autoAnswer = false;
		/**
		 * Always written as false, together with startSpeech, before the speech service starts.
		 */
		public static boolean smsInCall;
		public static boolean ringingHandled = false;
		
		/**
		 * Kept so the Handler runnable posted at OFFHOOK can reach AudioManager after onReceive
		 * has returned.
		 */
		public static Context appContext;
		public static boolean speakAllowed = true;
	  
	  /**
	   * Read from "speeakEnabl": 1 speaks contact details during ringing, 2 speaks the extras of
	   * SpeakInfoAction, and any other value speaks nothing.
	   */
	  int speakMode = 0;	  
	  /**
	   * Each entry is a slot index into the text array being built. Slot 0 is never filled, so an
	   * entry of 0 (the preference default) adds nothing.
	   */
	  int[] speakOrder = new int[11];
	  /**
	   * Opening phrase that every spoken text starts with, before the slots joined by ". ".
	   */
	  String speakStart;
	  /**
	   * Passed to the speech service as "Volumtext". The default is 6 when no preference is
	   * stored.
	   */
	  int speechVolume = 6;
	  boolean speakPhone = true;
	  /**
	   * The four night-window fields come from preferences and are used only by isNightTime when
	   * nightMode is on.
	   */
	  int hourStart = 0;
	  int minuteStart = 0;
	  int hourStop = 0;
	  int minuteStop = 0;
	  boolean nightMode = false;
	  /**
	   * When false, auto answering skips the headset check. When true, answering needs a wired
	   * headset or a stored "headset_status".
	   */
	  boolean btHtsEnabled;
	  /**
	   * Same kind of gate as btHtsEnabled, but for speech. When false, speech never waits for a
	   * headset.
	   */
	  boolean htsSpeech = false;
	  
	  //------------  
	//---Check for all contacts
	  boolean checkAllContacts;
	  //------------
	  
	  private static String formatTwoDigits(int val) {  
	        // Pads to two digits so the strings match "HH:mm", e.g. 7 gives "07" and 12 stays
	        // "12".
	        if (val >= 10) {  
	            return String.valueOf(val);  
	        } else {  
	            return "0" + String.valueOf(val);  
	        }  
	    }  
	  
    @SuppressLint("InlinedApi")
	public static void answerCall(Context context) {
    	if (android.os.Build.VERSION.SDK_INT >= 21) {
    		Intent answerIntent = new Intent( context, AcceptCallActivity.class );
    		answerIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
    		answerIntent.setAction(  Intent.ACTION_ANSWER );
    		context.startActivity( answerIntent );
    	} else {
    		Intent buttonIntent;
	        try {
		        buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		        buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		        context.sendOrderedBroadcast(buttonIntent, "android.permission.CALL_PRIVILEGED");
	        }
	        catch(Exception e) {
	        	Toast.makeText(context, "Error First Try: "+e.getMessage(), Toast.LENGTH_LONG).show();  
	        }
	        try {
	        	// The 300 ms gap separates the DOWN and UP events into one press.
	        	Thread.sleep(300);
	        }
	        catch (Exception e) {}
	        try {
		        buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		        buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		        context.sendOrderedBroadcast(buttonIntent, "android.permission.CALL_PRIVILEGED");
	        }
	        catch (Exception e){
	        	 Toast.makeText(context, "Error Second Try: "+e.getMessage(), Toast.LENGTH_LONG).show();  
	        }
    	}
    }
    
    /**
     * Sets a one-shot RTC_WAKEUP alarm that broadcasts the custom action after delay milliseconds,
     * with AlarmID both as request code and as extra. Calling it again with the same ID matches
     * the same PendingIntent, so the new time replaces the pending alarm instead of adding a
     * second one.
     */
    private void scheduleAlarm(Context context,int AlarmID,int delay) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.mag.broadcast.HeadSetCallALARM");
		intent.putExtra("AlarmID",AlarmID);
		PendingIntent pi = PendingIntent.getBroadcast(context, AlarmID, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
	}
    
    /**
     * Parses start, stop and the current time as "HH:mm" into Dates on the same day and compares
     * them. Both bounds are exclusive, so now equal to start or stop is not night, and start equal
     * to stop never counts as night. A parse failure returns false.
     */
    private boolean isNightTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date dTimeStart;
		Date dTimeStop;
		String tmStart;
		String tmStop;

		boolean rc = false;
		try {
			tmStart = formatTwoDigits(hourStart) + ":" + formatTwoDigits(minuteStart); 
			tmStop =  formatTwoDigits(hourStop) + ":" + formatTwoDigits(minuteStop); 
			dTimeStart = sdf.parse(tmStart);
			dTimeStop = sdf.parse(tmStop);
			
			// Only the current local hour and minute are used. Seconds are dropped, so the
			// comparison works per minute.
			Time t=new Time();
			t.setToNow(); 
			String now_tmStop = formatTwoDigits(t.hour) + ":" + formatTwoDigits(t.minute); 
			
			Date temp = sdf.parse(now_tmStop);
			
			// Start after stop means a window across midnight, where either side suffices.
			// Example: 22:00 to 07:00 at 23:30 gives 22:00 < 23:30, so night. At 12:00 neither
			// test holds, so not night.
			if (dTimeStart.compareTo(dTimeStop) > 0) {
				// Interval spans midnight
				rc = (dTimeStart.compareTo(temp)==-1) | (dTimeStop.compareTo(temp)==1);
			} else if((dTimeStart.compareTo(temp)==-1) & (dTimeStop.compareTo(temp)==1) ) {
				rc = true;
			} else {
				rc = false;
			}
					
		} catch (ParseException e1) {
		}
		
		return rc;
	}
    
    /**
     * Calls the hidden getITelephony method of TelephonyManager through reflection. Any failure is
     * printed and yields null, so callers must check for null before using the result.
     */
    private ITelephony getTelephony(Context context) {
    	ITelephony iTelephony = null;  
        
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    	try {
    		Class<?> clazzTelephonyManager = Class.forName("android.telephony.TelephonyManager");

    		Method m = clazzTelephonyManager.getDeclaredMethod("getITelephony");

    		m.setAccessible(true);

    		iTelephony = (ITelephony) m.invoke(tm);

    	} catch (Exception e) {

    		e.printStackTrace();

    	} 
    	
    	return iTelephony;
    }
    
    /**
     * Loads the opening phrase and slot order for the SpeakInfoAction path from "speak_start" and
     * "int_speak0" to "int_speak9". Entry 10 keeps whatever an earlier load left there.
     */
    private void loadSpeakSettings(Context con) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		 
		speakStart = prefs.getString("speak_start", con.getString(R.string.speak1));
		 
		for (int i=0;i<10;i++) {
		    speakOrder[i] = prefs.getInt("int_speak" + String.valueOf(i), 0);
		}		
	}
	
	/**
	 * Contact variant of loadSpeakSettings, reading "speak_startcont" and eleven keys
	 * "int_speakcont0" to "int_speakcont10".
	 */
	private void loadSpeakContSettings(Context con) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		 
		speakStart = prefs.getString("speak_startcont", con.getString(R.string.speak1));
		 
		for (int i=0;i<11;i++) {
			speakOrder[i] = prefs.getInt("int_speakcont" + String.valueOf(i), 0);
		}		
	}
	
    /**
     * Reads "headset_status". If it is set and the audio mode is not MODE_IN_COMMUNICATION, it
     * enables SCO through SpeeakSetting and blocks the calling thread for one second before speech
     * starts. If it is not set, SCO is disabled.
     */
    private void prepareSpeech(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SpeeakSetting speek = new SpeeakSetting();
    	if (prefs.getBoolean("headset_status", false)) {
    		AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    		
    		if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
    			speek.setBluetoothSco(context, true);
    			try {
	    			Thread.sleep(1000);
	    		}
	    		catch (Exception e) {}    			
    		} 
    		
    	}else {
    		speek.setBluetoothSco(context, false);
    	}
    }
    
    /**
     * Runs the speak-info branch and then the phone-state branch. The first reads preferences
     * loaded here, and the second reloads them itself.
     */
    @Override
	public void onReceive(Context context, Intent intent) {
		
    	// Loaded first so the night check below and both branches see the current preferences.
    	appContext  = context.getApplicationContext();
    	loadSettings(appContext);
    	
    	// Night time mutes both speech paths but leaves auto answering and rejecting alone.
    	boolean isNightTime = false;
    	if (nightMode) {
    		if (isNightTime()) {
    			isNightTime = true;
    		};
    	};
    	
    	// Speak full info
        if (isNightTime==false & intent.getAction().equals("SpeakInfoAction") & ringingHandled) {
        	
        	// Reached only for SpeakInfoAction outside night time while ringingHandled is set,
        	// that is, between the first RINGING of a call and its answer or end.
        	speakAllowed = false;
        	
        	// From API 22 on, a caller found in the stored list (blNumberHave, as saved at
        	// ringing) is not announced here.
        	if (android.os.Build.VERSION.SDK_INT > 21) {
        		if (blNumberHave) {
        			return;
        		}
        	} 
        	prepareSpeech(context);
        	
        	// Each value is read as a String. An absent key gives null and leaves its slot empty.
        	Bundle bundle = intent.getExtras();
            String Number = (String)bundle.get("Number");
            String Country = (String)bundle.get("Country");
            String Region = (String)bundle.get("Region");
            String City = (String)bundle.get("City");
            String Operator = (String)bundle.get("Operator");
            String Fio = (String)bundle.get("Fio");
            String Firma = (String)bundle.get("Firma");
            String Dolvh = (String)bundle.get("Dolvh");
            String Prim = (String)bundle.get("Prim");
            
            // The operator is wrapped in double quotes in the spoken text.
            String OperatorOk = Operator == null ? null : "\"" + Operator + "\"";
            
            //---speech context
            String[] InfoTelNum = new String[10];
            
            // Slots: 1 Number, 2 Country, 3 Region, 4 City, 5 quoted Operator, 6 Fio, 7 Firma, 8
            // Dolvh, 9 Prim. Slot 0 stays null.
            if (Number!=null) {InfoTelNum[1] = Number;}
            if (Country!=null) {InfoTelNum[2] = Country;}
            if (Region!=null) {InfoTelNum[3] = Region;}
            if (City!=null) {InfoTelNum[4] = City;}
            if (OperatorOk!=null) {InfoTelNum[5] = OperatorOk;}
            if (Fio!=null) {InfoTelNum[6] = Fio;}
            if (Firma!=null) {InfoTelNum[7] = Firma;}
            if (Dolvh!=null) {InfoTelNum[8] = Dolvh;}
            if (Prim!=null) {InfoTelNum[9] = Prim;}
            
            loadSpeakSettings(context);
                                                       
            //--- SpeakNumber
            String SpeechBuffer="";
            
            // Numbers longer than 10 characters are regrouped with ". " between groups. Example:
            // "+79123456789" becomes " , +. 7. 912. 345. 67. 89", and "89123456789" becomes " , 8.
            // 912. 345. 67. 89". Only the first 12 (with a plus) or 11 characters are used, and a
            // plus-prefixed number of exactly 11 characters is kept as it is.
            if( Number != null && Number.length() > 10) {
            	
            	String[] NumberSpeech = new String[Number.length()];
	        	
	        	for(int idx=0; idx < Number.length(); idx++) {
	        		NumberSpeech[idx] = String.valueOf(Number.charAt(idx));
	    		};
	    			
	    		if (NumberSpeech[0].equals("+")) {
	    			if (NumberSpeech.length > 11) Number = " , "+NumberSpeech[0] + ". "+NumberSpeech[1] + ". "+NumberSpeech[2]+NumberSpeech[3] + NumberSpeech[4] + ". "+NumberSpeech[5] + NumberSpeech[6] + NumberSpeech[7] + ". "+NumberSpeech[8] + NumberSpeech[9] + ". "+NumberSpeech[10] + NumberSpeech[11];
	    		}
	    			else Number = " , "+ NumberSpeech[0] + ". "+NumberSpeech[1] + NumberSpeech[2]+NumberSpeech[3] + ". "+NumberSpeech[4] + NumberSpeech[5] + NumberSpeech[6] + ". "+NumberSpeech[7] + NumberSpeech[8] + ". "+NumberSpeech[9] + NumberSpeech[10];
            }
            
            // Slot 1 takes the regrouped form, or the raw Number when no regrouping happened.
            InfoTelNum[1] = Number;
        	
            //---Speech string preparation
            SpeechBuffer = speakStart;
            for (int i=1;i<10;i++) {
            	if (InfoTelNum[speakOrder[i]]!=null)  {
            	   SpeechBuffer = SpeechBuffer + ". " + InfoTelNum[speakOrder[i]];
            	}
            }
    		    		
    		// Recomputed for speech: always true when htsSpeech is off, otherwise true only with a
    		// wired headset.
    		headsetConnected = false;
    		
    		if (htsSpeech==false) {
    		  	    			
    			headsetConnected = true;
    			
    		} else {
	    		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    		
	    		if (audioManager.isWiredHeadsetOn()) {
	    			headsetConnected = true;
	    		}
    		}
	    		    		                              	
        	if (speakMode == 2 & speakPhone & headsetConnected) {
        		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        		
        		int ringerMode = audioManager.getRingerMode();
        	    // Vibrate or silent ringer mode suppresses the spoken text.
        	    if ((ringerMode != AudioManager.RINGER_MODE_VIBRATE) & (ringerMode != AudioManager.RINGER_MODE_SILENT)) {
        	      // The startSpeech and smsIncall flags are stored before the service starts.
        	      saveStartSpeech(context);
        	      smsInCall=false;
        	      saveSmsInCall(context);
		    	  Intent piSpeach = new Intent(context, SpeachNum.class);
			
		    	  piSpeach.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	  piSpeach.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	  piSpeach.putExtra("Speachtext", SpeechBuffer);
		    	  piSpeach.putExtra("Volumtext", speechVolume);
		    	  context.startService(piSpeach);
        	    };
            }
        	
        	// ---End  --- code SpeakNumber
        };
        
		// Reloads settings with the receiver's own context before acting on the call state.
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			
			loadSettings(context);

			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			
			if (phoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
				
				speakAllowed = false;
				// Raises this thread to urgent-audio priority for the rest of the ringing
				// handling.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				
				// RINGING can be broadcast more than once per call. This static flag lets only the
				// first one through; AnswerCallTask clears it after answering, and IDLE when the
				// call ends. The SpeakInfoAction branch also requires it to be set.
				if (ringingHandled) {
					return;
				};
				
				ringingHandled = true;

				// Incoming call
				number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				
				// Keeps only digits, commas and plus signs, so "+7 (912) 345-67-89" becomes
				// "+79123456789". The stored number, the list lookup and the spoken text all use
				// this form. A hidden number arrives as null and skips the lookup below.
				if (number != null) number = number.replaceAll("[^0-9,+]","");
				
		        // Looked up before everything else, so the ringtone is available even when the
		        // call is not in the list.
		        contactRingtone = getContactRingtone(context,number);
				
				SpeeakSetting speek = new SpeeakSetting();
		    // SCO is switched off at the start of each ring. prepareSpeech turns it on again only
		    // when speech is about to start.
		    speek.setBluetoothSco(appContext, false);
				
				if (number != null) {
					
					// The unformatted copy is regrouped for speech further down, while number
					// keeps the cleaned form for saveNumber and the lookup.
					String originNumber = number;
									
					 ContactData contactData = new ContactData();
					 contactData.loadContact(context, originNumber);
					 contactMatched = true;
					 
					 //----------------
					 numberLookup = new NumberStore(context);
					 
					 callInfo = numberLookup.getNumber(number);
					 
					 
					 //----------------
					 //---Check headset
					 if (btHtsEnabled==false) {
						 headsetConnected = true;
					 } else {
						 AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						 if (audioManager.isWiredHeadsetOn()) {
							 headsetConnected = true;
						 }
					 }
					 //----------------
					 // --- Auto answering all save contacts
					 
					 // When checkAllContacts is on, any call from a contact with a non-empty name
					 // is answered after one second. A listed number set to answer or reject gets
					 // only its own task below, so one hook press does not undo the other.
					 boolean listedTask = callInfo != null && ((callInfo.answer == 1)|(callInfo.recall == 1));
					 if ((contactData.formattedName.equals("") == false) & checkAllContacts & headsetConnected & !listedTask) {
						// autoAnswer false makes the IDLE branch take the DelayedCallTask path for
						// this call.
						autoAnswer = false;
						
						Thread answerTask = new Thread(new AnswerCallTask(appContext,1));
						answerTask.setPriority(Thread.MAX_PRIORITY);
						answerTask.start();

					 }
					 //----------------
					 if(callInfo != null) {						 
						 //---save number and blnumberhave
						 blNumberHave = true;
						 // The flag and the number are saved together. On API 22 and higher the
						 // flag suppresses both spoken paths for this caller.
						 saveNumber(appContext);
						 //---End save
					     
						 if( ((callInfo.answer == 1)|(callInfo.recall == 1)) && (headsetConnected)) {
							 // A delay of 0 makes the task wait 500 ms after ringing is seen, and
							 // autoAnswer is left as it is. A nonzero delay, e.g. 5, waits 5000 ms
							 // and sets autoAnswer first, so IDLE schedules the alarm. The threads
							 // themselves are the same.
							 if ( (callInfo.delayInCall) == 0 )
							 {
								 Thread answerTask = new Thread(new AnswerCallTask(appContext,callInfo.delayInCall));
								 answerTask.setPriority(Thread.MAX_PRIORITY);
								 answerTask.start();
							 } else {	//Delay Answer
								 	autoAnswer = true;
									Thread answerTask = new Thread(new AnswerCallTask(appContext,callInfo.delayInCall));
									answerTask.setPriority(Thread.MAX_PRIORITY);
									answerTask.start();
							 }
						 }
						 
					 } else {
						 //---save number and blnumberhave
						 blNumberHave = false;
						 saveNumber(appContext);
						 //---End save
					 };
					 
					 // Recomputed with the speech setting, independent of the answering check
					 // above.
					 headsetConnected = false;
					 
					 if (htsSpeech==false) {
				    		 
				    		headsetConnected = true;
				    		
				    	} else {
				    		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				    		
				    		if (audioManager.isWiredHeadsetOn()) {
				    			headsetConnected = true;
				    		}
				    	}

					 if (isNightTime==false & speakMode==1 & speakPhone & headsetConnected) {
						 // The regrouping differs from the SpeakInfoAction one: "+79123456789"
						 // becomes " +7. 912. 345. 67. 89", and "89123456789" becomes " 8. 912.
						 // 345. 67. 89".
						 if( originNumber.length() > 10) {			    			 
							 String[] NumberSpeech = new String[originNumber.length()];
				        		
				        		for(int idx=0; idx < originNumber.length(); idx++) {
				        			NumberSpeech[idx] = String.valueOf(originNumber.charAt(idx));
				    			};
				    			
				    			if (NumberSpeech[0].equals("+")) {
				    				if (NumberSpeech.length > 11) originNumber = " " + NumberSpeech[0] + NumberSpeech[1] + ". "+NumberSpeech[2] + NumberSpeech[3]+ NumberSpeech[4] + ". "+NumberSpeech[5] + NumberSpeech[6] + NumberSpeech[7] + ". "+NumberSpeech[8] + NumberSpeech[9] + ". "+NumberSpeech[10] + NumberSpeech[11];
				    			}
				    			else originNumber = " " + NumberSpeech[0] + ". "+NumberSpeech[1] + NumberSpeech[2]+NumberSpeech[3] + ". "+NumberSpeech[4] + NumberSpeech[5] + NumberSpeech[6] + ". "+NumberSpeech[7] + NumberSpeech[8] + ". "+NumberSpeech[9] + NumberSpeech[10];
			             }
						 
						 	            
				            // Eleven slots, of which 1 to 6 are filled. Slot 0 stays null, so zero
				            // order entries are skipped.
				            String[] InfoTelNumOk = new String[11];
							 							 
							 if (originNumber!=null) {InfoTelNumOk[1] = originNumber;}
							 // Slot numbers map to: 1 number, 2 full name, 3 note, 4 address, 5
							 // position, 6 firm.
							 if (contactData.formattedName!=null) {InfoTelNumOk[2] = contactData.formattedName;}
							 if (contactData.note!=null) {InfoTelNumOk[3] = contactData.note;}
							 if (contactData.address!=null) {InfoTelNumOk[4] = contactData.address;}
							 if (contactData.company!=null) {InfoTelNumOk[6] = contactData.company;}
							 if (contactData.organizationTitle!=null) {InfoTelNumOk[5] = contactData.organizationTitle;}
							 
							// Loaded after the slots are filled, so speakStart and speakOrder hold
							// the contact settings while the text is built.
							loadSpeakContSettings(context);
							
							InfoTelNumOk[1] = originNumber;

				            String SpeechBuffer="";
				            
							SpeechBuffer = speakStart;
							for (int i=1;i<10;i++) {
							  	if (InfoTelNumOk[speakOrder[i]]!=null)  {
					            	   
									SpeechBuffer = SpeechBuffer + ". " + InfoTelNumOk[speakOrder[i]];
					
					
					            }
							}
							
						    // On API 22 and higher, listed callers return here before any speech.
						    // Any answer task started above still runs.
						    if(android.os.Build.VERSION.SDK_INT > 21) {
						    	if(blNumberHave){
						    		return;
						    	}
						    }
						    
							AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				        	
				        	int ringerMode = audioManager.getRingerMode();
				        	if ((ringerMode != AudioManager.RINGER_MODE_VIBRATE) & (ringerMode != AudioManager.RINGER_MODE_SILENT)) {
				        	  // SCO is prepared (possibly with a one-second wait) before the
				        	  // speech service starts.
				        	  prepareSpeech(context);
				        	  saveStartSpeech(context);
				        	  smsInCall=false;
				        	  saveSmsInCall(context);

		        		      Intent piSpeach = new Intent(context, SpeachNum.class);
					
				        	  piSpeach.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							  piSpeach.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							  piSpeach.putExtra("Speachtext", SpeechBuffer);
							  piSpeach.putExtra("Volumtext", speechVolume);
				        	  context.startService(piSpeach);
				   
				        	  };
							
						} 
					 
				}; //--origin number
				
				
			};  //--Ringing end
			
			// ------- Handle call answer-----------
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				
					//----Enable speakerphone
					
					if (callInfo != null) {
						// An entry flagged for speaker makes this run 400 ms later on the
						// receiving thread's looper. It sets MODE_IN_CALL, raises voice-call
						// volume to its maximum and turns the speakerphone on.
						if (callInfo.speaker==1) {
							new Handler().postDelayed(new Runnable() {
					            public void run() {
					            	AudioManager audiomanager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE); 
					            	audiomanager.setMode(AudioManager.MODE_IN_CALL);
					            	audiomanager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audiomanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
					            	audiomanager.setSpeakerphoneOn(true);
					            }
					        }, 400);
						}
					};
					//----End enable
				
					TtsHelper.ready = true;
					// Speech started during ringing is stopped once the call is taken.
					TtsHelper.done = true;
					contactMatched = false;
					TtsHelper.stop();
	
			}
			// -----------------------
			// ------- Handle disconnects
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) { 
				
				TtsHelper.ready = true;
				TtsHelper.done = true;
				
				// Reloaded because the answering path may have changed preferences since ringing.
				loadSettings(appContext);
				
				TtsHelper.stop();
				
				
				// A delayed answer or a reject leaves autoAnswer set. Then the list flags are
				// cleared and an alarm fires 2 s later with AlarmReceiver's current ID. Otherwise
				// DelayedCallTask starts with 1300 and 0 and taskIdle set.
				if (autoAnswer) { 
					DelayedCallTask.taskIdle = false;
					if (callInfo!=null) {callInfo.recall = 0;callInfo.answer=0;}
					autoAnswer = false;
						
					int alarmID = AlarmReceiver.alarmId;
					
					scheduleAlarm(appContext,alarmID,2000);
			
				} else {
					
					if (callInfo!=null) {callInfo.recall = 0;callInfo.answer=0;}
					
					DelayedCallTask.taskIdle = true;
				    new DelayedCallTask(appContext,1300,0);
				      
				};
				// The call is over: the next call is looked up afresh, and an outgoing call gets no
				// speaker from this one's entry.
				ringingHandled = false;
				callInfo = null;
				
				// Stores whether the call ended in MODE_IN_COMMUNICATION under "headset_status1",
				// a different key from the "headset_status" read by prepareSpeech and
				// loadSettings.
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				                 
				if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION )
			
				{
					saveHeadsetStatus(appContext,true);
				} else {
					saveHeadsetStatus(appContext,false);
				};
				
				// Widgets are refreshed once the call state has been saved.
				InfoWidget.updateWidgets(appContext);
				
			};
			
			
		};
	};//on Receive END
	
	/**
	 * Inner class, so it can use the receiver's answerCallViaMediaSession and getTelephony. It
	 * reads the static callInfo when it decides, not when it is created.
	 */
	public class AnswerCallTask implements Runnable {
		
		Context context;
		/**
		 * Extra wait in seconds after ringing is seen. 0 means a fixed 500 ms.
		 */
		int delaySeconds;
		public AnswerCallTask(Context context, int delay) {
			this.context = context;
			this.delaySeconds = delay;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int  callState = tm.getCallState();
			int count = 0 ; 
			
			  try {
 
		         // Polls every 500 ms until the state is RINGING, giving up after 19 polls (9.5
		         // s). It then continues anyway.
		         while (callState!=TelephonyManager.CALL_STATE_RINGING) {
		        	 count= count+1;
		        	 Thread.sleep(500);
		             callState = tm.getCallState();
		             if (count>18) {break;} ; 
		          }

		       
		          if (delaySeconds!=0) {
		        	  Thread.sleep(delaySeconds*1000);
		          }
		          else 
		          {
		        	    Thread.sleep(500);
		          }

		      } 
		      catch (InterruptedException e) {}
			
				// With no list entry (not listed, or already cleared by IDLE) or no recall flag,
				// the call is answered. Otherwise it is rejected.
				if (callInfo==null || callInfo.recall != 1) {
					
					 autoAnswer=false;
					 // Above API 22 the hook press goes through the telecom media session. Up to
					 // 22 answerCall is used.
					 if( Build.VERSION.SDK_INT > 22 ) {
						 answerCallViaMediaSession(context);
					 } else {
						 answerCall(context);
					 }
					
					// Cleared right after answering, so a later RINGING broadcast is handled as a
					// new call.
					ringingHandled = false;
					
					 int count1 = 0 ;
					 // Waits at most 5 polls (2.5 s) for OFFHOOK and then ends the task either
					 // way.
					 while (callState!=TelephonyManager.CALL_STATE_OFFHOOK) {
		        	    count1 = count1 + 1;
		        	    try {
		        	    	Thread.sleep(500);
		        	    }
		        	    catch (Exception exx) {}
		                callState = tm.getCallState();
		                if (count1>4) {break;} ;
		             }
					 return;
				}
				
				// Recall: reject the call
				callInfo.recall = 0;
				callInfo.answer = 0;
				autoAnswer = true;
					 
				// With no interface from reflection nothing ends the call, and exceptions from
				// endCall are ignored.
				ITelephony telephonyService = getTelephony(context);
				if (telephonyService!=null) {
				    try {telephonyService.endCall();  }
				   catch (Exception ex) { }
				}
				
				// autoAnswer is static and the IDLE branch clears it, so this depends on whether
				// that broadcast was handled first.
				if (autoAnswer==false) {
					DelayedCallTask.taskIdle = true;
					new DelayedCallTask(context,1500,0);
				}
		
			
		}//run

	}
	
	/**
	 * Needs the NLService component to be an enabled notification listener, otherwise
	 * getActiveSessions throws SecurityException, which is ignored, and nothing is answered. It
	 * sends a hook DOWN, waits 300 ms, then sends UP to the first session owned by the telecom
	 * package only.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void answerCallViaMediaSession(Context context) {
		MediaSessionManager mediaSessionManager;
		mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
		try {
    		ComponentName componentName = new ComponentName(context, NLService.class);
    		List<MediaController> controllers = mediaSessionManager.getActiveSessions(componentName);
    		for (MediaController controller : controllers) {
    			  if ("com.android.server.telecom".equals(controller.getPackageName())) {
    				  controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    				  try {
							Thread.sleep(300);
					  }
					  catch (Exception ex) {}
    				  controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    				  break;
    			  }
    		}
    	}
    	catch (SecurityException se) {
    	}
	}
	
	/**
	 * Returns "" for a null or empty number or when no contact matches. A matched contact without a
	 * custom ringtone gives null. The cursor is closed in every case.
	 */
	public String getContactRingtone(Context context,String incomingNumber) {
		
		String ringtone = "";
		
		if (incomingNumber == null || incomingNumber.length()==0) {
			return ringtone;
		} else {
				
		    // PhoneLookup matches the number in the contacts provider's own way, so the cleaned
		    // "+79123456789" can still match a contact stored with spaces or dashes.
		    Uri uri = Uri.withAppendedPath(
		    		ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
		        Uri.encode(incomingNumber));
		    
		    if (uri==null) {
		    	return ringtone;
		    } else {
		    	final String[] PHONES_PROJECTION = new String[] {
		    	        ContactsContract.PhoneLookup._ID,
		    	        ContactsContract.PhoneLookup.DISPLAY_NAME,
		    	        ContactsContract.PhoneLookup.CUSTOM_RINGTONE
		    	};
			    Cursor c = context.getContentResolver().query(uri, PHONES_PROJECTION, null, null, null);
			    try { 
				    if (c != null) { 
				    		  if (c.getCount() > 0) { 
				    			  // Moves from before the first row to the first match. Only that
				    			  // row's ringtone is read.
				    			  c.moveToNext();
				    			  ringtone = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.CUSTOM_RINGTONE)); 
				    		  }
				    }
			    } finally {
			    	if (c!=null) {
			    	c.close();
			    	}
			    }
		    }
		    
		};    
		return ringtone;
	}
	
	protected void saveHeadsetStatus(Context context, boolean success) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Written with commit, so the value is on disk before onReceive continues.
		prefs.edit().putBoolean("headset_status1", success).commit();
	};
	//--
	protected void saveStartSpeech(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// saveSmsInCall writes the same key again right after this in both callers.
		prefs.edit().putBoolean("startSpeech", true).commit();
	};
	//----
	public void loadSettings(Context context) {
		// Refreshes every instance setting. number and blNumberHave come back as the last
		// saveNumber left them, and each key falls back to the default shown when absent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    number = prefs.getString("numberTel",null);
	    blNumberHave = prefs.getBoolean("blnumerhave", false);
	    headsetConnected = prefs.getBoolean("headset_status", false);
	    speakMode = prefs.getInt("speeakEnabl", 0);
	    speechVolume = prefs.getInt("volumSpeech", 6);
	    speakPhone=prefs.getBoolean("speakPhone", true);
	    hourStart = prefs.getInt("hourstart", 0);
	    minuteStart = prefs.getInt("minutestart", 0);
	    hourStop = prefs.getInt("hourstop", 0);
	    minuteStop = prefs.getInt("minutestop", 0);
	    nightMode = prefs.getBoolean("night", false);
	    //------------  
		//---Check for all contacts
		  checkAllContacts = prefs.getBoolean("checkAllContact",false);
		//------------
		  btHtsEnabled = prefs.getBoolean("bthts", true);
		  
		  htsSpeech = prefs.getBoolean("htsspeech", false);
	};
	//--
	protected void saveNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores number and flag in one commit so they always change together.
		prefs.edit().putString("numberTel", number).putBoolean("blnumerhave", blNumberHave).commit();
	};
	//--
	protected void saveSmsInCall(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Also sets startSpeech, so this call alone records both flags.
		prefs.edit().putBoolean("smsIncall", smsInCall).putBoolean("startSpeech", true).commit();
	};

  

}
