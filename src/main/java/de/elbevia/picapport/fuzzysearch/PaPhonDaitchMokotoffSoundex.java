/*
 * Supplies a Commons Codec Daitch-Mokotoff Soundex encoder to the base class. Its "DS$" prefix,
 * with a trailing "$", keeps these codes apart from those of the other shown algorithms.
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.DaitchMokotoffSoundex;

public final class PaPhonDaitchMokotoffSoundex extends PicApportPhoneticEncoder {

  private final DaitchMokotoffSoundex daitchMokotoffSoundex;

  public PaPhonDaitchMokotoffSoundex() {
    daitchMokotoffSoundex = new DaitchMokotoffSoundex();
  }

  @Override
  protected StringEncoder getEncoder() {
    return daitchMokotoffSoundex;
  }

  @Override
  protected final String getPrefix() {
    return "DS$";
  }

}
