/*
 * Keeps speed test results in one SQLite table and moves results from a set of older databases
 * into it. Each public method opens the database with getWritableDatabase, runs one operation and
 * closes it again, so calls never share an open handle. Both read methods pass a query string to a
 * private reader, which maps columns by position into SpeedtestDbEntry objects.
 * inheritAndDeleteOldDatabase reads old rows and their locations through DBAccess, converts each
 * row, stores it through insertIntoSpeedtest and then deletes the old database files.
 */
package com.alvonia.insight.rssapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.util.ConvertUtils;
import com.alvonia.insight.rssapp.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this version with the one stored in the file; because onUpgrade is
     * empty, raising it leaves the existing table as it is.
     */
    private static final int DATABASE_VERSION = 2;
    private Context mContext;

    // TAG for logging
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    // table name definition
    private static final String TABLE_NAME_SPEEDTEST_HISTORY = "speedtest_history";

    // SQL statement creating the speedtest history table
    private static final String CREATE_SPEEDTEST_HISTORY = "CREATE TABLE "
            + TABLE_NAME_SPEEDTEST_HISTORY
            + " (id INTEGER PRIMARY KEY,"
            + "timestamp INTEGER,"
            + "download INTEGER,"
            + "upload INTEGER,"
            + "ping INTEGER,"
            + "connectiontype TEXT,"
            + "operator TEXT,"
            + "ssid TEXT,"
            + "rat TEXT,"
            + "latitude REAL DEFAULT 50.789251,"
            + "longitude REAL DEFAULT 6.112739);";


    public DatabaseHelper(Context context) {
        // The file name comes from a string resource, so every helper built from a context with
        // that resource opens the same file.
        super(context, context.getString(R.string.rss_database_name), null, DATABASE_VERSION);
        mContext = context;
    }


    /**
     * deletes the entry with the given id
     */
    public void deleteFromSpeedtest(long id) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            // An id with no matching row deletes nothing; an SQL failure is logged and not passed
            // to the caller.
            db.execSQL("DELETE FROM " + TABLE_NAME_SPEEDTEST_HISTORY + " WHERE id = '" + id + "';");
        }
        catch (SQLException e) {
            Log.e(TAG, "deleteFromSpeedtest " + e.getMessage());
        }
        finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * The id column is not put, so SQLite assigns the next integer key, and entry.id is ignored;
     * each new row therefore gets a higher id than the rows before it.
     */
    public void insertIntoSpeedtest(SpeedtestDbEntry entry) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put("timestamp", entry.timestamp);
            cv.put("download", entry.download);
            cv.put("upload", entry.upload);
            cv.put("ping", entry.ping);
            cv.put("connectiontype", entry.connectionType);
            cv.put("operator", entry.operator);
            cv.put("ssid", entry.wifiSSID);
            cv.put("rat", entry.rat);
            // Latitude and longitude are always put, so the column defaults never apply to rows
            // written here; an entry that never had a location stores 0.0 for both.
            cv.put("latitude", entry.latitude);
            cv.put("longitude", entry.longitude);

            db.insert(TABLE_NAME_SPEEDTEST_HISTORY, null, cv);
        }
        catch (SQLException e) {
            Log.e(TAG, "insertIntoSpeedtest: " + e.getMessage());
        }
        finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Reads all results from the speedtest_history table
     * returns an ArrayList containing every database entry(id,timestamp,download,...)
     */
    public ArrayList<SpeedtestDbEntry> readSpeedtestResults() {
        // Because ids grow with each insert, descending id order lists the most recently inserted
        // result first.
        return readSpeedtestResult("SELECT * FROM " + TABLE_NAME_SPEEDTEST_HISTORY + " ORDER BY id DESC");
    }


    /**
     * @return An Arraylist containing the speedtest entry specified by ID
     */
    public ArrayList<SpeedtestDbEntry> readSpeedtestResult(long id) {
        // id is the primary key, so the list holds one entry, or none when no row has that id.
        return readSpeedtestResult("SELECT * FROM " + TABLE_NAME_SPEEDTEST_HISTORY + " WHERE id =" + id);
    }


    /**
     * Read all speedtest results matching the query stored as string.
     *
     * @param query The string holding the SQL query for SQLite.
     *
     * @return ArrayList containing the entries of all
     * matching speedtest results.
     */
    private ArrayList<SpeedtestDbEntry> readSpeedtestResult(String query) {

        ArrayList<SpeedtestDbEntry> resultArray = new ArrayList<SpeedtestDbEntry>();
        // Any exception while querying is logged and the rows read so far are returned, so callers
        // get a possibly partial or empty list instead of an exception.
        SQLiteDatabase db = getWritableDatabase();

        try {

            Cursor c = db.rawQuery(query, null);

            if (c != null) {
                while (c.moveToNext()) {
                    SpeedtestDbEntry entry = new SpeedtestDbEntry();

                    // SELECT * returns the columns in the order of CREATE_SPEEDTEST_HISTORY: id at
                    // 0, timestamp at 1, through longitude at 10. Reordering the table columns
                    // would break this mapping.
                    entry.id = c.getLong(0);
                    entry.timestamp = c.getLong(1);
                    entry.download = c.getInt(2);
                    entry.upload = c.getInt(3);
                    entry.ping = c.getInt(4);
                    entry.connectionType = c.getString(5);
                    entry.operator = c.getString(6);
                    entry.wifiSSID = c.getString(7);
                    entry.rat = c.getString(8);
                    entry.latitude = c.getDouble(9);
                    entry.longitude = c.getDouble(10);
                    resultArray.add(entry);
                }
                c.close();
            }

        } catch (Exception e) {

            Log.e(TAG, "readSpeedtestResults: " + e.getMessage());
            e.printStackTrace();

        }

        if (db != null && db.isOpen()) {
            db.close();
        }
        return resultArray;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // SQLiteOpenHelper calls this only when the database file does not exist yet.
        createTables(db);

    }


    /**
     * method to inherit data and delete the old rss database
     */
    public void inheritAndDeleteOldDatabase() {

            /*
                Only if the old speedtest database exists: migrate the content
                and delete the old databases.
            */
        String dbName = "speedtest";
        // When the old speedtest file is missing or cannot be opened, nothing is migrated and none
        // of the other old files are deleted either.
        if (!checkOldDatabase(mContext, dbName)) {
            return;
        }
        List<SpeedtestDbEntryOld> oldDatabaseFormat = new DBAccess(dbName, mContext).ReadFromSpeedtestDB(true);
        // The old rows come newest first; inserted oldest first, the newest gets the highest id.
        Collections.reverse(oldDatabaseFormat);

        // One localization connection serves the whole loop and is closed only after every row has
        // been converted.
        DBAccess localizationDb = new DBAccess("localization", mContext);

            /*
                Convert to entries of new format.
            */
        for(SpeedtestDbEntryOld oldFormat : oldDatabaseFormat) {

            // The start location is looked up by the old row's measureId; when none is found, the
            // location fields stay 0.0.
            DeviceLocation loc = localizationDb.ReadFromLocalizationDB(false, oldFormat.measureId, "start");

            final SpeedtestDbEntry newFormat = new SpeedtestDbEntry();
            newFormat.timestamp = oldFormat.testTimestamp;
            newFormat.download = ConvertUtils.oldDbValueToNew(oldFormat.downloadAvg);
            newFormat.upload = ConvertUtils.oldDbValueToNew(oldFormat.uploadAvg);
            newFormat.operator = oldFormat.operator;
            newFormat.wifiSSID = oldFormat.wifiSSID;
            newFormat.rat = oldFormat.rat;
            if(loc != null){
                newFormat.latitude = loc.getLatitude();
                newFormat.longitude = loc.getLongitude();
            }

                /*
                    Ping: first non-empty of speedC1, iPingAvg, speedC2, tPingAvg.
                */
            String entryToRecord;
            // For example, speedC1 "" and iPingAvg "23" give "23" and so ping 23; when all four
            // are empty, tPingAvg's empty string goes to stringToInt.
            entryToRecord = oldFormat.speedC1;
            if(StringUtils.isNullOrEmpty(entryToRecord)){
                entryToRecord = oldFormat.iPingAvg;
                if(StringUtils.isNullOrEmpty(entryToRecord)) {
                    entryToRecord = oldFormat.speedC2;
                    if(StringUtils.isNullOrEmpty(entryToRecord)) {
                        entryToRecord = oldFormat.tPingAvg;
                    }
                }
            }
            newFormat.ping = ConvertUtils.stringToInt(entryToRecord);

            // Rebuild connection type string.
            if (oldFormat.connectionType.equals("wlan")) {
                newFormat.connectionType = ConnectionTypes.WiFi.toString();
            } else if (oldFormat.connectionType.equals("mobile")) {
                newFormat.connectionType = ConnectionTypes.Mobile.toString();
            } else if (oldFormat.connectionType.equals("bluetooth")) {
                newFormat.connectionType = ConnectionTypes.Bluetooth.toString();
            } else if (oldFormat.connectionType.equals("ethernet")) {
                newFormat.connectionType = ConnectionTypes.Ethernet.toString();
            } else{
                newFormat.connectionType = oldFormat.connectionType;
            }

            // Each insert opens and closes the database on its own; with the reversed list the
            // oldest row is inserted first and gets the lowest id.
            insertIntoSpeedtest(newFormat);

        }

        localizationDb.CloseConnection();



        /*
            delete all old Databases.
        */
        String[] oldDatabases = {
                "appHistory",
                "appMonitor",
                "browserhistory",
                "browserHistoryManager",
                "techParams",
                "techParamsExtended",
                "localization",
                "techVoice",
                "throughput",
                "cpuUsage",
                "qoeData",
                "triggerSettings",
                "messaging",
                "replystatus",
                "usageMonitor",
                "speedMonitor",
                "pingTest",
                "speedtest",
                "speedtestConfig",
                "speedtestPing",
                "speedtestHttp"};
        // The files are deleted only after every row has been inserted. Once the speedtest file is
        // gone, checkOldDatabase returns false, so later calls skip the migration.
        for(String oldDb : oldDatabases) {
            try {
                String dbPath = mContext.getDatabasePath(oldDb
                ).getPath();

                File fileDB = new File(dbPath);
                if (fileDB.exists()) {
                    fileDB.delete();
                }
            } catch (SQLiteException sqle) {
                // ignored
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Method to create the rss database tables on initial
     * call.
     */
    private void createTables(SQLiteDatabase db) {
        // The speedtest history table is the only table this helper creates.
        db.execSQL(CREATE_SPEEDTEST_HISTORY);
    }

    /**
     * Method to check if the given old database exists
     * and can be opened.
     */
    private boolean checkOldDatabase(Context mContext, String dbToCheck) {
        // database handle
        SQLiteDatabase mDb = null;
        try {
            String dbPath = mContext.getDatabasePath(dbToCheck).getPath();

            File fileDB = new File(dbPath);
            if (fileDB.exists()) {
                // The file is opened read-only just to prove it can be opened and is closed at
                // once; a non-null handle means it both exists and opened.
                mDb = SQLiteDatabase.openDatabase(dbPath, null,
                        SQLiteDatabase.OPEN_READONLY);
            }
        } catch (SQLiteException sqle) {
            // DB could not be opened.
        }
        // Close database
        if (mDb != null) {
            mDb.close();
        }

        // Return true if DB exists.
        return (mDb != null);
    }
}
