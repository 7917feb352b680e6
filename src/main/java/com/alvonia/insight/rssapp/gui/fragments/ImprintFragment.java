/*
 * Shows the imprint either as styled text from a string resource or, when the use_simple_imprint
 * flag is false, as a web page in a P3RssDetailView. In web mode it builds an Article holding the
 * imprint URL and feeds the view page-tweaking rules from string arrays. It then loads the URL
 * when online, or an archive file when offline; links inside the page reuse the same Article by
 * changing its link and reloading. cacheImprint downloads the page to a temporary archive and sets
 * mDownloadFinishedSuccessfully, and onStop then copies that archive to mCachedImprintFile.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.util.FileUtils;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.NetworkUtils;
import com.alvonia.insight.rssreader.utils.StringUtils;
import com.alvonia.insight.rssreader.views.DownloadWebView;
import com.alvonia.insight.rssreader.views.OnInternalLinkClickedListener;
import com.alvonia.insight.rssreader.views.P3RssDetailView;

import java.io.File;
import java.io.IOException;

public class ImprintFragment extends Fragment implements AppConstants {
	/**
	 * Target path of the archive copy made in finalizeAndDeleteTemporaryImprint; it stays empty in
	 * simple mode.
	 */
	private String mCachedImprintFile = "";
	private Article mArticle;
	/**
	 * Set only by the download callback in cacheImprint and checked in onStop.
	 */
	private boolean mDownloadFinishedSuccessfully = false;

	/** Default Constructor */
	public ImprintFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_imprint, container, false);

		final P3RssDetailView rssDetailView = (P3RssDetailView) v.findViewById(R.id.imprintView);
		TextView imprintTextView = (TextView) v.findViewById(R.id.textViewImprint);
		ScrollView imprintScrollView = (ScrollView) v.findViewById(R.id.scrollViewImprint);

		//First check the resource
		if(getResources().getBoolean(R.bool.use_simple_imprint)) {
			//Show only text
			rssDetailView.setVisibility(View.GONE);

			//Showing the text from the string ressource to support
			//styling of the text.
			imprintTextView.setText(Html.fromHtml(getActivity().getString(R.string.imprint)));
		}else {
			imprintScrollView.setVisibility(View.GONE);

			//Initialize the file paths
			String initialImprintFile;

			// KitKat and later use .mht archive files, older versions .xml; both sit under the
			// app's private files directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mCachedImprintFile = getActivity().getFilesDir() + "/rss/imprint/cached_offline_imprint.mht";
				initialImprintFile = getActivity().getFilesDir() + "/rss/imprint/initial_offline_imprint.mht";
			} else {
				mCachedImprintFile = getActivity().getFilesDir() + "/rss/imprint/cached_offline_imprint.xml";
				initialImprintFile = getActivity().getFilesDir() + "/rss/imprint/initial_offline_imprint.xml";
			}

			mArticle = createArticle();

			//Now add the imprint view
			//Modify the CSS by the attributes set in xml
			String[] pageElementsStringArray = getResources().getStringArray(R.array.page_elements_to_remove_by_class_name);
			// Each entry is passed to the view as a class name of page elements to remove when the
			// page loads.
			if (pageElementsStringArray != null && pageElementsStringArray.length > 0) {
				for (int i = 0; i < pageElementsStringArray.length; i++) {
					rssDetailView.addHeaderToRemoveOnPageLoad(pageElementsStringArray[i]);
				}
			}

			String[] pageElementsIdToRemove = getResources().getStringArray(R.array.page_elements_to_remove_by_id);
			if (pageElementsIdToRemove != null && pageElementsIdToRemove.length > 0) {
				for (int i = 0; i < pageElementsIdToRemove.length; i++) {
					String column = pageElementsIdToRemove[i];
					// Each entry must hold two '|'-separated parts, so "a|b" gives {"a", "b"};
					// parts past the second are dropped, and an entry without '|' throws
					// ArrayIndexOutOfBoundsException.
					String[] columnValues = column.split("\\|");
					rssDetailView.addClassToRemoveFromId(new String[]{columnValues[0], columnValues[1]});
				}
			}

			String[] pageAttributesToAddToBody = getResources().getStringArray(R.array.attributes_to_add_to_body);
			if (pageAttributesToAddToBody != null && pageAttributesToAddToBody.length > 0){
				for (int i = 0; i < pageAttributesToAddToBody.length; i++) {
					String column = pageAttributesToAddToBody[i];
					// Same two-part "first|second" format as the id rules above.
					String[] columnValues = column.split("\\|");
					rssDetailView.addBodyAttribute(new String[]{columnValues[0], columnValues[1]});
				}
			}

			rssDetailView.setArticle(mArticle);
			rssDetailView.setColorSchemeResources(R.color.refresh_spinner_1, R.color.refresh_spinner_2);

			// Load web page
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				rssDetailView.setOnInternalLinkClickedListener(new OnInternalLinkClickedListener() {
					@Override
					public void onInternalLinkClicked(String url) {
						// The clicked URL replaces the shared Article's link, so loadUrl then
						// loads that page.
						mArticle.setLink(url);
						rssDetailView.loadUrl();
					}
				});

				rssDetailView.loadUrl();
			} else {
				// Offline, the initial archive file is loaded, with the article's link passed as
				// the page URL.
				rssDetailView.loadUrlFromArchive(mArticle.getLink(), initialImprintFile);
				
				// These settings are active too when offline
				rssDetailView.getWebView().getSettings().setLoadWithOverviewMode(false);
				rssDetailView.getWebView().getSettings().setUseWideViewPort(false);
			}
		}
		return v;
	}

	private Article createArticle() {
		// Create article
		Article article = new Article();
		article.setTitle("Imprint");
		article.setDescription("This is the imprint article");
		article.setLink(getString(R.string.imprint_url));

		return article;
	}

	// This method is meant for the web based imprint, right now we are not
	// using it.
	private void cacheImprint() {
		DownloadWebView webView = new DownloadWebView(getActivity(), 12345678L);

		// Set download web view listener
		webView.setOnDownloadFinishListener(new DownloadWebView.OnDownloadFinishListener() {
			@Override
			public void onDownloadFinished(WebView view, String webUri) {
				mDownloadFinishedSuccessfully = true;
			}

			@Override
			public void onDownloadError(WebView view, int errorCode, String description, String failingUrl) {

				// On error, any partly written temporary archive at the link's web-archive path is
				// deleted, and delete failures are logged.
				File tempFile = new File(StringUtils.getWebArchivePath(getActivity(), mArticle.getLink()));
				if (tempFile.exists()) {
					try {
						tempFile.delete();
					} catch (Exception ex) {
						Log.e(TAG, "[AboutWebImprint] cacheImprint: " + ex.getMessage());
					}
				}
			}
		});

		// Download imprint
		webView.download(mArticle.getLink(), mArticle.getLink());
	}

	@Override
	public void onStop() {
		super.onStop();
		// If the imprint was downloaded, save it to the cache file.
		if (mDownloadFinishedSuccessfully) {
			finalizeAndDeleteTemporaryImprint();
		}
	}

	private void finalizeAndDeleteTemporaryImprint() {
		File tempFile = new File(StringUtils.getWebArchivePath(getActivity(), mArticle.getLink()));
		// Only a non-empty temporary archive is copied, and it is deleted only after the copy
		// succeeds, so an IOException leaves it in place.
		if (tempFile.exists() && tempFile.length() > 0) {
			try {
				FileUtils.copyFile(tempFile, new File(mCachedImprintFile));
				tempFile.delete();
			} catch (IOException ex) {
				Log.e(TAG, "[AboutWebImprint] cacheImprint: " + ex.getMessage());
			}
		}
	}
}
