/*
 * Covers start-up: the database the application creates, MainStart's custom action bar and its
 * one-time launch of StartApp, and the close button, whose effect depends on the audio mode. It
 * also covers StartApp's button, which opens three settings screens and asks for runtime
 * permissions. Static flags are reset before each test, but preferences and the database persist
 * within a test, which the repeated builds rely on.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.byText;
import static mag.com.control.headsetanswer.TestSupport.clickText;
import static mag.com.control.headsetanswer.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mag.com.control.headsetanswer.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.resetStatics();
	}

	@Test
	public void appCreatesDatabaseWithNumberTableAndDate() {
		// No activity is built here, so the file must already exist from the application's own
		// start.
		File file = TestSupport.app().getDatabasePath(DatabaseHelper.databaseName);
		assertTrue(file.exists());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			// The meta table keeps key and value pairs, and the date row is read by its field
			// name.
			assertEquals("20.06.2014", DatabaseUtils.stringForQuery(db, "SELECT value FROM meta WHERE field = ?",
					new String[] {"date"}));
			assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM number", null));
		}
	}

	@Test
	public void mainStartShowsActionBarAndOpensStartAppOnlyOnFirstStart() {
		MainStart first = Robolectric.buildActivity(MainStart.class).setup().get();
		View bar = first.getActionBar().getCustomView();
		assertNotNull(bar.findViewById(R.id.textheigth));
		assertNotNull(byText(bar, first.getString(R.string.lbl_close)));
		// Only the first instance opens StartApp, and the second build in the same test opens
		// nothing, so the first run leaves a lasting mark.
		Intent started = shadowOf(first).getNextStartedActivity();
		assertEquals(StartApp.class.getName(), started.getComponent().getClassName());

		MainStart second = Robolectric.buildActivity(MainStart.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void closeKeepsSpeechBoxSavesHeadsetStatusAndStartsTaskOnlyOutsideCall() throws Exception {
		AudioManager am = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
		// In communication mode the close button saves headset_status1 and finishes, but never
		// starts DelayedCallTask.
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		MainStart inCall = Robolectric.buildActivity(MainStart.class).setup().get();
		// This click on the first instance persists, as the third instance shows with the box
		// still ticked.
		inCall.findViewById(R.id.checkbxonlysp).performClick();
		clickText(inCall, R.string.lbl_close);
		assertTrue(TestSupport.prefs().getBoolean("headset_status1", false));
		assertTrue(DelayedCallTask.taskIdle);
		assertTrue(inCall.isFinishing());

		am.setMode(AudioManager.MODE_IN_CALL); // an ordinary phone call, closed and then destroyed
		TestSupport.prefs().edit().putBoolean("headset_status1", false).commit();
		ActivityController<MainStart> phoneCall = Robolectric.buildActivity(MainStart.class).setup();
		clickText(phoneCall.get(), R.string.lbl_close);
		assertTrue(TestSupport.prefs().getBoolean("headset_status1", false));
		assertTrue(DelayedCallTask.taskIdle);
		TestSupport.prefs().edit().putBoolean("headset_status1", false).commit();
		// Clearing the flag first shows that destroying during a call writes headset_status1
		// again, separately from the close button.
		phoneCall.pause().stop().destroy();
		assertTrue(TestSupport.prefs().getBoolean("headset_status1", false));

		am.setMode(AudioManager.MODE_NORMAL);
		MainStart idle = Robolectric.buildActivity(MainStart.class).setup().get();
		assertTrue(((CheckBox) idle.findViewById(R.id.checkbxonlysp)).isChecked());
		clickText(idle, R.string.lbl_close);
		// The task clears taskIdle, then after 200 ms ends the app's process and sets it again.
		assertTrue(!DelayedCallTask.taskIdle || ShadowProcess.wasKilled(Process.myPid()));
		// Outside a call, closing clears headset_status1.
		assertFalse(TestSupport.prefs().getBoolean("headset_status1", true));
		// Waits until the task has both marked itself idle and ended the process, as ShadowProcess
		// records.
		waitFor(() -> DelayedCallTask.taskIdle && ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void startAppButtonOpensSettingsAndAsksPermissions() {
		StartApp start = Robolectric.buildActivity(StartApp.class).setup().get();
		start.findViewById(R.id.btstart_app).performClick();
		ShadowActivity shadow = shadowOf(start);
		List<String> opened = new ArrayList<>();
		// Drains the queue of started activities into action and data strings, so containsAll
		// ignores both order and extra entries.
		for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
			opened.add(i.getAction() + " " + i.getDataString());
		}
		assertTrue(opened.containsAll(Arrays.asList(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS + " null",
				Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS + " null",
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + start.getPackageName())));
		// assertArrayEquals also fixes the order in which the permissions are asked for.
		assertArrayEquals(new String[] {"android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
				"android.permission.READ_SMS", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"},
				shadow.getLastRequestedPermission().requestedPermissions);
	}
}
