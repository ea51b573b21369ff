/*
 * Declares the two operations of an autocomplete handler, query processing into a JSONArray and
 * cache clearing, plus an entry type that pairs a value with its lower-cased key.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.userservices.UserSession;

import org.json.JSONArray;

public interface IAutoCompleteHandler
{
    public void processQuery(UserSession us, DbWrapper conn, JSONArray ja, String query);

    public void clearCache();

    public final class AutoCompleteEntry
    {
        public final String value;
        public final String key;

        public AutoCompleteEntry(String value)
        {
            this.value = value;
            // Lower-casing uses the default locale; a null value throws NullPointerException.
            this.key = value.toLowerCase();
        }
    }
}
