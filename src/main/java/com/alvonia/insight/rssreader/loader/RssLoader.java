/*
 * Fetches a feed in the background and returns stored articles. The XML at the address is parsed
 * by RssParser through a SAX reader, ArticleDao stores the parsed articles, and the result is what
 * ArticleDao.getItems returns for maxSize. Any exception while fetching, parsing or storing is
 * swallowed, so the loader still returns whatever the store already holds.
 */
package com.alvonia.insight.rssreader.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.alvonia.insight.rssreader.dao.ArticleDao;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.parser.RssParser;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssLoader extends AsyncTaskLoader<List<Article>> {

    /**
     * URL of the feed, which also keys the ArticleDao that stores and reads its articles.
     */
    private String address;
    private int maxSize;

    public RssLoader(Context context, String address, int maxSize) {
        super(context);
        this.address = address;
        this.maxSize = maxSize;
    }

    @Override
    public List<Article> loadInBackground() {
        // Created before the try, so the final read still runs when any step inside it fails.
        ArticleDao articleDao = new ArticleDao(address);
        try {
            SAXParserFactory fac = SAXParserFactory.newInstance();
            SAXParser parser = fac.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // The feed comes from the network, so external entities are not resolved
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            URL url = new URL(address);
            RssParser rssParser = new RssParser();
            xmlReader.setContentHandler(rssParser);

            // Parsing and storing happen only if the stream opens; any exception skips straight to
            // reading the store. The stream is closed either way.
            try (InputStream stream = url.openStream()) {
                InputSource is = new InputSource(stream);
                xmlReader.parse(is);
                // Reached only when parse returns without an exception, so a feed that fails part
                // way stores nothing.
                articleDao.putItems(getContext(), rssParser.getItems());
            }
        } catch (final Exception e) {
        }
        return articleDao.getItems(getContext(), maxSize);
    }
}
