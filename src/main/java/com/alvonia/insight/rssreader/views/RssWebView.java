/*
 * Configures a WebView for article pages and builds a JavaScript cleanup routine from eight lists
 * that callers fill through add and set methods. The WebViewClient runs that routine twice per
 * page: once in onPageCommitVisible with only the always-applied lists, and once in onPageFinished
 * with all of them. Progress goes from the WebChromeClient to an optional listener. Same-host link
 * clicks go to an optional listener instead of being loaded.
 */
package com.alvonia.insight.rssreader.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * WebView for articles. It reports the load progress, hands links to other pages of the same host
 * to an internal-link listener, loads saved web archives, and cleans the loaded page: elements are
 * removed by class name ("headers"), id or tag, classes are removed from elements and attributes
 * are added to elements or the body. The "on page load" lists are applied when the page has
 * finished loading, the others as soon as it becomes visible and again at the end.
 */
public class RssWebView extends WebView {

    public interface OnProgressChangeListener {
        void onProgressChanged(int progress);
    }

    private OnProgressChangeListener mOnProgressChangeListener;
    private OnInternalLinkClickedListener mOnInternalLinkClickedListener;

    /**
     * The lists without the on-page-load suffix run at both stages. The set methods replace a list
     * with a copy, so later changes to the caller's list have no effect.
     */
    private List<String> mHeaderToRemove = new ArrayList<>();
    private List<String> mHeaderToRemoveOnPageLoad = new ArrayList<>();
    private List<String> mIdToRemove = new ArrayList<>();
    private List<String> mIdToRemoveOnPageLoad = new ArrayList<>();
    private final List<String> mTagToRemoveOnPageLoad = new ArrayList<>();
    private final List<String[]> mAttributeToId = new ArrayList<>();
    private final List<String[]> mClassToRemoveFromId = new ArrayList<>();
    private final List<String[]> mBodyAttribute = new ArrayList<>();

    public RssWebView(Context context) {
        super(context);
        init();
    }

    public RssWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setAllowFileAccess(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mOnProgressChangeListener != null) {
                    mOnProgressChangeListener.onProgressChanged(newProgress);
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link counts as internal when it has the same non-null host as the current
                // page. A click from a page on one host to another page on that host goes to the
                // listener and returns true, so the WebView does not navigate. A link to another
                // host, a link without a host, or a missing listener returns false, and the
                // WebView loads the link itself.
                String current = getUrl();
                if (mOnInternalLinkClickedListener != null && current != null
                        && Uri.parse(url).getHost() != null && Uri.parse(url).getHost().equals(Uri.parse(current).getHost())) {
                    mOnInternalLinkClickedListener.onInternalLinkClicked(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                view.evaluateJavascript(cleanupScript(false), null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This run applies everything, including the always-applied lists again, so
                // matching elements that appeared after the first pass are also removed.
                view.evaluateJavascript(cleanupScript(true), null);
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mOnProgressChangeListener = listener;
    }

    public void setOnInternalLinkClickedListener(OnInternalLinkClickedListener listener) {
        mOnInternalLinkClickedListener = listener;
    }

    /** Shows the page of url from the web archive saved at the given path. */
    public void loadUrlFromArchive(String url, String archivePath) {
        loadUrl(Uri.fromFile(new File(archivePath)).toString());
    }

    public void addHeaderToRemove(String header) {
        mHeaderToRemove.add(header);
    }

    public void setHeaderToRemove(List<String> headers) {
        mHeaderToRemove = new ArrayList<>(headers);
    }

    public void addHeaderToRemoveOnPageLoad(String header) {
        mHeaderToRemoveOnPageLoad.add(header);
    }

    public void setHeaderToRemoveOnPageLoad(List<String> headers) {
        mHeaderToRemoveOnPageLoad = new ArrayList<>(headers);
    }

    public void addIdToRemove(String id) {
        mIdToRemove.add(id);
    }

    public void setIdToRemove(List<String> ids) {
        mIdToRemove = new ArrayList<>(ids);
    }

    public void addIdToRemoveOnPageLoad(String id) {
        mIdToRemoveOnPageLoad.add(id);
    }

    public void setIdToRemoveOnPageLoad(List<String> ids) {
        mIdToRemoveOnPageLoad = new ArrayList<>(ids);
    }

    public void addTagToRemoveOnPageLoad(String tag) {
        mTagToRemoveOnPageLoad.add(tag);
    }

    /** id, attribute name, value. */
    public void addAttributeToId(String[] attribute) {
        // The array must have at least three entries. cleanupScript reads them by index and throws
        // on a shorter one when it builds the page-load script.
        mAttributeToId.add(attribute);
    }

    /** id, class name. */
    public void addClassToRemoveFromId(String[] idAndClass) {
        // The array must have at least two entries; cleanupScript reads them by index.
        mClassToRemoveFromId.add(idAndClass);
    }

    /** Attribute name, value. */
    public void addBodyAttribute(String[] attribute) {
        mBodyAttribute.add(attribute);
    }

    /** The script that applies the cleanup lists; the on-page-load lists only when the page has loaded. */
    String cleanupScript(boolean pageLoaded) {
        // The script is an immediately invoked function, so d, rm and id stay out of the page's
        // global scope. rm walks the list backwards because getElementsByClassName and
        // getElementsByTagName return live collections that shrink as elements are removed. id()
        // wraps getElementById in an array of zero or one element, so a missing id is a no-op and
        // forEach works in both cases.
        StringBuilder script = new StringBuilder("(function(){var d=document;"
                + "function rm(l){for(var i=l.length-1;i>=0;i--){l[i].parentNode.removeChild(l[i]);}}"
                + "function id(i){var e=d.getElementById(i);return e?[e]:[];}");
        for (String header : mHeaderToRemove) {
            // JSONObject.quote turns each value into a double-quoted, escaped string literal that
            // JavaScript accepts, so quotes or backslashes in a name stay inside the literal.
            script.append("rm(d.getElementsByClassName(").append(JSONObject.quote(header)).append("));");
        }
        for (String id : mIdToRemove) {
            script.append("rm(id(").append(JSONObject.quote(id)).append("));");
        }
        // With one header "ad" and pageLoaded false, the script is the helpers, then
        // rm(d.getElementsByClassName("ad"));, then the closing })();.
        if (pageLoaded) {
            for (String header : mHeaderToRemoveOnPageLoad) {
                script.append("rm(d.getElementsByClassName(").append(JSONObject.quote(header)).append("));");
            }
            for (String id : mIdToRemoveOnPageLoad) {
                script.append("rm(id(").append(JSONObject.quote(id)).append("));");
            }
            for (String tag : mTagToRemoveOnPageLoad) {
                script.append("rm(d.getElementsByTagName(").append(JSONObject.quote(tag)).append("));");
            }
            for (String[] attribute : mAttributeToId) {
                script.append("id(").append(JSONObject.quote(attribute[0])).append(").forEach(function(e){e.setAttribute(")
                        .append(JSONObject.quote(attribute[1])).append(",").append(JSONObject.quote(attribute[2])).append(");});");
            }
            for (String[] idAndClass : mClassToRemoveFromId) {
                script.append("id(").append(JSONObject.quote(idAndClass[0])).append(").forEach(function(e){e.classList.remove(")
                        .append(JSONObject.quote(idAndClass[1])).append(");});");
            }
            for (String[] attribute : mBodyAttribute) {
                script.append("d.body.setAttribute(").append(JSONObject.quote(attribute[0])).append(",")
                        .append(JSONObject.quote(attribute[1])).append(");");
            }
        }
        return script.append("})();").toString();
    }
}
