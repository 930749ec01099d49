/*
 * Reads phone numbers from three Android content providers (the call log, the SIM card's ADN table
 * and the contacts database) and returns each set as an array of ListItem name/number pairs. The
 * constructor must run first, because every loader queries through the static activity it stores.
 * Each loader closes its cursors before it returns. The SIM and contacts loaders return null if
 * any step throws.
 */
package mag.com.control.headsetanswer.listbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import mag.com.control.headsetanswer.R;

@SuppressLint("SimpleDateFormat")
public class CallContactLoader {
	/**
	 * loadContacts rewrites this to eight slots per contact, so the starting value of 1 only holds
	 * before that call.
	 */
	public int capacity = 1;
	/**
	 * 上下文属性
	 */
	public static Context context;
	/**
	 * activity属性，由构造时传入的上下文转换而来。
	 */
	public static Activity activity;

	public CallContactLoader(Context context) {
		// Both fields are static, so each newly built instance replaces the context and activity
		// that every instance uses.
		this.context = context;
		// This cast throws ClassCastException when the given context is not an Activity.
		activity = (Activity) context;
	}
	/**
	 * 获取系统通话记录
	 */
	public ListItem[] loadCallLog() {
		String[] projection = { "number", "date", "name" };
		Uri localCallLog = CallLog.Calls.CONTENT_URI;
		// A plain query, not a managed one: the cursor is closed below, and the Activity would
		// requery a closed managed cursor on restart.
		// 把结果排序
		Cursor cursor = activity.getContentResolver().query(localCallLog, projection, null, null,
				"date DESC");
		int count = cursor.getCount();
		// The array is sized to the row count, so the loop below fills every slot, and an empty
		// log gives a zero-length array.
		ListItem[] ra = new ListItem[count];
		for (int i = 0; i < count; i++) {
			ra[i] = new ListItem();
		}
		try {
			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex("name");
				int numberIndex = cursor.getColumnIndex("number");
				int i = 0;
				do {
					ra[i].name = cursor.getString(nameIndex);
					ra[i].number = cursor.getString(numberIndex);
					// Calls with no cached contact name get the R.string.uncom label instead of
					// null.
					if (ra[i].name == null) {
						ra[i].name = activity.getString(R.string.uncom);
					}

					i++;
				} while (cursor.moveToNext());
			} else {
				// The empty array is returned here, and the finally block still closes the cursor.
				return ra;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ra;
	}

	/**
	 * 读取SIM卡中的联系人
	 */
	public ListItem[] loadSimContacts() {
		Cursor cursor = null;
		ListItem[] ra = null;
		try {
			Uri contactUri = Uri.parse("content://icc/adn");
			cursor = activity.getContentResolver().query(contactUri, null, null, null,
					null);
			// One slot more than the rows, and that final entry stays null, as in loadContacts.
			ra = new ListItem[cursor.getCount() + 1];
			for (int i = 0; i < cursor.getCount(); i++) {
				ra[i] = new ListItem();
			}
			int i = 0;
			// An empty SIM leaves only the final null entry.
			if (cursor.moveToFirst()) do {
				ra[i].name = cursor.getString(cursor.getColumnIndex("name"));
				ra[i].number = cursor.getString(cursor.getColumnIndex("number"));

				i++;
			} while (cursor.moveToNext());
			cursor.close();
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			// Any exception during the query or read discards the partly built array.
			ra = null;
		}
		return ra;
	}

	/**
	 * 读取手机通讯录中的联系人及其号码
	 */
	public ListItem[] loadContacts() {
		Cursor phones = null;
		Cursor people = null;
		ListItem[] ra = new ListItem[1];
		try {
			Uri uriPeople = Uri.withAppendedPath(
					Uri.parse("content://com.android.contacts"), "contacts");
			people = activity.getContentResolver().query(uriPeople, null, null, null,
					"display_name ASC");

			// 每个联系人预留8个号码的位置
			capacity = people.getCount() * 8;
			// The eight-per-contact budget is shared across all contacts. With 3 contacts, 24
			// slots plus one spare get items, the last slot stays null, and any mix of numbers
			// fits while the total stays within those 25.
			ListItem[] all = new ListItem[capacity + 2];
			for (int i = 0; i < capacity+1; i++) {
				all[i] = new ListItem();
			}
			if (people.moveToFirst()) {
				int contactidIndex = people.getColumnIndex("_id");
				int DISPLAY_NAMEIndex = people
						.getColumnIndex("display_name");

				int i = 0;
				do {

					String contact_id = people.getString(contactidIndex);
					String DISPLAY_NAME = people.getString(DISPLAY_NAMEIndex);
					int HAS_PHONE_NUMBERIndex = people
							.getColumnIndex("has_phone_number");
					int HAS_PHONE_NUMBER = people.getInt(HAS_PHONE_NUMBERIndex);
					if (HAS_PHONE_NUMBER > 0) {
						// Select all phone numbers
						Uri uriPhones = Uri.withAppendedPath(
								Uri.withAppendedPath(
										Uri.parse("content://com.android.contacts"),
										"data"), "phones");

						// The contact id is concatenated into the selection, giving one query for
						// each contact that has numbers.
						phones = activity.getContentResolver().query(
								uriPhones,
								null,
								"contact_id = "
										+ contact_id,
								null, null);
						if (phones.moveToFirst()) {
							do {
								String phoneNumber = phones.getString(phones
										.getColumnIndex("data1"));
								// Each number becomes its own entry repeating the display name, so
								// i counts numbers, not contacts.
								all[i].name = DISPLAY_NAME;
								all[i].number = phoneNumber;
								i++;
							} while (phones.moveToNext());
						}
						if (phones != null)
							phones.close();
					}
				} while (people.moveToNext());
				if (people != null) {
					people.close();
				}
				// The result keeps the i filled entries plus a trailing null slot. With no
				// contacts, ra stays the one-element array holding null.
				ra=new ListItem[i+1];
				for(int m=0;m<i;m++) {
					ra[m]=new ListItem();
					// The fresh ListItem is replaced at once, so the result shares its entries
					// with all.
					ra[m]=all[m];
				}
			} else {
				people.close();
			}
		} catch (Exception e) {
			if (people != null)
				people.close();
			if (phones != null)
				phones.close();
			// A failure partway returns null rather than the numbers read so far.
			return null;
		}
		return ra;
	}
}
