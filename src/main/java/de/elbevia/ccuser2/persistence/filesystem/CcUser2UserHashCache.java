/*
 * Caches user hashes by user name in a Guava LoadingCache of up to 2000 entries, each expiring 600
 * seconds after its last access. On a miss it asks the owning file worker for the persisted hash.
 * The worker fills the cache with putHash after hashing and reads it back with getHash during
 * checks.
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

class CcUser2UserHashCache {

    private ICcUser2FileWorker                            fileWorker;

    private LoadingCache<String,String>                   hashCache           = null;

    CacheLoader<String, String> hashCacheLoader = new CacheLoader<String, String>() {
        @Override
        public String load(final String key) throws Exception {
            // May return null. Guava then throws InvalidCacheLoadException instead of caching a
            // null.
            return fileWorker.getUserHash(key);
        }
    };

    RemovalListener<String, String> hashCacheRemovalListener = new RemovalListener<String, String>() {
        @Override
        public void onRemoval(final RemovalNotification<String, String> notification) {
            if (notification.getCause() == RemovalCause.EXPLICIT){
            }
        }
    };

    CcUser2UserHashCache(final ICcUser2FileWorker worker) {
        fileWorker = worker;
        hashCache = CacheBuilder.newBuilder()
                .maximumSize(2000)
                .expireAfterAccess(600, TimeUnit.SECONDS)
                .removalListener(hashCacheRemovalListener)
                .build(hashCacheLoader);
    }

    void putHash(final String userName, final String hash) throws IOException, CcUser2IllegalArgumentException {
        hashCache.put(userName,hash);
    }

    /**
     * Returns null when no hash could be loaded, either because the loader returned null or
     * because the load failed, so callers must allow for a null result.
     */
    String getHash(final String userName) throws IOException, CcUser2IllegalArgumentException {
        try {
            return hashCache.get(userName);
        } catch (final CacheLoader.InvalidCacheLoadException e) {
            GenLog.dumpErrorMessage("CcUser2: Could not load ["+userName+"] -Hash from Cache.");
            return null;
        } catch (final ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    void invalidate(final String userName) {
        hashCache.invalidate(userName);
    }

    void invalidate() {
        GenLog.dumpDebugMessage("CcUser2: Hash cache invalidating: Discards any cached values for keys keys. ");
        hashCache.invalidateAll();
    }

    /**
     * Behaves the same as invalidate(): every entry is dropped, not just the expired ones.
     */
    void cleanUp() {
        GenLog.dumpDebugMessage("CcUser2: Hash cache cleaning up: Performs any pending maintenance operations needed by the cache. ");
        hashCache.invalidateAll();
    }
}
