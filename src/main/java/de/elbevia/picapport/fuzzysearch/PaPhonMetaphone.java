/*
 * Supplies a Commons Codec Metaphone encoder to the base class, whose encode() returns each
 * non-empty code wrapped as "MP$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Metaphone;

public final class PaPhonMetaphone extends PicApportPhoneticEncoder {

  private final Metaphone metaphone;

  public PaPhonMetaphone() {
    metaphone = new Metaphone();
  }

  @Override
  protected StringEncoder getEncoder() {
    return metaphone;
  }

  @Override
  protected final String getPrefix() {
    return "MP$";
  }

}
