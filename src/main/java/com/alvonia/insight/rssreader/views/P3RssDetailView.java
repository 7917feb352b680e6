/*
 * A pull-to-refresh container holding one RssWebView that fills it. Swiping is turned off, so the
 * spinner only shows loading: the web view's progress turns it on below 100 and off at 100, and
 * OnLoadFinishListener is then notified. The add and set methods only pass lists of headers, ids,
 * tags, attributes and classes to the web view. setArticle must come before loadUrl, which reads
 * the article's link.
 */
package com.alvonia.insight.rssreader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvonia.insight.rssreader.model.Article;

import java.util.List;

public class P3RssDetailView extends SwipeRefreshLayout implements RssWebView.OnProgressChangeListener {

    private RssWebView mRssWebView;
    private Article mArticle;
    private OnLoadFinishListener mOnLoadFinishListener;

    /**
     * Called by both constructors after super. setEnabled(false) blocks the swipe gesture, so only
     * onProgressChanged sets the refreshing state.
     */
    private void init(Context context) {
        mRssWebView = new RssWebView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRssWebView.setLayoutParams(params);
        mRssWebView.setOnProgressChangeListener(this);
        addView(mRssWebView);
        setEnabled(false);
    }

    public P3RssDetailView(Context context) {
        super(context, null);
        init(context);
    }

    public P3RssDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void onProgressChanged(int progress) {
        // Example: progress 10 turns the spinner on, 50 changes nothing, and 100 turns it off and
        // calls the listener once. If the first report is already 100, the spinner never started
        // and the listener is not called.
        if (progress < 100 && !isRefreshing()){
            setRefreshing(true);
        }
        else if (progress == 100 && isRefreshing()) {
            setRefreshing(false);
            if (mOnLoadFinishListener != null){
                mOnLoadFinishListener.onLoadFinish();
            }
        }
    }

    public void setOnInternalLinkClickedListener(OnInternalLinkClickedListener onInternalLinkClickedListener){
        mRssWebView.setOnInternalLinkClickedListener(onInternalLinkClickedListener);
    }

    /**
     * Uses the link of the article set by setArticle at call time; with no article set, mArticle
     * is null.
     */
    public void loadUrl(){
        mRssWebView.loadUrl(mArticle.getLink());
    }

    /**
     * Loads the web view from a saved archive file with the given page URL.
     */
    public void loadUrlFromArchive(String url, String archive){
        mRssWebView.loadUrlFromArchive(url, archive);
    }

    public void addHeaderToRemove(String header) {
        mRssWebView.addHeaderToRemove(header);
    }

    public void setHeaderToRemove(List<String> idList) {
        mRssWebView.setHeaderToRemove(idList);
    }

    public void addHeaderToRemoveOnPageLoad(String lastHeader) {
        mRssWebView.addHeaderToRemoveOnPageLoad(lastHeader);
    }

    public void setHeaderToRemoveOnPageLoad(List<String> idFinishList) {
        mRssWebView.setHeaderToRemoveOnPageLoad(idFinishList);
    }

    public void addIdToRemove(String idRemoveFromPage) {
        mRssWebView.addIdToRemove(idRemoveFromPage);
    }

    public void setIdToRemove(List<String> idRemoveFromPageStart) {
        mRssWebView.setIdToRemove(idRemoveFromPageStart);
    }

    public void addIdToRemoveOnPageLoad(String lastId) {
        mRssWebView.addIdToRemoveOnPageLoad(lastId);
    }

    public void setIdToRemoveOnPageLoad(List<String> idFinishList) {
        mRssWebView.setIdToRemoveOnPageLoad(idFinishList);
    }

    public void addTagToRemoveOnPageLoad(String pageLoadedLastRemoveTag) {
        mRssWebView.addTagToRemoveOnPageLoad(pageLoadedLastRemoveTag);
    }

    public void addAttributeToId(String[] attrToId) {
        mRssWebView.addAttributeToId(attrToId);
    }

    public void addClassToRemoveFromId(String[] idToRemoveClassesStart) {
        mRssWebView.addClassToRemoveFromId(idToRemoveClassesStart);
    }

    public void addBodyAttribute(String[] bodyToAdd) {
        mRssWebView.addBodyAttribute(bodyToAdd);
    }

    public void setArticle(Article article){
        mArticle = article;
    }

    public void setOnLoadFinishListener(OnLoadFinishListener onLoadFinishListener){
        mOnLoadFinishListener = onLoadFinishListener;
    }

    /**
     * Gives direct access to the inner web view for anything the forwarding methods don't cover.
     */
    public RssWebView getWebView(){
        return mRssWebView;
    }

    /**
     * Called each time the progress moves from below 100 to 100 while the spinner is showing.
     */
    public interface OnLoadFinishListener{
        void onLoadFinish();
    }
}
