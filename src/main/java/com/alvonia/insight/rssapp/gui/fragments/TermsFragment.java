/*
 * Shows the terms of use, parsed from HTML string resources by a background task, in a view that
 * is inflated once and then reused. Rapid taps on the text also act as a hidden trigger for
 * InsightCore.DEBUG_uploadFiles.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

public class TermsFragment extends Fragment {

	private TextView mTextViewTerms;
	private View mView;
	/**
	 * Counts taps that each come less than 1000 ms after the previous one. The first tap always
	 * resets the count because the stored timestamp starts at 0, so the count passes 10 on the
	 * twelfth quick tap in a row, which calls the upload and resets it to 0.
	 */
	private int mTapCount = 0;
	private long mLastTapTimestamp = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view, the listener and the loading task are created only on the first call; later
		// calls return the cached view with its loaded text.
		if (mView == null) {
			mView = inflater
					.inflate(R.layout.fragment_terms, container, false);
			mTextViewTerms = (TextView) mView.findViewById(R.id.textViewTerms);
			mTextViewTerms.setTypeface(TYPEFACE.RobotoLight(getActivity()));
			
			mTextViewTerms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long tapTimestamp = System.currentTimeMillis();
					if (tapTimestamp - mLastTapTimestamp < 1000) {
						mTapCount++;
						if (mTapCount > 10) {
							InsightCore.DEBUG_uploadFiles();
							mTapCount = 0;
							Toast.makeText(getActivity(), "DEBUG_UPLOAD", Toast.LENGTH_SHORT).show();
						}
					} else {
						mTapCount = 0;
					}
					mLastTapTimestamp = tapTimestamp;
				}
			});

			// Load the text
			new TermsLoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return mView;
	}

	class TermsLoadingTask extends AsyncTask<Void, Void, Spanned> {

		ProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			// The text stays hidden behind the progress bar until onPostExecute swaps their
			// visibility back.
			mTextViewTerms.setVisibility(View.GONE);

			// Show loading bar
			progressBar = (ProgressBar) mView
					.findViewById(R.id.progressBarTerms);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Spanned doInBackground(Void... params) {
			// A bold title built from the menu_terms string is put in front of the terms, and both
			// are parsed together as one HTML document by Html.fromHtml.
			String title = "<b>"
					+ getActivity().getString(R.string.menu_terms)
					+ "</b><br /><br />";
			return Html.fromHtml(title
					+ getActivity().getString(R.string.terms_of_use));
		}

		@Override
		protected void onPostExecute(Spanned result) {
			progressBar.setVisibility(View.GONE);
			mTextViewTerms.setVisibility(View.VISIBLE);
			mTextViewTerms.setText(result);
		}
	}
}
