/*
 * Answers a ringing call by sending one headset-hook press through the audio service as a pair of
 * media key events, then finishes at once. All the work happens in onCreate, so the activity never
 * waits for input or keeps any state between starts.
 */
package mag.com.control.headsetanswer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Started by PhoneStateBroadcastReceiver.answerCall on API 21 and 22: presses the headset hook,
 * down then up, and closes.
 */
public class AcceptCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Down must go out before up so that the pair reads as one complete press of the hook key.
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		// Finishing inside onCreate means the screen is never left open; the activity exists only
		// to send the key pair.
		finish();
	}
}
