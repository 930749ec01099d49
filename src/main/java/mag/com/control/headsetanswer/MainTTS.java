/*
 * A settings screen for spoken announcements: a speak mode chosen by three radio buttons, SMS
 * speaking, phone speaking and an SMS-only-with-headset option, all kept in the default shared
 * preferences. onStart loads the preferences into fields and updateViews copies them onto the
 * widgets. Each tap goes through checkInfonum, which updates a field and then commits every
 * setting at once through saveSettings. Mode 2 needs the package mag.com.infotel; if it is absent,
 * the user is sent to its market page instead. A chain of dialogs lets the user take a number from
 * the call log, contacts, SIM or typed input into selectedNumber.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import mag.com.control.headsetanswer.listbase.CallContactLoader;
import mag.com.control.headsetanswer.listbase.ListItem;

public class MainTTS extends Activity 
{
	
	/**
	 * Holds the dialog most recently built by onCreateDialog.
	 */
	private Dialog dialog = null;
	/**
	 * Dialog ids for the onCreateDialog switch: typeSound lists number sources and typeNumbers
	 * lists numbers.
	 */
	private final int typeSound=1;
	private final int typeNumbers=3;
	Context activityContext;
	/**
	 * onCreate fills positions 0 to 3, which match the item values handled by soundClickListener.
	 */
	String[] soundLabels=new String[4];
	/**
	 * Replaced on every source pick, and read by numberClickListener with the tapped index.
	 */
	String[]   numberItems=new String[2];;
	String[]   unusedItems=new String[2];;
	String[]   extraItems=new String[2];;
	boolean headsetStatus=false;
	private final int typeDialogAlt = 105;
	boolean speakSms=true;
	boolean speakPhone=true;
	/**
	 * 0 checks radioButton_offLocat, 1 checks radioButton_inCall and 2 checks
	 * radioButton_onConnect; any other value leaves every radio button as it is.
	 */
	int     speakMode=0;
	public String selectedNumber;
	CallContactLoader listProvider;
	
	private void updateViews() 
	{
		if(speakMode==0)
		{
			((RadioButton)findViewById(R.id.radioButton_offLocat)).setChecked(true);		
		}
		if(speakMode==1)
		{
			((RadioButton)findViewById(R.id.radioButton_inCall)).setChecked(true);						
		}
		if(speakMode==2)
		{
			((RadioButton)findViewById(R.id.radioButton_onConnect)).setChecked(true);						
		}

		((CheckBox)findViewById(R.id.checkSpeakSMS)).setChecked(speakSms);
		((CheckBox)findViewById(R.id.checkBoxspeakPhone)).setChecked(speakPhone);
		
	}
	/**
	 * Preference keys; HEADSEREADY is only read in this class, never written.
	 */
	private static final String HEADSEREADY="headset_status";
	private static final String SPEECHENABLD="speeakEnabl";
	private static final String SMSSPEAK="smsSpeak";
	private static final String SMONLYHEAD="smsonlyhead";
	private static final String SPEAKPHONE="speakPhone";
	
	
	
	/**
	 * Missing keys give defaults of speaking on for SMS and phone, mode 0, and
	 * SMS-only-with-headset off; layoutspeech is hidden when phone speaking is off.
	 */
	private void loadSettings() 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		headsetStatus = sp.getBoolean(HEADSEREADY, false);
		speakSms  = sp.getBoolean(SMSSPEAK, true);
		speakMode = sp.getInt(SPEECHENABLD, 0);
		speakPhone = sp.getBoolean(SPEAKPHONE, true);
		
		((LinearLayout)findViewById(R.id.layoutspeech)).setVisibility(speakPhone?View.VISIBLE:View.GONE);
		((CheckBox) findViewById(R.id.checkBOnlyHead)).setChecked(sp.getBoolean(SMONLYHEAD, false));
			
	}

	
	
	/**
	 * Writes every setting from the current fields plus the checkbox, so a field must be updated
	 * before this is called or its old value is stored again.
	 */
	protected void saveSettings(){

		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SPEECHENABLD, speakMode);
		ed.putBoolean(SMSSPEAK, speakSms);
		ed.putBoolean(SPEAKPHONE, speakPhone);
		ed.putBoolean(SMONLYHEAD, ((CheckBox) findViewById(R.id.checkBOnlyHead)).isChecked());
		
		ed.commit();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which becomes false.
	 */
	public boolean isPackageInstalled(String urlpack) {
	    PackageManager pm = getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(urlpack, PackageManager.GET_META_DATA);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}

	/**
	 * One click handler shared by the radio buttons and checkboxes, chosen by view id; each branch
	 * updates a field, then saves.
	 */
	public void checkInfonum(View v)
	{
		if(v.getId() == R.id.radioButton_onConnect) {
			// Without the package the radio button is unchecked and the market page opened; if no
			// activity can open it, a toast shows and the mode stays unchanged.
			if(!isPackageInstalled("mag.com.infotel")) {
				((RadioButton)findViewById(R.id.radioButton_onConnect)).setChecked(false);	
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id="+"mag.com.infotel"));
					startActivity(goToMarket);
				} 
				catch (Exception e) { 
					Toast.makeText(this, "Установи Инфо номер.", Toast.LENGTH_LONG).show();
					return;
				}
				// Only after the market intent starts is the mode reset to 0 and saved.
				speakMode = 0;
				saveSettings();
				return ;
			}else {
				((ImageView)findViewById(R.id.imageViewbluetoth)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btninfonum)).setEnabled(true);

				// With the package present, the Bluetooth icon is shown and the info-number button
				// enabled before mode 2 is saved.
				speakMode=2;
				saveSettings();
			}
		}

		
		if(v.getId() == R.id.radioButton_inCall)
		{
			speakMode=1;
			saveSettings();
			((ImageView)findViewById(R.id.imageViewbluetoth)).setVisibility(View.GONE);

			((Button)findViewById(R.id.btninfonum)).setEnabled(speakMode != 0);
		}

		if(v.getId() == R.id.radioButton_offLocat)
		{
			speakMode=0;
			saveSettings();
				((ImageView)findViewById(R.id.imageViewbluetoth)).setVisibility(View.GONE);

				((Button)findViewById(R.id.btninfonum)).setEnabled(speakMode != 0);
		}
		
		if(v.getId() == R.id.checkSpeakSMS)
		{
			speakSms = ((CheckBox) findViewById(R.id.checkSpeakSMS)).isChecked();
			saveSettings();
		}
		if(v.getId() == R.id.checkBoxspeakPhone)
		{
			speakPhone = ((CheckBox) findViewById(R.id.checkBoxspeakPhone)).isChecked();
			((LinearLayout)findViewById(R.id.layoutspeech)).setVisibility(speakPhone==false?View.GONE:View.VISIBLE);
			saveSettings();
		}
		
	}
    public void myOnmenu(View v){
    	
    	Intent intent = new Intent();
    	intent.setClass(this, TimeSelect.class);
    	startActivity(intent);
	}

	public void onAbout(View v){
		Intent intent = new Intent(this,About.class);
		startActivity( intent);
    }

	public void onClick_btn_mainsreen(View v){
	}


    /**
     * Saves before finishing so widgets refreshed next read the latest settings.
     */
    public void onCloseApp(View v){
		saveSettings();
		InfoWidget.updateWidgets(this);;
		finish();
    	
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT < 11) {//11
      	  setContentView(R.layout.actionlaoyouts);
        }else
        	setContentView(R.layout.main_tts);
        activityContext= this;
        CallContactLoader.context = this;
        listProvider=new CallContactLoader(this);
		// The loop reaches index 4, but case 4 writes nothing, so only the array's four slots are
		// filled.
		for(int i=0;i<5;i++){
		    switch (i) {
		    case 0: soundLabels[i]=getString(R.string.extr1); break;
		    case 1: soundLabels[i]=getString(R.string.setsound12); break;
		    case 2: soundLabels[i]=getString(R.string.setsound13); break;
		    case 3: soundLabels[i]=getString(R.string.setsoun14); break;
		    case 4: break;

			default:
				break;
			}
		}
    }

    /**
     * Takes the text before the first "\r\n" and strips separators: "123-45 67\r\nName" gives
     * "1234567".
     */
    private DialogInterface.OnClickListener numberClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {

        	String label=numberItems[item];
	    	int lt = label.indexOf("\r\n");
	    	String number = label.substring(0, lt);
	    	selectedNumber=PhoneNumberUtils.stripSeparators(number);
        }
    };
    private DialogInterface.OnClickListener soundClickListener = new DialogInterface.OnClickListener() 
    {
        @SuppressLint("InflateParams")
		public void onClick(DialogInterface dialog, int item) 
        {
        	// Any exception from a list load or dialog is swallowed and nothing is shown.
        	try {
        		// Each list item is "number\r\nname"; the last entry of the contact lists is skipped
        		if(item==0)
        		{
        			ListItem[] entries=listProvider.loadCallLog();
        			numberItems=new String[entries.length];
        			for(int n=0;n<entries.length;n++)
        				numberItems[n]=entries[n].number+"\r\n"+entries[n].name;
        			onCreateDialog(typeNumbers).show();
        		}
        		if(item==1)
        		{
        			ListItem[] entries=listProvider.loadContacts();
        			// Contacts and SIM lists leave out their last entry; a list of 5 yields 4
        			// items.
        			numberItems=new String[entries.length-1];
        			for(int n=0;n<entries.length-1;n++)
        				numberItems[n]=entries[n].number+"\r\n"+entries[n].name;
        			onCreateDialog(typeNumbers).show();
        		}
                if(item==2)
                {
        			ListItem[] entries=listProvider.loadSimContacts();
        			numberItems=new String[entries.length-1];
        			for(int n=0;n<entries.length-1;n++)
        				numberItems[n]=entries[n].number+"\r\n"+entries[n].name;
        			onCreateDialog(typeNumbers).show();
                }

        		
            // The typed-number dialog cannot be dismissed by tapping outside; OK stores the
            // stripped input and Cancel leaves selectedNumber unchanged.
            if(item==3)
            {
        		LayoutInflater layoutInflater =   LayoutInflater.from(activityContext);

        		  View promptView = layoutInflater.inflate(R.layout.promts, null);
        		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);

        		  
        		  alertDialogBuilder.setView(promptView);

        		  final EditText userInput = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);

        		  
                    // set dialog message
                  alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                    		String label=userInput.getText().toString();
                    		selectedNumber=PhoneNumberUtils.stripSeparators(label);
                        }
                      })
                    .setNegativeButton("Cancel",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                          dialog.cancel();
                        }
                      });

                  AlertDialog alertD = alertDialogBuilder.create();

                  alertD.show();
            }
			} catch (Exception e) {}
        }
    };

    /**
     * Called directly rather than through showDialog, so each call builds a new dialog from the
     * current arrays; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        switch (id) {
            case typeSound:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.sound21);
                builder.setItems(soundLabels, soundClickListener);
                this.dialog = builder.create();
                return this.dialog;
            case typeNumbers:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.sound21);
                builder.setItems(numberItems, numberClickListener);
                this.dialog =  builder.create();
                return this.dialog;
            default:
            	return null;
        }
    }
    @Override
  	protected void onDestroy() {
		saveSettings();
  		InfoWidget.updateWidgets(this);;
  		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
   		 // Only MODE_IN_COMMUNICATION skips the finish() call; other modes, including
   		 // MODE_IN_CALL, still reach it.
   		 if(am.getMode()!=AudioManager.MODE_IN_COMMUNICATION) {
   			 finish();
   		 }
   		 super.onDestroy();
    }

    /**
     * Mode 2 opens Select_infonumber, mode 1 opens Select_contact, and mode 0 opens nothing.
     */
    public void onInfoNum(View v){

    		if(speakMode==2) {
    			startActivity(new Intent(this, Select_infonumber.class));
    		}
    		if(speakMode==1) {
    			startActivity(new Intent(this, Select_contact.class));
    		}

    }

    public void onPauseMedia(View v) {
    	
    	// Sends the "pause" command broadcast to the music service action; it has an effect only
    	// if a player listens for it.
    	Intent i = new Intent("com.android.music.musicservicecommand");
 		i.putExtra("command", "pause");
 		sendBroadcast(i);
    }
	public void onSMSselect(View v){

		startActivity(new Intent(this, SelectSMS.class));
	}

    public void onSave(View v){
		
		finish();
	}
    
    public void onSetting(View v){
    	Intent intent = new Intent();
    	intent.setClass(this,TimeSelect.class);
    	startActivity(intent); 
	}
    
    public void onSpeeakEnable(View v){
		
		saveSettings();
	}

    
    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    protected void onStart() {
    	// Unlike MainStart, super.onStart runs before the layout work.
    	super.onStart();
    	  if (android.os.Build.VERSION.SDK_INT > 10) {//11
    	    ActionBar actionBar = getActionBar();
    	    actionBar.setDisplayShowHomeEnabled(false);
    	    actionBar.setDisplayShowTitleEnabled(false);
    	    actionBar.setDisplayShowCustomEnabled(true);
    	    actionBar.setCustomView(R.layout.actionlaoyout);
	    	// Force the action bar height to 70dp through its hidden field
	    	int v= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,  getResources().getDisplayMetrics());
	    	int id = getResources().getIdentifier("action_bar", "id", "android");
			ViewGroup ac = (ViewGroup) getWindow().getDecorView().findViewById(id);
	    	try {
	    		Field f = ac.getClass().getSuperclass().getDeclaredField("mContentHeight");
	    		f.setAccessible(true);
	    		f.set(ac, v);
	          } catch (NoSuchFieldException e) {
	          } catch (IllegalAccessException e) {}

    	  }else
		  if(firstStart)
          {
    		  // Without an action bar the layout is added below the custom title layout
    		  firstStart=false;
    	       LayoutInflater layoutInflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	       RelativeLayout lay =new RelativeLayout(this);
    	       lay.layout(0, 0, 0, 0);
    	       
    	      try 
    	       {
    	           TextView tv = (TextView) findViewById(R.id.textheigth);
    	           	 tv.measure(0, 0);
    	           	topMargin=tv.getMeasuredHeight()+10;
    	       }catch (Exception e) {}
        	   
    	       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                   (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, topMargin, 0, 0);
            
            View v = layoutInflater.inflate(R.layout.main_tts, null);
            lay.addView(v, params);
    	    addContentView(lay,	params);     
          }            
  		// Settings are reloaded on every start so returning from other screens shows stored
  		// values; a missing view only aborts the refresh.
  		try {
  	  		loadSettings();
  	  		updateViews();
  			((Button)findViewById(R.id.btninfonum)).setEnabled(speakMode != 0);
  			((ImageView)findViewById(R.id.imageViewbluetoth)).setVisibility(speakMode==2?View.VISIBLE:View.GONE);
			} catch (Exception e) {}
    }
    int topMargin=10;
    /**
     * An instance field, so each new activity instance adds the fallback layout again on its first
     * start.
     */
    boolean firstStart=true;
    
	public void onTTSseting(View v){

		startActivity(new Intent(this, SpeeakSetting.class));
	}
    public void onfinish(View v)
    {
    	finish();
    }
    
    
}
