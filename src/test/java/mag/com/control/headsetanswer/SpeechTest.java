/*
 * Drives an incoming SMS through PhoneStateBroadcastReceiver and checks the SpeachNum start it
 * produces, or the lack of one, under each blocking setting. It then runs SpeachNum and
 * DelayedCallTask directly under Robolectric to check the overlay, speech, volume and ringer
 * handling. receiveSms builds a real SMS-DELIVER PDU, so the receiver parses the message as it
 * would a platform broadcast. Static flags are reset before each test. Speech and the delayed task
 * run on the app's own threads, so those checks poll with waitFor.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.waitFor;
import static mag.com.control.headsetanswer.TestSupport.app;
import static mag.com.control.headsetanswer.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.format.Time;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Speaking an incoming SMS, the speech service and the delayed call task. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	/**
	 * Kept in international form with a leading plus, which smsDeliverPdu strips before packing
	 * the digits.
	 */
	private static final String SENDER = "+79161234567";
	private AudioManager audio;

	@Before
	public void setUp() {
		// The app's static gates would otherwise carry over from an earlier test and could block
		// speech or the task.
		TestSupport.resetStatics();
		// Lets the receiver resolve a sender's number to a contact name through the contacts URIs.
		TestSupport.registerPhoneProviders();
		audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void smsIsHandedToSpeachNumWithIntroSenderAndBody() {
		TestSupport.addContact("Иван", SENDER, 2);
		prefs().edit().putInt("int_speak1", 6).putInt("int_speak2", 1).commit(); // as Select_infonumber saves name, then number

		Intent started = receiveSms();

		assertEquals(SpeachNum.class.getName(), started.getComponent().getClassName());
		// The expected text is the speak16 string, then " от. ", the name, ". ", the number, a dot
		// with two spaces, and the body.
		assertEquals(app().getString(R.string.speak16) + " от. Иван. " + SENDER + ".  Привет, мир",
				started.getStringExtra("Speachtext"));
		// A shorter international number keeps its contact's name too.
		TestSupport.addContact("Анна", "+7916123456", 2);
		assertEquals(app().getString(R.string.speak16) + " от. Анна. +7916123456.  Привет, мир",
				receiveSms("+7916123456").getStringExtra("Speachtext"));
	}

	@Test
	public void smsIsNotSpokenWhenOffInQuietHoursWithoutHeadsetOrOnVibrate() {
		// Each block ends by clearing the preferences, so the next condition is tested against
		// defaults alone.
		prefs().edit().putBoolean("smsSpeak", false).commit();
		assertNull(receiveSms());
		prefs().edit().clear().commit();

		// At 23:30 the clock falls inside 23:00–23:59 and inside the window that wraps past
		// midnight, but outside 07:00–22:00.
		pinClock(23, 30);
		assertNull(receiveSmsAtNight(23, 0, 23, 59));
		assertNull(receiveSmsAtNight(22, 0, 7, 0)); // wraps midnight
		assertNotNull(receiveSmsAtNight(7, 0, 22, 0));
		prefs().edit().clear().commit();

		// The headset_status preference stays false below, yet a wired headset on the AudioManager
		// alone lets speech through.
		prefs().edit().putBoolean("smsonlyhead", true).putBoolean("headset_status", false).commit();
		assertNull(receiveSms());
		audio.setWiredHeadsetOn(true);
		assertNotNull(receiveSms());

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertNull(receiveSms());
		// A refused SMS leaves the vibrate ringer as it found it.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void speachNumShowsOverlaySpeaksAtRequestedVolumeAndRestoresAudio() throws Exception {
		prefs().edit().putBoolean("startSpeech", true).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A low starting volume makes both the raise to the requested 9 and the later restore
		// visible.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Intent intent = new Intent(app(), SpeachNum.class).putExtra("Speachtext", "Привет").putExtra("Volumtext", 9);

		ServiceController<SpeachNum> controller = Robolectric.buildService(SpeachNum.class, intent).create().startCommand(0, 1);
		SpeachNum service = controller.get();

		WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadowWindows = Shadow.extract(windows);
		assertEquals(1, shadowWindows.getViews().size());
		assertNotNull(shadowWindows.getViews().get(0).findViewById(R.id.toast_layout_root));

		// The engine is created off the test thread, so the test waits for it and then fires
		// onInit itself to start speaking.
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		waitFor(() -> tts.getLastSpokenText() != null);
		assertEquals("Привет", tts.getLastSpokenText());
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// While speaking, the music stream takes the Volumtext value and the ringer is switched to
		// vibrate.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// Ending the utterance starts the restore; the test waits until the speech gate and the
		// delayed task are both free again.
		tts.getUtteranceProgressListener().onDone("END");
		waitFor(() -> SpeachNum.speakReady && DelayedCallTask.taskIdle);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// Destroying the service removes the overlay it added.
		assertEquals(0, shadowWindows.getViews().size());
	}

	@Test
	public void speechNotStartedOutsideNormalRingerReopensTheGateAndStops() throws Exception {
		prefs().edit().putBoolean("startSpeech", true).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Intent intent = new Intent(app(), SpeachNum.class).putExtra("Speachtext", "Привет");
		SpeachNum service = Robolectric.buildService(SpeachNum.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// With a non-normal ringer nothing is spoken, but speakReady must still be set true again,
		// or later messages would stay blocked.
		waitFor(() -> SpeachNum.speakReady);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void overlayFollowsTheWindowChoiceForSmsOrCall() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0); // no speech, so left as it is
		// With these choices and an empty intent, only smsIncall decides whether an overlay is
		// shown.
		prefs().edit().putBoolean("chSMS", false).putBoolean("chInCall", true).putBoolean("smsIncall", true).commit();
		assertEquals(0, overlaysAfterStart());
		prefs().edit().putBoolean("smsIncall", false).commit();
		assertEquals(1, overlaysAfterStart());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private int overlaysAfterStart() {
		// Starts the service with an empty intent and counts the windows it adds.
		SpeachNum service = Robolectric.buildService(SpeachNum.class, new Intent()).create().startCommand(0, 1).get();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		return windows.getViews().size();
	}

	@Test
	public void delayedCallTaskRunsOneAtATimeAndRestoresRingerNowAndAfterDelay() throws Exception {
		// The stored ringmode is what DelayedCallTask puts back, both at once and after its delay.
		prefs().edit().putInt("ringmode", AudioManager.RINGER_MODE_VIBRATE).commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		new DelayedCallTask(app(), 1500, 1);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// taskIdle is still false from the first task, so this one changes nothing.
		new DelayedCallTask(app(), 10, 1); // refused: the first one still runs
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertFalse(DelayedCallTask.taskIdle);

		// After the 1500 ms delay, the ringer that the test reset to normal is set to the stored
		// mode again.
		waitFor(() -> DelayedCallTask.taskIdle);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	private Intent receiveSmsAtNight(int startHour, int startMinute, int stopHour, int stopMinute) {
		prefs().edit().putBoolean("night", true).putInt("hourstart", startHour).putInt("minutestart", startMinute)
				.putInt("hourstop", stopHour).putInt("minutestop", stopMinute).commit();
		return receiveSms();
	}

	/** Sends an SMS broadcast and returns the service it started, or null. */
	private Intent receiveSms() {
		return receiveSms(SENDER);
	}

	private Intent receiveSms(String sender) {
		PhoneStateBroadcastReceiver.speakAllowed = true; // the gate each broadcast takes
		// The receiver reads the message from the pdus extra as an array of raw PDUs.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsDeliverPdu(sender, "Привет, мир") });
		app().sendBroadcast(sms);
		// Runs the broadcast to completion before the started-services queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next queued start, so each call sees only what its own broadcast started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** GSM SMS-DELIVER with an international sender and a UCS2 body. */
	private static byte[] smsDeliverPdu(String sender, String body) {
		String digits = sender.substring(1);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: 11 digits stays 11 even though it packs
		// into 6 bytes.
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each byte holds two digits, with the low nibble first: "79" becomes 0x97, and an odd
			// final digit 7 padded with F becomes 0xF7.
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS2
		pdu.writeBytes(new byte[] { 0x52, 0x10, 0x21, 0x21, 0x43, 0x00, 0x00 }); // time stamp
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// The length is in bytes, and "Привет, мир" gives 22 bytes; write keeps only the low byte,
		// so bodies must stay under 128 characters.
		pdu.write(text.length);
		pdu.writeBytes(text);
		return pdu.toByteArray();
	}

	/** Moves Robolectric's clock forward until Time.setToNow() reads hour:minute. */
	private static void pinClock(int hour, int minute) {
		// It retries at most three times and gives up with an error.
		for (int i = 0; i < 3; i++) {
			Time now = new Time();
			now.setToNow();
			// The distance runs forward in minutes: at 10:15 the target 23:30 is 795 minutes
			// ahead, and at 23:45 it is 1425, since adding 1440 keeps the result positive.
			int delta = ((hour * 60 + minute) - (now.hour * 60 + now.minute) + 1440) % 1440;
			if (delta == 0) {
				return;
			}
			// Subtracting the current seconds aims at second zero of the target minute, and the
			// next round checks that it landed there.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(delta).minusSeconds(now.second));
		}
		throw new AssertionError("clock not pinned");
	}
}
