package com.alvonia.insight.rssreader.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.DialogUtils;
import com.alvonia.insight.rssreader.utils.NetworkUtils;
import com.alvonia.insight.rssreader.utils.StringUtils;
import com.alvonia.insight.rssreader.views.DownloadWebView;
import com.alvonia.insight.rssreader.views.OnCachingItemChangedListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A Rss List Adapter that uses the universal image loader to load the images of the articles
 * 
 */
public class RssListAdapter extends ArrayAdapter<Article> implements
		View.OnClickListener {

	public static final String KEY_LAST_POSITION = "lastposition";
	public static final String KEY_NEWEST_ARTICLE = "newestarticle";

	// the layout IDs
	private int[] layoutIds = null;
	// the layout count
	private int layoutCount = 0;

	// Image Loader
	private ImageLoader imageLoader;
	// A Layout Inflater
	private LayoutInflater inflater;
	// Stores the SharedPreferences
	private SharedPreferences prefs;
	// The date format
	private SimpleDateFormat sdf;
	// The maximum amount of space that may be used for the article cache
	private long maxPageCacheSize;
	// The rss url
	private String rssUrl;
	// A listener listing all changes to the caching state of an article
	private OnCachingItemChangedListener cachingListener;

	/**
	 * Shared by every adapter instance; each constructor call replaces it, so a new adapter
	 * forgets downloads still running for an older one.
	 */
	private static Set<String> downloadingArticle;

	/**
	 * Creates a new RSS List Adapter. It will display the images with the
	 * universal image loader.
	 * 
	 * @param context
	 *            The context
	 */
	public RssListAdapter(Context context, ListView listView,
			long maxPageCacheSize, String rssUrl) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
		// Init a simple date format
		sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMAN);
		imageLoader = ImageLoader.getInstance();
		// Init the default layout IDs
		layoutIds = new int[] { R.layout.default_item_right_image_layout,
				R.layout.default_item_left_image_layout,
				R.layout.default_item_none_image_layout };
		// Initialize the set of ids of articles being downloaded
		downloadingArticle = new HashSet<String>();
		// Initialize the shared preferences
		prefs = context.getSharedPreferences(
				"com.rssreader.lib", Context.MODE_PRIVATE);

		this.maxPageCacheSize = maxPageCacheSize;
		this.rssUrl = rssUrl;
	}

	/*
	 * Overwrites the default item layout with an arbitrary number of layouts
	 */
	public void setItemLayout(int... layoutIds) {
		// Set the array of the layouts
		this.layoutIds = layoutIds;
		// If the layout is null, don't assign the layout count
		if (this.layoutIds != null)
			// Save the layout count. This is needed for position based rotation of the layouts
			this.layoutCount = layoutIds.length;
	}

	/**
	 * Sets the date format for the time stamps
	 * @param format
	 * @param locale
	 */
	public void setDateFormat(String format, Locale locale) {
		sdf = new SimpleDateFormat(format, locale);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		if (layoutCount == 0) {
			// Right image, left image and no image layout
			return 3;
		}

		return layoutCount;
	}

	/**
	 * Gets the item view type, based on the layout count. If the layout count
	 * is zero, the default layout it used as view type
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		Article item = getItem(position);
		// With the default layouts, index 2 must stay the no-image layout and indexes 0 and 1 the
		// image layouts, matching the array built in the constructor.
		if (layoutCount == 0
				&& (item.getImageUrl() == null || item.getImageUrl().isEmpty())) {
			// Where no image available, take "no image layout"
			return 2;
		} else if (layoutCount == 0) {
			// Alternate between the right and left image layout
			return position % 2;
		}
		// With custom layouts the image URL is ignored and layouts rotate by position, e.g. 4
		// layouts and position 6 gives layout 2.
		return position % layoutCount;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		View view;

		if (convertView == null) {
			holder = new Holder();

			// The view type picks the layout, so convertView always comes from an inflation of the
			// same layout id and the holder from its tag matches it.
			view = inflater.inflate(layoutIds[getItemViewType(position)], null);

			// Get the view holder
			holder.title = (TextView) view
					.findViewById(R.id.rss_item_title_textview);
			holder.timestamp = (TextView) view
					.findViewById(R.id.rss_item_time_textview);
			holder.description = (TextView) view
					.findViewById(R.id.rss_item_description_textview);
			holder.image = (ImageView) view
					.findViewById(R.id.rss_item_image_imageview);
			holder.isRead = view.findViewById(R.id.rss_item_read_state_view);
			holder.isNew = view.findViewById(R.id.rss_item_new_state_view);
			holder.isOffline = view
					.findViewById(R.id.rss_item_offline_read_view);
			holder.isDownloading = view
					.findViewById(R.id.rss_item_offline_indermediate_view);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder) convertView.getTag();
		}

		// Get the current item
		final Article item = getItem(position);

		if (holder.title != null)
			// Set the title
			holder.title.setText(item.getTitle());

		if (holder.isNew != null) {
			if (item.isNew()) {
				holder.isNew.setVisibility(View.VISIBLE);
			} else {
				holder.isNew.setVisibility(View.INVISIBLE);
			}
		}

		if (holder.isRead != null) {
			// Read wins over new: a read article hides the new marker even when it is still
			// flagged new.
			if (holder.isNew != null && item.isRead()) {
				holder.isNew.setVisibility(View.INVISIBLE);
			}
			holder.isRead.setVisibility(View.VISIBLE);
			holder.isRead.setActivated(item.isRead());
		}

		// The offline toggle is shown and the downloading marker hidden first; the block below
		// swaps them only while a download runs, so recycled rows never keep a stale spinner.
		if (holder.isOffline != null) {
			if (holder.isDownloading != null) {
				holder.isDownloading.setVisibility(View.INVISIBLE);
			}
			holder.isOffline.setVisibility(View.VISIBLE);
			holder.isOffline.setTag(item);
			holder.isOffline.setOnClickListener(this);
			holder.isOffline.setActivated(isOfflineAvailable(item));
		}
		if (holder.isDownloading != null) {
			if (isDownloading(item)) {
				if (holder.isOffline != null) {
					holder.isOffline.setVisibility(View.INVISIBLE);
				}
				holder.isDownloading.setTag(item);
				holder.isDownloading.setOnClickListener(this);
				holder.isDownloading.setVisibility(View.VISIBLE);
			}
		}

		if (holder.description != null)
			// Set the description
			holder.description.setText(item.getDescription());

		if (holder.timestamp != null && item.getPubDate() != null) {
			// Set the time stamp
			holder.timestamp.setText(sdf.format(item.getPubDate()));
		}

		if (holder.image != null) {
			// Reset image
			holder.image.setImageBitmap(null);
			// Load image
			imageLoader.displayImage(item.getImageUrl(), holder.image);
		}

		return view;

	}

	@Override
	public synchronized void onClick(View v) {
		// Get the article
		final Article article = (Article) v.getTag();
		// Clicking toggles the cache: an existing archive is deleted, otherwise a download is
		// started.
		if (isOfflineAvailable(article)) {
			// If the article is offline available, the user wants to delete the article
			new File(StringUtils.getWebArchivePath(getContext(),
					article.getId())).delete();
		} else {
			if (NetworkUtils.isNetworkAvailable(getContext())) {
				if (cachingListener != null) {
					// The count passed here is taken before this article is added to the set, so
					// it excludes the download being started.
					cachingListener.onCachingStarted(article.getId(),
							article.getLink(), downloadingArticle.size());
				}
				// Create a download web view
				DownloadWebView downloadView = new DownloadWebView(
						getContext(), maxPageCacheSize);
				// Download the article and set the corresponding listeners
				downloadView
						.setOnDownloadFinishListener(new DownloadWebView.OnDownloadFinishListener() {

							@Override
							public void onDownloadFinished(WebView webView,
									String url) {
								if (cachingListener != null) {
									cachingListener
											.onCachingFinished(
													article.getId(),
													article.getLink(),
													downloadingArticle.size() - 1,
													true);
								}
								downloadingArticle.remove(article.getId());
								notifyDataSetChanged();
							}

							@Override
							public void onDownloadError(WebView webView,
									int errorCode, String description,
									String failingUrl) {
								if (cachingListener != null) {
									cachingListener
											.onCachingFinished(
													article.getId(),
													article.getLink(),
													downloadingArticle.size() - 1,
													false);
								}
								downloadingArticle.remove(article.getId());
								notifyDataSetChanged();
							}
						});
				// Added only after the listeners are attached, so the article shows as downloading
				// as soon as the closing notify runs.
				downloadingArticle.add(article.getId());
				downloadView.download(article.getLink(), article.getId());
			} else {
				// Without a network nothing is marked as downloading and only the dialog is shown.
				DialogUtils.showNoConnectionDialog(getContext());
			}
		}
		// Notify, that changes occured
		notifyDataSetChanged();
	}

	/**
	 * Returns whether the given item is available as web archive file
	 * @param item
	 * @return
	 */
	public boolean isOfflineAvailable(Article item) {
		File archiveFile = new File(StringUtils.getWebArchivePath(getContext(),
				item.getId()));
		return archiveFile.exists();
	}

	/**
	 * Returns whether the given article is currently being downloaded
	 * @param article
	 * @return
	 */
	private boolean isDownloading(Article article) {
		return downloadingArticle.contains(article.getId());
	}

	/**
	 * Returns the position of the last seen article. It is used to scroll to the position, where the user has finished reading the last time
	 * @return int - the last seen position
	 */
	public int getPositionOfLastItem(String rssUrl) {
		// Keys are per feed, built from the md5 of the URL, so positions of different feeds do not
		// collide.
		String id = prefs.getString(KEY_LAST_POSITION + "_" + StringUtils.md5(rssUrl), "");

		for (int i = 0; i < getCount(); i++) {
			Article article = getItem(i);
			if (article.getId().equals(id)) {
				return i;
			}
		}
		// A missing or unknown id falls back to the top of the list.
		return 0;
	}
	
	/**
	 * Returns the position of the article with the given id
	 * @param id the id of the article which position has to be returned
	 * @return int - the position of the article with the given id
	 */
	public int getPositionOfItemById(String id) {
		for (int i = 0; i < getCount(); i++) {
			Article article = getItem(i);
			if (article.getId().equals(id)) {
				return i;
			}
		}
		// Returns 0 for an unknown id, which cannot be told apart from a match on the first item.
		return 0;
	}

	/**
	 * Returns whether or not there are new articles, compared to the last time the user accessed the rss feed
	 * @return boolean - whether or not there are new articles
	 */
	public boolean hasNewArticles() {
		String newestArticle = prefs.getString(KEY_NEWEST_ARTICLE
				+ "_" + StringUtils.md5(rssUrl), null);
		// With no newest article stored, nothing counts as new.
		if (newestArticle == null) {
			return false;
		}
		// Only the first item is compared, so this assumes the list is sorted newest first; an
		// empty list has no new articles.
		if (getCount() == 0 || getItem(0).getId().equals(newestArticle)) {
			return false;
		}
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Always posts to the main looper, so callers on download threads may notify; the refresh
		// runs later, not before this returns.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				RssListAdapter.super.notifyDataSetChanged();
			}
		});
	}

	/**
	 * A Holder class used to display the articles
	 * 
	 */
	private class Holder {
		TextView title;
		TextView timestamp;
		ImageView image;
		TextView description;
		View isRead;
		View isOffline;
		View isNew;
		View isDownloading;
	}

	/**
	 * Returns the caching listener.
	 * @return OnCachingItemChangedListener - The callback listener for caching updates
	 */
	public OnCachingItemChangedListener getCachingListener() {
		return cachingListener;
	}

	/**
	 * Sets a caching listener.
	 * @param cachingListener OnCachingItemChangedListener - The callback listener for caching updates
	 */
	public void setCachingListener(
			OnCachingItemChangedListener cachingListener) {
		this.cachingListener = cachingListener;
	}

}
