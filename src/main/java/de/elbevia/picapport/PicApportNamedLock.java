package de.elbevia.picapport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

/**
 * Allow multiple threads to lock a common item identified by a name. The lock
 * is identified by the parameter name in the lock and unlock call.
 *
 * Usage: 
 * try{ namedLock.lock("theItemIDToLock"); //do something you want to
 * synchronise } finally{ namedLock.unlock("theItemIDToLock"); }
 * 
 * Important: unlock must always be called after a lock. Use a try-finally
 * block and call unlock in the finally block. Otherwise other threads locking
 * the same name will block forever.
 *
 *
 * @see java.util.concurrent.locks.Lock
 *
 */
public class PicApportNamedLock {

    //the lock name to lock map
    private final ConcurrentMap<String, Semaphore> locks = new ConcurrentHashMap<>();

    /**
     * Lock the item with the given name. Make sure you unlock the item after
     * this call, by calling unlock(name) in a finally statement.
     *
     * @param name name of the item to lock
     * @throws NullPointerException if name is null
     * @throws InterruptedException if the current thread is interrupted while
     * waiting for a permit.
     */
    public void lock(String name) throws InterruptedException {
        if (null == name) {
            throw new NullPointerException("name");
        }
        Semaphore sm;
        sm = null;
        while (true) {
            // Check, insert and get run under the map lock so they cannot interleave with unlock
            // removing the entry.
            synchronized (locks) {
                if (!locks.containsKey(name)) {
                    locks.put(name, new Semaphore(1));
                }
                sm = locks.get(name);
            }
            // sm is never null here, because the entry was inserted in the block above if it was
            // absent.
            if (sm != null) {
                // Waits outside the map lock, so threads waiting on one name do not block lock and
                // unlock calls for other names. This lock is not re-entrant: a thread locking a name
                // it already holds waits forever.
                sm.acquire();
                // The semaphore only counts if it is still the one mapped to the name; an entry
                // dropped by unlock meanwhile is given back and the lookup is repeated.
                synchronized (locks) {
                    if (locks.get(name) == sm) {
                        return;
                    }
                }
                sm.release();
            }
        }
    }

    /**
     * Unlock the item with the given name. This call unlocks the item with the
     * exact equal name given by name as in the lock call.
     *
     * @param name of the item to unlock
     */
    public void unlock(String name) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        synchronized (locks) {
            Semaphore semaphore = locks.get(name);
            if (semaphore != null) {
                // The entry is dropped only when no thread is queued on it, so the map keeps only
                // names in use. Unlocking a name that was never locked does nothing.
                if (semaphore.getQueueLength() < 1) {
                    locks.remove(name);
                }
                semaphore.release();
            }
        }
    }

    /**
     * Get count of names currently held in the lock map.
     *
     * @return count of names in the lock map.
     */
    int getLockCount() {
        return locks.size();
    }

    /**
     * Checks if the item with the given name is locked. Only usable if you want
     * to preknow if lock() is not blocking on calling it. May be usefull if you
     * want to implement and lock() with timeout.
     *
     * @param name name of the item to check
     * @return true if this item is locked false otherwise
     */
    boolean isLocked(String name) {
        // Reads the map without synchronizing, so the answer may already be outdated when the
        // caller acts on it.
        Semaphore semaphore = locks.get(name);
        return (semaphore != null) ? semaphore.availablePermits() == 0 : false;
    }
}
