package de.elbevia.picapport.db;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.brarara.util.GenLog;

/**
 * Keeps the fingerprints of photos that were received (for example by mail) but are not yet in
 * the database, so a second copy within the same period counts as a duplicate. An entry leaves
 * when the crawler imports the photo, or after {@link #MAX_CRAWLER_RUNS} database services, in
 * case the photo is never imported.
 */
public class FingerprintManager {

	/**
	 * Number of dbservice runs an unimported fingerprint is kept.
	 */
	public static final int MAX_CRAWLER_RUNS = 3;

	private static volatile FingerprintManager instance = null;

	/**
	 * Fingerprint and the crawler count at the time it was put.
	 */
	private final Map<String, Integer> fingerprints = new ConcurrentHashMap<String, Integer>();
	/**
	 * Written only under the lock in incrementCrawlerCount, and volatile so that putFingerprint
	 * reads the current value.
	 */
	private volatile int crawlerCount = 0;

	public static FingerprintManager getInstance() {
		// Double-checked locking; it relies on instance being volatile.
		if (instance == null) {
			synchronized (FingerprintManager.class) {
				if (instance == null) {
					instance = new FingerprintManager();
				}
			}
		}
		return instance;
	}

	private FingerprintManager() {
	}

	public boolean doesFingerprintExist(String fingerprint) {
		return fingerprint != null && fingerprints.containsKey(fingerprint);
	}

	public void putFingerprint(String fingerprint) {
		if (fingerprint != null) {
			// Stores the current count. Putting the same fingerprint again restarts its age.
			fingerprints.put(fingerprint, crawlerCount);
		}
	}

	public void removeFingerprint(String fingerprint) {
		if (fingerprint != null) {
			fingerprints.remove(fingerprint);
		}
	}

	/**
	 * Called at the end of every dbservice run. Fingerprints put more than MAX_CRAWLER_RUNS runs
	 * ago are dropped.
	 */
	public synchronized void incrementCrawlerCount() {
		crawlerCount++;
		for (Iterator<Map.Entry<String, Integer>> it = fingerprints.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Integer> e = it.next();
			// Example: put at count 5. At 6 and 7 it stays; at 8 the age is 3 and it is removed.
			if (crawlerCount - e.getValue() >= MAX_CRAWLER_RUNS) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("FingerprintManager: expired " + e.getKey());
				}
				it.remove();
			}
		}
	}
}
