/*
 * Checks GenFIFOQueue's capacity limits, its first-in first-out order, and its persistence in a
 * key value database file. Entry is a minimal record that carries the id the database sets on it.
 * The second test fills a file-backed queue, takes one entry, closes the queue, and opens a second
 * queue on the same file to read the rest.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.elbevia.base.db.CcKeyValueDatabaseEnabled;

class GenFIFOQueueTest
{
	static class Entry implements CcKeyValueDatabaseEnabled
	{
		private static final long serialVersionUID = 1L;
		final String text;
		long id;

		Entry(String text)
		{
			this.text = text;
		}

		public long getKeyValDbId()
		{
			return id;
		}

		public void setKeyValDbId(long id)
		{
			this.id = id;
		}
	}

	@Test
	void putAndTakeInOrderAndFullQueue() throws Exception
	{
		GenFIFOQueue queue = new GenFIFOQueue(3);
		queue.add("a");
		queue.addOrThrowIfFull("b");
		// With capacity 3 and two entries the queue is two thirds full, which is above the 0.5
		// limit, so "x" is refused.
		assertThrows(GenFIFOQueueFullException.class, () -> queue.addOrThrowIfNearlyFull("x", 0.5));
		queue.addOrThrowIfFull("c");
		// Three of three slots are taken, so the queue is full.
		assertThrows(GenFIFOQueueFullException.class, () -> queue.addOrThrowIfFull("d"));
		assertEquals("a", queue.remove());
		queue.add("d");
		assertArrayEquals(new Object[] { "b", "c", "d" }, queue.removeAll());
		// Removing from an empty queue returns null.
		assertEquals(null, queue.remove(10));
	}

	/** With a key value db the queue content survives a restart, in order, without the taken entries. */
	@Test
	void keyValueDbKeepsQueue(@TempDir Path dir) throws Exception
	{
		File db = dir.resolve("queue.db").toFile();
		GenFIFOQueue queue = new GenFIFOQueue(10);
		queue.activateKeyValueDb(db, () -> Entry.class);
		for(String text : new String[] { "a", "b", "c" })
		{
			queue.add(new Entry(text));
		}
		assertEquals("a", ((Entry)queue.remove()).text);
		// The queue is closed before the same file is opened again by the second queue.
		queue.close();

		GenFIFOQueue reopened = new GenFIFOQueue(10);
		reopened.activateKeyValueDb(db, () -> Entry.class);
		Object[] entries = reopened.removeObjects(2);
		assertEquals(Entry.class, entries.getClass().getComponentType());
		assertEquals("b", ((Entry)entries[0]).text);
		assertEquals("c", ((Entry)entries[1]).text);
		reopened.close();
	}
}
