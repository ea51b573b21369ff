package de.elbevia.base;

import java.util.ArrayList;
import java.util.Iterator;

import com.google.common.collect.EvictingQueue;

/**
 * Ring buffer that keeps the newest maxContent entries; adding to a full buffer drops the oldest.
 */
public class CcWrapAroundCollection
{
	private final EvictingQueue<Object> queue;

	public CcWrapAroundCollection(int maxContent)
	{
		// maxContent 0 keeps nothing, and a negative value throws IllegalArgumentException.
		queue = EvictingQueue.create(maxContent);
	}

	public synchronized void add(Object entry)
	{
		queue.add(entry);
	}

	/**
	 * Iterates over a snapshot, oldest entry first, so entries may be added while iterating.
	 */
	public synchronized Iterator iterator()
	{
		// The copy is made under the lock, so the caller iterates without holding it.
		return new ArrayList<Object>(queue).iterator();
	}

	public synchronized void clear()
	{
		queue.clear();
	}
}
