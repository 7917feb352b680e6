/*
 * Shows one article in a web view, with a horizontal progress bar laid over its top edge. The
 * RssWebView fills the frame and reports load progress to this view, which sets the bar's value,
 * shows or hides it, and calls the finish listener when a visible bar reaches 100. Link handling
 * and header removal are passed straight to the web view. setArticle must run before loadUrl,
 * which reads the article's link.
 */
package com.alvonia.insight.rssreader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alvonia.insight.rssreader.model.Article;

import java.util.List;

public class RssDetailView extends FrameLayout implements RssWebView.OnProgressChangeListener
{
	private ProgressBar progressBar;
	private RssWebView rssWebView;
	private OnLoadFinishListener onLoadFinishListener;
	private Article article;

	public interface OnLoadFinishListener
	{
		void onLoadFinish();
	}

	public RssDetailView(Context context)
	{
		super(context, null);
		init(context);
	}

	public RssDetailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public RssDetailView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		// The web view is added first so the progress bar, added after it, is drawn on top.
		rssWebView = new RssWebView(context);
		rssWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rssWebView.setOnProgressChangeListener(this);
		addView(rssWebView);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		progressBar.setIndeterminate(false);
		addView(progressBar);
	}

	@Override
	public void onProgressChanged(int progress)
	{
		this.progressBar.setProgress(progress);

		// The bar is shown again when a new load reports under 100 while the bar is hidden.
		if (progress < 100 && this.progressBar.getVisibility() == View.GONE)
		{
			this.progressBar.setVisibility(View.VISIBLE);
		}
		else if (progress == 100 && this.progressBar.getVisibility() == View.VISIBLE)
		{
			this.progressBar.setVisibility(View.GONE);

			if (onLoadFinishListener != null)
			{
				onLoadFinishListener.onLoadFinish();
			}
		}
	}

	public void setOnInternalLinkClickedListener(OnInternalLinkClickedListener listener)
	{
		rssWebView.setOnInternalLinkClickedListener(listener);
	}

	public void loadUrl()
	{
		// Needs setArticle first; it loads the link of the stored article.
		rssWebView.loadUrl(article.getLink());
	}

	public void loadUrlFromArchive(String theUrl, String folder)
	{
		rssWebView.loadUrlFromArchive(theUrl, folder);
	}

	public void addHeaderToRemove(String header)
	{
		rssWebView.addHeaderToRemove(header);
	}

	public void setHeaderToRemove(List<String> header)
	{
		rssWebView.setHeaderToRemove(header);
	}

	public void setArticle(Article selectedArticle)
	{
		this.article = selectedArticle;
	}

	public void setOnLoadFinishListener(OnLoadFinishListener onLoadFinishListener)
	{
		this.onLoadFinishListener = onLoadFinishListener;
	}
}
