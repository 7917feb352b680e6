/*
 * Shows an alert with the app's no-connection title and text and a single OK button.
 */
package com.alvonia.insight.rssreader.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.alvonia.insight.rssapp.R;

public class DialogUtils {
    public static void showNoConnectionDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rss_dialog_title);
        builder.setMessage(R.string.rss_dialog_text);
        // With a null listener, the button only dismisses the dialog.
        builder.setNeutralButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
