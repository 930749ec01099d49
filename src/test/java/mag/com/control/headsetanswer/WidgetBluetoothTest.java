/*
 * Sends Bluetooth and SCO broadcasts and clicks the two icons of a home-screen widget, then checks
 * the audio mode, the SCO state, the headset preferences and the icons the widget shows. setUp
 * creates one InfoWidget instance, and every click and icon read goes through its views.
 * Disconnects start DelayedCallTask, so those tests wait for it to go idle before ending.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.send;
import static mag.com.control.headsetanswer.TestSupport.waitFor;
import static mag.com.control.headsetanswer.TestSupport.app;
import static mag.com.control.headsetanswer.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The Bluetooth receiver and the home-screen widget's two icons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBluetoothTest {

	private AudioManager audio;
	private ShadowAppWidgetManager widgets;
	private int widgetId;

	@Before
	public void setUp() {
		TestSupport.resetStatics();
		audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// Lays out a real InfoWidget instance whose views can be clicked and read back.
		widgetId = widgets.createWidget(InfoWidget.class, R.layout.widgetmain);
	}

	@Test
	public void bluetoothConnectAndScoStateDriveAudioFlagsAndWidget() throws Exception {
		// A connect turns SCO on, enters communication mode and marks the headset as connected.
		send(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
		assertSco(true);
		assertTrue(prefs().getBoolean("headset_status", false));

		// The SCO broadcast carries no extra state, so the icon follows headset_status1, which the
		// connect set.
		send(new Intent("android.media.SCO_AUDIO_STATE_CHANGED"));
		assertEquals(R.drawable.headset_widget_on, icon(R.id.imgwidget));
		assertTrue(prefs().getBoolean("headset_status1", false));

		send(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
		assertSco(false);
		assertFalse(prefs().getBoolean("headset_status", true));
		// The disconnect starts the delayed task, which must finish before the next broadcast.
		waitFor(() -> DelayedCallTask.taskIdle);

		send(new Intent("android.media.SCO_AUDIO_STATE_CHANGED"));
		assertEquals(R.drawable.headset_widget_off, icon(R.id.imgwidget));
		assertFalse(prefs().getBoolean("headset_status1", true));
	}

	@Test
	public void speakerIconFlipsSpeakPhone() {
		// With speakPhone unset, the icon starts in the on state, and each click flips both the
		// preference and the icon.
		assertEquals(R.drawable.speak_on, icon(R.id.imgspeak));
		click(R.id.imgspeak);
		assertFalse(prefs().getBoolean("speakPhone", true));
		assertEquals(R.drawable.speak_off, icon(R.id.imgspeak));
		click(R.id.imgspeak);
		assertTrue(prefs().getBoolean("speakPhone", false));
		assertEquals(R.drawable.speak_on, icon(R.id.imgspeak));
	}

	@Test
	public void headsetIconTogglesScoOnlyWhileHeadsetConnected() throws Exception {
		// Without a connected headset the click writes nothing at all and leaves SCO off.
		click(R.id.imgwidget);
		assertFalse(prefs().contains("headset_status1"));
		assertSco(false);

		prefs().edit().putBoolean("headset_status", true).commit();
		click(R.id.imgwidget);
		assertTrue(prefs().getBoolean("headset_status1", false));
		assertSco(true);

		click(R.id.imgwidget);
		assertFalse(prefs().getBoolean("headset_status1", true));
		assertSco(false);
		waitFor(() -> DelayedCallTask.taskIdle);
	}

	/**
	 * SCO, the audio mode and headset_status1 must always agree: on with communication mode, or
	 * off with normal mode.
	 */
	private void assertSco(boolean on) {
		assertEquals(on, audio.isBluetoothScoOn());
		assertEquals(on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(on, prefs().getBoolean("headset_status1", false));
	}

	private void click(int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		// Runs the work that the click queues before the test reads preferences or icons.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int icon(int viewId) {
		ImageView image = widgets.getViewFor(widgetId).findViewById(viewId);
		// Returns the resource id that the shown drawable was built from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
