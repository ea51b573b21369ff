/*
 * Keeps a whole key value database in memory as a Content object: a key counter plus a sorted map
 * from key to serialized record bytes. open loads that object from the file, or starts empty if
 * there is no file. putData and deleteData change the map, and write replaces the file with the
 * serialized Content. Without transactions every change is written at once; with transactions only
 * commit writes. Every other method needs a prior open, which checkOpen enforces through the
 * content field.
 */
package de.elbevia.base.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeMap;

import net.brarara.util.GenLog;

/**
 * Key value database kept in a single file. Each record is stored in serialized form, so getData
 * always returns a new copy. The file is replaced as a whole on every write.
 */
class CcKeyValueFileDatabase<T extends CcKeyValueDatabaseEnabled> implements CcKeyValueDatabase<T>
{
	private final boolean transactional;
	private File dbFile = null;
	/**
	 * Null before open and after close; checkOpen relies on this to reject calls.
	 */
	private Content content = null;

	private static class Content implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Saved in the file together with the records, so keys keep growing after a reopen and
		 * deleted keys are not reused. Example: after storing keys 1, 2 and 3 and deleting 3, the
		 * next putData gets 4.
		 */
		long lastKey = 0;
		/**
		 * Sorted by key, so getAllKeys returns the keys in ascending order, which is also the
		 * order the records were stored.
		 */
		TreeMap<Long, byte[]> records = new TreeMap<>();
	}

	CcKeyValueFileDatabase(boolean transactional)
	{
		this.transactional = transactional;
	}

	@Override
	public synchronized void open(File name, CcKeyValueDataFactory ccKeyValueDataFactory) throws Exception
	{
		dbFile = getDbFile(name);
		// A missing file gives an empty database; the file only appears on the first write.
		content = dbFile.exists() ? read(dbFile) : new Content();
		if(GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage("CcKeyValueFileDatabase.open: file="+dbFile+" records="+content.records.size()
					+" class="+(ccKeyValueDataFactory!=null ? ccKeyValueDataFactory.getDataRecordClass() : null));
		}
	}

	@Override
	public File getDbFile(File name)
	{
		return name;
	}

	@Override
	public synchronized long[] getAllKeys()
	{
		checkOpen();
		long[] keys = new long[content.records.size()];
		int i = 0;
		for(Long key : content.records.keySet())
		{
			keys[i++] = key;
		}
		return keys;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized T getData(long key) throws Exception
	{
		checkOpen();
		// An unknown key gives null. Any other key is deserialized anew on every call, so changes
		// to the returned object are not stored. Storing it again with putData adds it under a new
		// key instead of replacing the old record.
		byte[] bytes = content.records.get(key);
		if(bytes==null)
		{
			return null;
		}
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
		{
			return (T)in.readObject();
		}
	}

	@Override
	public synchronized void putData(T data) throws Exception
	{
		checkOpen();
		// Pre-increment, so the first key of a new database is 1.
		long key = ++content.lastKey;
		// The key is set before serializing, so the stored copy carries its own key.
		data.setKeyValDbId(key);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(data);
		}
		content.records.put(key, bytes.toByteArray());
		if(!transactional)
		{
			write();
		}
	}

	@Override
	public synchronized void deleteData(long key) throws Exception
	{
		checkOpen();
		// Removing an unknown key changes nothing, but without transactions the file is still
		// rewritten.
		content.records.remove(key);
		if(!transactional)
		{
			write();
		}
	}

	@Override
	public synchronized void commit() throws Exception
	{
		checkOpen();
		write();
	}

	/**
	 * Changes not committed are dropped.
	 */
	@Override
	public synchronized void close()
	{
		// dbFile is kept so that the error message of checkOpen can still name the file.
		content = null;
	}

	private void checkOpen()
	{
		if(content==null)
		{
			throw new IllegalStateException("key value database not open: "+dbFile);
		}
	}

	private static Content read(File file) throws IOException, ClassNotFoundException
	{
		try(ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath())))
		{
			return (Content)in.readObject();
		}
	}

	private void write() throws IOException
	{
		// The data goes to a sibling ".tmp" file first and is then moved over the database file in
		// one step, so a failed write leaves the previous file in place.
		File tmp = new File(dbFile.getAbsolutePath()+".tmp");
		try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp.toPath())))
		{
			out.writeObject(content);
		}
		Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
