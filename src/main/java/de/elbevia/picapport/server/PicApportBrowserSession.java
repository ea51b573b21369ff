/*
 * Gives each browser session a lazily created private PicApportSession, plus one PicApportSession
 * per guest id taken from the "sid" request parameter. The guest sessions live in a map capped by
 * the configured serverMaxConcurrentSharesPerSession limit; when a new id arrives at the limit,
 * the entry with the oldest last access is evicted before the new one is added. Both lookups lock
 * semPicApportSession, so private and guest lookups of one browser session never run concurrently.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one private PicApportSession and one PicApportSession per public
 * session id ("sid" request parameter).
 */
public class PicApportBrowserSession {

    private final Object semPublicSession = new Object();
    /**
     * Created on first guest lookup; read and changed only while semPicApportSession is held.
     */
    private volatile Map<String, SessionWithTimestamp> publicSessionMap = null;

    private final Object semPicApportSession = new Object();
    private volatile PicApportSession picApportSession = null;

    /**
     * A guest id must be longer than one character; a null request, a missing sid, "" or a single
     * character like "a" all fall back to the private session.
     */
    protected PicApportSession getPicApportSession( HttpServletRequest request ) {
        String guest_id = null;
        if ( null != request ) {
            guest_id = request.getParameter( "sid" );
        }
        if ( guest_id != null && guest_id.length() > 1 ) {
            return getPublicSession( guest_id );
        } else {
            return getPicApportSession();
        }
    }

    private PicApportSession getPicApportSession() {
        synchronized ( semPicApportSession ) {
            if ( picApportSession == null ) {
                picApportSession = new PicApportSession();
            }
            return picApportSession;
        }
    }

    private PicApportSession getPublicSession( String guest_id ) {
        SessionWithTimestamp sessionWithTimestamp = null;
        // Eviction and insert happen under one lock, so two requests with a new id cannot both
        // push the map past the limit.
        synchronized ( semPicApportSession ) {
            if ( publicSessionMap == null ) {
                publicSessionMap = new HashMap<String, SessionWithTimestamp>();
            }
            sessionWithTimestamp = publicSessionMap.get( guest_id );
            if ( sessionWithTimestamp == null ) {
                sessionWithTimestamp = new SessionWithTimestamp();
                // Evicting before put keeps the size at the limit, e.g. with a limit of 3 and 3
                // entries one is removed and the new one makes 3 again.
                reorgSessionMap();
                publicSessionMap.put( guest_id, sessionWithTimestamp );
            }
            // Every lookup, new or existing, refreshes the entry's access time, which makes the
            // eviction least-recently-used.
            return sessionWithTimestamp.getPicApportSession();
        }
    }


    /**
     * Removes the least recently accessed entry when the map has reached the
     * configured serverMaxConcurrentSharesPerSession.
     */
    private void reorgSessionMap() {
        if (publicSessionMap.size() >= PicApportProperties.getInstance().getServerMaxConcurrentSharesPerSession()) {
            String oldKey = null;
            SessionWithTimestamp timestampMin = null;
            
            // find the oldest entry in the map
            for (Map.Entry<String, SessionWithTimestamp> entry : publicSessionMap
                    .entrySet()) {
                // Strict less-than keeps the first of equally old entries, and HashMap iteration
                // order decides which one that is.
                if (timestampMin == null || entry.getValue().lastAccess < timestampMin.lastAccess) {
                    oldKey=entry.getKey();
                    timestampMin=entry.getValue();
                }
            }
            // delete that entry
            if (oldKey!=null) {
                publicSessionMap.remove(oldKey);
            }

        }
    }


    /**
     * Simple wrapper which organizes a timestamp for each contained
     * PicApportSession object.
     *
     */
    private final class SessionWithTimestamp {

        /**
         * Zero until the first getPicApportSession call; volatile so the eviction scan sees the
         * latest value.
         */
        volatile long lastAccess;

        PicApportSession picApportSession = new PicApportSession();

        private PicApportSession getPicApportSession() {
            lastAccess = System.currentTimeMillis();
            return picApportSession;

        }

    }


}
