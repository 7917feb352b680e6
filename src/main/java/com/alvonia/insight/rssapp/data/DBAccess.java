/*
 * Wraps one app-private SQLite database whose single table has the same name as the database,
 * holding either speed-test results or location records. The constructor checks whether the
 * database file can be opened, then opens it; only when the check fails does it fill in the table
 * name and run the matching CREATE TABLE statement. Each read, insert and delete method works on
 * the shared myDB handle and, when its boolean flag is true, closes that handle before returning,
 * so a caller that keeps using the same instance must call OpenConnection in between. Location
 * values pass through CipherNow.encrypt before storage, are found by comparing columns with the
 * encrypted form of the argument, and are decrypted on read.
 */
package com.alvonia.insight.rssapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.encryption.CipherNow;
import com.alvonia.insight.rssapp.util.ConvertUtils;
import com.alvonia.insight.rssapp.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to access and manage SpeedtestDb and LocalizationDb with
 * included data.<br>
 * This class is able to open, close, insert, read and remove an internal
 * SQLite-Database.
 *
 */

public class DBAccess implements AppConstants {

    /**
     * Field initializers run before this body, so both CREATE_TABLE strings are already fully
     * built when the placeholder is replaced. For example, the first new DBAccess("speedtest",
     * ctx) finds no file, turns the template into "CREATE TABLE IF NOT EXISTS speedtest (...)",
     * and OpenOrCreateDB executes it. Any name other than the two handled here opens a database
     * but creates no table.
     */
    public DBAccess(String databaseName, Context context) {
	selectedDatabase = databaseName;
	this.context = context;
	// Must run after selectedDatabase is assigned, because the check resolves the file path from
	// that field.
	boolean exists = checkDatabase(context);
	if (exists) {
	    // An existing, readable database is opened as is; no CREATE statement runs, so the table
	    // is assumed to be present already.
	    myDB = OpenOrCreateDB(context, exists);
	} else {
	    // setup Strings
	    if (selectedDatabase.equals("speedtest")) {
		// The placeholder becomes the database name, so the table shares the database's name;
		// every query below relies on this by using selectedDatabase as the table name.
		CREATE_TABLE_SPEEDTEST = CREATE_TABLE_SPEEDTEST.replace("%%selectedDatabase%%", selectedDatabase);
	    } else if (selectedDatabase.equals("localization")) {
		CREATE_TABLE_LOCALIZATION = CREATE_TABLE_LOCALIZATION.replace("%%selectedDatabase%%", selectedDatabase);
	    }
	    myDB = OpenOrCreateDB(context, exists);
	}
    }

    /**
     * Check if selected database exists or not.
     * 
     * @param context
     * @return true if database exists, otherwise false
     */
    private boolean checkDatabase(Context context) {
	// Stays null unless the file exists and opens, and that null/non-null state is the method's
	// whole result.
	SQLiteDatabase checkDB = null;
	try {
	    // Resolves the path where Context.openOrCreateDatabase would place a database with this
	    // name.
	    String myPath = context.getDatabasePath(selectedDatabase).getPath();
	    File file = new File(myPath);
	    if (file.exists()) {
		// Opening read-only checks that the file is a readable database without changing it; a
		// file that exists but fails to open throws SQLiteException, lands in the empty catch, and
		// counts as missing.
		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    }
	} catch (SQLiteException e) {
	}
	if (checkDB != null) {
	    // The probe handle is only a test and is closed at once; the real handle is opened
	    // separately by OpenOrCreateDB.
	    checkDB.close();
	}
	return checkDB != null ? true : false;
    }

    /**
     * Open connection to database or creates it, if it does not exist.
     * 
     * @param context
     * @param exist
     * @return myDB with SQLiteDatabase
     */
    private SQLiteDatabase OpenOrCreateDB(Context context, boolean exist) {
	// Creates the file when absent; MODE_PRIVATE limits access to this app. The handle is stored
	// in the field as well as returned.
	myDB = context.openOrCreateDatabase(selectedDatabase, Context.MODE_PRIVATE, null);
	// Only a database judged missing by checkDatabase gets its table created; IF NOT EXISTS in
	// both templates keeps a rerun on an existing table harmless.
	if (!exist) {
	    try {
		if (selectedDatabase.equals("speedtest")) {
		    myDB.execSQL(CREATE_TABLE_SPEEDTEST);
		} else if (selectedDatabase.equals("localization")) {
		    myDB.execSQL(CREATE_TABLE_LOCALIZATION);
		}
	    } catch (SQLException e) {
		// A failed CREATE is only logged, so the constructor still finishes and later queries on
		// the missing table fail in their own handlers.
		Log.e(TAG, "[DBAccess] " + e.getMessage());
	    }
	}
	return myDB;
    }

