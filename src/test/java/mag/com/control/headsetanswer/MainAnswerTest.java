/*
 * Works MainAnswer and Edit_blist under Robolectric. Numbers are added through the add menu from
 * the call log, contacts, SIM or typed input; each successful addition finishes the screen and
 * starts a fresh MainAnswer, which restarted follows. Rows are read through the list adapter,
 * stored settings through NumberStore, and checkboxes through the shared preferences, so every
 * check sees what another screen would read.
 */
package mag.com.control.headsetanswer;

import static mag.com.control.headsetanswer.TestSupport.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import mag.com.control.headsetanswer.listbase.Contact;
import mag.com.control.headsetanswer.listbase.Edit_blist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainAnswerTest {

	/**
	 * Reads the same database the screens write, so stored values can be checked without the UI.
	 */
	private final NumberStore store = new NumberStore(TestSupport.app());

	@Before
	public void setUp() {
		TestSupport.resetStatics();
		TestSupport.registerPhoneProviders();
	}

	@Test
	public void numbersFromCallLogContactsSimAndTypedInputShowAsRows() {
		// A call-log entry with no name; its row shows the uncom string.
		TestSupport.addCall("+7 (900) 111-22-33", null, 1000L);
		TestSupport.addContact("Bob", "8-900-222-33-44", 2);
		TestSupport.addSim("Cy", "333 44");
		MainAnswer a = Robolectric.buildActivity(MainAnswer.class).setup().get();
		// Menu items 0, 1 and 2 are call log, contacts and SIM; entry 0 of each adds one number
		// and restarts the screen.
		a = pick(a, 0, 0);
		a = pick(a, 1, 0);
		a = pick(a, 2, 0);
		// Item 3 is the typed prompt; the restart it causes is followed on the next line.
		type(a, "+7 (900) 444-55-66");
		a = restarted(a);
		ListView list = a.findViewById(R.id.lvMain);
		assertEquals(4, list.getAdapter().getCount());
		// Stored numbers keep only + and digits: "+7 (900) 111-22-33" becomes +79001112233 and
		// "333 44" becomes 33344.
		assertRow(list, 0, a.getString(R.string.uncom), "+79001112233");
		assertRow(list, 1, "Bob", "89002223344");
		assertRow(list, 2, "Cy", "33344");
		// A typed number gets the number27 string as its name.
		assertRow(list, 3, a.getString(R.string.number27), "+79004445566");
	}

	@Test
	public void storedNumberIsNotAddedTwice() {
		TestSupport.addCall("555-01-00", "Ann", 1000L);
		MainAnswer a = pick(Robolectric.buildActivity(MainAnswer.class).setup().get(), 0, 0);
		// Choosing the same call-log entry again is refused with the number21 toast.
		choose(a, 0, 0);
		assertEquals(a.getString(R.string.number21), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// "555 0100" differs from the stored 555-01-00 only by separators, and it is refused too.
		type(a, "555 0100");
		assertEquals(a.getString(R.string.number21), ShadowToast.getTextOfLatestToast());
		// A refused addition starts no new screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(1, ((ListView) a.findViewById(R.id.lvMain)).getAdapter().getCount());
	}

	@Test
	public void rowDialogOpensEditorAndDeletes() {
		store.insertNumber(contact("5550100"));
		MainAnswer a = Robolectric.buildActivity(MainAnswer.class).setup().get();
		ListView list = a.findViewById(R.id.lvMain);
		// Tapping the row icon opens a dialog whose message is the number.
		AlertDialog dialog = clickRowIcon(list);
		assertEquals("5550100", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers its click through a handler message, so the looper must run before
		// the started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Edit_blist.class.getName(), edit.getComponent().getClassName());
		assertEquals("5550100", edit.getStringExtra("number"));

		// Negative deletes the row, and the same screen's list drops to zero without a restart.
		clickRowIcon(list).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(store.getNumber("5550100"));
		assertEquals(0, ((ListView) a.findViewById(R.id.lvMain)).getAdapter().getCount());
	}

	@Test
	public void boxesAreKeptOnClose() {
		MainAnswer a = Robolectric.buildActivity(MainAnswer.class).setup().get();
		a.findViewById(R.id.checkAllContact).performClick();
		a.findViewById(R.id.checkBThds).performClick();
		// After close, both boxes are in preferences under checkAllContact and bthts, and a new
		// screen shows them checked.
		clickText(a, R.string.lbl_close);
		assertTrue(a.isFinishing());
		assertTrue(TestSupport.prefs().getBoolean("checkAllContact", false));
		assertTrue(TestSupport.prefs().getBoolean("bthts", false));
		MainAnswer again = Robolectric.buildActivity(MainAnswer.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.checkAllContact)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBThds)).isChecked());
	}

	@Test
	public void editorSavesAnswerRecallSpeakerDelayAndIconAndEnablesSpeakerOnlyWithAnswer() {
		store.insertNumber(contact("5550100"));
		// A fresh row has answer off, so the speaker box starts disabled.
		Edit_blist e = editor("5550100");
		View speaker = e.findViewById(R.id.checkBoxSpeaker);
		assertFalse(speaker.isEnabled());
		e.findViewById(R.id.answer).performClick();
		assertTrue(speaker.isEnabled());
		// A newly opened editor shows the speaker enabled too, so the answer flag was stored at
		// once, not only on save.
		assertTrue(editor("5550100").findViewById(R.id.checkBoxSpeaker).isEnabled());
		speaker.performClick();
		// stored: answer recall speaker delay icon
		assertEquals("1 0 1 1 " + R.drawable.headset_widget_off, stored());
		// Recall and answer exclude each other: checking recall clears answer and switches the
		// icon to the recall one.
		e.findViewById(R.id.recall).performClick();
		assertEquals("0 1 1 1 " + R.drawable.headset_widget_recall, stored());
		assertFalse(((CheckBox) e.findViewById(R.id.answer)).isChecked());
		// Checking answer again clears recall and brings back the answer icon.
		e.findViewById(R.id.answer).performClick();
		assertEquals("1 0 1 1 " + R.drawable.headset_widget_off, stored());
		e.findViewById(R.id.answer).performClick();
		// Unchecking answer disables the speaker box, but the stored speaker flag stays 1, as the
		// last check shows.
		assertFalse(speaker.isEnabled());
		((SeekBar) e.findViewById(R.id.SeekBarDelay)).setProgress(7);
		e.findViewById(R.id.save).performClick();
		// Save stores delay 7, and with answer and recall both off the icon becomes off_answer;
		// the delay read 1 before the bar was moved.
		assertEquals("0 0 1 7 " + R.drawable.off_answer, stored());
		assertTrue(e.isFinishing());
	}

	private String stored() {
		Contact c = store.getNumber("5550100");
		// The five values in a fixed order, so one string comparison covers them.
		return c.answer + " " + c.recall + " " + c.speaker + " " + c.delayInCall + " " + c.answerImage;
	}

	private static Contact contact(String number) {
		Contact c = new Contact();
		c.number = number;
		c.name = "Ann";
		return c;
	}

	private static Edit_blist editor(String number) {
		// Opens the editor the way the row dialog does, with the number extra.
		Intent intent = new Intent(TestSupport.app(), Edit_blist.class).putExtra("number", number);
		return Robolectric.buildActivity(Edit_blist.class, intent).setup().get();
	}

	/** Picks a menu item and then an entry of its result list (via the dialog's ListView). */
	private static void choose(MainAnswer a, int menuItem, int entry) {
		clickText(a, R.string.lbl_add);
		// The menu dialog is clicked through its ListView with the index as both position and id;
		// the result list is clicked through the shadow.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, menuItem, menuItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	private static MainAnswer pick(MainAnswer a, int menuItem, int entry) {
		choose(a, menuItem, entry);
		return restarted(a);
	}

	private static void type(MainAnswer a, String number) {
		clickText(a, R.string.lbl_add);
		// Item 3 of the add menu opens the text prompt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(number);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work runs through the looper, so it is idled before the toast and
		// restart are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainAnswer restarted(MainAnswer a) {
		// A successful addition finishes this screen; the intent it started is replayed to build
		// the next one.
		assertTrue(a.isFinishing());
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MainAnswer.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainAnswer.class, intent).setup().get();
	}

	private static AlertDialog clickRowIcon(ListView list) {
		// Clicks the icon in a freshly built view of row 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ivImage).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertRow(ListView list, int position, String name, String number) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.tvname)).getText().toString());
		// The number is shown in the view with id answer.
		assertEquals(number, ((TextView) row.findViewById(R.id.answer)).getText().toString());
	}
}
