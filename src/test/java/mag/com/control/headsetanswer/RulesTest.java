/*
 * Checks ContactData.loadContact against contacts put into the fake providers, NumberStore round
 * trips over the number table, and DatabaseUpdater's choice to keep the file or try to replace it
 * from the meta date row. Each test starts from cleared statics and freshly registered providers.
 * A log line under the package tag counts as an attempted asset copy, and an empty log as none.
 */
package mag.com.control.headsetanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import mag.com.control.headsetanswer.database.DatabaseHelper;
import mag.com.control.headsetanswer.database.DatabaseUpdater;
import mag.com.control.headsetanswer.listbase.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Rules of contact details, the stored number list and the database update. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final NumberStore store = new NumberStore(TestSupport.app());

	@Before
	public void setUp() {
		TestSupport.resetStatics();
		TestSupport.registerPhoneProviders();
	}

	@Test
	public void loadContactReadsNameLinesAddressOrganizationAndNote() {
		// Double space in the name and a national number with an 8 prefix, looked up below in +7
		// form.
		long id = TestSupport.addContact("Ivan  Petrov", "8 (900) 123-45-67", Phone.TYPE_WORK);
		TestSupport.addData(id, "vnd.android.cursor.item/postal-address_v2", "Lenina 1\nMoscow", null);
		TestSupport.addData(id, "vnd.android.cursor.item/organization", "Firm", "Boss");
		TestSupport.addData(id, "vnd.android.cursor.item/note", "Friend<HTCData id=1>x</HTCData>", null);
		long anna = TestSupport.addContact("Anna Maria  Sidorova", "+79005550000", Phone.TYPE_HOME);
		// A note row with null text must not break loading this contact's name.
		TestSupport.addData(anna, "vnd.android.cursor.item/note", null, null);

		// Found by +79001234567 although stored as "8 (900) 123-45-67", so a leading 8 and +7
		// match.
		ContactData d = load("+79001234567");
		// Runs of spaces collapse, and each word goes on its own line.
		assertEquals("Ivan\nPetrov", d.formattedName);
		assertEquals("work", d.phoneType);
		// The address newline becomes a space.
		assertEquals("Lenina 1 Moscow", d.address);
		assertEquals("Firm", d.company);
		assertEquals("Boss", d.organizationTitle);
		// Only the text before the tag block is kept.
		assertEquals("Friend", d.note);
		assertEquals("Anna\nMaria\nSidorova", load("+79005550000").formattedName);
	}

	@Test
	public void phoneTypeIsThatOfTheMatchingNumber() {
		long id = TestSupport.addContact("Office", "8 (900) 123-45-67", Phone.TYPE_FAX_WORK);
		ContentValues other = new ContentValues();
		other.put("contact_id", id);
		other.put("data1", "+79997776655");
		other.put("data2", String.valueOf(Phone.TYPE_HOME));
		// A second phone row on the same contact, inserted straight into the phones URI with type
		// home.
		TestSupport.app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), other);

		// Each number gives the type of its own row: the work fax label is upper case with a line
		// break, while home is plain lower case.
		assertEquals("FAX\nWORK", load("+79001234567").phoneType);
		assertEquals("home", load("+79997776655").phoneType);
	}

	@Test
	public void unknownNumberKeepsDefaults() {
		TestSupport.addContact("Ivan", "+79001234567", Phone.TYPE_WORK);
		ContactData d = load("+71112223344");
		// All text fields default to empty strings, concatenated to check them at once; the phone
		// type defaults to mobile.
		assertEquals("", d.formattedName + d.displayName + d.address + d.note + d.company + d.organizationTitle);
		assertEquals("mobile", d.phoneType);
	}

	@Test
	public void insertedNumberReadsBackWithAllFields() {
		Contact c = contact("+79001234567", "Ivan", 1);
		assertEquals(1, store.insertNumber(c));
		assertEquals(fields(c), fields(store.getNumber("+79001234567")));
		// An unknown number gives null, not an empty Contact.
		assertNull(store.getNumber("+70000000000"));
	}

	@Test
	public void getAllNumbersEndsWithNull() {
		// The array is one longer than the row count and ends in null, even for an empty table.
		Contact[] empty = store.getAllNumbers();
		assertEquals(1, empty.length);
		assertNull(empty[0]);

		store.insertNumber(contact("+71", "A", 1));
		store.insertNumber(contact("+72", "B", 2));
		Contact[] all = store.getAllNumbers();
		assertEquals(3, all.length);
		// Rows come back in insertion order.
		assertEquals(fields(contact("+71", "A", 1)), fields(all[0]));
		assertEquals(fields(contact("+72", "B", 2)), fields(all[1]));
		assertNull(all[2]);
	}

	@Test
	public void deleteNumberRemovesOnlyThatRow() {
		store.insertNumber(contact("+71", "A", 1));
		store.insertNumber(contact("+72", "B", 1));
		store.deleteNumber("+71");
		assertNull(store.getNumber("+71"));
		assertEquals("B", store.getNumber("+72").name);
	}

	@Test
	public void updateNumberChangesSettingsButNotNameOrNumber() {
		store.insertNumber(contact("+71", "A", 0));
		// The passed number and name are ignored: the row is found by the second argument and
		// keeps its own number and name.
		store.updateNumber(contact("+79", "Z", 1), "+71");
		Contact expected = contact("+71", "A", 1);
		assertEquals(fields(expected), fields(store.getNumber("+71")));
		assertNull(store.getNumber("+79"));
	}

	@Test
	public void currentDatabaseIsKept() {
		store.insertNumber(contact("+71", "A", 1));
		ShadowLog.clear();
		// A fresh database carries the seed date, so nothing is replaced and update returns false.
		assertFalse(DatabaseUpdater.update(TestSupport.app(), DatabaseHelper.databaseName));
		// A later date also counts as current.
		setMetaDate("21.06.2014");
		assertFalse(DatabaseUpdater.update(TestSupport.app(), DatabaseHelper.databaseName));
		assertEquals("A", store.getNumber("+71").name);
		assertTrue(ShadowLog.getLogsForTag(TestSupport.app().getPackageName()).isEmpty()); // no copy tried
	}

	@Test
	public void outdatedDatabaseWithoutAssetStaysAsItWasAndIsNotReportedReplaced() {
		// An earlier date and a missing row both count as outdated.
		for (String date : new String[] {"19.06.2014", null}) {
			store.insertNumber(contact("+71", "A", 1));
			setMetaDate(date);
			ShadowLog.clear();
			assertFalse(String.valueOf(date), DatabaseUpdater.update(TestSupport.app(), DatabaseHelper.databaseName));
			// One log line marks the copy attempt; with nothing to copy, the stored row survives
			// and update still returns false.
			assertEquals(1, ShadowLog.getLogsForTag(TestSupport.app().getPackageName()).size()); // copy tried
			assertEquals("A", store.getNumber("+71").name);
			// Removed so the next pass starts from an empty table.
			store.deleteNumber("+71");
		}
	}

	private static ContactData load(String number) {
		ContactData d = new ContactData();
		d.loadContact(TestSupport.app(), number);
		return d;
	}

	/** Meta row 'date' set to the value, or removed when null. */
	private static void setMetaDate(String date) {
		DatabaseHelper helper = new DatabaseHelper(TestSupport.app());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Delete before insert keeps at most one date row.
		db.execSQL("DELETE FROM meta WHERE field = ?", new Object[] {"date"});
		if (date != null) {
			db.execSQL("INSERT INTO meta (field, value) VALUES (?, ?)", new Object[] {"date", date});
		}
		// Closed so the next open sees the change.
		db.close();
	}

	/** A contact whose settings all derive from k (0 or 1 for flags, k-based ids for images). */
	private static Contact contact(String number, String name, int k) {
		Contact c = new Contact();
		c.number = number;
		c.name = name;
		c.answer = k;
		c.recall = 1 - k;
		// For k = 1: answer 1, recall 0, delay 6, mute 1, speaker 0, location 3, icons 101, 201,
		// 301 and 401.
		c.delayInCall = 5 + k;
		c.mute = k;
		c.speaker = 1 - k;
		c.location = 2 + k;
		c.answerImage = 100 + k;
		c.muteImage = 200 + k;
		c.speakerImage = 300 + k;
		c.locationImage = 400 + k;
		return c;
	}

	private static String fields(Contact c) {
		// Every field in a fixed order, so one string comparison covers all twelve columns.
		return c.number + "|" + c.name + "|" + c.answer + "|" + c.recall + "|" + c.delayInCall + "|" + c.mute + "|"
				+ c.speaker + "|" + c.location + "|" + c.answerImage + "|" + c.muteImage + "|" + c.speakerImage + "|"
				+ c.locationImage;
	}
}
