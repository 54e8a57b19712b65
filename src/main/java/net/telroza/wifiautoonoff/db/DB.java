/*
 * Stores schedules in a SQLite database with two tables: Alarms, one row per schedule keyed by the
 * caller-chosen atid with its off and on times, enabled flag, seven day flags and three service
 * flags, and Pending, which maps an atid to alarm request codes. Every DB object writes through
 * the same static helper and SQLiteDatabase handle. Most methods call open() first to fetch the
 * writable database again. deleteAll, deleteRecFromPiTable, switchOff, switchOn and update do not,
 * so after close() some other call must reopen it before they run. Booleans go in as numbers and
 * are read back with getInt, where a value above 0 means true.
 */
package net.telroza.wifiautoonoff.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DB {
    private static final String TAG = "ServiceReciever";
    private static final String DB_NAME = "atSch.db";
    private static final int DB_VERSION = 1;

    // Alarm`s Table
    public static final String ALARM_TABLE_NAME = "Alarms";

    /**
     * CursorAdapter needs a column named _id, which is why the row key uses this name.
     */
    public static final String KEY_ID = "_id";
    /**
     * Set by the caller and not declared unique; every update and delete here matches on it rather
     * than on _id.
     */
    public static final String ID_AT = "atid";
    public static final String TIME_OFF = "timeOff";
    /**
     * NOT NULL, so a schedule without a switch-on time stores an empty string, which AtAdapter
     * shows as blank.
     */
    public static final String TIME_ON = "timeOn";
    public static final String IS_ENABLED = "isEnabled";
    public static final String SUNDAY = "sunday";
    public static final String MONDAY = "monday";
    public static final String TUESDAY = "tuesday";
    public static final String WEDNESDAY = "wednesday";
    public static final String THURSDAY = "thursday";
    public static final String FRIDAY = "friday";
    public static final String SATURDAY = "saturday";
    public static final String WIFI = "wifi";
    public static final String MOBILEDATA = "mobiledata";
    public static final String BLUETOOTH = "bluetooth";
    // PendingIntent Table (for requestcodes)
    public static final String PENDING_TABLE_NAME = "Pending";
    public static final String REQUEST_CODE = "requestcode";
    // "delete table" keywords
    public static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";

    private final Context mCtx;
    /**
     * Static, so every DB object shares one handle and close() on any of them closes it for all.
     */
    private static SQLiteDatabase mDb;
    /**
     * Also the field DbSQL.getInstance fills, so the helper is created once per process.
     */
    private static DbSQL instance;


    public DB(Context ctx) {
        mCtx = ctx;
        // Opening here is what lets methods that skip open() work right after construction.
        open();
    }

    public void open() {
        instance = DbSQL.getInstance(mCtx);
        mDb = instance.getWritableDatabase();
    }

    public synchronized void close() {
        if (instance != null) {
            // Closes only the database handle; the helper stays cached, so a later open() reopens
            // the same file.
            mDb.close();
        }
    }

    private static final String AT_TABLE = "CREATE TABLE "
            + ALARM_TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ID_AT + " INTEGER NOT NULL, "
            + TIME_OFF + " TEXT NOT NULL, "
            + TIME_ON + " TEXT NOT NULL, "
            + IS_ENABLED + " BOOLEAN NOT NULL, "
            + SUNDAY + " BOOLEAN NOT NULL, "
            + MONDAY + " BOOLEAN NOT NULL, "
            + TUESDAY + " BOOLEAN NOT NULL, "
            + WEDNESDAY + " BOOLEAN NOT NULL, "
            + THURSDAY + " BOOLEAN NOT NULL, "
            + FRIDAY + " BOOLEAN NOT NULL, "
            + SATURDAY + " BOOLEAN NOT NULL, "
            + WIFI + " BOOLEAN NOT NULL, "
            + MOBILEDATA + " BOOLEAN NOT NULL, "
            + BLUETOOTH + " BOOLEAN NOT NULL);";

    private static final String PENDING_TABLE = "CREATE TABLE "
            + PENDING_TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ID_AT + " INTEGER NOT NULL, "
            + REQUEST_CODE + " INTEGER NOT NULL);";


    public void deleteAll() {

        mDb.delete(ALARM_TABLE_NAME, null, null);
        mDb.delete(PENDING_TABLE_NAME, null, null);
    }

    /////////////////// PENDING TABLE ALARM

    public void addRecToPendingTable(int idAT, int requestcode) {
        // Each call inserts a new row, so one atid can collect several request codes;
        // getPiRequestCode returns and removes them together.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ID_AT, idAT);
        cv.put(REQUEST_CODE, requestcode);
        mDb.insert(PENDING_TABLE_NAME, null, cv);
    }

    /////////////////// MAIN TABLE

    public void addRecToAlarmTable(int id, String timeOff, String timeOn, boolean isEn, boolean sunday,
                                   boolean monday, boolean tuesday, boolean wednesday, boolean thursday,
                                   boolean friday, boolean saturday, boolean wifi, boolean mobiledata,
                                   boolean bluetooth) {
        // Inserts even if the atid already exists, after which switch and update calls change
        // every row with that atid.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ID_AT, id);
        cv.put(TIME_OFF, timeOff);
        cv.put(TIME_ON, timeOn);
        cv.put(IS_ENABLED, isEn);
        cv.put(SUNDAY,sunday);
        cv.put(MONDAY,monday);
        cv.put(TUESDAY,tuesday);
        cv.put(WEDNESDAY,wednesday);
        cv.put(THURSDAY,thursday);
        cv.put(FRIDAY,friday);
        cv.put(SATURDAY,saturday);
        cv.put(WIFI,wifi);
        cv.put(MOBILEDATA,mobiledata);
        cv.put(BLUETOOTH,bluetooth);

        mDb.insert(ALARM_TABLE_NAME, null, cv);
    }

    /**
     * Returns every schedule with _id first; the cursor is moved to the first row, or past the end
     * when the table is empty.
     */
    public Cursor fetchAllFromAlarmTable() {
        open();
        String[] columns = {
                KEY_ID,
                ID_AT,
                TIME_OFF,
                TIME_ON,
                IS_ENABLED,
                SUNDAY,
                MONDAY,
                TUESDAY,
                WEDNESDAY,
                THURSDAY,
                FRIDAY,
                SATURDAY,
                WIFI,
                MOBILEDATA,
                BLUETOOTH};

        Cursor c = mDb.query(ALARM_TABLE_NAME, columns,
                null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Deletes the Alarms row and the Pending rows of this atid.
     */
    public void deleteRec(long idAT) {
        open();
        mDb.delete(ALARM_TABLE_NAME, ID_AT + " = " + idAT, null);
        // The atid is cast to int for the Pending delete; both tables store it as INTEGER.
        deleteRecFromPiTable((int) idAT);
    }


    /**
     * Returns this atid's request codes and deletes their Pending rows, so a second call gives an
     * empty list; null comes back only if the query throws.
     */
    public ArrayList<Integer> getPiRequestCode(int idAT) {
        ArrayList<Integer> requestCodeList = null;
        open();
        try {
            // The atid is compared as a quoted literal; SQLite applies the column's INTEGER
            // affinity to it, so '5' matches 5.
            Cursor cPi = mDb.rawQuery("SELECT " + REQUEST_CODE + " FROM " + PENDING_TABLE_NAME + " WHERE " + ID_AT + " = " + "'" + idAT + "'", null);


            if (cPi != null) {
                requestCodeList = new ArrayList<Integer>();

                while (cPi.moveToNext()) {
                    requestCodeList.add(cPi.getInt(cPi.getColumnIndex(REQUEST_CODE)));
                }
                deleteRecFromPiTable(idAT);
                cPi.close();
                return requestCodeList;
            }
        } catch (Exception e) {

        }
        return requestCodeList;
    }

    /**
     * Unlike getPiRequestCode this leaves the Pending rows in place; with an empty table the list
     * is empty, and it is null only when the query throws.
     */
    public ArrayList<Integer> getAllPiRequestCode() {
        ArrayList<Integer> allrequestCodeList = null;
        open();
        try {
            Cursor cPiAll = mDb.rawQuery("SELECT " + REQUEST_CODE + " FROM " + PENDING_TABLE_NAME, null);


            if (cPiAll != null) {
                allrequestCodeList = new ArrayList<Integer>();

                while (cPiAll.moveToNext()) {
                    allrequestCodeList.add(cPiAll.getInt(cPiAll.getColumnIndex(REQUEST_CODE)));
                }
                cPiAll.close();
            }
        } catch (Exception e) {
            Log.v(TAG, "something goes wrong on getting ALL rqPI");
        }
        return allrequestCodeList;
    }

    /**
     * Does not call open(), so it relies on the handle already being open.
     */
    public void deleteRecFromPiTable(int idAT) {
        mDb.delete(PENDING_TABLE_NAME, ID_AT + " = " + idAT, null);
    }

    /**
     * Clears the flag on every row with this atid and leaves times and days unchanged.
     */
    public void switchOff(long id) {
        ContentValues cv = new ContentValues();
        cv.put(IS_ENABLED, false);
        mDb.update(ALARM_TABLE_NAME, cv, ID_AT + " = " + id, null);
    }

    public void switchOn(long id) {
        ContentValues cv = new ContentValues();
        cv.put(IS_ENABLED, true);
        mDb.update(ALARM_TABLE_NAME, cv, ID_AT + " = " + id, null);
    }

    /**
     * Rewrites times, days and services but never IS_ENABLED or atid; returns how many rows
     * matched.
     */
    public int update(long id, String offTime, String onTime, boolean sunday, boolean monday,
                      boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
                      boolean saturday, boolean wifi, boolean mobiledata, boolean bluetooth) {
        ContentValues cv = new ContentValues();
        cv.put(TIME_OFF, offTime);
        cv.put(TIME_ON, onTime);
        cv.put(SUNDAY,sunday);
        cv.put(MONDAY,monday);
        cv.put(TUESDAY,tuesday);
        cv.put(WEDNESDAY,wednesday);
        cv.put(THURSDAY,thursday);
        cv.put(FRIDAY,friday);
        cv.put(SATURDAY,saturday);
        cv.put(WIFI,wifi);
        cv.put(MOBILEDATA,mobiledata);
        cv.put(BLUETOOTH,bluetooth);

        return mDb.update(ALARM_TABLE_NAME, cv, ID_AT + " = " + id, null);
    }


    /**
     * Opening helper shared by all DB objects through the outer static instance field.
     */
    private static class DbSQL extends SQLiteOpenHelper {
        public static synchronized DbSQL getInstance(Context ctx) {
            if (instance == null) {
                // Built from the application context, so the cached helper holds no Activity
                // passed in.
                instance = new DbSQL(ctx.getApplicationContext());
            }
            return instance;
        }

        private DbSQL(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(AT_TABLE);
            db.execSQL(PENDING_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_TABLE_IF_EXISTS + ALARM_TABLE_NAME);
            db.execSQL(DROP_TABLE_IF_EXISTS + PENDING_TABLE_NAME);
            onCreate(db);
        }
    }

}
