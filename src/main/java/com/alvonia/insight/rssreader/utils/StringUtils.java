/*
 * Builds paths inside the app's private files directory. Web archives get names made from the MD5
 * hex of an id, which lets the same id always map to the same file.
 */
package com.alvonia.insight.rssreader.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;

public class StringUtils {

    private static final String RSS_STORE_DIRECTORY = "rss";

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash is of those bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (Throwable e) {
        }
        return "";
    }

    public static String getWebArchivePath(Context context, String id) {
        // From KitKat on the archive is named .mht, before that .xml. The file goes in the rss
        // folder, which is the folder DownloadWebView counts when it limits the cache.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            return context.getFilesDir().getAbsolutePath() + File.separator + RSS_STORE_DIRECTORY + File.separator + md5(id) + ".mht";
        }
        else{
            return context.getFilesDir().getAbsolutePath() + File.separator + RSS_STORE_DIRECTORY + File.separator + md5(id) + ".xml";
        }
    }

    public static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
