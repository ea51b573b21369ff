package de.elbevia.picapport.userservices;

import java.util.BitSet;

/**
 * The photos one user has marked. The numbers are the record positions of the photos in the photo
 * cluster, the same as the bit indexes of the query bit sets.
 */
public class MarkedPhotos {

	/**
	 * Guarded by this: it is only touched in synchronized methods and only handed out as a copy.
	 */
	private final BitSet marked = new BitSet();
	/**
	 * Volatile so getLastUpdate can read it without taking the lock.
	 */
	private volatile long lastUpdate = System.currentTimeMillis();

	public MarkedPhotos() {
	}

	/**
	 * @return the number of marked photos after adding
	 */
	public synchronized int add(int photoRecordPos) {
		// A negative position makes BitSet.set throw IndexOutOfBoundsException before lastUpdate
		// changes.
		marked.set(photoRecordPos);
		lastUpdate = System.currentTimeMillis();
		return marked.cardinality();
	}

	/**
	 * @return the number of marked photos after removing
	 */
	public synchronized int remove(int photoRecordPos) {
		marked.clear(photoRecordPos);
		lastUpdate = System.currentTimeMillis();
		return marked.cardinality();
	}

	/**
	 * @return the number of marked photos, which is 0
	 */
	public synchronized int clear() {
		marked.clear();
		lastUpdate = System.currentTimeMillis();
		return 0;
	}

	public synchronized boolean contains(int photoRecordPos) {
		// BitSet.get would throw for a negative position, so one counts as not marked.
		return photoRecordPos >= 0 && marked.get(photoRecordPos);
	}

	public synchronized int size() {
		return marked.cardinality();
	}

	/**
	 * @return a copy of the marked photos
	 */
	public synchronized BitSet getBitSet() {
		// A clone, so callers can use it without holding this lock.
		return (BitSet) marked.clone();
	}

	/**
	 * @return time in milliseconds of the last change
	 */
	public long getLastUpdate() {
		return lastUpdate;
	}
}
