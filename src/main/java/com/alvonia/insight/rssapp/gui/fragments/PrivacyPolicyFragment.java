/*
 * Reuses the terms layout to show the privacy policy, a local string resource, as HTML with the
 * bold menu title above it.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

/**
 * Shows the privacy policy under its title, as the terms are shown.
 */
public class PrivacyPolicyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms, container, false);
		// The text needs no loading, so the layout's progress bar is hidden.
		view.findViewById(R.id.progressBarTerms).setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(R.id.textViewTerms);
		textView.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		// Html.fromHtml also renders the markup inside the policy string itself.
		textView.setText(Html.fromHtml("<b>" + getString(R.string.menu_privacy) + "</b><br /><br />" + getString(R.string.privacy_policy)));
		return view;
	}
}
