/*
 * Caches role hash strings per key in a Guava LoadingCache; a miss is filled by asking the file
 * worker for that role's hash. Entries are capped at 1000 and expire 600 seconds after last
 * access, so a cached hash can differ from the file until it expires, putHash overwrites it, or an
 * invalidate call drops it.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

/**
 * Stores hashes of roles in a calculated cache.
 */
class CcUser2RoleHashCache {

    private ICcUser2FileWorker fs;

    private LoadingCache<String, String> hashCache = null;

    /**
     * Reads fs at load time, so it uses the worker the constructor stored.
     */
    CacheLoader<String, String> hashCacheLoader =
            new CacheLoader<String, String>() {
                @Override
                public String load(String key) throws Exception {
                    return fs.getRoleHash(key);
                }
            };

    RemovalListener<String, String> hashCacheRemovalListener = new

            RemovalListener<String, String>() {
                @Override
                public void onRemoval(RemovalNotification<String, String> removal) {
                    if (removal.getCause() == RemovalCause.EXPLICIT) {
                    }
                }
            };

    CcUser2RoleHashCache(ICcUser2FileWorker fs) {
        this.fs = fs;
        hashCache = CacheBuilder
                .newBuilder()
                .maximumSize(1000)
                .expireAfterAccess(600, TimeUnit.SECONDS)
                .removalListener(hashCacheRemovalListener)
                .build(hashCacheLoader);
    }

    /**
     * Overwrites the cached value, so later getHash calls return it without calling the loader
     * until it is evicted.
     */
    void putHash(String id, String hash) throws IOException, CcUser2IllegalArgumentException {
        hashCache.put(id, hash);
    }

    /**
     * A null from fs.getRoleHash makes Guava throw InvalidCacheLoadException, and a checked loader
     * exception arrives as ExecutionException. Both end in a null return, so null means no hash is
     * available.
     */
    String getHash(final String id) throws IOException, CcUser2IllegalArgumentException {
        try {
            return hashCache.get(id);
        }
        catch (CacheLoader.InvalidCacheLoadException e) {
            GenLog.dumpErrorMessage("CcUser2: Could not load [" + id + "] -Hash from Cache.");
            return null;
        }
        catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops one entry; the next getHash for that key reloads it from the file worker.
     */
    void invalidate(final String roleDirectory) {
        hashCache.invalidate(roleDirectory);
    }

    void invalidate() {
        GenLog.dumpDebugMessage("CcUser2: Hash cache invalidating: Discards any cached values for keys keys. ");
        hashCache.invalidateAll();
    }

    /**
     * Drops every entry just as invalidate() does, so each key reloads from the file worker on its
     * next getHash.
     */
    void cleanUp() {
        GenLog.dumpDebugMessage("CcUser2: Hash cache cleaning up: Performs any pending maintenance operations needed by the cache. ");
        hashCache.invalidateAll();
    }

}
