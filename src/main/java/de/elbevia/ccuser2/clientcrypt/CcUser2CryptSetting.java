package de.elbevia.ccuser2.clientcrypt;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is intended to mark the method with which the client side key pair
 * is encoded
 * <p>
 * The predefined settings are kept as static singletons
 */
public final class CcUser2CryptSetting  
implements Cloneable, Serializable {

  /**
   * Holds references to the static instances
   */
  private final static ConcurrentHashMap<String,CcUser2CryptSetting> cache
    = new ConcurrentHashMap<>(2);

  /**
   * Crypt setting RSA 2048 bits
   */
  final static CcUser2CryptSetting RSA_2048 =
   createSingleton("rsa_2048","RSA",2048);

  /**
   * Crypt setting RSA 1024 bits
   */
  final static CcUser2CryptSetting RSA_1024 =
   createSingleton("rsa_1024","RSA",1024);
  
  /**
   * Crypt setting RSA 512 bits
   */
  final static CcUser2CryptSetting RSA_512 =
   createSingleton("rsa_512","RSA",512); 

  /**
   * The name of the method
   */
  private final String method;

  /**
   * The bits, 512, 1024,2048 ...
   */
  private final int bits;

  /**
   * Creates a new crypt setting.
   * Prefer instantiating through the static fields
   *
   * @param method RSA, DSA
   * @param bits The key size in bits
   */
  public CcUser2CryptSetting(
   String method,
   int bits) {
    this.method = method;
    this.bits = bits;
  }

  /**
   * Creates a fixed instance which is cached forever
   */
  private static CcUser2CryptSetting createSingleton(String name, String method, int bits) {
    CcUser2CryptSetting instance = new CcUser2CryptSetting(method, bits);
    cache.put(name, instance);
    return instance;
  }

  /**
   * @return The method with which the key is generated
   */
  public String getMethod() {
    return method;
  }

  /**
   * @return The amount of bits for the method
   */
  public int getBits() {
    return bits;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() {

    try {
      CcUser2CryptSetting cloned = (CcUser2CryptSetting) super.clone();
      return cloned;
    } catch (CloneNotSupportedException e) {
      //this should not actually happen
      throw new InternalError();
    }
  }

  /**
   * @return The object hash code
   */
  @Override
  public int hashCode() {
    return Objects.hash(method, bits);
  }


  /**
   * Checks if this object is equal to the given one.
   * <p>
   * Two settings are equal if method and bits match.
   *
   * @param o The object to check for equality
   * @return true if the given object is equal to the current one
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CcUser2CryptSetting)) {
      return false;
    }

    final CcUser2CryptSetting that = (CcUser2CryptSetting) o;
    return (Objects.equals(this.method, that.method) &&
     this.bits == that.bits);
  }


}
