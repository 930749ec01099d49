/*
 * Lets the user choose and test the speech volume and view the TTS engine's name, rate and
 * language. On API 11 and above the layout is built in onCreate; on older versions onStart adds it
 * once below a header, guided by the static layoutPending flag. Setup reads the music volume on
 * entry, loads the stored speech volume and applies it to both the seek bar and the music stream,
 * and seek-bar touches keep writing it. onResume builds a new TtsHelper and fills in engine
 * details and onPause releases it, while saving writes the volume to preferences. Helpers for
 * switching Bluetooth SCO and refreshing the home-screen widgets sit alongside.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Screen for the speech volume and TTS engine info. The seek bar changes the music stream live, so
 * the exits through home, back, save and finish put back the music volume read on entry.
 */
public class SpeeakSetting extends Activity implements View.OnTouchListener {
	private TtsHelper ttsHelper = null;
	private AudioManager audioManager;
	/**
	 * savedStreamVolume is the music volume when the screen opened; speechVolume is the chosen
	 * speech level, 6 unless a saved value exists.
	 */
	int savedStreamVolume, maxVolume, voiceVolume = 0, voiceMaxVolume = 0,
			speechVolume = 6;

	int headerHeight = 10;
	boolean numberEnabled, contactEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to apply.
		if (Build.VERSION.SDK_INT < 11)
			setTheme(android.R.style.Theme_Black);

		super.onCreate(savedInstanceState);
		// Older versions show only the header layout here; the settings view is added later in
		// onStart.
		if (Build.VERSION.SDK_INT < 11) {
			setContentView(R.layout.actionlaoyouts);
		} else {
			setContentView(R.layout.setting_speak);
			((SeekBar) findViewById(R.id.seekBar1)).setOnTouchListener(this); // seek
																				// bar
																				// mod
																				// on
																				// change

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// readVolumes must run before setMax, since it fills maxVolume, and loadSettings
			// before applyVolume, which uses speechVolume.
			readVolumes();
			((SeekBar) findViewById(R.id.seekBar1)).setMax(maxVolume);
			loadSettings(this);
			applyVolume();

		}

	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	protected void onStart() {
		super.onStart();

		if (Build.VERSION.SDK_INT > 10) {

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionlaoyouts);
			// 70 dp in pixels, e.g. 140 px at a density of 2.
			int requiredHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
							.getDisplayMetrics());

			// set the action bar height through its hidden field
			ViewGroup v = (ViewGroup) (getWindow().getDecorView()
					.findViewById(getResources().getIdentifier("action_bar",
							"id", "android")));

