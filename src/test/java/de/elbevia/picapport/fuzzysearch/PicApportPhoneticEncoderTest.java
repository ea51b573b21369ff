package de.elbevia.picapport.fuzzysearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The phonetic encoders give the published codes of their algorithms, marked with their own
 * prefix and a closing "$". The encoders are built by class name, as FuzzySearchManager does from
 * the configuration.
 */
class PicApportPhoneticEncoderTest {

	private static String encode(Class<? extends PicApportPhoneticEncoder> type, String word) {
		// A null encoder here makes the test fail with a NullPointerException.
		return PicApportPhoneticEncoder.createPhoneticEncoder(type.getName()).encode(word);
	}

	@Test
	void soundexFamily() {
		assertEquals("SX$R163$", encode(PaPhonSoundex.class, "Robert"));
		assertEquals("SX$T522$", encode(PaPhonSoundex.class, "Tymczak"));
		assertEquals("RX$T6036084$", encode(PaPhonRefinedSoundex.class, "testing"));
		assertEquals("DS$645740$", encode(PaPhonDaitchMokotoffSoundex.class, "Moskowitz"));
	}

	@Test
	void colognePhonetic() {
		assertEquals("CP$65752682$", encode(PaPhonColognePhonetic.class, "Müller-Lüdenscheidt"));
		assertEquals("CP$3412$", encode(PaPhonColognePhonetic.class, "Wikipedia"));
	}

	@Test
	void metaphoneFamily() {
		assertEquals("MP$NT$", encode(PaPhonMetaphone.class, "Knight"));
		assertEquals("DM$XMT$", encode(PaPhonDoubleMetaphone.class, "Schmidt"));
	}

	@Test
	void nysiis() {
		assertEquals("NY$MCANT$", encode(PaPhonNysiis.class, "Macintosh"));
		assertEquals("NY$NAT$", encode(PaPhonNysiis.class, "Knuth"));
	}

	@Test
	void caverphone2() {
		assertEquals("C2$STFNSN1111$", encode(PaPhonCaverphone2.class, "Stevenson"));
		// Caverphone 2 codes are padded with "1" to ten characters.
		assertEquals("C2$PTA1111111$", encode(PaPhonCaverphone2.class, "Peter"));
	}

	@Test
	void matchRatingApproach() {
		assertEquals("MR$BYRN$", encode(PaPhonMatchRatingApproachEncoder.class, "Byrne"));
		// a code that comes out empty is returned as it is, without prefix
		assertEquals("", encode(PaPhonMatchRatingApproachEncoder.class, " "));
	}

	@Test
	void numbersMarkedWordsAndMonthAbbreviationsAreNotEncoded() {
		assertNull(encode(PaPhonSoundex.class, "2019"));
		// A digit anywhere in the word, as in "img123", gives null.
		assertNull(encode(PaPhonSoundex.class, "img123"));
		// Words starting with "$" or "@" give null.
		assertNull(encode(PaPhonSoundex.class, "$jpg"));
		assertNull(encode(PaPhonSoundex.class, "@user"));
		// Empty and null words give null, not an empty code.
		assertNull(encode(PaPhonSoundex.class, ""));
		assertNull(encode(PaPhonSoundex.class, null));
		// "sep" is the September abbreviation in every language of the program
		assertNull(encode(PaPhonSoundex.class, "sep"));
	}

	@Test
	void unknownEncoderClassGivesNoEncoder() {
		// An unknown class name or null gives null instead of an exception.
		assertNull(PicApportPhoneticEncoder.createPhoneticEncoder("de.elbevia.picapport.fuzzysearch.NoSuchEncoder"));
		assertNull(PicApportPhoneticEncoder.createPhoneticEncoder(null));
	}
}
