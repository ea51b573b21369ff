/*
 * Supplies a Commons Codec Refined Soundex encoder to the base class. The "RX$" prefix
 * distinguishes its codes from plain Soundex codes, which use "SX$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.RefinedSoundex;

public final class PaPhonRefinedSoundex extends PicApportPhoneticEncoder {

  private final RefinedSoundex refinedSoundex;

  public PaPhonRefinedSoundex() {
    refinedSoundex = new RefinedSoundex();
  }

  @Override
  protected StringEncoder getEncoder() {
    return refinedSoundex;
  }

  @Override
  protected final String getPrefix() {
    return "RX$";
  }

}
