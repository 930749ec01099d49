// Stand-in for the phone's contacts, call-log and SIM (icc) providers, which the Robolectric test host lacks: one small SQLite provider, empty until a caller inserts rows.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers the queries the app makes on content://call_log, content://icc and
 * content://com.android.contacts, from an in-memory SQLite database that starts empty. Rows are
 * added with ContentResolver.insert on the same URIs:
 * <ul>
 * <li>content://call_log/calls: number, date (millis), name</li>
 * <li>content://icc/adn: name, number</li>
 * <li>content://com.android.contacts/contacts: _id (optional), display_name, has_phone_number
 * (optional; set to 1 when a phone row is added), lookup (optional; defaults to the _id as text),
 * custom_ringtone</li>
 * <li>content://com.android.contacts/data/phones: contact_id, data1 (number), data2 (type); the
 * mimetype is always vnd.android.cursor.item/phone_v2</li>
 * <li>content://com.android.contacts/data: contact_id, mimetype, data1, data2, data4</li>
 * </ul>
 * content://com.android.contacts/phone_lookup/&lt;number&gt; is query-only: it returns the contacts
 * that have a phone row matching the number (see {@link #sameNumber}). Data queries also expose the
 * contact's lookup column. Selections, arguments, projections and sort orders go to SQLite as
 * given. Register with
 * {@code Robolectric.setupContentProvider(PhoneDataProvider.class, PhoneDataProvider.AUTHORITIES)}.
 */
public class PhoneDataProvider extends ContentProvider {

    /** The three authorities, in the ';'-separated form a provider registration takes. */
    public static final String AUTHORITIES = "call_log;icc;com.android.contacts";

    private static final String CONTACTS_AUTHORITY = "com.android.contacts";
    private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";

    private static final int CALLS = 1;
    private static final int ADN = 2;
    private static final int CONTACTS = 3;
    private static final int DATA = 4;
    private static final int PHONES = 5;
    private static final int PHONE_LOOKUP = 6;
    private static final int PHONE_LOOKUP_EMPTY = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI("icc", "adn", ADN);
        MATCHER.addURI(CONTACTS_AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(CONTACTS_AUTHORITY, "data", DATA);
        MATCHER.addURI(CONTACTS_AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(CONTACTS_AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(CONTACTS_AUTHORITY, "phone_lookup", PHONE_LOOKUP_EMPTY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CALLS:
                return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            case ADN:
                return db.query("adn", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("data_view", projection, and("mimetype = ?", selection),
                        concat(new String[] {PHONE_MIMETYPE}, selectionArgs), null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(db, uri.getPathSegments().get(1), projection, selection, selectionArgs,
                        sortOrder);
            case PHONE_LOOKUP_EMPTY:
                return lookup(db, "", projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case CALLS:
                id = db.insert("calls", null, row);
                break;
            case ADN:
                id = db.insert("adn", null, row);
                break;
            // Here a contact can be inserted directly, whereas the platform contacts provider
            // refuses inserts on its contacts URI with UnsupportedOperationException, because it
            // builds aggregate contacts itself from raw contacts.
            case CONTACTS:
                id = insertContact(db, row);
                break;
            case PHONES:
                row.put("mimetype", PHONE_MIMETYPE);
                id = insertData(db, row);
                break;
            case DATA:
                id = insertData(db, row);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public String getType(Uri uri) {
        // The type is always null here, whereas the platform call-log, contacts and SIM providers
        // return a MIME type for the URIs they serve.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every URI throws here, whereas the platform contacts and call-log providers update
        // matching rows.
        throw new UnsupportedOperationException("This stand-in only supports query and insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every URI throws here, whereas the platform contacts and call-log providers delete
        // matching rows and return how many went.
        throw new UnsupportedOperationException("This stand-in only supports query and insert");
    }

    private long insertContact(SQLiteDatabase db, ContentValues row) {
        long id = db.insert("contacts", null, row);
        if (id < 0) {
            return id;
        }
        String idText = String.valueOf(id);
        if (!row.containsKey("lookup")) {
            ContentValues lookup = new ContentValues();
            lookup.put("lookup", idText);
            db.update("contacts", lookup, "_id = ?", new String[] {idText});
        }
        if (!row.containsKey("has_phone_number")) {
            // Phone rows may have been added for this id before the contact itself.
            db.execSQL("UPDATE contacts SET has_phone_number ="
                    + " EXISTS (SELECT 1 FROM data WHERE contact_id = ? AND mimetype = ?)"
                    + " WHERE _id = ?", new Object[] {idText, PHONE_MIMETYPE, idText});
        }
        return id;
    }

    /**
     * Data rows hang directly off contact_id here. The platform provider files each data row under
     * a raw contact instead, and rejects a data insert that has no raw_contact_id.
     */
    private long insertData(SQLiteDatabase db, ContentValues row) {
        long id = db.insert("data", null, row);
        if (id >= 0 && PHONE_MIMETYPE.equals(row.getAsString("mimetype"))
                && row.getAsString("contact_id") != null) {
            ContentValues hasPhone = new ContentValues();
            hasPhone.put("has_phone_number", 1);
            db.update("contacts", hasPhone, "_id = ?", new String[] {row.getAsString("contact_id")});
        }
        return id;
    }

    /** Contacts with at least one phone row whose number matches the looked-up number. */
    private Cursor lookup(SQLiteDatabase db, String number, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Set<String> ids = new LinkedHashSet<String>();
        Cursor phones = db.query("data", new String[] {"contact_id", "data1"}, "mimetype = ?",
                new String[] {PHONE_MIMETYPE}, null, null, null);
        try {
            while (phones.moveToNext()) {
                if (!phones.isNull(0) && sameNumber(number, phones.getString(1))) {
                    ids.add(phones.getString(0));
                }
            }
        } finally {
            phones.close();
        }
        StringBuilder in = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        in.append(')');
        String match = ids.isEmpty() ? "0" : in.toString();
        return db.query("contacts", projection, and(match, selection),
                concat(ids.toArray(new String[0]), selectionArgs), null, null, sortOrder);
    }

    /**
     * Keeps only digits and '+'. Two numbers match when these forms are equal, or when both have
     * at least 10 digits and their last 10 digits are equal (so "8 900 123-45-67" matches
     * "+79001234567"). An empty number matches nothing.
     */
    static boolean sameNumber(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String na = a.replaceAll("[^0-9+]", "");
        String nb = b.replaceAll("[^0-9+]", "");
        if (na.isEmpty() || nb.isEmpty()) {
            return false;
        }
        if (na.equals(nb)) {
            return true;
        }
        String da = na.replace("+", "");
        String db = nb.replace("+", "");
        return da.length() >= 10 && db.length() >= 10
                && da.substring(da.length() - 10).equals(db.substring(db.length() - 10));
    }

    private static String and(String own, String selection) {
        if (selection == null || selection.trim().isEmpty()) {
            return own;
        }
        return own + " AND (" + selection + ")";
    }

    private static String[] concat(String[] own, String[] selectionArgs) {
        List<String> all = new ArrayList<String>();
        for (String s : own) {
            all.add(s);
        }
        if (selectionArgs != null) {
            for (String s : selectionArgs) {
                all.add(s);
            }
        }
        return all.isEmpty() ? null : all.toArray(new String[0]);
    }

    /** In-memory database: a null name keeps it out of files, so each provider starts empty. */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " number TEXT, date INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT, number TEXT)");
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                    + " lookup TEXT, custom_ringtone TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT)");
            db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id,"
                    + " data.contact_id AS contact_id, contacts.lookup AS lookup,"
                    + " data.mimetype AS mimetype, data.data1 AS data1, data.data2 AS data2,"
                    + " data.data4 AS data4"
                    + " FROM data LEFT JOIN contacts ON contacts._id = data.contact_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
