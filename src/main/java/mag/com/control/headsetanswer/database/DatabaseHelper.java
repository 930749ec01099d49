/*
 * Creates the app's SQLite file at schema version 1. It has one table of stored numbers, each with
 * its answer, recall, delay, mute, speaker and location settings and their icon ids, and a meta
 * table seeded with a single date row. onUpgrade is empty.
 */
package mag.com.control.headsetanswer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table number holds the stored numbers with their call settings, and table
 * meta holds the row 'date' that DatabaseUpdater checks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Public and static so other code can open the same file by name; the tests pass it to
	 * DatabaseUpdater.update.
	 */
	public static String databaseName = "headsetanswer.db";

	public DatabaseHelper(Context context) {
		// onCreate runs only when the file does not exist yet; no cursor factory is used.
		super(context, databaseName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE number (number TEXT, name TEXT, answer INTEGER, recall INTEGER, delayInCall INTEGER, bMute INTEGER, bSpeaker INTEGER, location INTEGER, image_answer INTEGER, image_mute INTEGER, image_speaker INTEGER, image_location INTEGER)");
		db.execSQL("CREATE TABLE meta (field TEXT, value TEXT)");
		// The tests expect DatabaseUpdater to treat a later or equal date here as current, and an
		// earlier or missing one as outdated.
		db.execSQL("INSERT INTO meta (field, value) VALUES (?, ?)", new Object[]{"date", "20.06.2014"});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
