/*
 * Opens each settings screen under Robolectric, works its widgets by clicks, touches, selections
 * and text, and checks the results in three places. Those are the shared preferences the call
 * receiver reads, the shadow audio service's stream volumes, mode and SCO flag, and the activities
 * or services the screen starts. The music stream is set to 9 before each test, so a live preview
 * level can be told apart from the level put back on save or back.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.clickText;
import static mag.com.control.headsetanswer.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screens: headset, speech, TTS engine, announcement texts, quiet hours, overlay position. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private final SharedPreferences prefs = TestSupport.prefs();
	private final AudioManager audio = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);

	@Before
	public void setUp() {
		TestSupport.resetStatics();
		// 9 is the level the screens must put back after a preview.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
	}

	@After
	public void tearDown() {
		// languageName is static and set by one test, so it is cleared after every test.
		TtsHelper.languageName = "";
	}

	@Test
	public void headsetSeekBarsSetVolumesSaveKeepsSpeechAndTestTonePlays() throws Exception {
		// The host has no stream 6; give it one (volume 2 of 7) so the screen can read and set it.
		Map<Integer, Object> streams = ReflectionHelpers.getField(Shadow.extract(audio), "streamStatus");
		ClassParameter<Integer> min = ClassParameter.from(int.class, 0), cur = ClassParameter.from(int.class, 2);
		streams.put(6, ReflectionHelpers.callConstructor(
				Class.forName("org.robolectric.shadows.ShadowAudioManager$AudioStream"), min, cur,
				ClassParameter.from(int.class, 7), min));
		// Media info for the default ringtone lets the shadow player prepare and play it for 1000
		// ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainHeadset screen = Robolectric.buildActivity(MainHeadset.class).setup().get();
		SeekBar speech = screen.findViewById(R.id.seekBar1), call = screen.findViewById(R.id.seekBar2);
		// The call bar's maximum comes from stream 6's maximum, 7.
		assertEquals(7, call.getMax());
		speech.setProgress(4);
		// Each new position is followed by a touch on the bar, as a user's drag would be.
		touchDown(speech);
		call.setProgress(5);
		touchDown(call);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, audio.getStreamVolume(6));
		// A tap at the end of a bar takes it and its stream to the top.
		tapEnd(speech);
		tapEnd(call);
		assertEquals(speech.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(7, audio.getStreamVolume(6));

		clickText(screen, R.string.lbl_test_headset);
		MediaPlayer first = screen.testPlayer;
		// A second press ends the first player and starts a new one, so only one tone plays at a
		// time.
		clickText(screen, R.string.lbl_test_headset);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(screen.testPlayer.isPlaying());

		// Save stores the speech level and puts the music stream back to 9, the level from before
		// the screen.
		clickText(screen, R.string.lbl_save);
		assertEquals(speech.getMax(), prefs.getInt("volumSpeech", -1));
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void headsetBluetoothToggleRoutesScoOnlyWhenHeadsetStatusIsSet() {
		MainHeadset screen = Robolectric.buildActivity(MainHeadset.class).setup().get();
		ToggleButton toggle = screen.findViewById(R.id.toggleButton2);
		// Without headset_status the toggle does not stay on, the mode stays normal and SCO stays
		// off.
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isBluetoothScoOn());

		// With headset_status set, on gives in-communication mode with SCO, and off undoes both.
		prefs.edit().putBoolean("headset_status", true).commit();
		toggle.performClick();
		assertTrue(toggle.isChecked());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertTrue(audio.isBluetoothScoOn());
		toggle.performClick();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isBluetoothScoOn());
	}

	@Test
	public void speechScreenKeepsModeAndSwitchesAndOpensContactChoice() {
		MainTTS screen = Robolectric.buildActivity(MainTTS.class).setup().get();
		// The inCall radio stores mode 1, and the info button then opens contact choice.
		screen.findViewById(R.id.radioButton_inCall).performClick();
		assertEquals(1, prefs.getInt("speeakEnabl", -1));
		screen.findViewById(R.id.btninfonum).performClick();
		assertEquals(Select_contact.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// offLocat stores mode 0 and disables the info button.
		screen.findViewById(R.id.radioButton_offLocat).performClick();
		assertEquals(0, prefs.getInt("speeakEnabl", -1));
		assertFalse(screen.findViewById(R.id.btninfonum).isEnabled());

		// Each box is stored at once, flipping its default.
		screen.findViewById(R.id.checkSpeakSMS).performClick();
		screen.findViewById(R.id.checkBOnlyHead).performClick();
		screen.findViewById(R.id.checkBoxspeakPhone).performClick();
		assertFalse(prefs.getBoolean("smsSpeak", true));
		assertTrue(prefs.getBoolean("smsonlyhead", false));
		assertFalse(prefs.getBoolean("speakPhone", true));
		assertEquals(View.GONE, screen.findViewById(R.id.layoutspeech).getVisibility());
	}

	@Test
	public void speechModeTwoNeedsInfoNumberApp() {
		prefs.edit().putInt("speeakEnabl", 1).commit();
		MainTTS screen = Robolectric.buildActivity(MainTTS.class).setup().get();
		// Without the companion package installed, mode 2 opens its store page and falls back to
		// mode 0.
		screen.findViewById(R.id.radioButton_onConnect).performClick();
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals("market://details?id=mag.com.infotel", market.getDataString());
		assertEquals(0, prefs.getInt("speeakEnabl", -1));

		// Once that package is installed, the same radio stores 2 and the info button opens
		// Select_infonumber instead of Select_contact.
		PackageInfo infotel = new PackageInfo();
		infotel.packageName = "mag.com.infotel";
		shadowOf(screen.getPackageManager()).installPackage(infotel);
		screen.findViewById(R.id.radioButton_onConnect).performClick();
		assertEquals(2, prefs.getInt("speeakEnabl", -1));
		screen.findViewById(R.id.btninfonum).performClick();
		assertEquals(Select_infonumber.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ttsSettingShowsEngineInfoSaysTextAndKeepsVolume() {
		Settings.Secure.putInt(TestSupport.app().getContentResolver(), "tts_default_rate", 150);
		TtsHelper.languageName = "Русский";
		SpeeakSetting screen = Robolectric.buildActivity(SpeeakSetting.class).setup().get();
		// The first field reads unknown, the second the rate from secure settings, the third the
		// static language name.
		assertEquals("unknown", text(screen, R.id.textTTS1));
		assertEquals("150", text(screen, R.id.textTTS2));
		assertEquals("Русский", text(screen, R.id.textTTS3));

		((EditText) screen.findViewById(R.id.text_settingsp)).setText("Проверка связи");
		screen.findViewById(R.id.btn_say_settingsp).performClick();
		// The text goes to the newest TextToSpeech instance as it was typed.
		assertEquals("Проверка связи", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		SeekBar volume = screen.findViewById(R.id.seekBar1);
		volume.setProgress(4);
		touchDown(volume);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Save stores 4 but puts the stream back to 9.
		clickText(screen, R.string.lbl_save);
		assertEquals(4, prefs.getInt("volumSpeech", -1));
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back puts back the level from before the screen (9) and does not store the new position.
		SpeeakSetting again = Robolectric.buildActivity(SpeeakSetting.class).setup().get();
		volume = again.findViewById(R.id.seekBar1);
		volume.setProgress(2);
		touchDown(volume);
		clickText(again, R.string.lbl_back);
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, prefs.getInt("volumSpeech", -1));

		// A tap at the end of the bar is what the stream plays and save keeps.
		SpeeakSetting third = Robolectric.buildActivity(SpeeakSetting.class).setup().get();
		volume = third.findViewById(R.id.seekBar1);
		tapEnd(volume);
		assertEquals(volume.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		clickText(third, R.string.lbl_save);
		assertEquals(volume.getMax(), prefs.getInt("volumSpeech", -1));
	}

	@Test
	public void smsAnnouncementKeepsIntroAndChoicesOnDestroy() {
		// The intro field defaults to the speak16 string; the values are checked only after
		// destroy.
		ActivityController<SelectSMS> controller = Robolectric.buildActivity(SelectSMS.class).setup();
		SelectSMS screen = controller.get();
		assertEquals(screen.getString(R.string.speak16), text(screen, R.id.editTextsms));
		((EditText) screen.findViewById(R.id.editTextsms)).setText("Новое сообщение");
		screen.findViewById(R.id.checkBoxsmsnum).performClick();
		// pause, stop, destroy in the order the system would use.
		controller.pause().stop().destroy();
		assertEquals("Новое сообщение", prefs.getString("speak_startSMS", null));
		assertFalse(prefs.getBoolean("smsnumber", true));
		// smsbody reads as stored true without being touched.
		assertTrue(prefs.getBoolean("smsbody", false));
	}

	@Test
	public void contactAndInfoNumberChoicesAreKeptUnderTheReceiversKeys() {
		// Select_contact has eight slots and Select_infonumber nine, each under its own key prefix
		// and intro key, the ones CallTest sets.
		Spinner spinner = choose(Select_contact.class, "int_speakcont", 8, "speak_startcont");
		int[] slotNames = { R.string.speak9, R.string.speak12, R.string.speak48, R.string.speak11, R.string.speak10 };
		for (int slot = 2; slot <= 6; slot++) {
			// The stored value is the spinner position, so entries 2 to 6 must carry these labels
			// in this order.
			assertEquals(spinner.getContext().getString(slotNames[slot - 2]), spinner.getItemAtPosition(slot));
		}
		choose(Select_infonumber.class, "int_speak", 9, "speak_start");
	}

	/** Opens the screen with slot 1 stored, picks slot `last`, edits the intro and checks the stored keys. */
	private <T extends Activity> Spinner choose(Class<T> type, String key, int last, String introKey) {
		// Slot 1 stored as 3 must show as selected on open and survive the session unchanged.
		prefs.edit().putInt(key + 1, 3).commit();
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		T screen = controller.get();
		assertEquals(3, ((Spinner) screen.findViewById(R.id.spin1)).getSelectedItemPosition());
		// The last spinner is found by resource name, spin plus the slot count.
		Spinner spinner = screen.findViewById(screen.getResources().getIdentifier("spin" + last, "id", screen.getPackageName()));
		spinner.setSelection(5);
		// The selection listener is called through the looper, so it is idled before the stored
		// value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs.getInt(key + last, -1));
		((EditText) screen.findViewById(R.id.editTextcell)).setText("Звонит " + key);
		// The intro is checked after destroy, when the screen is expected to have written it.
		controller.pause().stop().destroy();
		assertEquals("Звонит " + key, prefs.getString(introKey, null));
		assertEquals(3, prefs.getInt(key + 1, -1));
		return spinner;
	}

	@Test
	public void quietHoursAndWindowChoicesAreSaved() {
		TimeSelect screen = Robolectric.buildActivity(TimeSelect.class).setup().get();
		setTime(screen, R.id.textstartime, 22, 30);
		setTime(screen, R.id.TextstopTime, 7, 5);
		// Times show zero-padded, so 7:05 reads 07:05.
		assertEquals("22:30", text(screen, R.id.textstartime));
		assertEquals("07:05", text(screen, R.id.TextstopTime));
		screen.findViewById(R.id.checkBoxSMS).performClick();
		screen.findViewById(R.id.checkBoxInCall).performClick();
		assertFalse(prefs.getBoolean("chSMS", true));
		assertTrue(prefs.getBoolean("chInCall", false));
		((CheckBox) screen.findViewById(R.id.checkBoxnight)).setChecked(true);
		// Save writes hour and minute of both ends under separate keys; hourstart and hourstop are
		// the ones CallTest's window sets.
		screen.findViewById(R.id.save).performClick();
		assertEquals(22, prefs.getInt("hourstart", -1));
		assertEquals(30, prefs.getInt("minutestart", -1));
		assertEquals(7, prefs.getInt("hourstop", -1));
		assertEquals(5, prefs.getInt("minutestop", -1));
		assertTrue(prefs.getBoolean("night", false));
	}

	@Test
	public void overlayPositionFollowsTouchAndIsSavedOnFinish() {
		ActivityController<WinPosicTest> controller = Robolectric.buildActivity(WinPosicTest.class).setup();
		WinPosicTest screen = controller.get();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Placed relative to the screen centre with a 10 px offset: x = 100 - W/2 + 10, e.g. -50
		// on a 320-wide display.
		int x = 100 - screen.getResources().getDisplayMetrics().widthPixels / 2 + 10;
		int y = 50 - screen.getResources().getDisplayMetrics().heightPixels / 2 + 10;
		assertEquals(x, ((WindowManager.LayoutParams) screen.overlayView.getLayoutParams()).x);
		// Left and come back to: the overlay is there again and follows the touch.
		controller.pause().resume();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
		// A touch 100 px further right moves the overlay the same 100 px.
		x += 100;
		assertEquals(x, ((WindowManager.LayoutParams) screen.overlayView.getLayoutParams()).x);
		// finish saves the last position; y is unchanged, since both touches were at y 50.
		screen.finish();
		assertEquals(x, prefs.getInt("spintXPosition", 0));
		assertEquals(y, prefs.getInt("spintYPosition", 0));
	}

	private static void setTime(Activity screen, int field, int hour, int minute) {
		screen.findViewById(field).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker is found by type inside the dialog's decor view.
		TimePicker picker = (TimePicker) find(dialog.getWindow().getDecorView(), v -> v instanceof TimePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work runs through the looper, so it is idled before the fields are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void touchDown(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** A tap (down, then up) at the right end of the view. */
	private static void tapEnd(View view) {
		// One pixel inside the right edge, so the position maps to the bar's maximum.
		float x = view.getWidth() - 1, y = view.getHeight() / 2f;
		// A zero width would mean the view was never laid out, and the tap would land at its
		// start.
		assertTrue(x > 0);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