			// The height is written into a field of the action bar's superclass by reflection; if
			// the field is missing or inaccessible, the default height stays.
			try {
				Field setHeight = v.getClass().getSuperclass()
						.getDeclaredField("mContentHeight");
				setHeight.setAccessible(true);
				setHeight.set(v, requiredHeight);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
		} else {

			// onStart runs on each return to the screen, so the flag lets the settings view be
			// added only once until onDestroy resets it.
			if (layoutPending == true) {
				layoutPending = false;
				RelativeLayout ll = new RelativeLayout(this);

				ll.layout(0, 0, 0, 0);

				try {
					TextView headerText = (TextView) findViewById(R.id.textheigth);
					headerText.measure(0, 0);
					// The measured header height plus 10 px becomes the top margin, so the
					// settings view sits below the header; 10 is kept if measuring fails.
					headerHeight = headerText.getMeasuredHeight() + 10;
				} catch (Exception ex) {
				}

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp.setMargins(0, headerHeight, 0, 0);

				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.setting_speak, null);

				ll.addView(view, lp);

				this.addContentView(ll, lp);
				((SeekBar) findViewById(R.id.seekBar1)).setOnTouchListener(this); // add
																					// touch
																					// listener

				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				readVolumes();
				((SeekBar) findViewById(R.id.seekBar1)).setMax(maxVolume);
				loadSettings(this);
				applyVolume();

			}

		}

	}

	public static boolean layoutPending = true;

	@SuppressWarnings("deprecation")
	public void applyVolume() {
		try {
			((SeekBar) findViewById(R.id.seekBar1)).setMax(maxVolume);
			((SeekBar) findViewById(R.id.seekBar1)).setProgress(speechVolume);
			((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.setStreamVolume(AudioManager.STREAM_MUSIC, speechVolume,
							AudioManager.FLAG_PLAY_SOUND);
		} catch (Exception ex) {
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The seek bar takes the touch first, so the progress read below is the one it now shows.
		v.onTouchEvent(event);
		switch (v.getId()) {
		case R.id.seekBar1:
			// Any down, move or up action reads the new progress and applies it at once, so
			// dragging changes the volume live.
			if (event.getAction() == MotionEvent.ACTION_MOVE
					| event.getAction() == MotionEvent.ACTION_DOWN
					| event.getAction() == MotionEvent.ACTION_UP) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				speechVolume = ((SeekBar) findViewById(R.id.seekBar1))
						.getProgress();
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						speechVolume,
						AudioManager.FLAG_PLAY_SOUND);
			}
			break;

		}
		// The seek bar has handled the touch above, so it is consumed here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {

		// The home button restores the entry music volume before closing, like the other exits.
		case android.R.id.home:
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedStreamVolume,
					AudioManager.FLAG_PLAY_SOUND);
			finish();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {

			// Any earlier helper is released before a new one is made, so only one is held at a
			// time.
			try {
				if (ttsHelper != null)
					ttsHelper.release();
				ttsHelper = null;
				ttsHelper = new TtsHelper(this);
			} catch (Exception ex) {
			}

			((TextView) findViewById(R.id.textTTS1)).setText(getTtsEngineName());
			((TextView) findViewById(R.id.textTTS2))
					.setText(String.valueOf(getTtsRate()));
			((TextView) findViewById(R.id.textTTS3))
					.setText(TtsHelper.languageName);
			// Reapplies the speech volume each time the screen resumes.
			applyVolume();
		} catch (Exception ex) {
			// TTS is not installed
			Toast toastInfo = Toast.makeText(getApplicationContext(),
					"Install TTS", Toast.LENGTH_LONG);
			toastInfo.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the next instance of this screen on older versions build its layout again.
		layoutPending = true;
		TtsHelper.stop();
	}

	@Override
	protected void onPause() {
		try {
			// Releases the TTS helper while the screen is hidden; onResume creates a new one.
			if (ttsHelper != null)
				ttsHelper.release();
			ttsHelper = null;
		} catch (Exception ex) {
		}
		super.onPause();
		
	}

	/**
	 * numberEnabled and contactEnabled are saved with the values loaded earlier, as nothing on
	 * this screen changes them.
	 */
	public void onSave(View v) {

		saveSettings(this);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				savedStreamVolume, AudioManager.FLAG_PLAY_SOUND);
		finish();
	}

	public void onfinish(View v) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				savedStreamVolume, AudioManager.FLAG_PLAY_SOUND);

		finish();
	}

	// The system back key leaves as onfinish does, putting back the music volume.
	@Override
	public void onBackPressed() {
		onfinish(null);
	}

	/**
	 * Over ten seconds, calls startBluetoothSco about once a second.
	 */
	private CountDownTimer scoTimer = new CountDownTimer(10000, 1000) {
		public void onTick(long millisUntilFinished) {
			audioManager.startBluetoothSco();
		}

		public void onFinish() {

		}
	};

	@SuppressLint("NewApi")
	public void setBluetoothSco(Context appContext, boolean onOff) {
		ComponentName thisWidget = new ComponentName(appContext,
				InfoWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(appContext);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		int numInstances = allWidgetIds.length;
		RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(),
				R.layout.widgetmain);

		for (int g = 0; g < numInstances; g++) {
			try {
				int appWidgetId = allWidgetIds[g];

				if (onOff) {
					if (Build.VERSION.SDK_INT >= 11) {
						AudioManager audio = (AudioManager) appContext
								.getSystemService(Context.AUDIO_SERVICE);
						audio.setBluetoothScoOn(true);
						audio.startBluetoothSco();
						audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
					} else {
						audioManager.setMode(AudioManager.MODE_IN_CALL);
						audioManager.setBluetoothScoOn(true);
						scoTimer.start();
					}
				} else {
					if (Build.VERSION.SDK_INT >= 11) {
						AudioManager audio = (AudioManager) appContext
								.getSystemService(Context.AUDIO_SERVICE);
						audio.setBluetoothScoOn(false);
						audio.stopBluetoothSco();
						audio.setMode(AudioManager.MODE_NORMAL);
					} else {
						scoTimer.cancel();
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						audioManager.setMode(AudioManager.MODE_NORMAL);
					}
				}

				// remoteViews holds only the base layout, so each widget is reset to it before
				// updateWidgets draws the actual state.
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} catch (Exception ex) {
			}
		}
		// force widgets update for actual state in screen icons
		InfoWidget.updateWidgets(appContext);
	}

	@SuppressWarnings("deprecation")
	public void refreshWidgets(Context appContext) {
		ComponentName thisWidget = new ComponentName(appContext,
				InfoWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(appContext);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		int numInstances = allWidgetIds.length;
		RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(),
				R.layout.widgetmain);

		for (int g = 0; g < numInstances; g++) {
			try {
				int appWidgetId = allWidgetIds[g];
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} catch (Exception ex) {
			}
		}

		// force widgets update for actual state in screen icons
		InfoWidget.updateWidgets(appContext);
	}

	/**
	 * Fills savedStreamVolume and maxVolume for the music stream and the current and maximum
	 * volume of stream 6.
	 */
	public void readVolumes() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// stream 6 is the bluetooth SCO stream
		voiceVolume = audioManager
				.getStreamVolume(6);
		voiceMaxVolume = audioManager
				.getStreamMaxVolume(6);
	}

	@SuppressWarnings("deprecation")
	private String getTtsEngineName() {
		String engName = " ";
		try {
			String synth = Settings.Secure.getString(
					getContentResolver(), "tts_default_synth");
			if (synth == null) {
				return "unknown";
			}
			PackageManager pm = getApplicationContext().getPackageManager();

			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(synth, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			engName = (String) (appInfo != null ? pm
					.getApplicationLabel(appInfo) : "(unknown)");
		} catch (Exception ex) {
		}
		return engName;
	}

	/**
	 * Returns 0 when the setting is unset or cannot be read.
	 */
	private int getTtsRate() {
		int rate = 0;
		try {
			rate = Settings.Secure.getInt(
					getContentResolver(), "tts_default_rate");
		} catch (Exception ex) {
		}
		return rate;
	}

	protected void saveSettings(Context appContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("headset_tts_number", numberEnabled);
		editor.putBoolean("headset_tts_contact", contactEnabled);
		editor.putInt("volumSpeech", speechVolume);

		editor.commit();

	}

	/**
	 * Defaults are false for both flags and 6 for the speech volume.
	 */
	private void loadSettings(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		numberEnabled = prefs.getBoolean("headset_tts_number", false);
		contactEnabled = prefs.getBoolean("headset_tts_contact", false);
		speechVolume = prefs.getInt("volumSpeech", 6);
	}

	public void onClick__btn_settingSpeakSkreen(View vi) {
		String txSp;
		// Any exception here is ignored, so the button does nothing rather than ending the
		// activity.
		try {
			switch (vi.getId()) {

			case R.id.btn_say_settingsp:
				txSp = ((EditText) findViewById(R.id.text_settingsp)).getText()
						.toString();

				// Speaks the typed text at the current music volume, then refreshes the language
				// shown, which the helper may have updated.
				ttsHelper.speak(txSp);
				((TextView) findViewById(R.id.textTTS3))
						.setText(TtsHelper.languageName);
				break;

			case R.id.btn_setting:
				final Intent intent = new Intent();
				// Opens the system TTS settings screen through this action string.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}

		} catch (Exception x) {
		}
	}

	public void onEdit(View vi) {

		((EditText) findViewById(R.id.text_settingsp)).setFocusable(true);
		((EditText) findViewById(R.id.text_settingsp))
				.setFocusableInTouchMode(true);

	}

	/**
	 * Opens a TTS engine's store listing; startActivity throws if no app can handle the market
	 * URI.
	 */
	public void onInstallGoogleTTS(View vi) {
		Intent goToMarket = null;
		goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=com.google.android.tts"));

		startActivity(goToMarket);

	}
	
	/**
	 * Same as onInstallGoogleTTS for another engine's listing.
	 */
	public void onInstalleSpeak(View vi) {
		Intent goToMarket = null;
		goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=es.codefactory.vocalizertts"));

		startActivity(goToMarket);

	}
	
	/**
	 * Same as onInstallGoogleTTS for a language pack listing.
	 */
	public void onInstallesVox(View vi) {
		Intent goToMarket = null;
		goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=com.svox.classic.langpack.rus_rus_fem_trial"));

		startActivity(goToMarket);

	}

}
