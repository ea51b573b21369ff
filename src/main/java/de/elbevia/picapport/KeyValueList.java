package de.elbevia.picapport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ordered list of key/value rows, for example for the "system details" page of the admin client.
 * addToJson writes the rows as a JSONArray of objects with the members "key", "value" and, when
 * set, "paClass" (CSS class of the row), "id", "sort" and "link".
 */
public class KeyValueList
	{
	/**
	 * CSS class names to pass to setPaClass.
	 */
	public static final String PACLASS_RED = "pa-red";
	public static final String PACLASS_GREEN = "pa-green";

	/** Value of a timestamp that is not set (0). */
	public static final String TIMESTAMP_NEVER = "never";

	private final List<KeyValueEntry> entries = new ArrayList<KeyValueEntry>();

	/**
	 * One row of the list.
	 */
	public static class KeyValueEntry
		{
		private final String key;
		private final Object value;
		private String paClass = null;
		private String id = null;
		private String sort = null;
		private String link = null;

		KeyValueEntry(String key, Object value)
			{
			this.key = key;
			this.value = value;
			}

		public KeyValueEntry setPaClass(String paClass)
			{
			this.paClass = paClass;
			return this;
			}

		public KeyValueEntry setId(String id)
			{
			this.id = id;
			return this;
			}

		public KeyValueEntry setSort(String sort)
			{
			this.sort = sort;
			return this;
			}

		KeyValueEntry setLink(String link)
			{
			this.link = link;
			return this;
			}

		JSONObject toJSON()
			{
			JSONObject json = new JSONObject();
			// Rows added with add(value) or addLink have no key, so no "key" member is written for
			// them.
			if (key != null)
				{
				json.put("key", key);
				}
			// A null value is written as JSONObject.NULL because put with null would drop the
			// member; "value" is therefore always present.
			json.put("value", value != null ? value : JSONObject.NULL);
			if (paClass != null)
				{
				json.put("paClass", paClass);
				}
			if (id != null)
				{
				json.put("id", id);
				}
			if (sort != null)
				{
				json.put("sort", sort);
				}
			if (link != null)
				{
				json.put("link", link);
				}
			return json;
			}
		}

	public KeyValueList()
		{
		super();
		}

	/**
	 * Adds a row.
	 */
	public KeyValueEntry add(String key, Object value)
		{
		KeyValueEntry entry = new KeyValueEntry(key, value);
		entries.add(entry);
		return entry;
		}

	/**
	 * Adds a row with a value only.
	 */
	public KeyValueEntry add(String value)
		{
		return add(null, value);
		}

	/**
	 * Adds a row whose value is the text of a link to url.
	 */
	public KeyValueEntry addLink(String text, String url)
		{
		return add(null, text).setLink(url);
		}

	/**
	 * Adds a row whose value is the time millis as "yyyy-MM-dd HH:mm:ss", or "never" for 0.
	 */
	public KeyValueEntry addTimestamp(String key, long millis)
		{
		String value = TIMESTAMP_NEVER;
		// Only exactly 0 means "never"; negative times are formatted as dates before 1970.
		if (millis != 0)
			{
			// A new SimpleDateFormat on each call, since one instance must not be shared between
			// threads. The JVM's default time zone applies.
			value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
			}
		return add(key, value);
		}

	/**
	 * Puts the rows into json under key, in the order they were added.
	 */
	public void addToJson(JSONObject json, String key)
		{
		addToJson(json, key, false);
		}

	/**
	 * Puts the rows into json under key.
	 * 
	 * @param sorted true: ordered by their sort key, highest first (rows without one at the end),
	 *            so log files dated by the sort key come newest first
	 */
	public void addToJson(JSONObject json, String key, boolean sorted)
		{
		// A copy, so sorting never changes the order of entries seen by later unsorted calls.
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>(entries);
		if (sorted)
			{
			list.sort((a, b) -> {
				if (a.sort == null || b.sort == null)
					{
					// Rows without a sort key go last. Two of them compare equal, and List.sort is
					// stable, so they keep their added order.
					return (a.sort == null ? 1 : 0) - (b.sort == null ? 1 : 0);
					}
				// Strings compare by characters, so sort keys must have a fixed width (for example
				// yyyy-MM-dd) to come out in date order.
				return b.sort.compareTo(a.sort);
			});
			}
		JSONArray array = new JSONArray();
		for (KeyValueEntry entry : list)
			{
			array.put(entry.toJSON());
			}
		// Replaces any member already stored under key.
		json.put(key, array);
		}
	}
