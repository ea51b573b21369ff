package de.elbevia.base.db;

/**
 * Creates key value databases.
 */
public final class CcKeyValueDatabaseFactory
{
	/** Database kept in one file of serialized records. */
	public static final int TYPE_FILE = 3;

	private CcKeyValueDatabaseFactory()
	{
	}

	/**
	 * @param type          database type, TYPE_FILE
	 * @param transactional true: changes are written on commit; false: every change is written at
	 *                      once
	 */
	public static <T extends CcKeyValueDatabaseEnabled> CcKeyValueDatabase<T> createKeyValueDatabase(int type, boolean transactional)
	{
		// Only TYPE_FILE is known; any other type throws IllegalArgumentException. The record type
		// T is not checked here.
		if(type==TYPE_FILE)
		{
			return new CcKeyValueFileDatabase<T>(transactional);
		}
		throw new IllegalArgumentException("unknown key value database type "+type);
	}
}
