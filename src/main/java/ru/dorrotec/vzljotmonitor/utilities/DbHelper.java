/*
 * Stores per-address slave settings (slave address, delay, timeout) in one SQLite table, writes
 * them as an insert-or-update, reads them back with range corrections, and patches single cells by
 * row position. Every data method takes an already opened SQLiteDatabase and closes it before
 * returning, so each call needs a freshly obtained handle. Rows are found by scanning the whole
 * table in Java rather than by a WHERE clause, and the first row whose address matches is the one
 * used.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import ru.dorrotec.vzljotmonitor.monitor.Constants;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Database file name and schema version; onUpgrade runs only when DB_VERSION is raised above
     * the version stored on the device.
     */
    private static final String DB_CAPTION = "dbDorrotecAdapters";
    private static final int DB_VERSION = 1;
    private static String TABLE_NAME = "table_params";
    private static String TABLE_CREATE = "";

    public DbHelper(Context context) {
        super(context, DB_CAPTION, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema is built here and kept in the static field, so onUpgrade reuses the same
        // statement; IF NOT EXISTS makes a repeated run leave an existing table and its rows
        // alone.
        TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "id integer primary key autoincrement," +
            "address text," +
            "slave_address integer," +
            "slave_delay integer," +
            "slave_timeout integer" +
            ");";
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Note the argument order: slave_timeout comes before slave_delay, unlike the column order
     * used in the table and in ContentValues.
     */
    public void addUpdateRecord(SQLiteDatabase db, String address, int slave_address, int slave_timeout, int slave_delay) {

        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        // id of an existing record for this address, or -1 if there is none
        long existingId = -1;
        // Linear scan over every row; with no ORDER BY the first match in the returned order wins
        // if the same address was stored twice.
        int cnt = cursor.getCount();
        for (int i = 0; i < cnt; i++) {
            cursor.moveToPosition(i);
            String adrs = cursor.getString(cursor.getColumnIndex("address"));
            if (address.equals(adrs)) {
                existingId = cursor.getLong(cursor.getColumnIndex("id"));
                break;
            }
        }
        // The cursor is closed before writing, and the id captured above is what links the update
        // to the matched row.
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("slave_address", slave_address);
        values.put("slave_delay", slave_delay);
        values.put("slave_timeout", slave_timeout);
        // A matching address overwrites all three settings of that row; otherwise a new row is
        // appended with a new autoincrement id.
        if (existingId >= 0) {
            db.update(TABLE_NAME, values, "id=" + existingId, null);
        } else {
            db.insert(TABLE_NAME, null, values);
        }

        // Closes the caller's database, so the handle cannot be reused after this call.
        if (db != null) if (db.isOpen()) db.close();
    }

    /**
     * Returns a map of Integer values under the column names, or null when no row has this address
     * or the query throws SQLiteException (which is only logged).
     */
    public HashMap<String, Object> readUpdateRecords(SQLiteDatabase db, String devAddress) {

        HashMap<String, Object> params = null;
        int slave_address;
        int slave_delay;
        int slave_timeout;

        try {
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            int cnt = cursor.getCount();
            for (int i = 0; i < cnt; i++) {
                cursor.moveToPosition(i);
                String adrs = cursor.getString(cursor.getColumnIndex("address"));

                if (devAddress.equals(adrs)) {
                    slave_address = cursor.getInt(cursor.getColumnIndex("slave_address"));
                    slave_delay = cursor.getInt(cursor.getColumnIndex("slave_delay"));
                    slave_timeout = cursor.getInt(cursor.getColumnIndex("slave_timeout"));

                    // Stored values are corrected on read, not in the table: a delay above 200
                    // becomes Constants.DELAY and a timeout below 100 becomes 2000, e.g. a stored
                    // timeout of 50 is returned as 2000.
                    if (slave_delay > 200) slave_delay = Constants.DELAY;
                    if (slave_timeout < 100) slave_timeout = 2000;

                    params = new HashMap<>();
                    params.put("slave_address", slave_address);
                    params.put("slave_delay", slave_delay);
                    params.put("slave_timeout", slave_timeout);
                    break;
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Log.e("TABLE", "readUpdateRecords: " + ex.getMessage());
        }

        if (db != null) if (db.isOpen()) db.close();

        return params;
    }

    /**
     * ctr_pos is a position in the unordered query result, not a row id: position 0 updates
     * whichever row the query returns first, through that row's id.
     */
    public void updateValue(SQLiteDatabase db, String column, int ctr_pos, String value) {
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        cursor.moveToPosition(ctr_pos);
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        db.update(TABLE_NAME, cv, "id=" + cursor.getInt(cursor.getColumnIndex("id")), null);
        cursor.close();
        if (db != null) if (db.isOpen()) db.close();
    }

    /**
     * Same as the String overload but stores a float in the named column.
     */
    public void updateValue(SQLiteDatabase db, String column, int ctr_pos, float value) {
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        cursor.moveToPosition(ctr_pos);
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        db.update(TABLE_NAME, cv, "id=" + cursor.getInt(cursor.getColumnIndex("id")), null);
        cursor.close();
        if (db != null) if (db.isOpen()) db.close();
    }
}
