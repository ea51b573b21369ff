/*
 * Supplies a Commons Codec Double Metaphone encoder, created once and reused for every call, to
 * the base class, which wraps each code as "DM$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.DoubleMetaphone;

public final class PaPhonDoubleMetaphone extends PicApportPhoneticEncoder {

  private final DoubleMetaphone doubleMetaphone;

  public PaPhonDoubleMetaphone() {
    doubleMetaphone = new DoubleMetaphone();
  }

  @Override
  protected StringEncoder getEncoder() {
    return doubleMetaphone;
  }

  @Override
  protected final String getPrefix() {
    return "DM$";
  }

}
