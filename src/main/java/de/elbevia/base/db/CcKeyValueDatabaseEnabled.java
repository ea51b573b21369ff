package de.elbevia.base.db;

import java.io.Serializable;

/**
 * A record that can be stored in a CcKeyValueDatabase. The database assigns the key when the
 * record is stored.
 */
public interface CcKeyValueDatabaseEnabled extends Serializable
{
	long getKeyValDbId();

	/**
	 * Set by putData, so any value set before storing is overwritten.
	 */
	void setKeyValDbId(long keyValDbId);
}
