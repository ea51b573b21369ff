/*
 * Holds per-browser PicApport state: a unique id, a UserSession and a small cache of view sessions
 * keyed by query. Static directory services and properties are shared by all instances and must be
 * set, as PicApportServer.startServer does, before getRootFolders is used. getInstance finds or
 * creates a PicApportBrowserSession under the "PicApportSession" attribute of the HTTP session and
 * lets it supply the instance. View sessions are created, looked up and removed under a lock on
 * vidList, and at most five are kept.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.userservices.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PicApportSession {

    /**
     * Shared by all instances; each constructor call takes the next value, so the first id is 1.
     */
    private volatile static AtomicLong idCounter    = new AtomicLong(0);
    private static final int           MAX_VID_PER_SESSION = 5;

    private static IPicApportDirectoryServices dirServices;
    private static PicApportProperties         props;

    /**
     * Holds the last global vid handed out by createViewSessionQuery.
     */
    private int                         vidCounter = 0;
    private final long paSid;
    private UserSession userSession;
    private List<IPicApportViewSession> vidList;

    public static void setDirectoryServices(final IPicApportDirectoryServices d) {
        dirServices = d;
    }

    public static IPicApportDirectoryServices getDirectoryServices() {
        return dirServices;
    }

    public static void setProperties(final PicApportProperties p) {
        props = p;
    }

    public static PicApportProperties getProperties() {
        return props;
    }

    public static PicApportSession getInstance(final HttpServletRequest request) {
        final HttpSession session = request.getSession(true);
        return getInstance(session, request);
    }

    public static PicApportSession getInstance(final HttpSession httpSession) {
        return getInstance(httpSession, null);
    }

    private final static PicApportSession getInstance(final HttpSession httpSession,
            final HttpServletRequest request) {
        Object obj = httpSession.getAttribute("PicApportSession");
        // A missing attribute, or one of another type, is replaced by a new
        // PicApportBrowserSession.
        if (obj == null || !(obj instanceof PicApportBrowserSession)) {
            obj = new PicApportBrowserSession();
            httpSession.setAttribute("PicApportSession", obj);
        }
        final PicApportBrowserSession bSession = (PicApportBrowserSession) obj;
        // request is null when called through the HttpSession overload.
        return bSession.getPicApportSession(request);
    }

    protected PicApportSession() {
        super();
        this.paSid = idCounter.incrementAndGet();
        this.userSession = new UserSession();
        this.vidList = new ArrayList<IPicApportViewSession>();
    }

    public final  long getPaSid(){
        return this.paSid;
    }

    public SortedMap<String, RootFolder> getRootFolders() {
        return dirServices.getAllRootFolders();
	}

    public IPicApportViewSession createViewSessionQuery(final String query, final String sortBy) {
        synchronized (this.vidList) {

            // The sort order is folded into the cache key, e.g. query "x" with sortBy "date"
            // becomes "sort:date x"; without sortBy the key is the query itself.
            final String cpQuery = (sortBy != null ? "sort:" + sortBy + ' ' : "") + query;
            IPicApportViewSession session = getViewSessionByQuery(cpQuery);
            if (session != null) {
                // A cached view is reused only if no photo update or insert and no change to
                // marked photos happened after it was created; otherwise it is dropped and
                // rebuilt.
                if (PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp() <= session.getTimeStampCreated()
                  && this.userSession.getMarkedPhotos().getLastUpdate()<=session.getTimeStampCreated()) {
                        session.setTimeStampLastUsage(System.currentTimeMillis());
                        return session;
                }
                removeVid(session.getVid());
            }
            // Vids come from a global source shared across sessions, not from a per-session count.
            this.vidCounter = PicApportProperties.getInstance().getNewGlobalVid();
            session = new PicApportViewSession(this.vidCounter, cpQuery, this.userSession);
            this.vidList.add(session);
            session.setTimeStampLastUsage(System.currentTimeMillis());
            //-- Es sollen nur max 5 Sessions gespeichert werden! ----
            if (this.vidList.size()>MAX_VID_PER_SESSION) {
                // Evicts the least recently used view, bringing the list back to five entries.
                reorgVids();
            }
            return session;

        }
    }

    public boolean removeVid(final int vid) {
        synchronized (this.vidList) {
            // getViewSession also refreshes the usage timestamp; re-entering the same lock is
            // allowed because Java monitors are reentrant.
            final IPicApportViewSession session = getViewSession(vid);
            if (session != null) {
                this.vidList.remove(session);
                return true;
            }
            return false;
        }
    }

    /**
     * Called only while the vidList lock is held; returns the first view whose query key matches.
     */
    private IPicApportViewSession getViewSessionByQuery(final String query) {
        for (IPicApportViewSession session : vidList) {
            if (query.equals(session.getQuery())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Relies on the caller's lock; on equal timestamps the earlier list entry is the one removed.
     */
    private void reorgVids() {
        int oldestIdx = 0;
        for (int i = 1; i < this.vidList.size(); i++) {
            if (this.vidList.get(i).getTimeStampLastUsage()<this.vidList.get(oldestIdx).getTimeStampLastUsage()) {
                oldestIdx = i;
            }
        }
        this.vidList.remove(oldestIdx);
    }

    public IPicApportViewSession getViewSession(final int vid) {
        synchronized (this.vidList) {
            for (IPicApportViewSession session : vidList) {
                if (vid == session.getVid()) {
                    // Every lookup counts as usage, which keeps the view from being chosen by
                    // reorgVids.
                    session.setTimeStampLastUsage(System.currentTimeMillis());
                    return session;
                }
            }
            return null;
        }
    }

    public void removeAllViewSessions() {
        synchronized (this.vidList) {
            this.vidList.clear();
        }
    }

    public int getVidCount() {
        synchronized (this.vidList) {
            return this.vidList.size();
        }
    }

    public UserSession getUserSession() {
        return this.userSession;
    }

}
