/*
 * Hosts a P3RssListView for one feed and opens tapped articles in ArticleFragment on
 * MainActivity's back stack. The inflated view is kept in a field across onCreateView calls and
 * released in onDestroy. ArticleFragment receives the Article as a Serializable argument.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssreader.dao.ArticleDao;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.NetworkUtils;
import com.alvonia.insight.rssreader.utils.StringUtils;
import com.alvonia.insight.rssreader.views.P3RssDetailView;
import com.alvonia.insight.rssreader.views.P3RssListView;

/**
 * Shows the articles of the feed at the "url" argument. A tapped article is marked read and opens
 * on the back stack; coming back updates the list's markers.
 */
public class RssListFragment extends Fragment implements AppConstants, P3RssListView.OnRssItemClickListener {

	private View mView;
	private P3RssListView mRssListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept while the fragment lives, so the feed is not loaded again when the user
		// comes back from an article or another screen; only the markers are updated.
		if (mView != null) {
			mRssListView.update();
			return mView;
		}
		mView = inflater.inflate(R.layout.fragment_rss_list, container, false);
		mRssListView = (P3RssListView) mView.findViewById(R.id.rssListView);
		// The limits and the click listener are set before init(). init() receives this fragment,
		// the feed URL from the "url" argument and the list view, so the arguments must carry that
		// key.
		mRssListView.setMaxSize(RSS_MAX_LIST_SIZE);
		mRssListView.setMaxPageCacheSize(RSS_MAX_CACHE_PAGE_SIZE);
		mRssListView.setMaxImageDiskCacheSize(RSS_MAX_IMAGE_DISK_CACHE_SIZE);
		mRssListView.setColorSchemeResources(R.color.refresh_spinner_1, R.color.refresh_spinner_2);
		mRssListView.setRssItemClickListener(this);
		mRssListView.init(this, getArguments().getString("url"), (ListView) mView.findViewById(R.id.rssList));
		return mView;
	}

	@Override
	public void onRssItemClicked(int position, Article article, String url) {
		// The article is marked read under the feed's url before navigation, so the update() call
		// on return already finds it read.
		new ArticleDao(url).setItemRead(getActivity(), article);

		Bundle arguments = new Bundle();
		arguments.putSerializable(ArticleFragment.KEY_ARTICLE, article);
		ArticleFragment fragment = new ArticleFragment();
		fragment.setArguments(arguments);
		((MainActivity) getActivity()).showOnBackStack(fragment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRssListView != null) {
			// The null check covers a fragment destroyed without ever building its view.
			mRssListView.release();
		}
		// The released view's loader is gone with the old LoaderManager, so a re-added fragment
		// builds a new view.
		mView = null;
		mRssListView = null;
	}

	/**
	 * Shows one article: the live page when online, else the copy saved for offline use.
	 */
	public static class ArticleFragment extends Fragment {

		static final String KEY_ARTICLE = "article";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The arguments must hold the Article under KEY_ARTICLE, which is where
			// onRssItemClicked puts it.
			Article article = (Article) getArguments().getSerializable(KEY_ARTICLE);
			P3RssDetailView detailView = new P3RssDetailView(getActivity());
			detailView.setColorSchemeResources(R.color.refresh_spinner_1, R.color.refresh_spinner_2);
			detailView.setArticle(article);
			// Connectivity is checked only once, when the view is built. The archive path comes
			// from getId(), which is derived from the link, so the saved copy is found through the
			// article's link.
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				detailView.loadUrl();
			} else {
				detailView.loadUrlFromArchive(article.getLink(), StringUtils.getWebArchivePath(getActivity(), article.getId()));
			}
			return detailView;
		}
	}
}
