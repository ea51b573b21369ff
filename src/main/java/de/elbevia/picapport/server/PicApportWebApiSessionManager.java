/*
 * Keeps the web API sessions in a map keyed by session id and counts the open sessions for each
 * client address, refusing new ones once the configured limit is reached. The shared instance is
 * set by setGlobalInstance, and init must run first so that the limit and timeout fields hold
 * configured values instead of zero. A session is created on request, or by logging on with the
 * apisid as both name and password, and is looked up and bound to its address on every call. It is
 * removed on close or by removeInactiveSessions, and each removal lowers the address count again.
 * The apiSessionMap monitor guards the sessions, the ipAddressStatsMap monitor guards the counts,
 * and the count lock is only taken inside or after the session lock.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportProperties;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

public class PicApportWebApiSessionManager {

    /**
     * Null until setGlobalInstance is called; getInstance returns whatever was last set.
     */
    private static PicApportWebApiSessionManager instance;
    /**
     * Keyed by each session's getAPIsid(); all reads and writes happen under this map's own
     * monitor.
     */
    private Map<String, PicApportWebApiSession> apiSessionMap = new HashMap<String, PicApportWebApiSession>();
    /**
     * Number of open sessions per client address; an entry is removed when its count would reach
     * zero, so the map size is the number of addresses that have sessions.
     */
    private Map<String, Integer> ipAddressStatsMap = new HashMap<String, Integer>();
    private int maxConnectionsPerIP;
    private long sessionTimeoutInMs;

    /**
     * <p>
     * getInstance.
     * </p>
     *
     * @return a {@link de.elbevia.picapport.server.PicApportWebApiSessionManager} object.
     */
    public static PicApportWebApiSessionManager getInstance() {
        return instance;
    }

    /**
     * <p>
     * setGlobalInstance.
     * </p>
     *
     * @param inst a {@link de.elbevia.picapport.server.PicApportWebApiSessionManager} object.
     */
    public static void setGlobalInstance(PicApportWebApiSessionManager inst) {
        instance = inst;
    }

    /**
     * <p>
     * init.
     * </p>
     */
    public void init() {
        PicApportProperties p = PicApportProperties.getInstance();
        // Limit and timeout stay zero until init runs.
        this.maxConnectionsPerIP = p.getWebApiMaxConnectionsPerIP();
        this.sessionTimeoutInMs = p.getWebApiSessionTimeoutInMillis(); // in
        // millis
    }

    /**
     * <p>
     * dumpStatus.
     * </p>
     */
    public void dumpStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("WebApiSessionManager has ").append(apiSessionMap.size()).append(" active sessions on ").append(ipAddressStatsMap.size()).append(" different ip-adresses.");
        GenLog.dumpFormattedMessage(sb.toString());
    }

    /**
     * <p>
     * createWebApiSession.
     * </p>
     *
     * @param req a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     * @return a {@link de.elbevia.picapport.server.PicApportWebApiSession} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     * @throws java.security.NoSuchAlgorithmException if any.
     * @throws java.io.UnsupportedEncodingException if any.
     */
    final
    public PicApportWebApiSession createWebApiSession(HttpServletRequest req, HttpServletResponse response) throws PicApportWebApiException, NoSuchAlgorithmException, UnsupportedEncodingException {

        PicApportWebApiSession result = null;

        // The count and the insert happen under one lock, so no session is stored without having
        // been counted.
        synchronized (apiSessionMap) {
            String clientIp = getClientIpAddr(req);
            // Throws a 403 before any session object is built when the address is already at its
            // limit.
            checkIPandIncrement(clientIp);

            try {
                result = new PicApportWebApiSession(clientIp);
                apiSessionMap.put(result.getAPIsid(), result);
            }
            catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
                checkIPandDecrement(clientIp);
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                }
                else {
                    GenLog.dumpExceptionError("PicApportWebApiSessionManager.createWebApiSession", ex);
                }
                checkIPandDecrement(clientIp);

                // The original exception reaches the caller after the address count has been
                // lowered again.
                throw ex;
            }
        }

        return result;
    }

    /**
     * <p>
     * getWebApiSession.
     * </p>
     *
     * @param req a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     * @return a {@link de.elbevia.picapport.server.PicApportWebApiSession} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    final
    public PicApportWebApiSession getWebApiSession(HttpServletRequest req, HttpServletResponse response) throws PicApportWebApiException {
        String apisid = req.getParameter("apisid");
        String clientIp = getClientIpAddr(req);
        PicApportWebApiSession result = null;

        if (null == apisid) {
            apisid = "";
        }

        // A missing or blank apisid becomes the configured default uid when one is set, so such a
        // request is handled as if it carried that id.
        if (apisid.trim().length() == 0 && null != PicApportProperties.getInstance().getApiDefaultUid()) {
            apisid = PicApportProperties.getInstance().getApiDefaultUid();
        }

        if (null == result) {
            synchronized (apiSessionMap) {
                // First lookup treats apisid as the id of a session created earlier.
                result = apiSessionMap.get(apisid);
            }
        }

        if (null == result) {
            String user = clientIp + ":" + apisid;
            synchronized (apiSessionMap) {
                result = apiSessionMap.get(user);
            }

            if (null == result) {
                PicApportSession session = new PicApportSession();
                // Logs on with apisid as both user name and password, without holding the map
                // lock.
                boolean doLogon = session.getUserSession().doLogon(apisid, apisid);
                if (doLogon) {
                    synchronized (apiSessionMap) {
                        // Looks again under the lock, because a parallel request with the same key
                        // may have stored a session since the check above; only one session is
                        // then created and counted.
                        result = apiSessionMap.get(user);
                        if (null == result) {
                            checkIPandIncrement(clientIp);
                            result = new PicApportWebApiSession(clientIp, user, session);
                            apiSessionMap.put(result.getAPIsid(), result);
                        }
                    }
                }
            }
        }

        if (null != result) {
            // A session stays bound to the address it was created from, so a valid id sent from
            // another address gets a 403.
            if (!clientIp.equals(result.getRemoteAddress())) {
                throw new PicApportWebApiException(403, "IP-Address has changed for apisid: " + result.getRemoteAddress() + " -> " + clientIp);
            }
            // Refreshing the access time keeps removeInactiveSessions from expiring the session.
            result.updateLastAccess();
        }
        else {
            // Reached when no session exists and the logon failed.
            throw new PicApportWebApiException(403, "invalid apisid: " + apisid);
        }
        return result;
    }

    /**
     * <p>
     * closeWebApiSession.
     * </p>
     *
     * @param req a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     * @return a {@link java.lang.String} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    final
    public String closeWebApiSession(HttpServletRequest req, HttpServletResponse response) throws PicApportWebApiException {
        // The lookup and the removal happen under one lock; if the lookup logs on and creates a
        // session, that session is removed at once. The removed session's id is returned.
        synchronized (apiSessionMap) {
            PicApportWebApiSession apiSession = getWebApiSession(req, response);
            return removeWebApiSession(apiSession);
        }
    }

    /**
     * <p>
     * removeWebApiSession.
     * </p>
     *
     * @param result a {@link de.elbevia.picapport.server.PicApportWebApiSession} object.
     * @return a {@link java.lang.String} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    private String removeWebApiSession(PicApportWebApiSession result) throws PicApportWebApiException {
        // Takes no session lock itself, so callers must hold the apiSessionMap monitor.
        apiSessionMap.remove(result.getAPIsid());
        checkIPandDecrement(result.getRemoteAddress());
        return result.getAPIsid();
    }

    /**
     * <p>
     * removeInactiveSessions.
     * </p>
     *
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    final
    public void removeInactiveSessions() throws PicApportWebApiException {
        // Ids are gathered first and removed in a second pass, because removing entries while
        // iterating values() would break the iteration.
        List<String> removeIds = new ArrayList<String>();
        synchronized (apiSessionMap) {
            for (PicApportWebApiSession value : apiSessionMap.values()) {
                if (value.isInactive(this.sessionTimeoutInMs)) {
                    removeIds.add(value.getAPIsid());
                }
            }
        }

        if (!removeIds.isEmpty()) {
            synchronized (apiSessionMap) {
                for (String rem : removeIds) {
                    PicApportWebApiSession apiSession = apiSessionMap.get(rem);
                    // Checked again, since between the two passes a session may have been used
                    // again or removed.
                    if (null != apiSession && apiSession.isInactive(this.sessionTimeoutInMs)) {
                        removeWebApiSession(apiSession);
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpDebugMessage("PicApportWebApiSessionManager.removeInactiveSession: " + apiSession.getAPIsid() + " on " + apiSession.getRemoteAddress());
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * getClientIpAddr.
     * </p>
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @return a {@link java.lang.String} object.
     */
    private String getClientIpAddr(HttpServletRequest request) {
        try {
            // Forwarding headers are believed only from a proxy on this machine; any other client
            // could send its own.
            if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
                return request.getRemoteAddr();
            }
            // Headers are tried in this order; the first value that is non-empty and not "unknown"
            // in any case wins, otherwise the socket address is used.
            String ip = request.getHeader("X-Forwarded-For");
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("Proxy-Client-IP");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("WL-Proxy-Client-IP");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_X_FORWARDED_FOR");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_X_FORWARDED");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_X_CLUSTER_CLIENT_IP");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_CLIENT_IP");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_FORWARDED_FOR");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_FORWARDED");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("HTTP_VIA");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getHeader("REMOTE_ADDR");
            }
            if ((ip == null) || (ip.length() == 0) || (ip.equalsIgnoreCase("unknown"))) {
                ip = request.getRemoteAddr();
            }
            return ip.split(",")[0].trim();
        }
        catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportWebApiSessionManager.getClientIpAddr", e);
            }

            // On any error the socket address is used.
            return request.getRemoteAddr();
        }
    }

    /**
     * <p>
     * checkIPandIncrement.
     * </p>
     *
     * @param ip a {@link java.lang.String} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    private void checkIPandIncrement(String ip) throws PicApportWebApiException {
        //------ check IP stats ------
        synchronized (ipAddressStatsMap) {

            Integer i = ipAddressStatsMap.get(ip);
            if (null != i) {
                // With a limit of 3, a count of 3 throws and a count of 2 becomes 3; an address
                // with no entry skips this check and starts at 1.
                if (i >= maxConnectionsPerIP) {
                    throw new PicApportWebApiException(403, "Max connection per IP reached: " + ip);
                }
            }
            else {
                i = 0;
            }

            ipAddressStatsMap.put(ip, i + 1);
        }

    }

    /**
     * <p>
     * checkIPandDecrement.
     * </p>
     *
     * @param ip a {@link java.lang.String} object.
     * @throws de.elbevia.picapport.server.PicApportWebApiException if any.
     */
    private void checkIPandDecrement(String ip) throws PicApportWebApiException {
        //------ check IP stats ------
        synchronized (ipAddressStatsMap) {

            Integer i = ipAddressStatsMap.get(ip);
            if (null != i) {
                // A count of 1 or less removes the entry; an address with no entry is left as it
                // is.
                if (i > 1) {
                    ipAddressStatsMap.put(ip, i - 1);
                }
                else {
                    ipAddressStatsMap.remove(ip);
                }
            }
        }

    }

}
