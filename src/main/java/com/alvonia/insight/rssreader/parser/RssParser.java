/*
 * Collects the items of an RSS document as Article objects during a SAX parse. startElement opens
 * a new article at each item and raises a flag for title, link, pubDate or description. characters
 * adds text to the matching field of the open article, and endElement lowers the flag. At the end
 * of an item, the article is appended to the list that getItems returns. Text outside an item is
 * dropped because no article is open then.
 */
package com.alvonia.insight.rssreader.parser;

import com.alvonia.insight.rssreader.model.Article;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser extends DefaultHandler {

    /**
     * Filled in document order; getItems hands back this list itself, so it is meant to be read
     * after the parse ends.
     */
    private List<Article> rssItems = new ArrayList<>();
    /**
     * Null outside an item; the null checks in characters and endElement rely on this.
     */
    private Article currentItem;
    private boolean parsingTitle;
    private boolean parsingLink;
    private boolean parsingDate;
    private boolean parsingDescription;
    /**
     * Date text is gathered here instead of on the article, and it is cleared at each pubDate
     * start so dates from earlier items don't run together.
     */
    private final StringBuilder dateText = new StringBuilder();

    public List<Article> getItems() {
        return rssItems;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if ("item".equals(qName)) {
            currentItem = new Article();
        } else if ("title".equals(qName)) {
            parsingTitle = true;
        } else if ("link".equals(qName)) {
            parsingLink = true;
        } else if ("pubDate".equals(qName)) {
            parsingDate = true;
            dateText.setLength(0);
        } else if ("description".equals(qName)) {
            parsingDescription = true;
        } else if ("enclosure".equals(qName)) {
            // The image URL is the enclosure's url attribute; the element itself carries no text.
            currentItem.setImageUrl(attributes.getValue("url"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if ("item".equals(qName)) {
            // An item without a pubDate or enclosure is still added, with those fields left as
            // they were.
            rssItems.add(currentItem);
            // Clearing the article makes any text after this item and before the next one be
            // ignored.
            currentItem = null;
        } else if ("title".equals(qName)) {
            parsingTitle = false;
        } else if ("link".equals(qName)) {
            parsingLink = false;
        } else if ("pubDate".equals(qName)) {
            parsingDate = false;
            if (currentItem != null) {
                currentItem.setPubDate(dateText.toString());
            }
        } else if ("description".equals(qName)) {
            parsingDescription = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text is appended because SAX may split one element's text over several characters calls,
        // e.g. at an entity such as &amp;. The date is parsed once its element has ended.
        if (parsingTitle) {
            if (currentItem != null) {
                currentItem.setTitle(currentItem.getTitle()
                        + new String(ch, start, length));
            }
        } else if (parsingLink) {
            if (currentItem != null) {
                currentItem.setLink(currentItem.getLink() + new String(ch, start, length));
            }
        } else if (parsingDate) {
            dateText.append(ch, start, length);
        } else if (parsingDescription) {
            if (currentItem != null) {
                currentItem.setDescription(currentItem.getDescription() + new String(ch, start, length));
            }
        }
    }
}
