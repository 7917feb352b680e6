/*
 * A WebView that downloads a page and saves it as a web archive under an id. download loads the
 * URL and starts a ten-second timer. On a finished page, the client cancels the timer, trims the
 * cache, saves the archive at the StringUtils path and reports success. On an error, it cancels
 * the timer, deletes that file and reports the error. If the timer fires first, the file is
 * deleted and error -2 is reported. id, recievedError and the timer are shared with the callbacks,
 * so a new download call replaces them for any load still running.
 */
package com.alvonia.insight.rssreader.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvonia.insight.rssreader.utils.StringUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadWebView extends WebView {

    /**
     * Byte limit for the files in the rss folder. A value of 0 turns caching off, and every
     * finished page then reports error -1.
     */
    private long maxPageCacheSize = 5_000_000;
    private String id;

    private Timer timer;
    private OnDownloadFinishListener onDownloadFinishListener;
    /**
     * Set by onReceivedError so that the onPageFinished that follows a failed load neither saves
     * nor reports success; download resets it.
     */
    private boolean recievedError;

    /**
     * Milliseconds from the download call until the timeout is reported.
     */
    private static final long DOWNLOAD_TIMEOUT = 10_000;

    public interface OnDownloadFinishListener{
        void onDownloadFinished(WebView webView, String url);
        void onDownloadError(WebView webView, int errorCode, String description, String failingUrl);
    }

    public DownloadWebView(Context context, long maxPageCacheSize) {
        super(context);
        this.maxPageCacheSize = maxPageCacheSize;
        init();
    }

    /**
     * Used when inflated from layout; keeps the default cache limit.
     */
    public DownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebViewClient(new AndroidWebClient());
        timer = new Timer();
    }

    public void setMaxPageCacheSize(long maxPageCacheSize){
        this.maxPageCacheSize = maxPageCacheSize;
    }

    public void download(final String url, String id){
        recievedError = false;
        this.id = id;
        loadUrl(url);
        // A finished or failed load cancels the timer, so each download needs a fresh one
        if (timer != null){
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so the timeout is handed to the UI thread, where the
                // listener and the other callbacks run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a listener the timeout does nothing, not even the file delete.
                        if (onDownloadFinishListener != null){
                            new File(StringUtils.getWebArchivePath(getContext(), DownloadWebView.this.id)).delete();
                            if (onDownloadFinishListener != null){
                                onDownloadFinishListener.onDownloadError(DownloadWebView.this, -2, "timeout", url);
                            }
                        }
                    }
                });
            }
        }, DOWNLOAD_TIMEOUT);
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener){
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    // Deletes the oldest cached file when the cache is over its limit; false if caching is disabled
    private synchronized boolean checkCacheSize(){
        if (maxPageCacheSize == 0){
            return false;
        }
        // Sums and deletes only the files directly in the rss folder, where the archives are
        // written; folders in it, such as imprint/, are left out.
        File baseDir = new File(StringUtils.getWebArchivePath(getContext(), id)).getParentFile();
        if(baseDir.exists() && baseDir.isDirectory()){
            // Each pass deletes at most one file. For example, with a limit of 5,000,000 and files
            // of 3,000,000 (oldest) and 2,500,000 bytes, the total of 5,500,000 exceeds the limit,
            // so only the 3,000,000 file is deleted.
            File[] filesList = baseDir.listFiles(File::isFile);
            if (filesList != null && filesList.length > 0){
                long size = 0;
                for (File f : filesList){
                    size += f.length();
                }
                // The check runs before the new archive is saved, so the new archive's size isn't
                // counted.
                if (size > maxPageCacheSize){
                    File oldestFile = filesList[0];
                    for (File f: filesList){
                        if (oldestFile.lastModified() > f.lastModified()){
                            oldestFile = f;
                        }
                    }
                    oldestFile.delete();
                }
            }
        }
        // True whenever caching is on, even if the folder is still over the limit after one
        // delete.
        return true;
    }

    private class AndroidWebClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            if (timer != null){
                timer.cancel();
                // purge drops the cancelled task from the timer's queue.
                timer.purge();
            }
            if (!recievedError){
                if (checkCacheSize()){
                    // Saved under the current id, which download set.
                    view.saveWebArchive(StringUtils.getWebArchivePath(getContext(), id));
                    if (onDownloadFinishListener != null){
                        onDownloadFinishListener.onDownloadFinished(view, url);
                    }
                }
                else if (onDownloadFinishListener != null){
                    onDownloadFinishListener.onDownloadError(view, -1, "no space left for caching", url);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (timer != null){
                timer.cancel();
                timer.purge();
            }
            recievedError = true;
            // Removes any earlier archive for this id, so a failed load leaves no file behind.
            new File(StringUtils.getWebArchivePath(getContext(), id)).delete();
            if (onDownloadFinishListener != null){
                onDownloadFinishListener.onDownloadError(view, errorCode, description, failingUrl);
            }
        }
    }
}
