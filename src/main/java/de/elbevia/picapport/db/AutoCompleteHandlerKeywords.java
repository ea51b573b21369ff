/*
 * Answers autocomplete queries for keywords from the database tree under rootId. Entries are full
 * '/'-joined paths, cached per first letter of the query so that typing more letters reuses the
 * same list. A lone path char lists the top-level keywords. Results go into the caller's JSON
 * array as {value: ...} objects.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.TagList;
import de.elbevia.picapport.userservices.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteHandlerKeywords implements IAutoCompleteHandler {

	private final int rootId;
	private final String key;
	/**
	 * Top-level names, with a trailing '/' when the element has children; filled once and kept
	 * until clearCache.
	 */
	private List<IAutoCompleteHandler.AutoCompleteEntry> currentRoots = new ArrayList<>();
	private List<IAutoCompleteHandler.AutoCompleteEntry> currentList = new ArrayList<>();
	/**
	 * First letter that currentList was built for; 0 means no list is cached.
	 */
	private char currentFirstChar = 0;

	public AutoCompleteHandlerKeywords(int root_ID, String KEY) {
		rootId = root_ID;
		key = KEY;
		clearCache();
	}

	@Override
	public synchronized void clearCache() {
		currentFirstChar = 0;
		currentRoots.clear();
		currentList.clear();
	}

	@Override
	public synchronized void processQuery(UserSession session, DbWrapper db, JSONArray jArray, String query) {

		// A leading '+', '-' or path char is split off, and repeated trailing path chars collapse
		// to one; e.g. "+Travel//" becomes prefix "+" and query "travel/".
		query = query.trim().toLowerCase();
		String prefix = "";
		if (query.startsWith("+") || query.startsWith("-") || (query.length() > 0 && TagList.isPathChar(query.charAt(0)))) {
			prefix = query.substring(0, 1);
			query = query.substring(1);
		}
		while (query.length() > 1 && TagList.isPathChar(query.charAt(query.length() - 1))
				&& TagList.isPathChar(query.charAt(query.length() - 2))) {
			query = query.substring(0, query.length() - 1);
		}
		if (query.length() > 0) {
			validateCurrentList(db, query);

			// Only '+' or '-' are put back in front of matches; a leading path char is dropped, so
			// "/tr" offers "travel/italy" without the slash.
			if (!"+".equals(prefix) && !"-".equals(prefix)) {
				prefix = "";
			}

			for (IAutoCompleteHandler.AutoCompleteEntry entry : currentList) {
				if (entry.key.startsWith(query)) {
					jArray.put(new JSONObject().put("value", prefix + entry.value));
				}
			}

		} else if (prefix.length() == 1 && TagList.isPathChar(prefix.charAt(0))) {
			validateCurrentRoots(db, query);

			for (IAutoCompleteHandler.AutoCompleteEntry entry : currentRoots) {
				jArray.put(new JSONObject().put("value", entry.value));
			}

		}

	}

	/**
	 * Walks the subtree depth-first, adding each element as its parent's path plus "/" plus its
	 * name.
	 */
	private void addElement(DbWrapper db, KeywordTreeElement ktElement, String prefix) {
		currentList.add(new IAutoCompleteHandler.AutoCompleteEntry(prefix + ktElement.getName()));
		for (KeywordTreeElement child : db.getkeyWordTreeElements(ktElement.getId())) {
			addElement(db, child, prefix + ktElement.getName() + "/");
		}
	}

	private void validateCurrentList(DbWrapper db, String q) {
		// Rebuilds only when the first letter changes, from the root children whose key begins
		// with that letter and all of their descendants.
		if (q.charAt(0) != currentFirstChar) {
			currentList.clear();
			currentFirstChar = q.charAt(0);
			for (KeywordTreeElement ktElement : db.getkeyWordTreeElements(rootId)) {
				if (ktElement.getKey().charAt(0) == currentFirstChar) {
					addElement(db, ktElement, "");
				}
			}
		}
	}

	private void validateCurrentRoots(DbWrapper db, String q) {

		if (currentRoots.isEmpty()) {
			for (KeywordTreeElement ktElement : db.getkeyWordTreeElements(rootId)) {
				currentRoots.add(new IAutoCompleteHandler.AutoCompleteEntry(ktElement.getName() + (ktElement.hasChildren() ? "/" : "")));
			}
		}
	}

}
