/*
 * Supplies a Commons Codec Caverphone 2 encoder to the base class, whose encode() returns each
 * code wrapped as "C2$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Caverphone2;

public final class PaPhonCaverphone2 extends PicApportPhoneticEncoder {

  private final Caverphone2 caverphone2;

  public PaPhonCaverphone2() {
    caverphone2 = new Caverphone2();
  }

  @Override
  protected StringEncoder getEncoder() {
    return caverphone2;
  }

  @Override
  protected final String getPrefix() {
    return "C2$";
  }

}
