/*
 * Drives PhoneStateBroadcastReceiver end to end with PHONE_STATE broadcasts, under a ringing
 * telephony state and two fake media sessions. Answers are seen as the hook key events the session
 * proxies record into keys. Rejects are seen as the callback alarm and the ACTION_CALL it starts,
 * and speech as the SpeachNum service start with its Speachtext. Settings come from NumberStore
 * rows and committed preferences, written before the RINGING broadcast that should read them.
 * Static receiver fields such as ringingHandled and autoAnswer are shared across calls, so tests
 * wait on them or set them directly.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.send;
import static mag.com.control.headsetanswer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mag.com.control.headsetanswer.listbase.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** Incoming calls: answering, rejecting and calling back, speaker, and speaking the caller. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * International form of the number used by most tests; the first test rings with a formatted
	 * variant of it, so matching must work across spaces, brackets and dashes.
	 */
	private static final String NUM = "+79123456789";
	/**
	 * Package of the session the answer path is expected to pick; the other session must receive
	 * nothing.
	 */
	private static final String TELECOM = "com.android.server.telecom";
	/**
	 * Shared tail of the expected key strings, so only the package and the action vary.
	 */
	private static final String HOOK = " " + KeyEvent.KEYCODE_HEADSETHOOK;

	private final Context app = TestSupport.app();
	/**
	 * One editor for the whole test; every chain ends in commit so the values are written before
	 * the broadcast that reads them.
	 */
	private final SharedPreferences.Editor prefs = TestSupport.prefs().edit();
	/** Key events the media sessions received, as "package action keycode". */
	private final List<String> keys = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		TestSupport.resetStatics();
		TestSupport.registerPhoneProviders();
		// The shadow call state is set to ringing to agree with the RINGING broadcasts; the first
		// test moves it to off-hook before its OFFHOOK broadcast for the same reason.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		MediaSessionManager sessions = app.getSystemService(MediaSessionManager.class);
		// The other player is added first, so seeing keys only on the telecom session shows the
		// choice is made by package, not by order.
		shadowOf(sessions).addController(controller("other.player"));
		shadowOf(sessions).addController(controller(TELECOM));
	}

	@Test
	public void listedNumberIsAnsweredThroughTelecomSessionAndSpeakerTurnsOn() throws Exception {
		// answer 1, recall 0, speaker 1 for the stored number.
		store(NUM, 1, 0, 1);
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setWiredHeadsetOn(true);
		state(TelephonyManager.EXTRA_STATE_RINGING, "+7 (912) 345-67-89");
		// Waits until the receiver reopens the ringing gate, which the test takes as the answer
		// having been sent.
		waitFor(() -> !PhoneStateBroadcastReceiver.ringingHandled);
		// Exactly one press, down then up, and only to the telecom session.
		assertEquals(Arrays.asList(TELECOM + " " + KeyEvent.ACTION_DOWN + HOOK, TELECOM + " " + KeyEvent.ACTION_UP + HOOK), keys);

		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Right after OFFHOOK the speaker is still off; it turns on only once the main looper has
		// run 400 ms, so the switch is expected to be posted with a delay below that.
		assertFalse(audio.isSpeakerphoneOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
	}

	@Test
	public void rejectedNumberIsCalledBackByAlarmOnlyWithCallPermission() throws Exception {
		// answer 0, recall 1, speaker 0: a number to reject and call back.
		store(NUM, 0, 1, 0);
		prefs.putBoolean("bthts", false).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, NUM);
		// Once autoAnswer is set, no hook press has been sent and the gate stays closed, unlike
		// the answering tests where it reopens.
		waitFor(() -> PhoneStateBroadcastReceiver.autoAnswer);
		assertTrue(keys.isEmpty());
		assertTrue(PhoneStateBroadcastReceiver.ringingHandled);

		// The callback alarm is set only when the call goes idle, about two seconds ahead.
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The 500 ms tolerance covers the time between scheduling and this read.
		assertEquals(System.currentTimeMillis() + 2000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 500);
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		assertTrue(shadowOf(alarm).isBroadcast());
		Intent fired = shadowOf(alarm).getSavedIntent();
		assertEquals("com.mag.broadcast.HeadSetCallALARM", fired.getAction());

		ShadowApplication shadowApp = shadowOf((Application) app);
		shadowApp.denyPermissions(Manifest.permission.CALL_PHONE);
		// A copy is sent so the saved intent stays unchanged for the second send.
		send(new Intent(fired));
		assertNull(shadowApp.getNextStartedActivity());
		// With CALL_PHONE denied, no call is started and the alarm is left in place for a later
		// try.
		assertNotNull(alarms.peekNextScheduledAlarm());
		shadowApp.grantPermissions(Manifest.permission.CALL_PHONE);
		send(new Intent(fired));
		Intent call = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + NUM, call.getDataString());
		// Once the call has started, the alarm is gone.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void anyContactIsAnsweredAndSpokenInChosenOrder() throws Exception {
		// A contact with no stored row; checkAllContact is what makes it answered.
		long id = TestSupport.addContact("Ivan Petrov", NUM, 2);
		TestSupport.addData(id, "vnd.android.cursor.item/postal-address_v2", "Lenina 1\nMoscow", null);
		// Mode 1 speaks at ring: speak_startcont is the intro and int_speakcont1 to 3 choose the
		// pieces in order.
		prefs.putBoolean("checkAllContact", true).putBoolean("bthts", false).putInt("speeakEnabl", 1)
				.putString("speak_startcont", "Call").putInt("int_speakcont1", 4).putInt("int_speakcont2", 1)
				.putInt("int_speakcont3", 2).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, NUM);
		// Trace: intro "Call", slot 1 = 4 gives the address with its newline turned into a space,
		// slot 2 = 1 the grouped number, and slot 3 = 2 the name, one word per line. The pieces
		// are joined by ". ", and the grouped number carries its own leading space, hence the two
		// spaces.
		assertEquals("Call. Lenina 1 Moscow.  +7. 912. 345. 67. 89. Ivan\nPetrov", spoken());
		// Speech is checked before waiting because it starts on the RINGING broadcast itself; the
		// answer comes later.
		waitFor(() -> !PhoneStateBroadcastReceiver.ringingHandled);
		assertEquals(2, keys.size());
		assertTrue(keys.get(0).startsWith(TELECOM));
	}

	@Test
	public void listedContactIsAnsweredOnceWhenAllContactsAreAnsweredToo() throws Exception {
		TestSupport.addContact("Ivan Petrov", NUM, 2);
		store(NUM, 1, 0, 0);
		prefs.putBoolean("checkAllContact", true).putBoolean("bthts", false).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, NUM);
		waitFor(() -> !PhoneStateBroadcastReceiver.ringingHandled);
		Thread.sleep(1500); // past the all-contacts task's one second
		// Two entries make one press; four would mean both the stored-number path and the
		// all-contacts path answered.
		assertEquals(2, keys.size());
	}

	@Test
	public void endedCallOpensTheNextRingAndLeavesNoSpeakerForAnOutgoingCall() {
		// Speaker is set for NUM, but the last call in this test turns out to be outgoing.
		store(NUM, 0, 0, 1);
		prefs.putInt("speeakEnabl", 1).putString("speak_startcont", "S").putInt("int_speakcont1", 1).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, null); // hidden number
		// A missing number starts no speech at all.
		assertNull(spoken());
		// IDLE reopens the gate, so the next RINGING is handled without touching ringingHandled.
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		state(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		// A seven-digit number is spoken as given, after the intro and ". ".
		assertEquals("S. 5551234", spoken());
		state(TelephonyManager.EXTRA_STATE_IDLE, null);

		state(TelephonyManager.EXTRA_STATE_RINGING, NUM);
		state(TelephonyManager.EXTRA_STATE_IDLE, null);
		// OFFHOOK after an IDLE that ended an unanswered ring is an outgoing call, so the stored
		// speaker flag must not apply.
		state(TelephonyManager.EXTRA_STATE_OFFHOOK, null); // an outgoing call
		// Even after the 400 ms that turned the speaker on in the first test, it stays off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
	}

	@Test
	public void speakInfoActionIsSpokenInSlotOrder() {
		// Mode 2 speaks only on SpeakInfoAction; int_speak1 to 5 choose fields 6, 1, 5, 9 and 3 in
		// that order.
		prefs.putInt("speeakEnabl", 2).putString("speak_start", "Info").putInt("int_speak1", 6)
				.putInt("int_speak2", 1).putInt("int_speak3", 5).putInt("int_speak4", 9).putInt("int_speak5", 3).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		// In mode 2 the ring itself starts no speech.
		assertNull(spoken());
		send(info("5551234").putExtra("Country", "Russia").putExtra("Region", "Moscow region").putExtra("City", "Moscow")
				.putExtra("Operator", "MTS").putExtra("Fio", "Ivanov").putExtra("Firma", "Acme")
				.putExtra("Dolvh", "Chief").putExtra("Prim", "friend"));
		// Trace: slot 1 = 6 gives Fio, 2 = 1 the number, 3 = 5 the operator in quotes, 4 = 9 Prim
		// and 5 = 3 Region; Country, City, Firma and Dolvh have no slot and are not spoken.
		assertEquals("Info. Ivanov. 5551234. \"MTS\". friend. Moscow region", spoken());
	}

	@Test
	public void numbersAreGroupedForSpeechAtRingAndFromInfo() {
		prefs.putString("speak_startcont", "S").putInt("int_speakcont1", 1)
				.putString("speak_start", "S").putInt("int_speak1", 1).commit();
		String[][] cases = { // number, spoken at ring (mode 1), spoken from SpeakInfoAction (mode 2)
				{"+791234567890", " +7. 912. 345. 67. 89", " , +. 7. 912. 345. 67. 89"},
				{"+7912345678", "+7912345678", "+7912345678"},
				{"89123456789", " 8. 912. 345. 67. 89", " , 8. 912. 345. 67. 89"},
				{"9123456789", "9123456789", "9123456789"}};
		// Each case rings in mode 1 and then sends the info action in mode 2, so both ways of
		// grouping see the same input. The 13- and 11-character forms are grouped, and the 12- and
		// 10-character forms are spoken unchanged.
		for (String[] c : cases) {
			prefs.putInt("speeakEnabl", 1).commit();
			// ring reopens the gate for every case, which the final RINGING below does not.
			ring(c[0]);
			assertEquals("S. " + c[1], spoken());
			prefs.putInt("speeakEnabl", 2).commit();
			send(info(c[0]));
			assertEquals("S. " + c[2], spoken());
		}
		// A repeated RINGING of the same call is let through only once.
		prefs.putInt("speeakEnabl", 1).commit();
		state(TelephonyManager.EXTRA_STATE_RINGING, NUM);
		assertNull(spoken());
	}

	@Test
	public void quietHoursKeepRingSpeechSilent() {
		// With night on, ring speech is held back between hourstart and hourstop.
		prefs.putInt("speeakEnabl", 1).putString("speak_startcont", "S").putInt("int_speakcont1", 1)
				.putBoolean("night", true).commit();
		// at only moves forward, so the checks run in ascending day and hour.
		window(11, 13);
		// Noon on day 2 lies inside 11 to 13, so nothing is spoken.
		at(2, 12, 0);
		ring("5551234");
		assertNull(spoken());
		// 14:00 is past the window's end.
		at(2, 14, 0);
		ring("5551234");
		assertEquals("S. 5551234", spoken());
		window(22, 7); // across midnight
		at(2, 23, 30);
		ring("5551234");
		assertNull(spoken());
		// 00:30 on the next day still lies in the 22 to 7 window once it wraps past midnight.
		at(3, 0, 30);
		ring("5551234");
		assertNull(spoken());
		at(3, 12, 0);
		ring("5551234");
		assertEquals("S. 5551234", spoken());
	}

	/** A session controller whose binder records the media button events sent to it. */
	private MediaController controller(String pkg) {
		// A dynamic proxy stands in for the session binder, so a MediaController can be built and
		// used without a real session service.
		ISessionController binder = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
				new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
					if (method.getName().equals("sendMediaButton")) {
						// The key event is taken from the second argument of sendMediaButton.
						KeyEvent e = (KeyEvent) args[1];
						keys.add(pkg + " " + e.getAction() + " " + e.getKeyCode());
					}
					switch (method.getName()) {
						// hashCode and equals by identity let the proxy serve as a map key and be
						// compared like a real binder.
						case "hashCode": return System.identityHashCode(proxy);
						case "equals": return proxy == args[0];
						// true for every boolean method lets dispatch calls report success;
						// everything else returns null.
						default: return method.getReturnType() == boolean.class ? (Object) true : null;
					}
				});
		MediaController controller = new MediaController(app, new MediaSession.Token(Process.myUid(), binder));
		// The shadow package name is what tells the telecom session apart from the other player.
		shadowOf(controller).setPackageName(pkg);
		return controller;
	}

	private void store(String number, int answer, int recall, int speaker) {
		Contact c = new Contact();
		c.number = number;
		c.answer = answer;
		c.recall = recall;
		c.speaker = speaker;
		c.delayInCall = 0;
		// insertNumber is expected to report one inserted row.
		assertEquals(1, new NumberStore(app).insertNumber(c));
	}

	private void window(int hourStart, int hourStop) {
		prefs.putInt("hourstart", hourStart).putInt("hourstop", hourStop).commit();
	}

	/** Moves the clock the app reads (it only goes forward) to that local time in January 1970. */
	private static void at(int day, int hour, int minute) {
		Time t = new Time();
		// Month 0 is January, set in local time.
		t.set(0, minute, hour, day, 0, 1970);
		// setCurrentTimeMillis returns false when it refuses a move, so a backward step fails the
		// test instead of leaving the clock unchanged.
		assertTrue(SystemClock.setCurrentTimeMillis(t.toMillis(false)));
	}

	/** A new call: the gate the previous call's answer would have cleared is open again. */
	private void ring(String number) {
		// Cleared directly instead of sending IDLE, so no idle-state handling runs between cases.
		PhoneStateBroadcastReceiver.ringingHandled = false;
		state(TelephonyManager.EXTRA_STATE_RINGING, number);
	}

	private void state(String state, String number) {
		// A null number goes in as a null extra, which stands for a hidden caller.
		send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private static Intent info(String number) {
		return new Intent("SpeakInfoAction").putExtra("Number", number);
	}

	/** Speachtext of the next SpeachNum start, or null when speech was not started. */
	private String spoken() {
		// getNextStartedService removes what it returns, so each call sees the next start, and it
		// returns null when none is left.
		Intent service = shadowOf((Application) app).getNextStartedService();
		if (service == null) {
			return null;
		}
		// Any other started service fails here rather than being read as speech.
		assertEquals(SpeachNum.class.getName(), service.getComponent().getClassName());
		return service.getStringExtra("Speachtext");
	}
}
