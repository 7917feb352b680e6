/*
 * Shows an RSS feed as a pull-to-refresh list, loading articles through a LoaderManager loader and
 * filling a RssListAdapter with the result. The host builds the view, may call the setters, then
 * calls init with a fragment, feed URL and ListView; init sets up the image loader, reads and
 * updates the per-feed last-opened time, and starts the load. onLoadFinished refills the list, may
 * jump to a saved position, and stores the newest article id. onScroll keeps saving the first
 * visible article, and onRefresh reloads after a pull. SharedPreferences keys are made per feed by
 * adding an MD5 of the URL.
 */
package com.alvonia.insight.rssreader.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alvonia.insight.enums.RssItemTypes;
import com.alvonia.insight.enums.RssRequestTypes;
import com.alvonia.insight.manager.RssManager;
import com.alvonia.insight.rssreader.adapter.RssListAdapter;
import com.alvonia.insight.rssreader.dao.ArticleDao;
import com.alvonia.insight.rssreader.loader.RssLoader;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.DialogUtils;
import com.alvonia.insight.rssreader.utils.NetworkUtils;
import com.alvonia.insight.rssreader.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class P3RssListView extends SwipeRefreshLayout implements LoaderManager.LoaderCallbacks<List<Article>>, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener
{
	private static final String KEY_LAST_OPENED = "last_opened";
	/**
	 * Read only in init, so setItemLayout must be called before init to take effect.
	 */
	private int[] mLayoutIds;
	
	private ListView mList;
	private String mUrl;
	private Loader<List<Article>> mLoader;
	
	private OnRssItemClickListener mRssItemClickListener;
	private RssListAdapter mAdapter;
	private ArticleDao mArticleDao;
	
	private SharedPreferences mSharedPreferences;
	
	private String mDateFormat;
	private Locale mLocale;
	/**
	 * Set just before a pull-triggered reload so onLoadFinished leaves the scroll position alone;
	 * reset after each finished load.
	 */
	private boolean mRefreshByPull = false;
	// Whether the feed had been opened in the sixteen hours before this init
	private boolean mOpenedRecently;
	
	// The max size defines how many articles are loaded from the feed
	private int mMaxSize = 50;
	
	// The max page cache size in byte for every cached article
	private long mMaxPageCacheSize = 5000000; // 5MB
	
	// The max disk cache size in kb for images
	private int mImageDiskCacheKB = 1024;
	
	// The rss manager that reports feed requests
	private RssManager mRssManager;
	
	public P3RssListView(Context context)
	{
		super(context);
		setupRssManager(context);
	}
	
	public P3RssListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupRssManager(context);
	}

	/**
	 * Sets up the RssManager and starts listening
	 * 
	 * @param context
	 */
	private void setupRssManager(Context context)
	{		
		// Listening starts in the constructor and stops only in release, so the host should call
		// release when it is done with the view.
		this.mRssManager = new RssManager(context.getApplicationContext());
		this.mRssManager.startListening();
	}
	
	/**
	 * Initializes the P3RssListView
	 * 
	 * @param fragment
	 * @param url
	 * @param list
	 */
	public void init(Fragment fragment, String url, ListView list)
	{
		// The URL and list must be set first, because the adapter and the prefs keys below depend
		// on them.
		this.mUrl = url;
		this.mList = list;
		this.mArticleDao = new ArticleDao(mUrl);
		
		// Images are cached in memory and on disk; with the default 1024 KB the disk cache gets
		// 1024 * 1024 = 1,048,576 bytes.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext().getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.discCacheSize(mImageDiskCacheKB * 1024)
				.build();
	
		// Initialize Universal Image Loader
		if (!ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().init(config);
		}
		else
		{	
			// The image loader is global, so an existing instance is destroyed and re-initialised,
			// which makes this view's cache size apply.
			ImageLoader.getInstance().destroy();
			ImageLoader.getInstance().init(config);
		}
				
		mSharedPreferences = getContext().getSharedPreferences("com.rssreader.lib", Context.MODE_PRIVATE);
		
		// The page cache size is read here, so setMaxPageCacheSize has no effect after init.
		mAdapter = new RssListAdapter(fragment.getActivity(), getListView(), mMaxPageCacheSize, url);
		
		// If available set the item layouts
		if(mLayoutIds != null)
		{
			mAdapter.setItemLayout(mLayoutIds);
		}
		
		// if available set the date formatting options
		if(mDateFormat != null && mLocale != null)
		{
			mAdapter.setDateFormat(mDateFormat, mLocale);
		}
		
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setDivider(null);
		mList.setDividerHeight(0);
		mList.setOnScrollListener(this);

		setOnRefreshListener(this);
		
		String key = KEY_LAST_OPENED + "_" + StringUtils.md5(url);
		// The previous opening is read before this one is written, and onLoadFinished uses it.
		mOpenedRecently = openedInTheLastSixteenHours();
		mSharedPreferences.edit().putLong(key, new Date().getTime()).commit();
		
		// Using the URL hash as the loader id gives each feed its own loader, and initLoader
		// returns an existing loader with that id instead of making a new one.
		mLoader = fragment.getLoaderManager().initLoader(url.hashCode(), null, this);
		
		// Forces a fresh load at once, even when initLoader returned an existing loader.
		mLoader.forceLoad();	
	}

	/**
	 * Sets the layouts used for the list items
	 * 
	 * @param layoutIds
	 */
	public void setItemLayout(int... layoutIds)
	{
		this.mLayoutIds = layoutIds;
	}
	
	/**
	 * Set the format in which the date informations are showed
	 * 
	 * @param dateFormat
	 * @param locale
	 */
	public void setDateFormat(String dateFormat, Locale locale)
	{
		this.mDateFormat = dateFormat;
		this.mLocale = locale;
	}
	
	// Returns the refreshable ListView element
	public ListView getListView()
	{
		return mList;
	}

	@Override
	public Loader<List<Article>> onCreateLoader(int id, Bundle args)
	{
		// May run before the first measure, in which case the overridden setRefreshing only stores
		// the value.
		if(!isRefreshing())
		{
			setRefreshing(true);
		}

		/**The RssLoader loads the new data.*/
		return new RssLoader(getContext(), this.mUrl, mMaxSize);
	}

	@Override
	public void onLoadFinished(Loader<List<Article>> loader, List<Article> data)
	{
		// Reports the end of the request, including the one begun in onRefresh.
		mRssManager.onRssItemRequestFinished();
		
		// A null result keeps the current list contents but still clears the refresh indicator
		// below.
		if(data != null)
		{	
			mAdapter.clear();
			mAdapter.addAll(data);
			mAdapter.notifyDataSetChanged();

			// Jumps to the saved position only on a normal open within the sixteen-hour window,
			// never after a pull refresh.
			if( !mRefreshByPull && mOpenedRecently )
			{
				getListView().setSelection(mAdapter.getPositionOfLastItem(this.mUrl));
				if (mAdapter.hasNewArticles())
				{
					// After one second, scrolls up 100 pixels over one second, showing that newer
					// articles sit above the restored position.
					getListView().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							getListView().smoothScrollBy(-100, 1000);
							
						}
					}, 1000);
				}
			}
		}
		
		// The first adapter item is stored as the newest article for this feed; an empty list
		// leaves the stored id unchanged.
		if(mAdapter.getCount() > 0)
		{
			// Save the newest article
			mSharedPreferences.edit().putString(RssListAdapter.KEY_NEWEST_ARTICLE + "_" + StringUtils.md5(mUrl), mAdapter.getItem(0).getId()).commit();
		}
		
		mRefreshByPull = false;
		
		setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<List<Article>> loader)
	{
		mAdapter.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Article article = mAdapter.getItem(position);

		boolean networkAvailable = NetworkUtils.isNetworkAvailable(getContext());

		// Offline, only articles the adapter reports as available offline can be opened; the rest
		// show the no-connection dialog.
		if (!networkAvailable && !mAdapter.isOfflineAvailable(article))
		{
			DialogUtils.showNoConnectionDialog(getContext());
		}
		else
		{
			// Redraws the list before the listener is told of the click.
			mAdapter.notifyDataSetChanged();
	
			if (mRssItemClickListener != null)
			{
				mRssItemClickListener.onRssItemClicked(position, article, mUrl);
			}
		}
	}
	
	/**
	 * Set the OnRssItemClickListener to listen for clicks on one Article
	 * 
	 * @param listener
	 */
	public void setRssItemClickListener(OnRssItemClickListener listener)
	{
		mRssItemClickListener = listener;
	}
	
	public void clearLoadingAnimaion()
	{
		setRefreshing(false);
	}
	
	public void release()
	{
		// Clears the new state of this feed's articles and stops the listener started in the
		// constructor.
		mArticleDao.clearNewState(getContext());
		mRssManager.stopListening();
	}
	
	private boolean openedInTheLastSixteenHours()
	{	
		Date now = new Date();		
		
		String key = KEY_LAST_OPENED + "_" + StringUtils.md5(mUrl);
		// With no stored time the default 0 gives a very large difference, so a first open returns
		// false.
		long oldTime = mSharedPreferences.getLong(key, 0);
		
		Date old = new Date();		
		old.setTime(oldTime);
		
		// Integer division drops the remainder: 10 h ago gives 10 and returns true, 16 h 30 min
		// ago gives 16 and returns false.
		long diff = (now.getTime()-old.getTime()) / (3600 * 1000);
				
		return diff < 16;
	}
	
	/**
	 * Refills the list from ArticleDao, not from the network, and restores the saved position.
	 */
	public void update()
	{
		mAdapter.clear();
		List<Article> articles = mArticleDao.getItems(getContext(), mMaxSize);
		mAdapter.addAll( articles );
		getListView().setSelection(mAdapter.getPositionOfLastItem(mUrl));
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Used when the loader is created and in update, so a new value applies to later loads only.
	 */
	public void setMaxSize(int maxSize)
	{
		this.mMaxSize = maxSize;
	}
	
	public void setMaxPageCacheSize(long maxPageCacheSize)
	{
		this.mMaxPageCacheSize = maxPageCacheSize;
	}

	public void setMaxImageDiskCacheSize(int mImageDiskCacheKB)
	{
		this.mImageDiskCacheKB = mImageDiskCacheKB;
	}
	
	@Override
	public void onRefresh()
	{
		// The reload runs after one second; the flag is set first so onLoadFinished keeps the
		// current scroll position.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{	
				mRefreshByPull = true;
				mLoader.forceLoad();
				mRssManager.onNewRssItemRequest("", mUrl, "", false, RssItemTypes.Feed, RssRequestTypes.Reading);
			}
		}, 1000);
	}

	private boolean mMeasured = false;
	private boolean mPreMeasureRefreshing = false;

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// On the first measure, the last refresh state requested before measuring is applied.
		if (!mMeasured)
		{
			mMeasured = true;
			setRefreshing(mPreMeasureRefreshing);
		}
	}

	@Override
	public void setRefreshing(boolean refreshing)
	{
		// Before the first measure the value is only stored, so of several early calls only the
		// last one takes effect.
		if (mMeasured)
		{
			super.setRefreshing(refreshing);
		}

		else
		{	
			mPreMeasureRefreshing = refreshing;
		}
	}
	
	public interface OnRssItemClickListener
	{
		/**
		 * OnRssItemClicked will be called from the RssListView when an click on an item occured.
		 * 
		 * @param position 
		 * @param article
		 * @param url
		 */
		public void onRssItemClicked(int position, Article article, String url);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Runs on every scroll callback and saves the id of the first visible article under a
		// per-feed key.
		if(mAdapter.getCount() > 0)
		{
			// Save the first visible article
			mSharedPreferences.edit().putString(RssListAdapter.KEY_LAST_POSITION + "_" + StringUtils.md5(mUrl), mAdapter.getItem(firstVisibleItem).getId()).commit();
		}
	}
}
