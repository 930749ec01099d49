package mag.com.control.headsetanswer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;

/**
 * @Description: This updates the database files
 */
public class DatabaseUpdater {

    /**
     * Copies into a side file that replaces the database only when complete, and says whether it
     * did.
     */
    private static boolean copyAsset(Context context, String fromAsset, String toPath) {
        Log.d(context.getPackageName(), "DB start update");
        File part = new File(toPath + ".part");
        try (InputStream in = context.getAssets().open(fromAsset);
                FileOutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8 * 1024];
            do {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            } while (true);
            out.flush();
            out.close();
            in.close();
            return part.renameTo(new File(toPath));
        } catch (Exception e) {
            // A copy that failed or stopped part way leaves the database as it was.
            part.delete();
            return false;
        }
    }

    private static boolean isOutdated(Context context, SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT value FROM meta WHERE field = 'date'", null);
            c.moveToFirst();
            String s = c.getString(c.getColumnIndex("value"));
            // The stored value must match dd.MM.yyy. A date before the fixed cutoff marks the
            // database outdated.
            boolean result = new SimpleDateFormat("dd.MM.yyy").parse(s).before(new SimpleDateFormat("dd.MM.yyy").parse("20.06.2014"));
            c.close();
            return result;
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            // Any failure counts as outdated, so the asset is copied. Examples are a missing meta
            // table, a missing row or a date that cannot be parsed.
            return true;
        }
    }

    public static boolean update(Context context, String dbAssetPath) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The path comes from the open database, so the asset overwrites that same file.
        String dbAbsolutePath = db.getPath();
        boolean result = isOutdated(context, db);
        // The connection is closed before the file under it is replaced.
        db.close();
        if (result) {
            result = copyAsset(context, dbAssetPath, dbAbsolutePath);
        }
        return result;
    }
}
