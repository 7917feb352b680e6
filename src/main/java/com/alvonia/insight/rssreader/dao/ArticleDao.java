package com.alvonia.insight.rssreader.dao;

import android.content.Context;

import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles the persistence of the articles to the app's private storage.
 * 
 */
public class ArticleDao {

	// File name for persistence
	private static final String FILE_NAME = "articles_map";

	// The url of the rss feed
	private final String feedUrl;

	/**
	 * Creates a new article dao, which persists all items to the app's private storage
	 * 
	 * @param feedUrl
	 *            the url, the items are associated with
	 */
	public ArticleDao(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Loads the persisted articles map from the file system
	 * 
	 * @param context
	 *            The application context
	 * @return HashMap<String, Article> - A map of articles, mapped by their ids
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Article> loadArticles(Context context) {
		// Every failure path returns an empty map, so callers treat an unreadable file as having
		// no articles.
		HashMap<String, Article> articles = new HashMap<String, Article>();

		// If the context is null, return an empty map
		if (context == null) {
			return articles;
		}

		// Get the file, which may contain already persisted articles
		File file = new File(context.getDir(StringUtils.md5(feedUrl),
				Context.MODE_PRIVATE), FILE_NAME);

		// If there is a persisted articles map, load it from the file system and return it
		if (file.exists()) {
			// The stream is closed whether or not the read succeeds.
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
				// Read the object and cast it
				articles = (HashMap<String, Article>) ois.readObject();
			} catch (Exception e) {
				// On a read or cast error whatever was partly read is dropped.
				return articles;
			}
		}

		return articles;
	}

	/**
	 * Saves the given articles map to the file system
	 * 
	 * @param context
	 *            The application context
	 * @param articles
	 *            The articles map to save
	 */
	private synchronized static void saveArticles(Context context,
			HashMap<String, Article> articles, String feedUrl) {
		// If the context is null, return
		if (context == null) {
			return;
		}

		// Get the file to save the articles to
		File file = new File(context.getDir(StringUtils.md5(feedUrl),
				Context.MODE_PRIVATE), FILE_NAME);
		// The stream is closed whether or not the write succeeds.
		try (ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(file))) {
			// Save the file
			oos.writeObject(articles);
			oos.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * Adds new articles to the set
	 * 
	 * @param articles
	 *            The articles to add
	 */
	public void putItems(Context context, List<Article> articles) {
		// If the articles list is not null
		if (articles != null) {
			// Load all already persisted articles
			HashMap<String, Article> articlesStored = loadArticles(context);

			// Loop through the articles
			for (Article article : articles) {
				// Articles without a publication date are never stored, since the age check and
				// the date comparison below both need it.
				if (article.getPubDate() == null) {
					continue;
				}
				// Load the corresponding article of the stored articles
				Article sameArticle = articlesStored.get(article.getId());
				// If there is no stored article with the same id
				if (sameArticle == null) {
					// If the article is newer than 16 hours, it is a new article
					if (System.currentTimeMillis()
							- article.getPubDate().getTime() < (1000 * 60 * 60 * 16)) {
						article.setNew(true);
					} else {
						article.setNew(false);
					}
					articlesStored.put(article.getId(), article);
				} else if (sameArticle.getPubDate().before(article.getPubDate())) {
					articlesStored.put(article.getId(), article);
				}
			}
			saveArticles(context, articlesStored, feedUrl);
		}
	}

	/**
	 * Adds a new item
	 * 
	 * @param article
	 *            The new item to add
	 */
	public void putItem(Context context, Article article) {
		// If the article is not null
		if (article != null) {
			// Load all already stored articles
			HashMap<String, Article> articles = loadArticles(context);
			// Get the same article
			Article sameArticle = articles.get(article.getId());
			// If there is no stored article with the same id
			if (sameArticle == null) {
				// Unlike putItems, an existing entry is never replaced, even by a newer copy.
				articles.put(article.getId(), article);
			}
			saveArticles(context, articles, feedUrl);
		}
	}

	/**
	 * Sets the article read
	 * 
	 * @param article
	 *            The article to set to read
	 */
	public void setItemRead(Context context, Article article) {
		if (article != null) {
			// Load all already stored articles
			HashMap<String, Article> articles = loadArticles(context);
			// The caller's instance is marked read and stored, replacing any stored copy with the
			// same id.
			article.setRead(true);
			articles.put(article.getId(), article);
			saveArticles(context, articles, feedUrl);
		}
	}

	/**
	 * Returns the given number of items
	 * 
	 * @return List<Article> The list of the items
	 */
	public List<Article> getItems(Context context, int number) {
		// Load the persisted articles
		HashMap<String, Article> articlesMap = loadArticles(context);

		// Create an array list, which contains all the articles
		ArrayList<Article> articles = new ArrayList<Article>(
				articlesMap.values());

		// Sort the items
		Collections.sort(articles);
		// Reverse the array to have recent articles at the beginning
		Collections.reverse(articles);
		// Clean all other articles
		cleanArticles(context, articles, number);

		// Reload the cleaned articles
		articlesMap = loadArticles(context);
		// Reloaded from disk so the result reflects the trim actually saved; if saving failed, the
		// untrimmed set comes back.
		articles = new ArrayList<Article>(articlesMap.values());
		// Sort the items
		Collections.sort(articles);
		// Reverse the array to have recent articles at the beginning
		Collections.reverse(articles);

		return articles;
	}

	/**
	 * Clean the articles so that the number of articles matches the given
	 * number.
	 * 
	 * @param articles
	 *            The articles to clean
	 * @param number
	 *            The number of articles to be left
	 */
	private void cleanArticles(Context context, List<Article> articles,
			int number) {
		// Expects the list sorted newest first, so the sublist from number onward holds the oldest
		// articles; with number 10 and 15 articles, the 5 oldest are removed.
		if (articles.size() > number) {
			// Get the objects to clean
			List<Article> objectsToClean = articles.subList(number,
					articles.size());
			// Load the stored articles
			HashMap<String, Article> articlesStored = loadArticles(context);
			// Remove the objects to clean
			for (Article article : objectsToClean) {
				articlesStored.remove(article.getId());
			}
			// Save the article map
			saveArticles(context, articlesStored, feedUrl);
		}
	}

	/**
	 * Removes all new states from the articles
	 * 
	 * @param context
	 *            The application context
	 */
	public void clearNewState(Context context) {
		// Load the stored articles
		HashMap<String, Article> articlesStored = loadArticles(context);
		// Loop through the articles, and set "isNew" to false
		for (Article article : articlesStored.values()) {
			article.setNew(false);
		}
		// Save the article map
		saveArticles(context, articlesStored, feedUrl);
	}
}
