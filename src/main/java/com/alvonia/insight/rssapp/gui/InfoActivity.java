/*
 * Shows an info screen with its title and message set in Roboto Light, then finishes itself after
 * IDLE_TIME milliseconds (three seconds) without any user action.
 */
package com.alvonia.insight.rssapp.gui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

public class InfoActivity extends AppCompatActivity {
	
	// The activity is shown for this duration in ms
	private static final int IDLE_TIME = 3000;
	
	/**
	 * Create the activity, displays the info texts and closes itself after IDLE_TIME ms
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

        ((TextView) findViewById(R.id.info_title)).setTypeface(TYPEFACE.RobotoLight(InfoActivity.this));
        ((TextView) findViewById(R.id.info_message)).setTypeface(TYPEFACE.RobotoLight(InfoActivity.this));

		// Destroy the activity after IDLE_TIME ms
		Handler handler = new Handler();
	    // The Handler is created in onCreate on the UI thread and bound to its looper, so finish()
	    // runs there once IDLE_TIME ms have passed.
	    handler.postDelayed(new Runnable() {
	      public void run() {
	        finish();
	      }

	    }, IDLE_TIME);
	}
}
