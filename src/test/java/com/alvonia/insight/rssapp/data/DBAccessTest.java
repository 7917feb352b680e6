/*
 * Checks the legacy DBAccess stores that the start-up migration reads. Speed test rows written
 * through one DBAccess are read back field by field, and DatabaseHelper then moves them into the
 * current history. Location rows are written and then looked up by measure id and label. The raw
 * database file is also opened directly to show that the stored latitude is not the plain number.
 * Each test builds its own DBAccess on the context taken from AppTest.
 */
package com.alvonia.insight.rssapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvonia.insight.rssapp.AppTest;

import org.junit.Test;

import java.util.List;

/** The legacy stores that the start-up migration reads. */
public class DBAccessTest extends AppTest {

    /**
     * The app context from AppTest; every DBAccess and DatabaseHelper below opens its database
     * files through it.
     */
    private final Context context = app;

    @Test
    public void oldSpeedtestRowIsReadBackWithItsValues() {
        SpeedtestDbEntryOld row = new SpeedtestDbEntryOld();
        row.measureId = "m1";
        row.testTimestamp = 1500000000000L;
        row.downloadAvg = "12000.5";
        row.speedC1 = "";
        row.iPingAvg = "35";
        row.connectionType = "wlan";
        row.wifiSSID = "home";
        // A second row with only id, time and connection type set. Its smaller timestamp lets the
        // read order and the migrated order be checked against two distinct times.
        SpeedtestDbEntryOld older = new SpeedtestDbEntryOld();
        older.measureId = "m0";
        older.testTimestamp = 1400000000000L;
        older.connectionType = "mobile";
        DBAccess db = new DBAccess("speedtest", context);
        db.InsertIntoSpeedtestDB(false, row);
        db.InsertIntoSpeedtestDB(false, older);

        // Index 0 being "m1" fits both insertion order and newest-first, since m1 was inserted
        // first and also has the larger timestamp.
        List<SpeedtestDbEntryOld> rows = db.ReadFromSpeedtestDB(true);

        assertEquals(2, rows.size());
        SpeedtestDbEntryOld read = rows.get(0);
        assertEquals("m1", read.measureId);
        assertEquals(1500000000000L, read.testTimestamp);
        assertEquals("12000.5", read.downloadAvg);
        assertEquals("35", read.iPingAvg);
        // Empty columns keep the entry's defaults.
        assertEquals("", read.uploadAvg);
        assertEquals("wlan", read.connectionType);
        assertEquals("home", read.wifiSSID);

        // Migrated at the start, the history lists them newest first.
        new DatabaseHelper(context).inheritAndDeleteOldDatabase();
        // A fresh helper reads back what the migration wrote; the expected times are the two set
        // above, so a dropped or swapped row fails here.
        List<SpeedtestDbEntry> migrated = new DatabaseHelper(context).readSpeedtestResults();
        assertEquals(1500000000000L, migrated.get(0).timestamp);
        assertEquals(1400000000000L, migrated.get(1).timestamp);
    }

    @Test
    public void locationIsStoredEncodedAndFoundByMeasureAndTime() {
        // Provider "gps" and label "start"; the lookup below must pass the same measure id and
        // label, and the label "end" has no row, so it gives null.
        DeviceLocation location = new DeviceLocation("gps", "start");
        location.measureId = "m1";
        location.setLatitude(50.5);
        location.setLongitude(6.25);
        location.setTime(1234L);
        DBAccess db = new DBAccess("localization", context);
        db.InsertIntoLocalizationDB(false, location);

        DeviceLocation read = db.ReadFromLocalizationDB(false, "m1", "start");

        assertEquals(50.5, read.getLatitude(), 0);
        assertEquals(6.25, read.getLongitude(), 0);
        assertEquals("gps", read.getProvider());
        assertNull(db.ReadFromLocalizationDB(false, "m1", "end"));
        // The DBAccess connection is closed before the same file is opened again outside it.
        db.CloseConnection();

        // Opens the file by its path, read-only, through plain SQLite, so the latitude column is
        // seen as stored rather than as decoded by DBAccess.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("localization").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT latitude FROM localization", null);
        cursor.moveToFirst();
        // The stored text differs from "50.5" while the DBAccess read above still gives 50.5, so
        // the column holds an encoded form.
        assertNotEquals("50.5", cursor.getString(0).trim());
        cursor.close();
        raw.close();
    }
}
