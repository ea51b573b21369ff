/*
 * Keeps the registry of screen sharing: servers that publish their display and clients that show
 * one or more servers, each keyed by its session's paSid, plus a map from client fingerprint to
 * paSid. Each registration first drops any earlier server or client entry of the same session and
 * then links clients and servers in either direction. Updates pushed through fireScreenUpdate wake
 * long-polling clients waiting in doPollForUpdate on a shared monitor object. As an
 * HttpSessionListener it counts live HTTP sessions and removes a session's screen entry when the
 * HTTP session ends.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PicApportScreenManager implements HttpSessionListener {
  private final static transient ResourceBundle res=ResourceBundle.getBundle("de.elbevia.picapport.Res");

  /**
   * Null until setGlobalInstance is called; sessionDestroyed goes through this instance rather
   * than through the listener object itself.
   */
  private static PicApportScreenManager instance;

  private Map<Long, PicApportScreenServer> serverMap;
  private Map<Long, PicApportScreenClient> clientMap;
  /**
   * Filled only by createScreenClient; an entry is removed whenever a server or client carrying
   * that fingerprint is removed.
   */
  private Map<String, Long> clientFingerprintMap;

  /**
   * Maximum wait of one long poll in milliseconds, e.g. a client timeout of 30000 gives 10000.
   */
  private final int pollTimeout;
  /**
   * Monitor used only for wait and notify between update producers and pollers; a poller waiting
   * on it holds no lock on this manager, so registration calls are not blocked meanwhile.
   */
  private final Object updateSem;
  private int numberOfActiveSessions;

  public static PicApportScreenManager getInstance() {
    return instance;
  }

  public static void setGlobalInstance(PicApportScreenManager screenManager) {
    PicApportScreenManager.instance=screenManager;
  }

  public PicApportScreenManager() {
    serverMap=new HashMap<Long, PicApportScreenServer>();
    clientMap=new HashMap<Long, PicApportScreenClient>();
    clientFingerprintMap=new HashMap<String, Long>();
    // Integer division; the properties singleton must already exist when the manager is built.
    pollTimeout=PicApportProperties.getInstance().getClientTimeoutLongMillis()/3;
    updateSem=new Object();
    numberOfActiveSessions=0;
  }

  public void init() {

  }

  public synchronized PicApportScreenClient getCurrentClient(PicApportSession paSession) {
    return clientMap.get(paSession.getPaSid());
  }

  public synchronized PicApportScreenServer getCurrentServer(PicApportSession paSession) {
    PicApportScreenClient client=clientMap.get(paSession.getPaSid());
    if (null!=client){
      return client.getCurrentServer();
    }
    return null;
  }

  public synchronized void createScreenClient(
      PicApportSession paSession,
      String userId,
      String clientFingerprint,
      JSONObject jsonIn,
      JSONObject jsonOut) {

    if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage(
        "PicApportScreenManager.createScreenClient pasID="+paSession.getPaSid()+" jsonIN:"+jsonIn.toString()+" cfp="+clientFingerprint);

    //Before creating a new screen client registration, we will remove a previous registration client or server if any.
    removeSession(paSession, clientFingerprint);

    // Collects only servers whose key matched; ids not present in serverMap are skipped silently,
    // neither accepted nor reported as invalid.
    List<Long> idList=new ArrayList<Long>();
    if (jsonIn.has("server")) {
      JSONArray ja=jsonIn.getJSONArray("server");
      JSONArray jaInvalid=new JSONArray();
      for(int x=0;x<ja.length();x++){
        JSONObject jo=ja.getJSONObject(x);
        Long screenServerId=jo.getLong("pasid");
        // A missing key is passed as null, which isKeyValid accepts only for servers without a
        // key.
        String key=jo.has("key") ? jo.getString("key") : null;
        PicApportScreenServer server=serverMap.get(screenServerId);
        if(null!=server){
          if(server.isKeyValid(key)) {
            idList.add(screenServerId);
          } else {
            jaInvalid.put(screenServerId);
          }
        }
      }
      // One wrong key rejects the whole request, and since the previous registration was already
      // removed, the session is left with no client entry.
      if(jaInvalid.length()>0){
        jsonOut.put("status", "ERROR")
          .put("message", res.getString("PassWrongKey"))
          .put("invalidkeys", jaInvalid);
        return;
      }
    }
    // The org.json getter throws if "ispublic" is absent.
    boolean isPublic=jsonIn.getBoolean("ispublic");
    // A client needs at least one accepted server or must be public; e.g. ispublic=false with only
    // unknown server ids ends here.
    if (idList.isEmpty() && !isPublic){
      jsonOut.put("status","ERROR")
        .put("message", res.getString("PassMsgScreenOrUser"));
      return;
    }

    PicApportScreenClient client=new PicApportScreenClient(paSession.getPaSid(), jsonIn.getString("name"), userId, clientFingerprint, isPublic, jsonIn.getInt("cx"), jsonIn.getInt("cy"));
    // Storing under both paSid and fingerprint lets removeSession find this client either way.
    clientMap.put(paSession.getPaSid(), client);
    clientFingerprintMap.put(clientFingerprint, paSession.getPaSid());

    for(Long sessionId:idList){
      PicApportScreenServer server=serverMap.get(sessionId);
      addServerToClient(server, client);
    }
  }

  /**
   * The null check lets callers pass map lookups straight in, so unknown ids are ignored.
   */
  private void addServerToClient(PicApportScreenServer server, PicApportScreenClient client) {
    if(null!=server&&null!=client){
      client.addServer(server);
    }
  }

  /**
   * Unlike clients, the server's fingerprint is not entered into clientFingerprintMap; the
   * optional "screens" array lists client paSids to attach the new server to.
   */
  public synchronized void createScreenServer(PicApportSession paSession, String userId, JSONObject jsonIn, String clientFingerprint) {
    //Before creating a new screen server registration, we will remove a previous registration client or server if any.
    removeSession(paSession);

    // Without a key any client may attach, because isKeyValid then returns true.
    String optKey=jsonIn.has("key") ? jsonIn.getString("key").trim() : null;
    PicApportScreenServer server=new PicApportScreenServer(paSession.getPaSid(), jsonIn.getString("name"), userId, clientFingerprint, paSession, optKey);
    serverMap.put(paSession.getPaSid(), server);

    if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("PicApportScreenManager.createScreenServer:"+server+" jsonIN:"+jsonIn.toString());

    if(jsonIn.has("screens")){
      JSONArray screensId=jsonIn.getJSONArray("screens");
      for(int x=0;x<screensId.length();x++){
        PicApportScreenClient client=clientMap.get(screensId.getLong(x));
        addServerToClient(server, client);
      }
    }
  }

  public synchronized boolean isAScreenServer(PicApportSession paSession){
    return serverMap.get(paSession.getPaSid())!=null;
  }

  public synchronized boolean hasServerConnections(PicApportSession paSession){
    boolean ret=false;
    PicApportScreenClient client=clientMap.get(paSession.getPaSid());
    if (null!=client){
     ret=client.getServerCount()>0;
    }
    return ret;
  }

  /**
   * Also removes the session last recorded for this fingerprint, so a new client registration
   * replaces the old one; an unknown fingerprint yields null, which the private overload ignores.
   */
  public synchronized void removeSession(PicApportSession paSession, String clientFingerprint) {
    removeSession(paSession.getPaSid());
    removeSession(clientFingerprintMap.get(clientFingerprint));
  }

  public synchronized void removeSession(PicApportSession paSession) {
    removeSession(paSession.getPaSid());
  }

  /**
   * A null id is a no-op; otherwise the server entry, its links in every client, and the client
   * entry are removed in that order.
   */
  private synchronized void removeSession(Long pasId) {
    if (null!=pasId) {
      //Remove a possible screen-server mapping for the specified session.
      PicApportScreenServer server=serverMap.remove(pasId);
      if (null!=server) {
        clientFingerprintMap.remove(server.getCfp());
        if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("PicApportScreenManager.removeScreenSessionServer: "+server);
      }
      //If the specified session was a source for another screen, there is a mapping in one of the existing clients.
      //Since the source is now removed, we must remove this server mapping.
      for(PicApportScreenClient client:clientMap.values()){
        // Runs for every client even when no server entry existed, since the id may still be
        // linked.
        client.removeServer(pasId);
      }
      //Remove a possible screen-client mapping for the specified session.
      PicApportScreenClient client=clientMap.remove(pasId);
      if (null!=client) {
        clientFingerprintMap.remove(client.getCfp());
        if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("PicApportScreenManager.removeScreenSessionClient: "+client);
      }
    }
  }

  /**
   * Sorted by name through compareTo; "haskey" tells the caller whether a key must be sent when
   * registering a client.
   */
  public synchronized JSONArray getAvailableServersAsJson(){
    final JSONArray ja=new JSONArray();
    PicApportScreenServer[] servers=serverMap.values().toArray(new PicApportScreenServer[0]);
    Arrays.sort(servers);
    for(PicApportScreenServer server:servers){
      ja.put(new JSONObject()
        .put("paSid",server.getPaSid())
        .put("name",server.getName())
        .put("haskey",server.hasKey())
      );
    }
    return ja;
  }

  /**
   * Same ordering as the server list, without key information.
   */
  public synchronized JSONArray getAvailableClientsAsJson(){
    final JSONArray ja=new JSONArray();
    PicApportScreenClient[] clients=clientMap.values().toArray(new PicApportScreenClient[0]);
    Arrays.sort(clients);
    for(PicApportScreenClient client:clients){
      ja.put(new JSONObject()
        .put("paSid",client.getPaSid())
        .put("name",client.getName())
      );
    }
    return ja;
  }

  /**
   * Each client is cleared before the map is emptied so no client object keeps its server links.
   */
  public synchronized void clearAll() {
    serverMap.clear();
    for(PicApportScreenClient client:clientMap.values()){
      client.clear();
    }
    clientMap.clear();
  }

  /**
   * Prints up to three sections, or a single line when all three maps are empty.
   */
  public void dumpStatus() {
    boolean hasStuff=false;
    if(serverMap.size()>0){
      hasStuff=true;
      GenLog.dumpMessage("----- Active Screen Servers -----");
      for (PicApportScreenServer server:serverMap.values()) {
        GenLog.dumpMessage("      "+server);
      }
    }
    if(clientMap.size()>0){
      hasStuff=true;
      GenLog.dumpMessage("----- Active Screen Clients -----");
      for (PicApportScreenClient client:clientMap.values()) {
        GenLog.dumpMessage("      "+client);
      }
    }
    if(clientFingerprintMap.size()>0){
      hasStuff=true;
      GenLog.dumpMessage("----- Active Client Connections -----");
      for(String uuid:clientFingerprintMap.keySet()){
        GenLog.dumpMessage("      paSid"+clientFingerprintMap.get(uuid)+" cfp="+uuid);
      }
    }
    if(!hasStuff){
      GenLog.dumpFormattedMessage("Screen-Manager has no active connections.");
    }
  }

  /**
   * The server state changes under updateSem and notifyAll then wakes every waiting poller, each
   * of which rechecks its own client; an unknown id only logs a warning at trace level 2.
   */
  public void fireScreenUpdate(long pasId, JSONObject jsonUpdateScreen) {
    PicApportScreenServer server=serverMap.get(pasId);
    if(null!=server) {
      synchronized(updateSem) {
        server.fireUpdate(jsonUpdateScreen);
        updateSem.notifyAll();
      }
    } else {
      if(GenLog.isTracelevel(2))GenLog.dumpWarningMessage("PicApportScreenManager.fireScreenUpdate Session is not available: "+pasId);
    }
  }

  /**
   * Returns false for a session without a client entry, otherwise whatever the client's own check
   * reports.
   */
  private boolean pollForUpdate(long pasId, JSONObject jsonPollScreen){
    PicApportScreenClient client=clientMap.get(pasId);
    if(client!=null){
      return client.pollForUpdate(pasId,jsonPollScreen);
    }
    return false;
  }

  /**
   * The second check runs inside the same monitor that fireScreenUpdate uses to notify, so an
   * update arriving between that check and the wait cannot be missed.
   */
  public void doPollForUpdate(long pasId, JSONObject jsonPollScreen){
    boolean hasUpdate=pollForUpdate(pasId,jsonPollScreen);
    //If there was no pending update in the server, we will wait for an update.
    //But we will wait only a limited amount of time, then sending the response will be forced, even if
    //there is no data.
    if (!hasUpdate) {
      //We slightly delay this call by 100ms.
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException e) {
        if(GenLog.isTracelevel(4))GenLog.dumpException(e);
      }
      synchronized(updateSem) {
        hasUpdate=pollForUpdate(pasId,jsonPollScreen);
        if (!hasUpdate) {
          try {
            updateSem.wait(pollTimeout);
          }
          catch (InterruptedException e) {
            if(GenLog.isTracelevel(4))GenLog.dumpException(e);
          }
        }
      }
    }
    // hasUpdate stays false after any wait, so this call runs whether the wait ended by notify or
    // by timeout.
    if (!hasUpdate) {
      //After waiting for a Timeout, now we will just send "something".
      pollForUpdate(pasId,jsonPollScreen);
    }
  }

  private void signalwaitForUpdate(){
    synchronized(updateSem) {
      updateSem.notifyAll();
    }
  }

  public int getNumberOfActiveSessions() {
    return numberOfActiveSessions;
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se){
    try {
      // The counter changes first, so it stays right even if the lookup or removal below throws;
      // exceptions are logged and not passed to the container.
      numberOfActiveSessions--;
      PicApportSession paSession=PicApportSession.getInstance(se.getSession());
      // Requires setGlobalInstance to have been called, since removal goes through the static
      // instance.
      getInstance().removeSession(paSession);
      if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("PicApportScreenManager.httpSessionDestroyed: "+se.getSession().getId()+" (paSession="+paSession.getPaSid()+")");
    }
    catch (Exception e) {
      GenLog.dumpException(e);
    }
  }

  @Override
  public void sessionCreated(HttpSessionEvent se){
    try {
      numberOfActiveSessions++;
      if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("PicApportScreenManager.httpSessionCreated: "+se.getSession().getId()+" (paSession="+PicApportSession.getInstance(se.getSession()).getPaSid()+")");
    }
    catch (Exception e) {
      GenLog.dumpException(e);
    }
  }


}
