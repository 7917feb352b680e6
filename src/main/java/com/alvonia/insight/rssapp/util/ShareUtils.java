/*
 * Builds share intents for speedtest results. A single result is shared as plain text. One or all
 * stored results are exported as a CSV file on external storage and sent through a chooser. Both
 * export methods read entries through DatabaseHelper and pass them to mailSpeedtestResults. That
 * method writes a header and one row per entry, and opens the chooser only when the whole file was
 * written.
 */
package com.alvonia.insight.rssapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ShareUtils {

    /**
     * Every occurrence of {0}, {1} and {2} in the template is replaced by download, upload and
     * ping as plain numbers. For example, download 5000 becomes "5000". A placeholder missing from
     * the template is simply skipped.
     */
    public static Intent createShareIntent(long download, long upload, long ping, Context context) {
        String shareTemplate = context.getString(R.string.speedtest_share_line);

        String shareText = shareTemplate.replace("{0}", download + "");
        shareText = shareText.replace("{1}", upload + "");
        shareText = shareText.replace("{2}", ping + "");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.speedtest_share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    /**
     * Exports the speedtest with the given ID.
     * @param speedtestId
     *      The ID of the speedtest.
     * @param context
     *      The context.
     */
    public static void exportSpeedtest(long speedtestId, Context context) {
        DatabaseHelper datHelper = new DatabaseHelper(context);
        // The single-ID read still returns a list, so both export paths share one writer.
        ArrayList<SpeedtestDbEntry> speedtestToExport = datHelper.readSpeedtestResult(speedtestId);
        mailSpeedtestResults(speedtestToExport, context);
    }

    /**
     * Exports all Speedtests
     *
     * @param context
     *      The context.
     */
    public static void exportAllSpeedtests(Context context) {
        DatabaseHelper datHelper = new DatabaseHelper(context);
        ArrayList<SpeedtestDbEntry> allSpeedtests = datHelper.readSpeedtestResults();
        mailSpeedtestResults(allSpeedtests, context);
    }

    private static void mailSpeedtestResults(ArrayList<SpeedtestDbEntry> toSend, Context context) {

        // A null or empty list writes no file and opens no chooser.
        if (toSend != null && toSend.size() != 0) {
            //Write speedtest file
            String csvfilename = context.getString(R.string.export_file_name) + ".csv";
            // The file name comes from a resource, so each export overwrites the file from the
            // previous one.
            String path = Environment.getExternalStorageDirectory() + "/" + csvfilename;
            try {
                // FileOutputStream truncates an existing file. The text is written as UTF-8.
                PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")));

                // The header's column order is date, download, upload, ping, connection type,
                // latitude, longitude. Each row below must follow it.
                pw.println(context.getString(R.string.speedtest_share_date) + "," + context.getString(R.string.speedtest_share_download) + "," + context.getString(R.string.speedtest_share_upload) + "," + context.getString(R.string.speedtest_share_ping) + "," + context.getString(R.string.speedtest_share_connectiontype) + "," + context.getString(R.string.speedtest_share_latitude) + "," + context.getString(R.string.speedtest_share_longitude));
                for (int i = 0; i < toSend.size(); i++) {
                    SpeedtestDbEntry toWrite = toSend.get(i);
                    String currentType = "";

                    // Mobile connections get a localized label
                    if (toWrite.connectionType.equals(ConnectionTypes.Mobile.toString())) {
                        currentType = context.getString(R.string.speedtest_connectiontype_mobile);
                    } else {
                        currentType = toWrite.connectionType;
                    }

                    String down = toWrite.download + "";
                    String up = toWrite.upload + "";
                    String ping = toWrite.ping + "";

                    // A zero value is written as "-". For example, download 0, upload 1200 and
                    // ping 30 give "-,1200,30".
                    if (toWrite.download == 0) {
                        down = "-";
                    }
                    if (toWrite.upload == 0) {
                        up = "-";
                    }
                    if (toWrite.ping == 0) {
                        ping = "-";
                    }

                    // Fields are joined with commas and are not quoted.
                    pw.println(DateUtils.formatTableau(toWrite.timestamp) + "," + down + "," + up + "," + ping + "," + currentType + "," + toWrite.latitude + "," + toWrite.longitude);
                }
                pw.flush();
                pw.close();
                // PrintWriter keeps write errors to itself; a partly written file is a failure too.
                if (pw.checkError()) {
                    throw new IOException("Could not write " + path);
                }
            } catch (IOException e) {
                // A write failure is printed, and no chooser opens for a missing or partial file.
                e.printStackTrace();
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The URI is built from the same absolute path the writer used.
            Uri csvFile = Uri.parse("file:///" + path);
            shareIntent.setType("text/comma-separated-values");
            // One entry gets the singular subject and text; two or more get the plural wording.
            if (toSend.size() == 1) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.speedtest_export_subject_single));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.speedtest_export_text_single));
            } else {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.speedtest_export_subject_multi));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.speedtest_export_text_multi));
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, csvFile);
            // The CSV is attached as EXTRA_STREAM, and the user picks the target app from the
            // chooser.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.speedtest_export_send)));
        }
    }
}
