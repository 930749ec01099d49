/*
 * Reads and writes rows of the number table, one row per phone number with its call settings, and
 * converts between those rows and Contact objects. Each method builds its own DatabaseHelper,
 * opens the database, runs one statement and closes the database before returning. No connection
 * is held between calls, so the methods can be called in any order. Errors are caught rather than
 * thrown: insert and delete report 1 or 0, update reports nothing, and the reads return null when
 * the query itself fails.
 */
package mag.com.control.headsetanswer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import mag.com.control.headsetanswer.database.DatabaseHelper;
import mag.com.control.headsetanswer.listbase.Contact;

/**
 *
 * @Description: creates methods to perform database operations
 *               related to entering and extracting numbers from
 *               the database.
 */
public class NumberStore {

    /**
     * Kept only so that each call can build its own DatabaseHelper.
     */
    private Context context;

    public NumberStore(Context context){
        this.context= context;
    }


    //Delete number method
    public int deleteNumber(String number) {
        String query = "DELETE FROM  number WHERE number = ?";
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // getReadableDatabase is used for writes as well; the helper returns the same database it
        // would give for writing unless the database can only be opened read-only.
        SQLiteDatabase sqLiteDatabase =databaseHelper.getReadableDatabase();
        try {
            sqLiteDatabase.execSQL(query, new Object[]{number});
            sqLiteDatabase.close();
            // 1 only means the statement ran without an exception, even when no row had that
            // number, because execSQL reports no row count; 0 means it threw.
            return 1;
        } catch (Exception e){
            sqLiteDatabase.close();
            return 0;
        }

    }


    //Insert Number method
    public int insertNumber(Contact c){
        // Only number and name are bound as parameters; the ten int settings are written straight
        // into the SQL text. Example: answer 1, recall 0 and delay 5 give VALUES (?,? ,1,0,5,...).
        // Any exception from the insert gives 0.
        String query = "INSERT INTO number (number ,name ,answer, recall ,delayInCall, bMute ,bSpeaker ,location,image_answer, image_mute, image_speaker,image_location ) VALUES (?,? ,"+c.answer+","+c.recall+","+c.delayInCall+","+c.mute+","+c.speaker+","+c.location+","+c.answerImage+","+ c.muteImage +","+c.speakerImage+","+c.locationImage+")";
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        try {

            sqLiteDatabase.execSQL(query, new Object[]{c.number, c.name});
            sqLiteDatabase.close();
            return 1;
        } catch (Exception e){
            sqLiteDatabase.close();
            return 0;
        }
    }


    //Update number method
    public void updateNumber(Contact c, String numbers){
        // Rewrites the settings columns but not name or number. The row is found by the numbers
        // argument, not by c.number, and any error is swallowed without a result.
        String query = "UPDATE number SET delayInCall = "+c.delayInCall+", answer = "+c.answer+", recall= "+ String.valueOf(c.recall)+", bMute= "+String.valueOf(c.mute)+", bSpeaker = "+String.valueOf(c.speaker)+", location = "+String.valueOf(c.location)+", image_answer = "+ String.valueOf(c.answerImage) +", image_mute = "+String.valueOf(c.muteImage)+", image_speaker ="+String.valueOf(c.speakerImage)+", image_location ="+String.valueOf(c.locationImage)+"  WHERE  number = ?";
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        try {
            sqLiteDatabase.execSQL(query, new Object[]{numbers});
            sqLiteDatabase.close();
        } catch (Exception e){
            sqLiteDatabase.close();
        }
    }


    //Get all numbers
    public Contact[] getAllNumbers(){
        String query = "SELECT * FROM number ";
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
            int iCount = cursor.getCount();
            Contact[] nameList;
            // The array has one slot more than there are rows and only the first iCount slots are
            // filled, so its last element is always null.
            nameList = new Contact[iCount+1];

//obtain values for nameList
            int i=0;
            for(i=0;i<iCount;i++){
                nameList[i] = new Contact();
            }
            i=0;
            // With no rows, moveToFirst fails but the do-while still runs once. nameList[0] is
            // null, the inner catch swallows the error, and the result is a one-element array
            // holding null.
            cursor.moveToFirst();
            do{
                try{
                    nameList[i].number =  cursor.getString(cursor.getColumnIndex("number"));
                    nameList[i].name =  cursor.getString(cursor.getColumnIndex("name"));
                    nameList[i].answer =  cursor.getInt(cursor.getColumnIndex("answer"));
                    nameList[i].recall =  cursor.getInt(cursor.getColumnIndex("recall"));
                    nameList[i].delayInCall =  cursor.getInt(cursor.getColumnIndex("delayInCall"));
                    nameList[i].mute =  cursor.getInt(cursor.getColumnIndex("bMute"));
                    nameList[i].speaker =  cursor.getInt(cursor.getColumnIndex("bSpeaker"));
                    nameList[i].location =  cursor.getInt(cursor.getColumnIndex("location"));
                    nameList[i].answerImage =  cursor.getInt(cursor.getColumnIndex("image_answer"));
                    nameList[i].muteImage =  cursor.getInt(cursor.getColumnIndex("image_mute"));
                    nameList[i].speakerImage =  cursor.getInt(cursor.getColumnIndex("image_speaker"));
                    nameList[i].locationImage =  cursor.getInt(cursor.getColumnIndex("image_location"));
                    // i only advances when every column was read, so a row that throws is skipped
                    // and the next row reuses its slot.
                    i++;
                }
                catch(Exception e){}
            }while((cursor.moveToNext()));
            cursor.close();
            sqLiteDatabase.close();
            return nameList;
        } catch (Exception e){
            sqLiteDatabase.close();
            return null;
        }
    }


    //Get each number
    public Contact getNumber(String number){
        String query = "SELECT * FROM number WHERE number =  ?";
        Contact nameList = new Contact();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(number)});
        // With no matching row the first getString throws and the catch returns null; with several
        // matches only the first is read.
        cursor.moveToFirst();

        try{
            nameList.number =  cursor.getString(cursor.getColumnIndex("number"));
            nameList.name =  cursor.getString(cursor.getColumnIndex("name"));
            nameList.answer =  cursor.getInt(cursor.getColumnIndex("answer"));
            nameList.recall =  cursor.getInt(cursor.getColumnIndex("recall"));
            nameList.delayInCall =  cursor.getInt(cursor.getColumnIndex("delayInCall"));
            nameList.mute =  cursor.getInt(cursor.getColumnIndex("bMute"));
            nameList.speaker =  cursor.getInt(cursor.getColumnIndex("bSpeaker"));
            nameList.location =  cursor.getInt(cursor.getColumnIndex("location"));
            nameList.answerImage =  cursor.getInt(cursor.getColumnIndex("image_answer"));
            nameList.muteImage =  cursor.getInt(cursor.getColumnIndex("image_mute"));
            nameList.speakerImage =  cursor.getInt(cursor.getColumnIndex("image_speaker"));
            nameList.locationImage =  cursor.getInt(cursor.getColumnIndex("image_location"));
            cursor.close();
            sqLiteDatabase.close();
            return  nameList;
        } catch (Exception e){
            cursor.close();
            sqLiteDatabase.close();
            return null;
        }
    }
}
