package de.elbevia.picapport.fuzzysearch;

import de.elbevia.picapport.PicApportUtil;

import java.util.HashSet;
import java.util.Set;

import net.brarara.util.GenLog;

import org.apache.commons.codec.StringEncoder;

/**
 * Base for the prefixed phonetic encoders; subclasses supply the codec and a prefix that must be
 * unique per encoder.
 */
public abstract class PicApportPhoneticEncoder {

  private static final Set<String> IGNORE;

  static {
    // Holds the 12 translated month abbreviations, so those words are never phonetically encoded.
    IGNORE = new HashSet<>(24);
    for (int i = 0; i < 12; i++) {
      IGNORE.add(PicApportUtil.translateKeyForNls(PicApportUtil.getMonth3(i),true));
    }
  }
  
  /**
   * Builds an encoder by reflection and needs a public no-arg constructor; returns null for a null
   * name or any failure.
   */
  public static PicApportPhoneticEncoder createPhoneticEncoder(String encoderClassName) {
    PicApportPhoneticEncoder pe = null;
    if (null != encoderClassName) {
      try {
        pe = (PicApportPhoneticEncoder) Class.forName(encoderClassName).newInstance();
      }
      catch (Exception ex) {
        pe = null;
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpException(ex);
        }
        else {
          GenLog.dumpExceptionError("PicApportPhoneticEncoder.createPhoneticEncoder", ex);
        }
      }
    }
    return pe;
  }

  protected abstract String getPrefix();

  protected abstract StringEncoder getEncoder();

  public String getVersionString() {
    return getClass().getName() + "V1.0";
  }

  /**
   * Determine whether a string should be phonetically encoded.
   *
   * @param str to be encoded
   * @return true if the string retrieved should be encoded
   */
  public static final boolean shouldBeEncoded(String str) {
    if (null == str) {
      return false;
    }
    if (str.length() <= 0) {
      return false;
    }
    if (str.startsWith("$")) {
      return false;
    }
    if (str.startsWith("@")) {
      return false;
    }
    for (int i = 0; i < str.length(); i++) {
      if (Character.isDigit(str.charAt(i))) {
        // Do not encode numbers
        return false;
      }
    }
    // The word is translated the same way as the month keys, so a month word matches whatever its
    // case or language.
    if (IGNORE.contains(PicApportUtil.translateKeyForNls(str,false))) {
      return false;
    }
    return true;
  }

  /**
   * Returns null when the codec throws, so one word that cannot be encoded does not stop the
   * caller.
   */
  private final String encodeInternal(String str) {
    try {
      return getEncoder().encode(str);
    }
    catch (Exception ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("Phonetic encoding problem:" + getVersionString() + ".encode <" + str + "> " + ex.getLocalizedMessage());
      }
    }
    return null;
  }

  /**
   * Try to encode the string.
   *
   * @param str String to be encoded
   * @return the prefixed phonetic code, otherwise the unprefixed encoder result (may be null)
   */
  public final String encode(String str) {
    String strEncoded = null;
    if (shouldBeEncoded(str)) {
      strEncoded = encodeInternal(str);
      // An empty code gets no prefix; the empty string is returned as it is.
      if (null != strEncoded && strEncoded.length() > 0) {
        // Example: Soundex code "R163" becomes "SX$R163$"; the trailing "$" ends the code.
        return getPrefix() + strEncoded + "$";
      }
    }
    return strEncoded;
  }

}
