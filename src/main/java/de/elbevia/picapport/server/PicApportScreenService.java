/*
 * Shared base of screen servers and clients: holds paSid, display name, user id and client
 * fingerprint, rejects null for the three strings, and orders instances by name.
 */
package de.elbevia.picapport.server;

public abstract class PicApportScreenService implements Comparable {
  private final long paSid;
  private final String name;
  private final String userID;
  private final String cfp;

  public PicApportScreenService(long paSid, String name, String userId, String cfp){
    if(null==name) throw new NullPointerException("name");
    if(null==userId) throw new NullPointerException("userId");
    if(null==cfp) throw new NullPointerException("clientFingerprint");
    this.paSid=paSid;
    this.name=name;
    this.userID=userId;
    this.cfp=cfp;
  }

  public final long getPaSid() {
    return paSid;
  }

  public String getName() {
    return name;
  }

  public String getUserID() {
    return userID;
  }

  public String getCfp() {
    return cfp;
  }

  @Override
  public String toString() {
    return name+" (uid="+userID+" paSid="+paSid+" cfp="+cfp+")";
  }

  /**
   * Compares names only, case-sensitively; an argument of another type throws ClassCastException.
   */
  @Override
  public int compareTo(Object other) {
    return this.name.compareTo(((PicApportScreenService)other).name);
  }
}
