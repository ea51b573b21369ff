/*
 * Supplies a Commons Codec Soundex encoder to the base class. The base class turns a Soundex
 * exception on an unmappable character into null.
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Soundex;

public final class PaPhonSoundex extends PicApportPhoneticEncoder {

  private final Soundex soundex;

  public PaPhonSoundex() {
    soundex = new Soundex();
  }

  @Override
  protected StringEncoder getEncoder() {
    return soundex;
  }

  @Override
  protected final String getPrefix() {
    return "SX$";
  }

}
