/*
 * Shows a legal-notes text built once on a background thread. An AsyncTask hides the text view and
 * shows a progress bar, then composes HTML from string resources with the app's version code and
 * name filled in, and finally shows the result. The inflated view is kept in mView and returned on
 * later onCreateView calls, so the task runs only on the first inflation. mContext is set in
 * onAttach and read by the task.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

public class LegalNotesFragment extends Fragment {

	private View mView;
	private TextView mTextViewLegalNotes;
	/**
	 * Set in onAttach; the background task reads package info and strings through it.
	 */
	private Activity mContext;
	
	/** 
	 * AsyncTask which is used to load the text which can be reached by a 
	 * button on the about page. Right now this is the open source licenses
	 * of the libraries we use.
	 *
	 */
	private class LegalNotesLoadingTask extends AsyncTask<Void, Void, Spanned> {
		
		ProgressBar progressBar;

		
		@Override
		protected void onPreExecute() {
			mTextViewLegalNotes.setVisibility(View.GONE);
			progressBar = (ProgressBar) mView.findViewById(R.id.progressBarLegalNotes);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Spanned doInBackground(Void... params) {
			String p3Build = "";
			String p3Version = "";
			
			// Get app version information
			try {

				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				// Missing package info leaves both placeholders empty.
				if (pInfo == null) {
					p3Build = "";
					p3Version = "";
				} else {
					p3Build += pInfo.versionCode;
					p3Version += pInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {

				p3Build = "";
				p3Version = "";
			}
			
			// {BUILD} and {VERSION} in the copy string are replaced before the whole text is
			// parsed as HTML, with sections separated by double line breaks.
			return Html.fromHtml(mContext.getString(R.string.copy_p3).replace("{BUILD}", p3Build)
					.replace("{VERSION}", p3Version) + 
					"<br /><br /><b>insight Core SDK</b> (Build 20220309104743)<br />" +
					"\u00a9 2014 - 2022 Sample Mobile Inc." +
					"<br /><br />" + mContext.getString(R.string.copy_android) + "<br /><br />"			
					+ mContext.getString(R.string.apache2_license) + "<br /><br />");
		}
		
		@Override
		protected void onPostExecute(Spanned result) {
			// Runs on the main thread and swaps the spinner for the parsed text.
			progressBar.setVisibility(View.GONE);
			mTextViewLegalNotes.setVisibility(View.VISIBLE);
			mTextViewLegalNotes.setText(result);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (mView == null) {
			
			mView = inflater.inflate(R.layout.fragment_legal_notes, container, false);
			
			// Only load once
			mTextViewLegalNotes = (TextView) mView.findViewById(R.id.textViewLegalNotes);
			mTextViewLegalNotes.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			
			// Runs on the shared thread pool rather than the default serial executor, so it does
			// not wait behind other AsyncTasks.
			new LegalNotesLoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return mView;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
}