    /**
     * Delete selected database and close connection if necessary
     * 
     * @param context
     */
    public void RemoveDB(Context context) {
	try {
	    // Deletes the database file and its companion files; a name with no file just gives a
	    // false result, which is ignored.
	    context.deleteDatabase(selectedDatabase);
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    // The finally block closes the handle whether or not deletion threw; the field keeps the
	    // closed handle, so this instance can't be used for queries afterwards without
	    // OpenConnection.
	    if (myDB != null) {
		myDB.close();
	    }
	}
    }

    /**
     * Deletes a fixed list of database names through the given context; any database not named
     * here is left in place, and names with no file are skipped quietly by deleteDatabase.
     */
    public static void RemoveAllDBsKeepMessaging(Context context) {
	// One handler covers every call, so an SQLException from one deletion skips all the names
	// after it.
	try {
	    context.deleteDatabase("appHistory");
	    context.deleteDatabase("browserhistory");
	    context.deleteDatabase("browserHistoryManager");
	    context.deleteDatabase("cpuUsage");
	    context.deleteDatabase("localization");
	    context.deleteDatabase("pingTest");
	    context.deleteDatabase("qoeData");
	    context.deleteDatabase("replystatus");
	    context.deleteDatabase("techParams");
	    context.deleteDatabase("techParamsExtended");
	    context.deleteDatabase("techVoice");
	    context.deleteDatabase("throughput");
	    context.deleteDatabase("triggerSettings");

	    context.deleteDatabase("speedtest");
	    context.deleteDatabase("speedtestHttp");
	    context.deleteDatabase("speedtestPing");

	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	}
    }

    /**
     * Close connection to database.
     */
    public void CloseConnection() {
	// Closes but doesn't clear myDB, which is what lets OpenConnection still see a non-null field
	// afterwards.
	if (myDB != null) {
	    myDB.close();
	}
    }

    /**
     * Open connection to selected database.
     */
    public void OpenConnection() {
	// Reopens only when a handle was created before, which the constructor always does; after
	// CloseConnection or a closing flag, the field still holds the closed handle, so this check
	// passes and a fresh handle replaces it.
	if (myDB != null) {
	    myDB = context.openOrCreateDatabase(selectedDatabase, Context.MODE_PRIVATE, null);
	}
    }

