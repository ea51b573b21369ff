/*
 * Serves autocomplete for the tags a user has set. They are loaded from the database into a sorted
 * map and reloaded after clearCache or when a session with another uid asks. Queries match by key
 * prefix and keep a leading '+' or '-' in the results, while '*' lists every tag. The same cache
 * feeds the keyword-tree output and takes freshly added tags until the next reload.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.TagList;
import de.elbevia.picapport.userservices.UserSession;

import java.util.Map;
import java.util.TreeMap;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteHandlerUsertags implements IAutoCompleteHandler {

	/**
	 * Keyed by the tag text, so duplicates collapse and results come out sorted.
	 */
	private Map<String, IAutoCompleteHandler.AutoCompleteEntry> currentList = new TreeMap<>();
	private String currentUserId;
	private boolean needsUpdate = true;

	public AutoCompleteHandlerUsertags(UserSession session) {
		currentUserId = session.getUid();
		clearCache();
	}

	@Override
	public synchronized void clearCache() {
		currentList.clear();
		needsUpdate = true;
	}

	@Override
	public synchronized void processQuery(UserSession session, DbWrapper db, JSONArray jArray, String query) {

		query = query.trim().toLowerCase();
		String prefix = "";
		if (query.startsWith("+") || query.startsWith("-") || query.startsWith("*")) {
			prefix = query.substring(0, 1);
			query = query.substring(1);
		}
		// '*' returns every cached tag unprefixed, whatever follows it; without it an empty query
		// returns nothing.
		if (query.length() > 0 || "*".equals(prefix)) {
			validateCurrentList(db, session);
			for (IAutoCompleteHandler.AutoCompleteEntry entry : currentList.values()) {
				if ("*".equals(prefix)) {
					jArray.put(new JSONObject().put("value", entry.value));
				} else if (entry.key.startsWith(query)) {
					jArray.put(new JSONObject().put("value", prefix + entry.value));
				}
			}
		}
	}

	/**
	 * A uid other than the cached one forces a reload, so each answer reflects the asking user's
	 * tags.
	 */
	private void validateCurrentList(DbWrapper db, UserSession session) {
		if (needsUpdate || !currentUserId.equals(session.getUid())) {
			currentList.clear();
			needsUpdate = false;
			currentUserId = session.getUid();
			for (String key : db.getAllTagsOfUser(currentUserId)) {
				currentList.put(key, new IAutoCompleteHandler.AutoCompleteEntry(key));
			}
		}
	}

	/**
	 * Adds to the cache without a user check; the tags stay until the next
	 * reload.
	 */
	public synchronized void addTags(TagList tagList) {
		if (null != tagList) {
			for (String key : tagList.toStringSet()) {
				currentList.put(key, new IAutoCompleteHandler.AutoCompleteEntry(key));
			}
		}
	}

	public synchronized void addAllUserTagsForKeyWordTree(DbWrapper db, UserSession session, JSONArray result) {
		try {
			validateCurrentList(db, session);
			for (IAutoCompleteHandler.AutoCompleteEntry entry : currentList.values()) {
				// Errors are logged with a full dump at trace level 4, otherwise briefly; entries
				// put before the failure stay in result.
				result.put(new KeywordTreeElement(-100, -101, entry.value).toJson(db, false));
			}
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("AutoCompleteHandlerUsertags.addAllUserTagsForKeyWordTree", e);
			}
		}
	}
}
