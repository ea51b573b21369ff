package de.elbevia.base.db;

/**
 * Describes the records of a CcKeyValueDatabase.
 */
public interface CcKeyValueDataFactory
{
	/**
	 * @return the class of the records; it implements CcKeyValueDatabaseEnabled
	 */
	Class getDataRecordClass();
}
