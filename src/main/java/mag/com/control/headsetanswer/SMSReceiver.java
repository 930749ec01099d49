/*
 * Turns an incoming SMS broadcast into a spoken announcement. onReceive reloads the stored
 * settings, then acts only while PhoneStateBroadcastReceiver.speakAllowed is set, and clears that
 * flag at once. For an SMS_RECEIVED intent it joins all message parts into one body. It looks up
 * contact details for senders longer than nine characters and orders the sender and contact fields
 * by the stored int_speak positions. The SpeachNum service gets the text and the speech volume,
 * after the call-state flags are saved, only if speaking is on, the headset rule and quiet hours
 * do not block it, and the ringer was neither silent nor vibrate.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver {

	public static TtsHelper ttsHelper = null;
	int counter =0;
	/**
	 * Positions read from int_speak0 to int_speak10. Entries 1 to 9 each name the startText slot
	 * spoken at that place, so each must lie in 0 to 9. Slot 0 is never filled, so a stored 0 adds
	 * nothing.
	 */
	int speakIndexes [] = new int[11]; 
	int speechVolume = 6;
	int ringVolume = 0;
	int musicVolume = 0;
	String smsStartText;
	String speakStart;
	boolean smsSpeakEnabled = true;
	private Context appContext;
	/**
	 * Quiet-hours bounds as hour and minute. Equal start and stop give an empty window, so the
	 * all-zero defaults never mute anything.
	 */
	int startHour=0,startMinute=0,stopHour=0,stopMinute=0;
	boolean nightMode = false;
	boolean speakNumber, speakBody,speakPhone,smsInCall;
	boolean smsOnlyHead;
	boolean headsetStatus;
	NumberStore numberStore = null;
	
	private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : ("0" + String.valueOf(n));
    }
		
	// The spaced-out form is built but not used; the number is returned unchanged.
	private String formatPhoneNumber(Context context,String in){
		 // The plus branch reads up to index 11, so it needs 12 characters. The other branch reads
		 // up to index 10 and needs 11, as the call path's grouping does.
		 if(in.length()>10){
		 String [] parts = new String[in.length()];
		 for (int i=0; i< in.length(); i++){
		 parts[i] = ""+in.charAt(i);
		 }
		 if (parts [0].equals("+") && in.length()>11){
		 String spaced = parts[0]+parts[1]+". "+parts[2]+parts[3]+parts[4]+". "+parts[5]+parts[6]+parts[7]+". "+parts[8]+parts[9]+". "+parts[10]+parts[11];                           
		 }
		 else {
			String spaced = parts[0]+". "+parts[1]+parts[2]+parts[3]+". "+parts[4]+parts[5]+parts[6]+". "+parts[7]+parts[8]+". "+parts[9]+parts[10]; 
		 }
		 }
		 return in;
		 } 
	
	/**
	 * Start, stop and the current hour and minute all go through the same HH:mm pattern, so the
	 * three Dates share one base day and compareTo weighs only the time of day. A ParseException
	 * counts as not quiet.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean isInQuietHours() {
	    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    Date dateOne;
	    Date dateTwo;
	    Date dateCheck;
	    
	    try {
	    	
			dateOne = sdf.parse(padTwoDigits(startHour)+":"+padTwoDigits(startMinute));
				
			dateTwo = sdf.parse(padTwoDigits(stopHour)+":"+padTwoDigits(stopMinute));
			
			Time now =new Time();
			now.setToNow();
			
			dateCheck = sdf.parse(padTwoDigits(now.hour)+":"+padTwoDigits(now.minute));
	    			
	    	// Both bounds are exclusive: Date.compareTo gives -1, 0 or 1, so at exactly the start
	    	// or stop minute the matching flag is false.
	    	boolean first = dateOne.compareTo(dateCheck) == -1;
	    	boolean second = dateTwo.compareTo(dateCheck) == 1;
	    
	    	// A start later than the stop wraps midnight, as for calls: 22:00 to 07:00 holds 23:30.
	    	if (dateOne.compareTo(dateTwo) > 0) {
	    		return first | second;
	    	}
	    	// A plain window such as 09:00 to 17:00 at 12:30 makes both flags true. Equal start
	    	// and stop land here and can never satisfy both.
	    	return first & second;
	    	
		} catch (ParseException e) {
			return false;
		}
	}
	
	private void loadSpeakPrefs(Context context){

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		speakStart = settings.getString("speak_start", context.getString(R.string.speak13));
		for (int i=0; i<11;i++){
			speakIndexes[i]=settings.getInt("int_speak"+String.valueOf(i),0);
		}
		
	}
	
	private void loadPrefs(Context context){

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		smsStartText = settings.getString("speak_startSMS", context.getString(R.string.speak16));
		smsSpeakEnabled = settings.getBoolean("smsSpeak", true);
		speechVolume = settings.getInt("volumSpeech",6);
		ringVolume = settings.getInt("volRing",6);
		musicVolume = settings.getInt("volumMusic",6);
		speakNumber = settings.getBoolean("smsnumber",true);
		speakBody = settings.getBoolean("smsbody",true);
		speakPhone = settings.getBoolean("speakPhone", true);
		startHour=settings.getInt("hourstart",0);
		startMinute=settings.getInt("minutestart",0);
		stopHour=settings.getInt("hourstop",0);
		stopMinute=settings.getInt("minutestop",0);
		nightMode =settings.getBoolean("night",false);
		smsOnlyHead = settings.getBoolean("smsonlyhead",false);
		headsetStatus=settings.getBoolean("headset_status",false);
		
	}

	/**
	 * Commits synchronously, so smsIncall and startSpeech=true are stored before the speech
	 * service is started right after this call.
	 */
	protected void saveCallState(Context context) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("smsIncall", smsInCall);
		editor.putBoolean("startSpeech", true);
		editor.commit();

	}


	@Override
	public void onReceive(Context context, Intent intent) {
		
		loadPrefs(context);
		
		
		if (PhoneStateBroadcastReceiver.speakAllowed){
			
		// Cleared before the action is checked, so any broadcast that gets this far uses up the
		// flag, and later ones are ignored until it is set true again.
		PhoneStateBroadcastReceiver.speakAllowed=false;
		appContext = context.getApplicationContext();

			boolean isNight =false;
			if (nightMode){
				isNight =isInQuietHours();
			}
			
			// & binds tighter than &&, so speaking is turned off only when the headset-only rule
			// is on, no wired headset is plugged in and the stored headset_status is false.
			if (smsOnlyHead && !((AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()&!headsetStatus){
				smsSpeakEnabled=false;
			}
			
				if (intent != null && intent.getAction() != null &&
			"android.provider.Telephony.SMS_RECEIVED".compareToIgnoreCase(intent.getAction()) == 0) {
			
			
			//all sms processing here
				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs = null;
				String bodyPhone = "";
		    
				if (bundle != null){
					
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i=0; i<msgs.length; i++){
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);	
					}			
					
				String sender =msgs[0].getDisplayOriginatingAddress();
				StringBuilder bodyText = new StringBuilder();
				for (int i = 0; i < msgs.length; i++){
					bodyText.append(msgs[i].getMessageBody());
				}
					
				bodyPhone = bodyText.toString();
			
				boolean contDetail = false;
				boolean formatNumber =false; 
				ContactData contact = null;
				
				// Contact lookup runs only for senders longer than nine characters; a short code
				// such as 12345 is spoken as received, with no contact fields.
				if (sender.length()>9){
					
						try{
							contact = new ContactData();
							contact.loadContact(appContext, sender);
							contDetail = true;
							
							sender = formatPhoneNumber(appContext, sender);
							formatNumber =true;
						} catch (Exception aa){
							// After a failed lookup contDetail ends false, so no contact fields
							// are spoken; formatting is tried again and its failure is ignored.
							try {
								sender = formatPhoneNumber(appContext, sender);
								formatNumber =true;
							}
							catch (Exception bb){						
							}
							contDetail = false;
							
						}	
				}
				
				if(smsSpeakEnabled&speakPhone&!isNight){
				
					// Slots match the spoken positions: 1 holds the sender and 6 to 9 the contact
					// name, company, title and note; the rest stay null and are skipped.
					String [] startText = new String[10];
					if (sender != null){
						startText[1]=sender;
					}
					
					if (formatNumber && contDetail) {
						if (contact.formattedName != null){
							startText[6] = contact.formattedName;
						}
						if (contact.company != null){
							startText[7] = contact.company;
						}
						if (contact.organizationTitle != null){
							startText[8] = contact.organizationTitle;
						}
						if (contact.note != null){
							startText[9] = contact.note;
						}
					}
					
				// speak the sms message here	
				loadSpeakPrefs(appContext);
				loadPrefs(appContext);
				startText [1]=sender;
				
				String numberSpeak = "";
				String bodyMessage;
				
				// Example: with speakIndexes[1]=1, speakIndexes[2]=6 and the rest 0, the text
				// becomes ". sender. contact name".
				for (int i=1; i<10; i++){
					if (startText[speakIndexes[i]]!=null){
						numberSpeak=numberSpeak+ ". "+startText[speakIndexes[i]];
					}
				}
				
				if (speakNumber){
					numberSpeak = context.getString(R.string.speak15)+numberSpeak;
				}
				else{
					numberSpeak="";
				}
				
				if (speakBody){
					bodyMessage = bodyPhone;
				}
				else{ 
					bodyMessage="";
				}
				
				String playText = smsStartText + numberSpeak+".  "+bodyMessage;
				
				AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

				// The mode is read before it is forced to normal, so the test below uses the
				// user's setting, not the forced one.
				int mode = audioManager.getRingerMode();
				
				if (Build.VERSION.SDK_INT>20){
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				
				if (mode !=AudioManager.RINGER_MODE_SILENT & mode != AudioManager.RINGER_MODE_VIBRATE) {
				smsInCall=true;
				saveCallState(appContext);
				Intent intentPlay = new Intent(appContext, SpeachNum.class);
		        intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intentPlay.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intentPlay.putExtra("Speachtext",playText);
		        intentPlay.putExtra("Volumtext", speechVolume);
		        appContext.startService(intentPlay);
				} else {
					// Nothing is spoken in silent or vibrate mode, and the user's mode is put back.
					audioManager.setRingerMode(mode);
				}
				}
			}
		 
			}
		}
	}
}
