/*
 * Speaks a text string through text-to-speech from an Android service, optionally showing a small
 * system overlay window, while the phone's audio settings are changed for the speech and put back
 * afterwards. onStartCommand loads preferences, reads the text and volume from the intent, decides
 * whether to show the overlay, and passes speaking to a background SpeakTask, which the static
 * speakReady flag limits to one thread at a time. The task waits for the TTS helper to be ready,
 * records the ringer mode and music volume in preferences, raises music volume, silences ringing,
 * speaks, restores audio, then either loops a ringtone or schedules a DelayedCallTask. Public
 * static flags such as stopRequested and stopRingtone are polled by these threads while they run.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class SpeachNum extends Service {

	public static boolean inCall = false;
	public static boolean wiredHeadset = false;
	private TtsHelper ttsHelper;
	/**
	 * Only matters together with useDefaultRing: when both are true the ringtone loop plays after
	 * speech; every other combination schedules a DelayedCallTask instead.
	 */
	public static boolean ringAfterSpeech = false;
	private String speechText = "";
	private int speechVolume = 0;
	private int overlayX = 0;
	private int overlayY = 0;
	private static View overlayView = null;
	private static WindowManager windowManager = null;
	/**
	 * Cleared by startSpeaking before a SpeakTask thread starts and set again at each exit of
	 * SpeakTask.run, so while false further startSpeaking calls do nothing.
	 */
	public static boolean speakReady = true;
	/**
	 * Counts sleep intervals of the current wait loop: 600 ms steps while waiting for TTS to be
	 * ready, about 100 ms steps while waiting for speech to finish.
	 */
	static int waitTicks = 0;
	public static boolean stopRequested = false;
	public boolean firstSpeak = true;
	/**
	 * -5 means no music volume has been captured yet; onmclick, the overlay long click and
	 * onStartCommand only restore the volume when it differs.
	 */
	public int savedVolume = -5;

	private static AudioManager audioManager;
	public static boolean overlayShown = false;
	private static LayoutInflater layoutInflater;
	public static boolean stopRingtone = false;
	int overlayWidth;
	private WindowManager.LayoutParams overlayParams = null;
	boolean useDefaultRing = false;
	/**
	 * Read from the repitSpeak preference; 2 and 3 repeat the text, and the value also multiplies
	 * the speech timeout.
	 */
	private int repeatCount = 1;

	/**
	 * Runs on its own thread; the constructor records the ringer mode right away on the calling
	 * thread, so the static audioManager must already be set by onStartCommand.
	 */
	class SpeakTask implements Runnable {

		String speechText = " ";
		int speakVolume = 6;
		Context appContext;

		public SpeakTask(Context appContext, String speechTxt, int volume) {
			saveRingerMode(appContext);
			this.appContext = appContext.getApplicationContext();
			speechText = speechTxt;
			speakVolume = volume;
		}

		private void saveRingerMode(Context appContext) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					appContext).edit();
			editor.putInt("ringmode", audioManager.getRingerMode());
			editor.commit();
		}

		protected void saveVolume(Context appContext) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("def_volum", savedVolume);
			editor.commit();
		}

		@SuppressLint("NewApi")
		public void setSilentMode(Context appContext) {
			// API 20 and above gets vibrate and API 23 and above also an alarms-only interruption
			// filter; only below API 20 is the ringer set fully silent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				SpeachNum.audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			}
			if (Build.VERSION.SDK_INT >= 23) {
				NotificationManager notificationManager = (NotificationManager) SpeachNum.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager
						.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}

		}

		public void run() {

			// Raises this thread's priority to the audio level so polling and speech start are not
			// delayed by other work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			ttsHelper = new TtsHelper(appContext);
			SpeachNum.waitTicks = 0;
			// No audio setting has been changed yet, so the exits in this loop only stop TTS and
			// hand over to DelayedCallTask. Every exit stops the service and reopens speakReady.
			while (TtsHelper.ready != true) {
				try {
					Thread.sleep(600);
					SpeachNum.waitTicks++;
					// 20 ticks of 600 ms gives the 12 seconds mentioned.
					if (SpeachNum.waitTicks >= 20) // wait max 12 sec for TTS
													// check
					{
						TtsHelper.stop();
						if (DelayedCallTask.taskIdle == true) {
							new DelayedCallTask(appContext, 800, 1); // make delayed call
						}
						SpeachNum.this.stopSelf();
						SpeachNum.speakReady = true;
						return;
					}
				} catch (InterruptedException ex) // exit done if interrupted
				{
					// Marks the task idle first, so the delayed call is made even if another one
					// was pending.
					DelayedCallTask.taskIdle = true; // make delayed call
					new DelayedCallTask(appContext, 800, 1);
					SpeachNum.this.stopSelf();
					SpeachNum.speakReady = true;
					return;
				}
			}
			if (firstSpeak) // execute only first speak
			{
				firstSpeak = false;
				// do not continue if ring mode is not normal
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					SpeachNum.this.stopSelf();
					SpeachNum.speakReady = true;
					return;
				}
				// The current music volume is kept in savedVolume and in the def_volum preference,
				// so every later exit can put it back.
				savedVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				saveVolume(appContext);
				// speakVolume comes from the Volumtext intent extra and is set on the music
				// stream, which is the one the TTS output uses here.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						speakVolume, AudioManager.FLAG_PLAY_SOUND);
				setSilentMode(appContext);

				// For example, text "123" becomes "123. . 123" for two repeats and "123. . 123. .
				// 123" for three; other counts leave it as is.
				if (repeatCount == 2) { // two repeating
					speechText = speechText + ". . " + speechText;
				}
				if (repeatCount == 3) { // three repeating
					speechText = speechText + ". . " + speechText + ". . "
							+ speechText;
				}

				SpeachNum.overlayShown = true;
				Log.i("DEBUG", "run_tts.SpeakText(strnum)");
				ttsHelper.speak(speechText);

				// Every exit below returns the audio mode to normal under the same wiredHeadset
				// condition.
				if (wiredHeadset)
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				SpeachNum.waitTicks = 0;
				// Polls the helper's done flag; a stopRequested set elsewhere forces done and
				// stops TTS, ending the loop on the next check.
				while (TtsHelper.done != true) {
					if (SpeachNum.stopRequested) {
						TtsHelper.done = true;
						SpeachNum.stopRequested = false;
						TtsHelper.stop();
						Log.v("Infonumber", "stopSpeech -Speechnum322 ");
					}
					try {
						Thread.sleep(100);
						Thread.yield();
						SpeachNum.waitTicks++;
						// Timeout is 320 ticks per repeat, e.g. repeatCount 2 allows 640 ticks,
						// roughly 64 seconds; done is set so the loop ends and the common restore
						// below runs as well.
						if (SpeachNum.waitTicks >= 320 * repeatCount) {
							TtsHelper.done = true;
							TtsHelper.stop();

							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							if (wiredHeadset)
								audioManager
										.setMode(AudioManager.MODE_NORMAL);
							audioManager.requestAudioFocus(null,
									AudioManager.STREAM_RING,
									AudioManager.AUDIOFOCUS_GAIN);
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, savedVolume,
									AudioManager.FLAG_PLAY_SOUND);

							if (DelayedCallTask.taskIdle == true) {
								// Unlike the other paths, this schedules the delayed call with
								// 3000 ms and a second argument of 0.
								new DelayedCallTask(appContext, 3000, 0);
							}
							SpeachNum.this.stopSelf();
						}
					} catch (InterruptedException ex) {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						if (wiredHeadset)
							audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								savedVolume,
								AudioManager.FLAG_PLAY_SOUND);
						TtsHelper.stop();
						DelayedCallTask.taskIdle = true;
						new DelayedCallTask(appContext, 800, 0);
						SpeachNum.this.stopSelf();
					}
				}
				// Common restore after speech: normal ringer, normal mode with a wired headset,
				// ring-stream audio focus, and the captured music volume.
				TtsHelper.stop();
				Log.v("Infonumber", "stopSpeech -run_tts!=null ");

				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				if (wiredHeadset)
					audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.requestAudioFocus(null,
						AudioManager.STREAM_RING,
						AudioManager.AUDIOFOCUS_GAIN);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						savedVolume,
						AudioManager.FLAG_PLAY_SOUND);

				if (SpeachNum.ringAfterSpeech == true) {
					if (useDefaultRing == true) {
						playRingtone(appContext);
					} else {
						if (DelayedCallTask.taskIdle == true) {
							new DelayedCallTask(appContext, 800, 1); // make
																		// delayed
																		// call
						}
					}
				} else {
					if (DelayedCallTask.taskIdle == true) {
						new DelayedCallTask(appContext, 800, 1); // make
																	// delayed
																	// call
					}
				}

			}

			// Also reached when firstSpeak was already false, in which case nothing was spoken and
			// the service just stops.
			SpeachNum.this.stopSelf();
			SpeachNum.speakReady = true;

		}
	}

	/**
	 * Plays the ringtone on a separate thread so SpeakTask can finish; any exception while
	 * creating or starting it is ignored.
	 */
	private void playRingtone(Context appContext) {

		try {
			Thread ringThread;
			final RingtonePlayer ringtonePlayer = new RingtonePlayer(appContext);
			ringThread = new Thread(ringtonePlayer);
			ringThread.start();

		} catch (Exception err) {
		}
	}

	class RingtonePlayer implements Runnable {

		Ringtone ringtone;
		Uri ringtoneUri;
		Context appContext;

		/**
		 * Uses the ringtone URI stored in PhoneStateBroadcastReceiver.contactRingtone when it is
		 * non-empty, otherwise the device's default ringtone; getRingtone may still return null,
		 * which run checks.
		 */
		public RingtonePlayer(Context context) { 
			appContext = context.getApplicationContext();

			if (PhoneStateBroadcastReceiver.contactRingtone != null) {
				if (PhoneStateBroadcastReceiver.contactRingtone.equals("")) {
					ringtoneUri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					ringtone = RingtoneManager.getRingtone(context,
							ringtoneUri);

				} else {
					ringtoneUri = Uri
							.parse(PhoneStateBroadcastReceiver.contactRingtone);
					ringtone = RingtoneManager.getRingtone(context,
							ringtoneUri);

				}

			} else {
				ringtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			}

		}

		@Override
		public void run() {

			if (ringtone != null) {
				// Replays up to 50 times, waiting at most 5 seconds per play in 100 ms steps;
				// stopRingtone stops the current play and the loop test then ends the rest.
				for (long loop = 0; loop < 50
						&& (SpeachNum.stopRingtone == false); loop++) {
					ringtone.play();
					long timeout = 5000;
					while (ringtone.isPlaying() && (timeout > 0)) {
						timeout -= 100;
						if (SpeachNum.stopRingtone) {
							ringtone.stop();
							break;
						}
						try {
							Thread.sleep(100);
						} catch (final InterruptedException e) {
						}
					}
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	private void showOverlay(String speechStr) {
		// A non-null windowManager means an overlay is attached, so any earlier one is removed
		// first and only one stays on screen.
		if (windowManager != null) {
			windowManager.removeView(overlayView);
			windowManager = null;
			overlayView = null;
		}

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = layoutInflater.inflate(R.layout.win_tts, null);

		View root = overlayView
				.findViewById(R.id.toast_layout_root);
		// A long press does what onmclick does, and also records the startSpeech flag in
		// preferences.
		root.setOnLongClickListener(new View.OnLongClickListener() {
			// long click on the overlay stops speech
			@Override
			public boolean onLongClick(View v) {
				TtsHelper.stop();
				if (savedVolume != -5) { // restore ring mode
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					if (wiredHeadset)
						audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume,
							AudioManager.FLAG_PLAY_SOUND);
					audioManager.requestAudioFocus(null,
							AudioManager.STREAM_RING,
							AudioManager.AUDIOFOCUS_GAIN);
				}
				if (firstSpeak) {
					firstSpeak = false;
					TtsHelper.stop();
				}
				markSpeechStarted(getApplication());

				if (DelayedCallTask.taskIdle) {
					new DelayedCallTask(getApplication(), 800, 1); // make
																// delayed
																// call
				}
				return true;
			}
		});

		try {
			overlayWidth = LayoutParams.WRAP_CONTENT;
			// A system error window type with flags that keep it from taking focus, let outside
			// touches pass, and show it over the lock screen while turning the screen on.
			overlayParams = new LayoutParams(overlayWidth,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_SYSTEM_ERROR,
					LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_NOT_TOUCH_MODAL
							| LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| LayoutParams.FLAG_TURN_SCREEN_ON
							| LayoutParams.FLAG_DISMISS_KEYGUARD,
					PixelFormat.TRANSLUCENT);
			// Position comes from the spintXPosition and spintYPosition preferences, 1800 when
			// unset.
			overlayParams.x = overlayX;
			overlayParams.y = overlayY;
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			windowManager.addView(overlayView, overlayParams);
			overlayShown = true;

		} catch (Exception ex) {
			// The view was not attached, so there is nothing for a later removeView.
			windowManager = null;
		}

	}

	/**
	 * Called on each onStartCommand with an intent, before any decision below, so preference
	 * changes take effect on the next start.
	 */
	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		overlayX = prefs.getInt("spintXPosition", 1800);
		overlayY = prefs.getInt("spintYPosition", 1800);
		checkSms = prefs.getBoolean("chSMS", true);
		checkInCall = prefs.getBoolean("chInCall", true);
		inCall = prefs.getBoolean("smsIncall", false);
		autoStartSpeech = prefs.getBoolean("startSpeech", false);
		useDefaultRing = prefs.getBoolean("defRing", false);
		// Values other than 2 or 3 behave as a single speaking, apart from scaling the timeout.
		repeatCount = prefs.getInt("repitSpeak", 1);
	}

	boolean checkSms, checkInCall;
	private boolean autoStartSpeech;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The overlay goes with the service.
		if (windowManager != null) {
			windowManager.removeView(overlayView);
			windowManager = null;
			overlayView = null;
		}

	}

	/**
	 * Runs the same show-and-speak decision as onStartCommand; the platform's default
	 * onStartCommand calls this method, so it runs again after the work there, where showOverlay
	 * replaces the first overlay and speakReady blocks a second speaking thread while the first
	 * runs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		// Non-short-circuit operators, with & binding before |: shown when (inCall and checkSms)
		// or (not inCall and checkInCall), e.g. inCall false and checkInCall true shows it.
		boolean showSpintxt = inCall & checkSms | !inCall & checkInCall;
		if (showSpintxt) {
			showOverlay(" ");

			if (autoStartSpeech) {
				clearSpeechFlags(this);
				startSpeaking(this, speechText, speechVolume);
			}
		} else if (autoStartSpeech) {
			clearSpeechFlags(this);
			startSpeaking(this, speechText, speechVolume);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {

		// A null intent skips settings, audio setup and speaking here, leaving earlier field
		// values in place.
		if (intent != null) {
			loadSettings();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			wiredHeadset = audioManager.isWiredHeadsetOn();
			// Speachtext and Volumtext are the intent extras the caller must supply; a missing
			// volume becomes 0.
			speechText = intent.getStringExtra("Speachtext");
			speechVolume = intent.getIntExtra("Volumtext", 0);

			// Without auto start nothing is spoken, so the ringer, mode and a captured music
			// volume are put back here.
			if (!autoStartSpeech) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				if (wiredHeadset)
					audioManager.setMode(AudioManager.MODE_NORMAL);
				if (savedVolume != -5)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							savedVolume,
							AudioManager.FLAG_PLAY_SOUND);
			}
			boolean showSpintxt = SpeachNum.inCall & checkSms
					| !SpeachNum.inCall & checkInCall;
			if (showSpintxt) {
				showOverlay(" ");

				if (autoStartSpeech) {
					clearSpeechFlags(this);
					startSpeaking(this, speechText, speechVolume);
				}
			} else if (autoStartSpeech) {
				clearSpeechFlags(this);
				startSpeaking(this, speechText, speechVolume);
			}
		}

		return super.onStartCommand(intent, flag, startId);
	}

	/**
	 * Stops speech and restores audio only when a music volume was captured, then schedules a
	 * delayed call if DelayedCallTask is idle.
	 */
	public void onmclick(View vi) {

		TtsHelper.stop();
		if (savedVolume != -5) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

			if (wiredHeadset)
				audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, AudioManager.FLAG_PLAY_SOUND);

			audioManager.requestAudioFocus(null, AudioManager.STREAM_RING,
					AudioManager.AUDIOFOCUS_GAIN);
		}

		if (firstSpeak) {
			firstSpeak = false;
			TtsHelper.stop();
		}

		if (DelayedCallTask.taskIdle) {
			new DelayedCallTask(this, 800, 1); // make
												// delayed
												// call
		}
	}

	protected void markSpeechStarted(Context appContext) { // shared_prefer:  puts flags about speeking
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("startSpeech", true);
		editor.commit();
	}

	/**
	 * Writing -5 to def_volum matches the sentinel used for savedVolume.
	 */
	protected void clearSpeechFlags(Context appContext) { // shared_prefer:  clear flags or speeking
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("startSpeech", false);
		editor.putInt("def_volum", -5);
		editor.commit();
	}

	// start speaking thread
	public void startSpeaking(Context appContext, String speechString,
			int speechVolume2) {

		if (speakReady) {
			speakReady = false;

			Thread speakThread = new Thread(new SpeakTask(this, speechString,
					speechVolume2));
			speakThread.setPriority(Thread.MAX_PRIORITY);
			speakThread.start();
		}
	}

}
