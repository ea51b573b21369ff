/*
 * Supplies a Commons Codec Match Rating Approach encoder to the base class. Encoder exceptions
 * become a null result in the base class, and non-empty codes are wrapped as "MR$" + code + "$".
 */
package de.elbevia.picapport.fuzzysearch;

import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.MatchRatingApproachEncoder;

public final class PaPhonMatchRatingApproachEncoder extends PicApportPhoneticEncoder {

  private final MatchRatingApproachEncoder matchRatingApproachEncoder;

  public PaPhonMatchRatingApproachEncoder() {
    matchRatingApproachEncoder = new MatchRatingApproachEncoder();
  }

  @Override
  protected StringEncoder getEncoder() {
    return matchRatingApproachEncoder;
  }

  @Override
  protected final String getPrefix() {
    return "MR$";
  }

}
