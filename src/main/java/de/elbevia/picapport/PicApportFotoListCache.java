package de.elbevia.picapport;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.picapport.userservices.UserManager;

import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

/**
 * Process-wide cache of photo lists keyed by shared user id. Each list is built lazily from that
 * user's filter file.
 */
public class PicApportFotoListCache {

    private LoadingCache<String, PicApportFotoList> galleryCache;
    private static PicApportFotoListCache instance;

    /**
     * Get global instance of this class. There may be only one instance of this
     * class.
     *
     * @return global instance or null
     */
    public static PicApportFotoListCache getInstance() {
        return instance;
    }

    /**
     * Set global instance of this class. There may be only one instance of this
     * class. Don't call this method from outside this class!
     *
     * @param globalInstance
     */
    private static void setGlobalInstance(PicApportFotoListCache globalInstance) {
        instance = globalInstance;
    }

    //##############################################################################
    /**
     * Create instance of gallery cache, this is a singleton.
     */
    public PicApportFotoListCache() {

        //check if global instance is already set
        if (PicApportFotoListCache.getInstance() != null) {
            // A second construction is refused. getInstance returns null until the first one
            // completes.
            throw new RuntimeException("Only one instance of PicApportFotoListCache allowed.");
        }
        // The cache is built before the instance is published, so getInstance never hands out an
        // object without a cache.
        init();
        PicApportFotoListCache.setGlobalInstance(this);
    }

    /**
     * Initialise cache
     */
    private void init() {
        //init gallery cache
        galleryCache = CacheBuilder.newBuilder()
                .maximumSize(500) // maximum 500 entries
                .expireAfterAccess(10, TimeUnit.MINUTES) // cache items will expire 10 minutes after last access
                .build(
                        new CacheLoader<String, PicApportFotoList>() {
                    // Runs only on a cache miss or after expiry. Any failure while reading the
                    // filter file propagates to get() below.
                    @Override
                    public PicApportFotoList load(String key) throws Exception {
                        CcUser2Manager ccum = UserManager.getInstance().getCcum();
                        PicApportFotoList pfl
                        = new PicApportFotoList(
                                UserManager.getFilterFileNameForShare(ccum, ccum.getUser(key)));
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpDebugMessage("PicApportFotoListCache.load: " + key + " with " + pfl.size() + " photos.");
                        }
                        return pfl;

                    }
                });
    }

    /**
     * Return PicApportFotoList for requested shared user id. Errors are logged
     * and null is returned.
     *
     * @param sharedUserId requested shared user id
     * @return photo list for the shared user or null on error
     */
    public PicApportFotoList getGalleryForSharedUserID(String sharedUserId) {
        try {
            // Guava wraps loader failures in its own exceptions and stores no entry for them, so
            // the next call for the same id tries to load again.
            return galleryCache.get(sharedUserId);
        } catch (Exception ex) {
            // Trace level 4 logs the full exception; otherwise only an error line is written.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("PicApportFotoListCache.get", ex);
            }
            return null;
        }
    }

    /**
     * Remove gallery content from cache. The actual file will not be deleted.
     *
     * @param sharedUserId key to remove
     */
    public void removeGalleryForSharedUserID(String sharedUserId) {
        // The next get for this id reads the filter file again.
        galleryCache.invalidate(sharedUserId);
    }

    public void dumpStatus() {
        GenLog.dumpMessage("----- Gallery cache Status -----");
        GenLog.dumpMessage("      Size:" + galleryCache.size());
    }

}