    /**
     * Maps each public field of the entry onto the column of the same name and returns the new row
     * ID; speedtestId is left out because the table generates it.
     */
    public long InsertIntoSpeedtestDB(boolean closeConnectionAfterInsert, SpeedtestDbEntryOld entry) {
	long index = -1;

	try {
	    ContentValues values = new ContentValues();
	    values.put("measureId", entry.measureId);
	    values.put("testTimestamp", entry.testTimestamp);
	    values.put("connectionType", entry.connectionType);
	    values.put("downloadAvg", entry.downloadAvg);
	    values.put("iPingAvg", entry.iPingAvg);
	    values.put("operator", entry.operator);
	    values.put("qoeResult", entry.qoeResult);
	    values.put("rat", entry.rat);
	    values.put("speedC1", entry.speedC1);
	    values.put("speedC2", entry.speedC2);
	    values.put("speedC3", entry.speedC3);
	    values.put("tPingAvg", entry.tPingAvg);
	    values.put("uploadAvg", entry.uploadAvg);
	    values.put("wifiSSID", entry.wifiSSID);

	    // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, which it
	    // reports without throwing.
	    index = myDB.insert(selectedDatabase, null, values);

	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	    // Returning here still runs the finally block, so a requested close happens on failure
	    // too.
	    return -1;
	} finally {
	    // The flag name says insert, but here it only means close the shared handle once the call
	    // is done; the same flag is used this way in every method below.
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
	return index;
    }

    /**
     * Reads every row as a list of entries, newest first, and returns an empty list when the table
     * has no rows or the query fails.
     */
    public List<SpeedtestDbEntryOld> ReadFromSpeedtestDB(boolean closeConnectionAfterInsert) {

	List<SpeedtestDbEntryOld> list = new ArrayList<SpeedtestDbEntryOld>();

	try {
	    // testTimestamp is a TEXT column, so the sort compares the stored text; timestamps with
	    // the same number of digits therefore come out newest first.
	    Cursor cursor = myDB.rawQuery("SELECT measureId, testTimestamp, connectionType, downloadAvg, iPingAvg, operator, qoeResult, rat, speedC1, speedC2, speedC3, tPingAvg, uploadAvg, wifiSSID FROM '" + selectedDatabase + "' ORDER BY testTimestamp DESC;", null);
	    // moveToFirst returns false on an empty result, leaving isFirst false, so the loop below
	    // is skipped and the list stays empty.
	    cursor.moveToFirst();

	    if (cursor != null && cursor.isFirst()) {
		do {
		    // getColumnIndex gives -1 for a column that isn't in the result; all these names
		    // appear in the SELECT list above.
		    String measureId = cursor.getString(cursor.getColumnIndex("measureId"));
		    String testTimestamp = cursor.getString(cursor.getColumnIndex("testTimestamp"));
		    String connectionType = cursor.getString(cursor.getColumnIndex("connectionType"));
		    String downloadAvg = cursor.getString(cursor.getColumnIndex("downloadAvg"));
		    String iPingAvg = cursor.getString(cursor.getColumnIndex("iPingAvg"));
		    String operator = cursor.getString(cursor.getColumnIndex("operator"));
		    String qoeResult = cursor.getString(cursor.getColumnIndex("qoeResult"));
		    String rat = cursor.getString(cursor.getColumnIndex("rat"));
		    String speedC1 = cursor.getString(cursor.getColumnIndex("speedC1"));
		    String speedC2 = cursor.getString(cursor.getColumnIndex("speedC2"));
		    String speedC3 = cursor.getString(cursor.getColumnIndex("speedC3"));
		    String tPingAvg = cursor.getString(cursor.getColumnIndex("tPingAvg"));
		    String uploadAvg = cursor.getString(cursor.getColumnIndex("uploadAvg"));
		    String wifiSSID = cursor.getString(cursor.getColumnIndex("wifiSSID"));

		    // create new Entry
		    SpeedtestDbEntryOld entry = new SpeedtestDbEntryOld();
		    entry.measureId = measureId;
		    // A null or empty column leaves that field at whatever value a new SpeedtestDbEntryOld
		    // already holds, so missing data is never copied as an empty string.
		    if (!StringUtils.isNullOrEmpty(testTimestamp)) {
			// The timestamp is kept as text in the table and turned back into a number here.
			entry.testTimestamp = ConvertUtils.stringToLong(testTimestamp);
		    }
		    if (!StringUtils.isNullOrEmpty(connectionType)) {
			entry.connectionType = connectionType;
		    }
		    if (!StringUtils.isNullOrEmpty(downloadAvg)) {
			entry.downloadAvg = downloadAvg;
		    }
		    if (!StringUtils.isNullOrEmpty(iPingAvg)) {
			entry.iPingAvg = iPingAvg;
		    }
		    if (!StringUtils.isNullOrEmpty(operator)) {
			entry.operator = operator;
		    }
		    if (!StringUtils.isNullOrEmpty(qoeResult)) {
			entry.qoeResult = qoeResult;
		    }
		    if (!StringUtils.isNullOrEmpty(rat)) {
			entry.rat = rat;
		    }
		    if (!StringUtils.isNullOrEmpty(speedC1)) {
			entry.speedC1 = speedC1;
		    }
		    if (!StringUtils.isNullOrEmpty(speedC2)) {
			entry.speedC2 = speedC2;
		    }
		    if (!StringUtils.isNullOrEmpty(speedC3)) {
			entry.speedC3 = speedC3;
		    }
		    if (!StringUtils.isNullOrEmpty(tPingAvg)) {
			entry.tPingAvg = tPingAvg;
		    }
		    if (!StringUtils.isNullOrEmpty(uploadAvg)) {
			entry.uploadAvg = uploadAvg;
		    }
		    if (!StringUtils.isNullOrEmpty(wifiSSID)) {
			entry.wifiSSID = wifiSSID;
		    }

		    list.add(entry);

		} while (cursor.moveToNext());
	    }
	    // Closed only on the normal path; if the handler below is reached the cursor is not
	    // closed.
	    cursor.close();
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] ReadFromSpeedtestDB(): " + e.getMessage());
	    return list;
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
	return list;
    }

    /**
     * Same mapping as the overload above, limited to rows whose measureId equals the argument; the
     * match value is bound as a parameter rather than joined into the SQL.
     */
    public List<SpeedtestDbEntryOld> ReadFromSpeedtestDB(boolean closeConnectionAfterInsert, String measureId) {

	List<SpeedtestDbEntryOld> list = new ArrayList<SpeedtestDbEntryOld>();

	// An empty or null measureId returns an empty list without querying, and in that case the
	// connection stays open even when closing was requested, since the finally block belongs only
	// to the else branch.
	if (StringUtils.isNullOrEmpty(measureId)) {
	    Log.e(TAG, "[DBAccess] ReadFromSpeedtestDB(): measureId is null or empty!");
	} else {
	    Cursor cursor;

	    try {
		cursor = myDB.rawQuery("SELECT measureId, testTimestamp, connectionType, downloadAvg, iPingAvg, operator, qoeResult, rat, speedC1, speedC2, speedC3, tPingAvg, uploadAvg, wifiSSID FROM " + selectedDatabase + " WHERE measureId = ?", new String[] { measureId });
		cursor.moveToFirst();

		if (cursor != null && cursor.isFirst()) {
		    do {
			String testTimestamp = cursor.getString(cursor.getColumnIndex("testTimestamp"));
			String connectionType = cursor.getString(cursor.getColumnIndex("connectionType"));
			String downloadAvg = cursor.getString(cursor.getColumnIndex("downloadAvg"));
			String iPingAvg = cursor.getString(cursor.getColumnIndex("iPingAvg"));
			String operator = cursor.getString(cursor.getColumnIndex("operator"));
			String qoeResult = cursor.getString(cursor.getColumnIndex("qoeResult"));
			String rat = cursor.getString(cursor.getColumnIndex("rat"));
			String speedC1 = cursor.getString(cursor.getColumnIndex("speedC1"));
			String speedC2 = cursor.getString(cursor.getColumnIndex("speedC2"));
			String speedC3 = cursor.getString(cursor.getColumnIndex("speedC3"));
			String tPingAvg = cursor.getString(cursor.getColumnIndex("tPingAvg"));
			String uploadAvg = cursor.getString(cursor.getColumnIndex("uploadAvg"));
			String wifiSSID = cursor.getString(cursor.getColumnIndex("wifiSSID"));

			// create new Entry
			SpeedtestDbEntryOld entry = new SpeedtestDbEntryOld();
			// The ID comes from the argument, not the row; the WHERE clause makes them equal,
			// which is why measureId is not read from the cursor here.
			entry.measureId = measureId;
			if (!StringUtils.isNullOrEmpty(testTimestamp)) {
			    entry.testTimestamp = ConvertUtils.stringToLong(testTimestamp);
			}
			if (!StringUtils.isNullOrEmpty(connectionType)) {
			    entry.connectionType = connectionType;
			}
			if (!StringUtils.isNullOrEmpty(downloadAvg)) {
			    entry.downloadAvg = downloadAvg;
			}
			if (!StringUtils.isNullOrEmpty(iPingAvg)) {
			    entry.iPingAvg = iPingAvg;
			}
			if (!StringUtils.isNullOrEmpty(operator)) {
			    entry.operator = operator;
			}
			if (!StringUtils.isNullOrEmpty(qoeResult)) {
			    entry.qoeResult = qoeResult;
			}
			if (!StringUtils.isNullOrEmpty(rat)) {
			    entry.rat = rat;
			}
			if (!StringUtils.isNullOrEmpty(speedC1)) {
			    entry.speedC1 = speedC1;
			}
			if (!StringUtils.isNullOrEmpty(speedC2)) {
			    entry.speedC2 = speedC2;
			}
			if (!StringUtils.isNullOrEmpty(speedC3)) {
			    entry.speedC3 = speedC3;
			}
			if (!StringUtils.isNullOrEmpty(tPingAvg)) {
			    entry.tPingAvg = tPingAvg;
			}
			if (!StringUtils.isNullOrEmpty(uploadAvg)) {
			    entry.uploadAvg = uploadAvg;
			}
			if (!StringUtils.isNullOrEmpty(wifiSSID)) {
			    entry.wifiSSID = wifiSSID;
			}

			list.add(entry);
		    } while (cursor.moveToNext());
		}
		cursor.close();

	    } catch (SQLException e) {
		Log.e(TAG, "[DBAccess] ReadFromSpeedtestDB(): " + e.getMessage());
		return list;
	    } finally {
		if (closeConnectionAfterInsert) {
		    if (myDB != null && myDB.isOpen()) {
			myDB.close();
		    }
		}
	    }
	}

	return list;
    }

    /**
     * Delete all data from speedtest_db.
     * 
     * @param closeConnectionAfterInsert
     */
    public void DeleteFromSpeedtestDB(boolean closeConnectionAfterInsert) {

	try {
	    // With no WHERE clause every row is removed, but the table itself stays, so later inserts
	    // still work.
	    myDB.execSQL("DELETE FROM " + selectedDatabase + ";");
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
    }

    public void DeleteFromSpeedtestDB(boolean closeConnectionAfterInsert, String measureId) {

	try {
	    // A null measureId is bound as SQL NULL, and "= NULL" matches no row, so nothing is
	    // deleted in that case.
	    myDB.execSQL("DELETE FROM " + selectedDatabase + " WHERE measureId = ?;", new Object[] { measureId });
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
    }

    /**
     * Builds the INSERT as one string in which each value is encrypted and wrapped in single
     * quotes. status is written as quoted text, which SQLite stores as an integer because the
     * column is declared INTEGER. currentTime is the moment of this insert, and city, country,
     * zipCode and isp are left NULL.
     */
    public void InsertIntoLocalizationDB(boolean closeConnectionAfterInsert, String measureId, String measureState, String measureTime, String provider, String time, String accuracy, String altitude, String bearing, String latitude, String longitude, String speed, int status) {

	try {
	    myDB.execSQL("INSERT INTO " + selectedDatabase + " (measureId, measureState, measureTime, provider, time, accuracy, altitude, bearing, latitude, longitude, speed, status, currentTime) "
		    + "VALUES ('" + CipherNow.encrypt(measureId) + "','" + CipherNow.encrypt(measureState) + "','" + CipherNow.encrypt(measureTime) + "','" + CipherNow.encrypt(provider) + "','" + CipherNow.encrypt(time) + "','" + CipherNow.encrypt(accuracy) + "','" + CipherNow.encrypt(altitude)
		    + "','" + CipherNow.encrypt(bearing) + "','" + CipherNow.encrypt(latitude) + "','" + CipherNow.encrypt(longitude) + "','" + CipherNow.encrypt(speed) + "','" + status + "','" + CipherNow.encrypt(new Date().getTime()) + "')" + ";");
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
    }

    /**
     * Stores a DeviceLocation and returns the new row ID, or -1 when the insert fails.
     */
    public long InsertIntoLocalizationDB(boolean closeConnectionAfterInsert, DeviceLocation location) {
	long index = -1;

	try {
	    ContentValues values = new ContentValues();
	    values.put("measureId", CipherNow.encrypt(location.measureId));
	    values.put("measureState", CipherNow.encrypt(location.measureState));
	    values.put("measureTime", CipherNow.encrypt(location.measureTime));

	    // A null provider is stored as an empty string that is not passed through encrypt, so the
	    // encrypt call never sees null here.
	    if (location.getProvider() != null) {
		values.put("provider", CipherNow.encrypt(location.getProvider()));
	    } else {
		values.put("provider", "");
	    }
	    values.put("time", CipherNow.encrypt(location.getTime()));
	    // Numeric values are turned into their string form before encryption;
	    // ReadFromLocalizationDB parses them back with Float.valueOf and Double.valueOf.
	    values.put("accuracy", CipherNow.encrypt(String.valueOf(location.getAccuracy())));
	    values.put("altitude", CipherNow.encrypt(String.valueOf(location.getAltitude())));
	    values.put("bearing", CipherNow.encrypt(String.valueOf(location.getBearing())));
	    values.put("latitude", CipherNow.encrypt(String.valueOf(location.getLatitude())));
	    values.put("longitude", CipherNow.encrypt(String.valueOf(location.getLongitude())));
	    values.put("speed", CipherNow.encrypt(String.valueOf(location.getSpeed())));
	    // status is always 1 for rows written by this overload.
	    values.put("status", 1);
	    // Unlike the string overload, currentTime here is the location's own time, not the moment
	    // of insert; ReadFromLocalizationDB later uses this column as the location's time.
	    values.put("currentTime", CipherNow.encrypt(location.getTime()));
	    values.put("city", CipherNow.encrypt(location.city));
	    values.put("country", CipherNow.encrypt(location.country));
	    values.put("zipCode", CipherNow.encrypt(location.zipCode));
	    values.put("isp", CipherNow.encrypt(location.isp));

	    index = myDB.insert(selectedDatabase, null, values);
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	    return -1;
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
	return index;
    }

    /**
     * Read all params from localization_db, which matches measureId and
     * measureTime.<br>
     * If several rows match, the last one is returned.
     * 
     * @param closeConnectionAfterInsert
     * @param measureId
     * @param measureTime
     * @return DeviceLocation
     */
    public DeviceLocation ReadFromLocalizationDB(boolean closeConnectionAfterInsert, String measureId, String measureTime) {

	DeviceLocation location = null;
	Cursor cursor = null;
	try {
	    // The stored columns hold encrypted text, so the WHERE clause compares them with
	    // CipherNow.encrypt of each argument; a row matches only when its stored text equals that
	    // output exactly.
	    cursor = myDB.rawQuery("SELECT provider, accuracy, altitude, bearing, latitude, longitude, speed, " + "currentTime, city, country, zipCode, isp " + "FROM " + selectedDatabase + " WHERE measureId = '" + CipherNow.encrypt(measureId) + "' AND measureTime = '"
		    + CipherNow.encrypt(measureTime) + "'", null);

	    // Column positions are looked up once, outside the loop, and reused for every row.
	    int providerInt = cursor.getColumnIndex("provider");
	    int accuracyInt = cursor.getColumnIndex("accuracy");
	    int altitudeInt = cursor.getColumnIndex("altitude");
	    int bearingInt = cursor.getColumnIndex("bearing");
	    int latitudeInt = cursor.getColumnIndex("latitude");
	    int longitudeInt = cursor.getColumnIndex("longitude");
	    int speedInt = cursor.getColumnIndex("speed");
	    int currentTimeInt = cursor.getColumnIndex("currentTime");
	    int cityInt = cursor.getColumnIndex("city");
	    int countryInt = cursor.getColumnIndex("country");
	    int zipCodeInt = cursor.getColumnIndex("zipCode");
	    int ispInt = cursor.getColumnIndex("isp");

	    cursor.moveToFirst();

	    // No matching row leaves location null, which is what the caller receives.
	    if (cursor != null && cursor.isFirst()) {
		do {
		    // Each column is decrypted before parsing, so the stored values have to be the output
		    // of CipherNow.encrypt.
		    String provider = CipherNow.decrypt(cursor.getString(providerInt));
		    String accuracy = CipherNow.decrypt(cursor.getString(accuracyInt));
		    String altitude = CipherNow.decrypt(cursor.getString(altitudeInt));
		    String bearing = CipherNow.decrypt(cursor.getString(bearingInt));
		    String latitude = CipherNow.decrypt(cursor.getString(latitudeInt));
		    String longitude = CipherNow.decrypt(cursor.getString(longitudeInt));
		    String speed = CipherNow.decrypt(cursor.getString(speedInt));
		    String currentTime = CipherNow.decrypt(cursor.getString(currentTimeInt));
		    String city = CipherNow.decrypt(cursor.getString(cityInt));
		    String country = CipherNow.decrypt(cursor.getString(countryInt));
		    String zipCode = CipherNow.decrypt(cursor.getString(zipCodeInt));
		    String isp = CipherNow.decrypt(cursor.getString(ispInt));

		    // Each row builds a fresh object and overwrites the previous one, so with several
		    // matches the last row read is returned.
		    location = new DeviceLocation(provider);
		    // Stored values must decrypt to numeric text; otherwise NumberFormatException
		    // propagates past the SQLException handler, though the finally block still closes the
		    // cursor and the connection.
		    location.setAccuracy(Float.valueOf(accuracy));
		    location.setAltitude(Double.valueOf(altitude));
		    location.setBearing(Float.valueOf(bearing));
		    location.setLatitude(Double.valueOf(latitude));
		    location.setLongitude(Double.valueOf(longitude));
		    location.setProvider(provider);
		    location.setSpeed(Float.valueOf(speed));
		    // The location's time is taken from currentTime, not from the time column.
		    location.setTime(Long.valueOf(currentTime));
		    location.city = city;
		    location.country = country;
		    location.zipCode = zipCode;
		    location.isp = isp;
		    // measureId and measureTime are copied from the arguments rather than read back, since
		    // the WHERE clause already fixed them.
		    location.measureId = measureId;
		    location.measureTime = measureTime;

		} while (cursor.moveToNext());
	    }
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    // Closing in finally releases the cursor on every path, including exceptions that the
	    // handler here doesn't catch.
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
	return location;
    }

    /**
     * Returns one XML block per matching row, joined together, or an empty string when nothing
     * matches or the query fails. For measureTime "start" each block is wrapped in
     * LocationOnStart; any other value gives LocationOnEnd.
     */
    public String ExportLocalizationToXML(boolean closeConnectionAfterInsert, String measureId, String measureTime) {
	String location = "";
	Cursor cursor = null;
	try {
	    // Uses the same encrypted-match lookup as ReadFromLocalizationDB, but also selects
	    // measureState, time and status for export.
	    cursor = myDB.rawQuery("SELECT measureState, provider, time, accuracy, altitude, bearing, latitude, longitude, speed, " + "status, currentTime" + " FROM " + selectedDatabase + " WHERE measureId = '" + CipherNow.encrypt(measureId) + "' AND measureTime = '" + CipherNow.encrypt(measureTime)
		    + "'", null);

	    int measureStateInt = cursor.getColumnIndex("measureState");
	    int providerInt = cursor.getColumnIndex("provider");
	    int timeInt = cursor.getColumnIndex("time");
	    int accuracyInt = cursor.getColumnIndex("accuracy");
	    int altitudeInt = cursor.getColumnIndex("altitude");
	    int bearingInt = cursor.getColumnIndex("bearing");
	    int latitudeInt = cursor.getColumnIndex("latitude");
	    int longitudeInt = cursor.getColumnIndex("longitude");
	    int speedInt = cursor.getColumnIndex("speed");
	    int statusInt = cursor.getColumnIndex("status");
	    int currentTimeInt = cursor.getColumnIndex("currentTime");

	    cursor.moveToFirst();

	    if (cursor != null && cursor.isFirst()) {
		do {
		    String measureState = CipherNow.decrypt(cursor.getString(measureStateInt));
		    String provider = CipherNow.decrypt(cursor.getString(providerInt));
		    String time = CipherNow.decrypt(cursor.getString(timeInt));
		    String accuracy = CipherNow.decrypt(cursor.getString(accuracyInt));
		    String altitude = CipherNow.decrypt(cursor.getString(altitudeInt));
		    String bearing = CipherNow.decrypt(cursor.getString(bearingInt));
		    String latitude = CipherNow.decrypt(cursor.getString(latitudeInt));
		    String longitude = CipherNow.decrypt(cursor.getString(longitudeInt));
		    String speed = CipherNow.decrypt(cursor.getString(speedInt));
		    // status is the only unencrypted column, so it is read as an integer and not
		    // decrypted; rows from the object insert give 1.
		    int status = cursor.getInt(statusInt);
		    String currentTime = CipherNow.decrypt(cursor.getString(currentTimeInt));

		    // For example, one row with measureTime "start" yields "   <LocationOnStart>\n",
		    // eleven child lines indented by six spaces, and "   </LocationOnStart>\n".
		    if (measureTime.equals("start")) {
			location += "   <LocationOnStart>" + "\n";
		    } else {
			location += "   <LocationOnEnd>" + "\n";
		    }

		    // Values are written as decrypted text, in the order of the SELECT list.
		    location += "      <MeasureState>" + measureState + "</MeasureState>" + "\n";
		    location += "      <Provider>" + provider + "</Provider>" + "\n";
		    location += "      <Time>" + time + "</Time>" + "\n";
		    location += "      <Accuracy>" + accuracy + "</Accuracy>" + "\n";
		    location += "      <Altitude>" + altitude + "</Altitude>" + "\n";
		    location += "      <Bearing>" + bearing + "</Bearing>" + "\n";
		    location += "      <Latitude>" + latitude + "</Latitude>" + "\n";
		    location += "      <Longitude>" + longitude + "</Longitude>" + "\n";
		    location += "      <Speed>" + speed + "</Speed>" + "\n";
		    location += "      <Status>" + status + "</Status>" + "\n";
		    location += "      <CurrentTime>" + currentTime + "</CurrentTime>" + "\n";

		    if (measureTime.equals("start")) {
			location += "   </LocationOnStart>" + "\n";
		    } else {
			location += "   </LocationOnEnd>" + "\n";
		    }
		} while (cursor.moveToNext());
	    }
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}

	return location;
    }

    /**
     * Deletes some parameters from localization database, which matches
     * measureId.
     * 
     * @param closeConnectionAfterInsert
     * @param measureId
     */
    public void DeleteFromLocalizationDB(boolean closeConnectionAfterInsert, String measureId) {

	try {
	    // Only measureId is matched, so every row for that ID is deleted, start and end locations
	    // alike.
	    myDB.execSQL("DELETE FROM " + selectedDatabase + " WHERE measureId = '" + CipherNow.encrypt(measureId) + "'");
	} catch (SQLException e) {
	    Log.e(TAG, "[DBAccess] " + e.getMessage());
	} finally {
	    if (closeConnectionAfterInsert) {
		if (myDB != null && myDB.isOpen()) {
		    myDB.close();
		}
	    }
	}
    }

    /**
     * Template with a placeholder that the constructor replaces with the database name.
     * speedtestId is generated, and every other column is TEXT, including the averages and the
     * timestamp.
     */
    private String CREATE_TABLE_SPEEDTEST = "CREATE TABLE IF NOT EXISTS %%selectedDatabase%% (" 
	    				+ "speedtestId INTEGER PRIMARY KEY AUTOINCREMENT," 
	    				+ "measureId TEXT," 
	    				+ "testTimestamp TEXT," 
	    				+ "downloadAvg TEXT," 
	    				+ "uploadAvg TEXT,"
	    				+ "iPingAvg TEXT," 
	    				+ "tPingAvg TEXT," 
	    				+ "rat TEXT,"
	    				+ "operator TEXT,"
	    				+ "connectionType TEXT,"
	    				+ "wifiSSID TEXT,"
	    				+ "qoeResult TEXT,"
	    				+ "speedC1 TEXT,"
	    				+ "speedC2 TEXT,"
	    				+ "speedC3 TEXT" + ");";

    /**
     * Template for location rows; every column except the generated Id and status is TEXT, because
     * the values are stored as encrypted strings.
     */
    private String CREATE_TABLE_LOCALIZATION = "CREATE TABLE IF NOT EXISTS %%selectedDatabase%% (" 
	    				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
	    				+ "measureId TEXT," 
	    				+ "measureState TEXT,"
	    				+ "measureTime TEXT,"
	    				+ "provider TEXT," 
	    				+ "time TEXT," 
	    				+ "accuracy TEXT," 
	    				+ "altitude TEXT,"
	    				+ "bearing TEXT," 
	    				+ "latitude TEXT," 
	    				+ "longitude TEXT," 
	    				+ "city TEXT," 
	    				+ "country TEXT," 
	    				+ "zipCode TEXT," 
	    				+ "isp TEXT," 
	    				+ "speed TEXT,"
	    				+ "status INTEGER,"
	    				+ "currentTime TEXT);";

    /**
     * Used both as the database file name and as the table name inside it; set once in the
     * constructor.
     */
    private String 	selectedDatabase = "";
    /**
     * Kept so that OpenConnection can reopen the database after a close.
     */
    private Context 	context;
    /**
     * Shared handle used by every query method; closing it through any flag or CloseConnection
     * affects all later calls on this instance.
     */
    private SQLiteDatabase myDB = null;
    
    public static final int	USAGETYPE_VOICE = 1;
    public static final int	USAGETYPE_RAT = 2;
}
