/*
 * Keeps a set of hashtags, each with a use count and a sequence stamp, in a sorted map keyed by
 * PicApportUtil.translateKeyForNls of the tag text, so every export follows key order. Tags arrive
 * from whitespace-separated strings, JSON arrays or other lists, and all of these go through
 * addSingleTag, which cleans the text, counts repeats and stamps each add from the shared counter
 * nextSeqNum. Removal either drops a tag or lowers its count. reorgTags trims the list to a size
 * by evicting the lowest stamps first. Exports give plain strings, JSON strings or {t, s} objects,
 * which addTagsFromJsonEnodedArrayWithSequence reads back.
 */
package de.elbevia.picapport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagList {

	

	/**
	 * Maps the translated key to its entry; as a TreeMap it makes toString, equals and all exports
	 * list tags in key order.
	 */
	private Map<String, Hashtag> tags = new TreeMap<>();
	/**
	 * When true, addSingleTag lowercases each tag before storing it; removeSingleTag does no
	 * lowercasing of its own.
	 */
	private boolean lowercaseValues = false;
	// used to keep track of last add

	private int nextSeqNum = 1;

	/**
	 * '*' counts as a path char here, so addSingleTag strips it from both ends and
	 * AutoCompleteHandlerKeywords treats it as a path marker.
	 */
	public static final boolean isPathChar(char c) {
		return '/' == c || '\\' == c || '|' == c || '*' == c;
	}

	/**
	 * Joins with "; ", e.g. ["sun","sea"] gives "sun; sea"; an empty list gives "".
	 */
	public static final String listToTagString(List<String> tagList) {

		StringBuilder sb = new StringBuilder();

		boolean isFirst = true;
		for (String tag : tagList) {
			if (!isFirst) {
				sb.append("; ");
			} else {
				isFirst = false;
			}
			sb.append(tag);
		}

		return sb.toString();
	}

	/**
	 * Splits both strings on ';' or ',', trims and lowercases each part, and returns the sorted
	 * added parts minus the removed ones, e.g. added "Sun, Beach;Sea" and removed "beach" give
	 * [sea, sun]; a null added string yields an empty set.
	 */
	public static final Set<String> getDeletedKeywords(String addedKeywords, String removeKeywords) {

		Set<String> ret = new TreeSet<>();
		if (null != addedKeywords) {
			for (String tag : addedKeywords.split("[;,]")) {
				String t = tag.trim().toLowerCase();
				if (t.length() > 0) {
					ret.add(t);
				}
			}

			if (null != removeKeywords) {
				for (String tag : removeKeywords.split("[;,]")) {
					String t = tag.trim().toLowerCase();
					if (t.length() > 0) {
						ret.remove(t);
					}
				}
			}
		}
		return ret;
	}

	public static final String getKeywordParent(String keywordPath) {
		String ret = "";
		if (null != keywordPath) {
			// Last separator among '\\', '|' and '/'; e.g. "places/europe/rome" gives
			// "places/europe", while "rome" (pos -1) or "/rome" (pos 0) give "".
			int pos = Math.max(keywordPath.lastIndexOf("\\"), Math.max(keywordPath.lastIndexOf("|"), keywordPath.lastIndexOf("/")));
			if (pos > 0) {
				ret = keywordPath.substring(0, pos);
			}
		}
		return ret;
	}

	private TagList() {

	}

	public TagList(boolean lowercase) {
		lowercaseValues = lowercase;
	}

	public TagList(String tags, boolean lowercase) {
		this(tags, lowercase, true);
	}

	/**
	 * With isDelimitedTagString false the whole string becomes one tag, inner spaces kept; with
	 * true it is split on whitespace.
	 */
	public TagList(String tags, boolean lowercase, boolean isDelimitedTagString) {
		lowercaseValues = lowercase;
		if (isDelimitedTagString) {
			addTags(tags);
		} else {
			addSingleTag(tags);
		}
	}

	public void clear() {
		tags.clear();
		// Resetting the stamp as well makes the next add start again at 1.
		nextSeqNum = 1;
	}

	public int size() {
		return tags.size();
	}

	/**
	 * Reads [{"t":tag,"s":stamp}, ...] as written by toJSONStringArrayWithSequence. A larger stamp
	 * raises the counter before the add, so the stored order survives but stamps may shift: from
	 * nextSeqNum 1, entries s=5 then s=3 get 5 and 6. Returns true if any new key was created.
	 */
	public synchronized boolean addTagsFromJsonEnodedArrayWithSequence(String newTagsJsonEncoded) {
		boolean added = false;
		if (null != newTagsJsonEncoded) {
			newTagsJsonEncoded = newTagsJsonEncoded.trim();
			// Skips null and strings shorter than two chars; "[]" parses to an empty array, and
			// malformed JSON makes the JSONArray constructor throw JSONException.
			if (newTagsJsonEncoded.length() > 1) {
				// use json object to add tags ...
				JSONArray array = new JSONArray(newTagsJsonEncoded);

				for (int i = 0; i < array.length(); ++i) {
					int seq = array.getJSONObject(i).getInt("s");
					if (seq > nextSeqNum) {
						nextSeqNum = seq;
					}
					added |= addSingleTag(array.getJSONObject(i).getString("t"));
				}
			}
		}
		return added;
	}

	public synchronized boolean addTagsFromJsonEnodedStringArray(String newTagsJsonEncoded) {
		boolean added = false;
		if (null != newTagsJsonEncoded) {
			newTagsJsonEncoded = newTagsJsonEncoded.trim();
			if (newTagsJsonEncoded.length() > 1) {
				// use json object to add tags ...
				JSONArray array = new JSONArray(newTagsJsonEncoded);

				for (int i = 0; i < array.length(); ++i) {
					added |= addSingleTag(array.getString(i));
				}
			}
		}
		return added;
	}

	/**
	 * Re-adds each stored text of the other list, so normalization runs again; counts there are
	 * not carried over, and each entry adds one.
	 */
	public synchronized boolean addTags(TagList additionalTags) {
		if (null == additionalTags) {
			throw new NullPointerException("tagList");
		}
		boolean added = false;
		for (Hashtag tag : additionalTags.tags.values()) {
			added |= addSingleTag(tag.t);
		}
		return added;
	}

	public synchronized boolean addTags(String additionalTags) {
		if (null == additionalTags) {
			additionalTags = "";
		}
		boolean added = false;
		// A null or blank string splits to [""], which addSingleTag ignores, so the call returns
		// false.
		for (String tag : additionalTags.trim().split("\\s+")) {
			added |= addSingleTag(tag);
		}
		return added;
	}

	private boolean addSingleTag(String tag) {
		boolean added = false;
		if (null == tag) {
			tag = "";
		}
		// Trims, optionally lowercases, then strips leading '-', '+' and path chars and trailing
		// path chars; e.g. "+/travel/italy/" becomes "travel/italy", and "--" becomes "" and is
		// skipped.
		tag = tag.trim();
		if (lowercaseValues) {
			tag = tag.toLowerCase();
		}
		// strip some special chars from the start of the tag ...
		while (tag.length() > 0 && (tag.charAt(0) == '-' || tag.charAt(0) == '+' || isPathChar(tag.charAt(0)))) {
			tag = tag.substring(1);
		}

		// strip some special chars from the end of the tag ...
		while (tag.length() > 0 && isPathChar(tag.charAt(tag.length() - 1))) {
			tag = tag.substring(0, tag.length() - 1);
		}

		// The first spelling stays as the stored text. A repeat only raises the count, takes a
		// fresh stamp that keeps it away from eviction, and returns false.
		if (tag.length() > 0) {
			final String tagKey = PicApportUtil.translateKeyForNls(tag, true);
			Hashtag old = tags.get(tagKey);
			if (null == old) {
				Hashtag t = new Hashtag(tag, nextSeqNum++);
				tags.put(tagKey, t);
				added = true;
			} else {
				old.increment();
				old.setSequence(nextSeqNum++);
			}
		}
		return added;
	}

	public synchronized boolean removeTagsFromJsonEnodedStringArray(String tagsJsonEncoded, boolean allValues) {
		boolean removed = false;
		if (null != tagsJsonEncoded) {
			tagsJsonEncoded = tagsJsonEncoded.trim();
			if (tagsJsonEncoded.length() > 1) {
				// use json object to remove tags ...
				JSONArray array = new JSONArray(tagsJsonEncoded);

				for (int i = 0; i < array.length(); ++i) {
					removed |= removeSingleTag(array.getString(i), allValues);
				}
			}
		}
		return removed;
	}

	public synchronized boolean removeTags(TagList removedTags, boolean allValues) {
		if (null == removedTags) {
			throw new NullPointerException("tagList");
		}
		boolean removed = false;
		for (Hashtag tag : removedTags.tags.values()) {
			removed |= removeSingleTag(tag.t, allValues);
		}
		return removed;
	}

	/**
	 * Unlike addTags(String), a null string throws NullPointerException here.
	 */
	public synchronized boolean removeTags(String removedTags, boolean allValues) {
		if (null == removedTags) {
			throw new NullPointerException("tagList");
		}
		boolean removed = false;
		for (String tag : removedTags.trim().split("\\s+")) {
			removed |= removeSingleTag(tag, allValues);
		}
		return removed;
	}

	/**
	 * Unlike adding, this only trims the input, so "+sun" does not match "sun". A tag with a count
	 * above one just loses one unless allValues is set; true is returned only when the entry is
	 * gone.
	 */
	private boolean removeSingleTag(String tagString, boolean allValues) {
		boolean removed = false;
		if (null == tagString) {
			throw new NullPointerException("tagString");
		}
		tagString = tagString.trim();
		if (tagString.length() > 0) {
			final String tagKey = PicApportUtil.translateKeyForNls(tagString, true);
			Hashtag existingTag = tags.get(tagKey);
			if (null != existingTag) {
				if (allValues || existingTag.count == 1) {
					tags.remove(tagKey);
					removed = true;
				} else {
					existingTag.decrement();
				}
			}
		}
		return removed;
	}

	/**
	 * Returns true whenever the size was above maxSize. A maxSize below 1 empties the list;
	 * otherwise the lowest stamps go one at a time, e.g. 10 tags and maxSize 7 drop the three
	 * oldest, each by a full scan. nextSeqNum is not reset.
	 */
	public synchronized boolean reorgTags(final int maxSize) {
		boolean reorgPerformed = false;

		if (size() > maxSize) {
			reorgPerformed = true;
			if (maxSize < 1) {
				// remove all ...
				tags.clear();
			} else {
				// this may take a while if you have a huge number of
				// tags ...
				int removeCound = size() - maxSize;
				for (int i = 0; i < removeCound; ++i) {
					// find oldest entry and delete it ...
					removeOldest();
				}
			}
		}

		return reorgPerformed;
	}

	/**
	 * Strict '<' keeps the first of equal stamps in key order; the key is rebuilt from the stored
	 * text the same way addSingleTag built it.
	 */
	private void removeOldest() {
		int minSeqNum = Integer.MAX_VALUE;
		Hashtag oldestEntry = null;
		for (Hashtag t : tags.values()) {
			// find oldest entry ...
			if (t.seqNum < minSeqNum) {
				minSeqNum = t.seqNum;
				oldestEntry = t;
			}
		}

		if (null != oldestEntry) {
			// delete entry
			tags.remove(PicApportUtil.translateKeyForNls(oldestEntry.t, true));
		}
	}

	/**
	 * Lists are equal when their space-joined tag texts match in key order; counts and stamps are
	 * ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (null != o && o instanceof TagList) {
			TagList tl = (TagList) o;
			return this.toString().equals(tl.toString());
		}
		return false;
	}

	public final synchronized String toDelimitedString(String separator) {

		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		for (Hashtag tag : tags.values()) {
			if (!isFirst) {
				sb.append(separator);
			} else {
				isFirst = false;
			}
			sb.append(tag.t);
		}

		return sb.toString();
	}

	@Override
	public final synchronized String toString() {
		return toDelimitedString(" ");
	}

	public synchronized List<String> toStringList() {
		List<String> ret = new ArrayList<String>(tags.size());
		for (Hashtag tag : tags.values()) {
			ret.add(tag.t);
		}
		return ret;
	}

	/**
	 * A HashSet, so unlike the other exports this one has no order.
	 */
	public synchronized Set<String> toStringSet() {
		Set<String> ret = new HashSet<String>(tags.size());
		for (Hashtag tag : tags.values()) {
			ret.add(tag.t);
		}
		return ret;
	}

	public synchronized JSONArray toJSONStringArray() {
		JSONArray ret = new JSONArray();
		for (Hashtag tag : tags.values()) {
			ret.put(tag.t);
		}
		return ret;
	}

	public synchronized String toJsonEncodedStringArray() {
		JSONArray array = new JSONArray();
		return toJSONStringArray().toString();
	}

	/**
	 * Objects {"t":tag,"s":stamp}, the input format of addTagsFromJsonEnodedArrayWithSequence.
	 */
	public synchronized JSONArray toJSONStringArrayWithSequence() {
		JSONArray ret = new JSONArray();
		for (Hashtag tag : tags.values()) {
			tag.addToArrayWithSequence(ret);
		}
		return ret;
	}

	public synchronized String toJsonEncodedStringArrayWithSequence() {
		JSONArray array = new JSONArray();
		return toJSONStringArrayWithSequence().toString();
	}

	/**
	 * Objects with "t", "c" for the count, and "co" only when it is set.
	 */
	public synchronized JSONArray toJSONObjectArray() {
		JSONArray ret = new JSONArray();
		for (Hashtag tag : tags.values()) {
			ret.put(tag.toJSON());
		}
		return ret;
	}

	public void addToSet(TreeSet<String> set) {
		for (Hashtag t : tags.values()) {
			set.add(t.t);
		}
	}

	/**
	 * One entry per tag: the count of adds minus removes, the last stamp and the stored text.
	 */
	private class Hashtag {
		int count = 1;
		int seqNum;
		String t;
		String co = null;

		private Hashtag(String t, int seq) {
			this.t = t;
			this.seqNum = seq;
		}

		private void setSequence(int seq) {
			this.seqNum = seq;
		}

		private int increment() {
			++count;
			return count;
		}

		/**
		 * Floors at zero.
		 */
		private int decrement() {
			if (count > 0) {
				--count;
			}
			return count;
		}

		public void addToArray(JSONArray array, int omitCount) {
			array.put(toJSON());
		}

		public void addToArrayWithSequence(JSONArray array) {
			array.put(toJSONwithSequence());
		}

		public JSONObject toJSON() {
			return toJSON(-1);
		}

		/**
		 * Leaves out "c" when count equals omitCount; toJSON() passes -1, which count never
		 * reaches since decrement stops at zero.
		 */
		public JSONObject toJSON(int omitCount) {
			JSONObject ret = new JSONObject().put("t", t);
			if (count != omitCount) {
				ret = ret.put("c", count);
			}
			if (null != co) {
				ret = ret.put("co", co);
			}
			return ret;
		}

		public JSONObject toJSONwithSequence() {
			return new JSONObject().put("t", t).put("s", seqNum);
		}
	}

}
