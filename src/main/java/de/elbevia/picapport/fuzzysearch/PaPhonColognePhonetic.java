/*
 * Supplies a Commons Codec Cologne Phonetic encoder to the base class, whose encode() filters
 * input with shouldBeEncoded and wraps each code as "CP$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.ColognePhonetic;

public final class PaPhonColognePhonetic extends PicApportPhoneticEncoder {

  private final ColognePhonetic colognePhonetic;

  public PaPhonColognePhonetic() {
    colognePhonetic = new ColognePhonetic();
  }

  @Override
  protected StringEncoder getEncoder() {
    return colognePhonetic;
  }

  @Override
  protected final String getPrefix() {
    return "CP$";
  }

}
