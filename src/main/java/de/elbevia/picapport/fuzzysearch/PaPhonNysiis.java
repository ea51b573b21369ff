/*
 * Supplies a Commons Codec NYSIIS encoder to the base class, which tags each non-empty code as
 * "NY$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Nysiis;

public final class PaPhonNysiis extends PicApportPhoneticEncoder {

  private final Nysiis nysiis;

  public PaPhonNysiis() {
    nysiis = new Nysiis();
  }

  @Override
  protected StringEncoder getEncoder() {
    return nysiis;
  }

  @Override
  protected final String getPrefix() {
    return "NY$";
  }

}
