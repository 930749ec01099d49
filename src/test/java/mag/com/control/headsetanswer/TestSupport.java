/*
 * Static helpers shared by the Robolectric tests: the application context and default preferences,
 * registration of the phone providers and inserts into them, and reset of the app's static flags.
 * They also send a broadcast and run it to completion, poll for work done on background threads,
 * and find views by their shown text. Every call goes through RuntimeEnvironment's current
 * application, so it acts on the sandbox of the running test.
 */
package mag.com.control.headsetanswer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.android.providers.contacts.PhoneDataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up for the tests: the phone providers' stand-in, rows in it, preferences, and the
 * static state that a real process would start afresh.
 */
public final class TestSupport {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private TestSupport() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static void registerPhoneProviders() {
		// Registers the provider under its authorities, so the contacts, call log and SIM URIs
		// used below resolve to it.
		Robolectric.setupContentProvider(PhoneDataProvider.class, PhoneDataProvider.AUTHORITIES);
	}

	/** Adds a phone contact with one number and returns its id. */
	public static long addContact(String name, String number, int type) {
		// The insert returns the new contact's URI, whose last segment is its numeric id; the
		// phone row is then linked to it through contact_id.
		Uri contact = app().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"),
				values("display_name", name));
		long id = Long.parseLong(contact.getLastPathSegment());
		// The type goes in as a string, since values stores only string pairs.
		ContentValues phone = values("data1", number, "data2", String.valueOf(type));
		phone.put("contact_id", id);
		app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), phone);
		return id;
	}

	/** Adds a data row (note, postal address or organization) to a contact. */
	public static void addData(long contactId, String mimetype, String data1, String data4) {
		ContentValues row = values("mimetype", mimetype, "data1", data1, "data4", data4);
		row.put("contact_id", contactId);
		app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), row);
	}

	public static void addCall(String number, String name, long date) {
		ContentValues row = values("number", number, "name", name);
		row.put("date", date);
		app().getContentResolver().insert(Uri.parse("content://call_log/calls"), row);
	}

	public static void addSim(String name, String number) {
		app().getContentResolver().insert(Uri.parse("content://icc/adn"), values("name", name, "number", number));
	}

	/**
	 * Keys sit at even positions and values follow them; an odd count runs past the end of the
	 * array and throws.
	 */
	private static ContentValues values(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/** Static flags as a fresh process has them (DelayedCallTask ends the process on a phone). */
	public static void resetStatics() {
		// Each flag gets the value a newly started process gives it, so no test depends on the one
		// before it.
		DelayedCallTask.taskIdle = true;
		PhoneStateBroadcastReceiver.ringingHandled = false;
		PhoneStateBroadcastReceiver.speakAllowed = true;
		PhoneStateBroadcastReceiver.autoAnswer = false;
		PhoneStateBroadcastReceiver.callInfo = null;
		SpeachNum.speakReady = true;
		SpeachNum.stopRequested = false;
		TtsHelper.ready = false;
		TtsHelper.done = false;
		TtsHelper.tts = null;
		MainStart.adShowPending = true;
		MainStart.firstLayout = true;
		// The field is private, so it is cleared through reflection.
		ReflectionHelpers.setStaticField(SpeachNum.class, "windowManager", null);
	}

	/** Sends a broadcast through the application and lets the main looper deliver it. */
	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 15 s for what the app's own threads bring about. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so one already true returns at once; 300
		// rounds of 50 ms give the 15 s limit.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 300);
			Thread.sleep(50);
		}
	}

	/** The first view of the tree that matches, or null. */
	public static View find(View view, Predicate<View> match) {
		// Depth-first and pre-order, so a parent that matches is returned before any of its
		// children.
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the button (without an id) that shows the text, in the content or the action bar. */
	public static void clickText(Activity screen, int textId) {
		View button = byText(screen.getWindow().getDecorView(), screen.getString(textId));
		// Fails both when no view shows the text and when performClick reports that no listener
		// ran.
		assertTrue(button != null && button.performClick());
	}

	/** The view of the tree that shows the text, e.g. a button without an id. */
	public static View byText(View root, String text) {
		// contentEquals compares any CharSequence, so styled text still matches the plain string.
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

}
