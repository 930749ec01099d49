/*
 * The main screen: it opens the other screens from button taps, stores a speech checkbox and a
 * headset flag in the default shared preferences, and shows banner and interstitial ads. onCreate
 * picks a layout by API level and restores the checkbox. onStart may show the StartApp screen on
 * first launch, then sets up either the action bar or a fallback layout, and then loads the ads.
 * onCloseApp and onDestroy both save the checkbox, record whether the phone is in a call under
 * "headset_status1", and refresh the widgets. The interstitial is a static field that onStart
 * creates and onDestroy clears, so showAd must check it for null.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

public class MainStart extends Activity {
	/**
	 * Holds the "startapp" preference: loadStartApp reads it, onStart overwrites it, and
	 * saveStartApp writes it back.
	 */
	String startAppFlag;
	/**
	 * Starts at 10 px; the fallback layout replaces it with the measured textheigth height plus
	 * 10, so a 30 px label gives 40.
	 */
	int topMargin=10;
	/**
	 * commit() writes synchronously, so the new flag is stored before onStart launches StartApp.
	 */
	private void saveStartApp(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();

		ed.putString("startapp", startAppFlag);
		ed.commit();
		
	}

	/**
	 * The null check skips the restore when the current layout has no checkbxonlysp view.
	 */
	private void restoreSpeechCheckbox()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		
		CheckBox b = (CheckBox)findViewById(R.id.checkbxonlysp);
		if(b!=null) b.setChecked(sp.getBoolean("htsspeech", false));
	}
	private void loadStartApp(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// "89878" is the default returned only when the key was never written; onStart compares
		// against it to detect a first run.
		startAppFlag = sp.getString("startapp", "89878");
	}

	
	/**
	 * Commits the checkbox's current state under "htsspeech", the key restoreSpeechCheckbox reads
	 * back.
	 */
	protected void saveSpeechCheckbox()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		CheckBox b = (CheckBox) findViewById(R.id.checkbxonlysp);
		ed.putBoolean("htsspeech", b.isChecked());
		ed.commit();
	}

	
	
	/**
	 * Callers pass true when the audio mode shows a call in progress and false otherwise.
	 */
	protected void saveHeadsetStatus(Context context, boolean f) 
	{

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("headset_status1", f);
		ed.commit();
	}
	
	/**
	 * startActivity comes first, so a loaded interstitial is shown after the TimeSelect launch; if
	 * no ad is loaded, showAd does nothing.
	 */
	public void myOnmenu(View v){
    	
    	Intent intent = new Intent();
    	intent.setClass(this, TimeSelect.class);
    	startActivity(intent);
    	showAd();
	}
	
	public void onAbout(View v){
		Intent intent = new Intent(this,About.class);
		startActivity( intent);
    }
	
	public void onAnswer(View v){
    	Intent intent = new Intent();
    	intent.setClass(this, MainAnswer.class);
    	startActivity(intent);
    	showAd();
    }
	/**
	 * Widgets are refreshed both before and after the headset status is saved; the second refresh
	 * sees the new value.
	 */
	public void onCloseApp(View v){
		saveSpeechCheckbox();
		InfoWidget.updateWidgets(this);;
    	AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION and MODE_IN_CALL count as being in a call. Every other audio mode
        // counts as not in a call.
        boolean notInCall = (am.getMode()!=AudioManager.MODE_IN_COMMUNICATION && am.getMode()!=AudioManager.MODE_IN_CALL);
        
        // A DelayedCallTask is started only outside a call, after its static taskIdle flag is set;
        // during a call only the status is saved.
        if(notInCall) {
        	saveHeadsetStatus(this, false);
			DelayedCallTask.taskIdle=true;
			new DelayedCallTask(this,200, 0);
		}else
		{
        	saveHeadsetStatus(this, true);
		}
    	InfoWidget.updateWidgets(this);
		finish();
    	
	}
	
    public void onHeadset(View v){
    	
    	Intent intent = new Intent();
    	intent.setClass(this, MainHeadset.class);
    	startActivity(intent);
    	showAd();
    }
    
    public void onTts(View v){
    	
    	Intent intent = new Intent();
    	intent.setClass(this, MainTTS.class);
    	startActivity(intent);
    	showAd();
    }
    
    
    
    
    
    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    protected void onStart() {

  	  // On API 23+ the StartApp screen is shown once, on the first launch
  	  if (android.os.Build.VERSION.SDK_INT > 22) {
	  		loadStartApp(this) ;
	  		// On a first run the flag is replaced and saved before StartApp opens, so later
	  		// onStart calls skip it.
	  		if(startAppFlag.equals("89878"))
			{
		  		startAppFlag="234567";
		  		saveStartApp(this) ;
				Intent intent = new Intent();
				intent.setClass(this,StartApp.class);
				startActivity(intent);
			}
		}else
		{
	  		// On older APIs the flag is stored anyway, so a later run on API 23 or higher no
	  		// longer matches the default and skips StartApp.
	  		startAppFlag="234567";
	  		saveStartApp(this) ;
		}
        super.onStart();
    	  if (android.os.Build.VERSION.SDK_INT > 10) {//11
    	    ActionBar actionBar = getActionBar();
    	    actionBar.setDisplayShowHomeEnabled(false);
    	    actionBar.setDisplayShowTitleEnabled(false);
    	    actionBar.setDisplayShowCustomEnabled(true);
    	    actionBar.setCustomView(R.layout.actionlaoyout);
	    	// Force the action bar height to 70dp through its hidden field
	    	int v= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,  getResources().getDisplayMetrics());
	    	// Looks up the framework's action bar view by resource name; if the reflective field
	    	// is missing or blocked, the exception is swallowed and the default height stays.
	    	int id = getResources().getIdentifier("action_bar", "id", "android");
			ViewGroup ac = (ViewGroup) getWindow().getDecorView().findViewById(id);
	    	try {
	    		Field f = ac.getClass().getSuperclass().getDeclaredField("mContentHeight");
	    		f.setAccessible(true);
	    		f.set(ac, v);
	          } catch (NoSuchFieldException e) {
	          } catch (IllegalAccessException e) {}

    	  }else
		  if(firstLayout)
          {
    		  // Without an action bar the main layout is added below the custom title layout
    		  firstLayout=false;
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
            
            // Below API 11, onCreate set actionlaoyout as the content, so main is inflated here
            // and added under it, pushed down by topMargin.
            View v = layoutInflater.inflate(R.layout.main, null);
            lay.addView(v, params);
    	    addContentView(lay,	params);     
          }            

				// If the layout has no adView, the exception that follows is caught and no banner
				// is loaded.
				try {
					bannerAd = (AdView) findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					bannerAd.loadAd(adRequest);
					bannerAd.setAdListener(new AdListener() {
						@Override
						public void a() {
							// adShowPending is static, so only the first a() call across all
							// instances makes the banner visible.
							if(adShowPending) {
								bannerAd.setVisibility(View.VISIBLE);
								adShowPending = false;
							}
						}
						@Override
						public void onAdFailedToLoad(int errorCode) {
							
						}
						@Override
						public void b() {
							super.b();
							try {
								bannerAd.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}
						@Override
						public void c() {
							
							super.c();
						}


					});
					
				} catch (Exception e) {
				}
				 
				// Create the interstitial and set the adListener
				adInterstitial = new InterstitialAd(this);
				adInterstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);

				// Its c() override calls requestAd, so a fresh interstitial starts loading.
				adInterstitial.setAdListener(new AdListener() {
					@Override
					public void c() {
						 requestAd();
					}
				});


        // Request the first interstitial ad

        requestAd();
    }

	    
	AdView bannerAd;
	public boolean adReady=false;
	public static InterstitialAd adInterstitial;
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Static and never reset in this class, so it stays false after the first banner show.
     */
    public static boolean adShowPending = true;
    
    // Loads a new interstitial ad.
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        adInterstitial.loadAd(adRequest);
    }

    /**
     * Shows the ad only when one exists and has finished loading; otherwise the call is silently
     * dropped.
     */
    private void showAd() {
        if (adInterstitial != null &&  adInterstitial.isLoaded()) {
        	adInterstitial.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 11 the activity has no action bar, so the custom title layout becomes the
        // content and onStart adds main beneath it.
        if (android.os.Build.VERSION.SDK_INT < 11) {//11
      	  setContentView(R.layout.actionlaoyout);
        }else setContentView(R.layout.main);
        restoreSpeechCheckbox();
    }


  	  @Override
   	protected void onDestroy() {
 		saveSpeechCheckbox();
    			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
    			 boolean notInCall= (am.getMode()!=AudioManager.MODE_IN_COMMUNICATION && am.getMode()!=AudioManager.MODE_IN_CALL);
    			 
    			 // Uses the same in-call test as onCloseApp but starts no DelayedCallTask.
    			 if(notInCall) {
    				 saveHeadsetStatus(this, false);
    			 }else
    			 {
    				 saveHeadsetStatus(this, true);
    			 }
	  		InfoWidget.updateWidgets(this);;
    			 // Lets the next instance below API 11 add its layout, and lets the interstitial go.
    			 firstLayout = true;
    			 adInterstitial = null;
    			 super.onDestroy();
    	  }
 	   /**
 	    * Static, so the layout is added below API 11 once per activity instance although onStart
 	    * runs again. onDestroy resets it for the next instance.
 	    */
 	   public static boolean firstLayout=true;
 	    
   
}
