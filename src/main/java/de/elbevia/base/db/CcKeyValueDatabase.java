package de.elbevia.base.db;

import java.io.File;

/**
 * Persistent store of records under long keys.
 *
 * @param <T> record type
 */
public interface CcKeyValueDatabase<T extends CcKeyValueDatabaseEnabled>
{
	/**
	 * Opens the database of the given name, creating it if it does not exist.
	 */
	void open(File name, CcKeyValueDataFactory ccKeyValueDataFactory) throws Exception;

	/**
	 * @return the keys of all stored records, an empty array if there are none
	 */
	long[] getAllKeys() throws Exception;

	/**
	 * @return the file in which the database of the given name is kept
	 */
	File getDbFile(File name) throws Exception;

	void close() throws Exception;

	/**
	 * @return the record stored under the key, or null
	 */
	T getData(long key) throws Exception;

	/**
	 * Stores the record under a new key, which is set on the record with setKeyValDbId. Keys grow
	 * in the order the records are stored.
	 */
	void putData(T data) throws Exception;

	/**
	 * Writes the changes made since open or the last commit; a non-transactional database has
	 * already written them.
	 */
	void commit() throws Exception;

	/**
	 * In the file database a key that is not stored is ignored, but the file is still rewritten
	 * when not transactional.
	 */
	void deleteData(long key) throws Exception;
}
