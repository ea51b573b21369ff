package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void substStringDoesNotRescanInsertedText() {
		// HTML escaping maps "<" before "&": the "&" of an inserted "&lt;" must stay as it is
		assertEquals("a&lt;&amp;b", StringUtil.substString("a<&b", new String[] { "<", "&" }, new String[] { "&lt;", "&amp;" }));
		// JS escaping maps "'" before "\": the inserted backslash must not be doubled
		assertEquals("\\x27\\\\", StringUtil.substString("'\\", new String[] { "'", "\\" }, new String[] { "\\x27", "\\\\" }));
	}

	@Test
	void string2intIsLenient() {
		// Null, empty and non-numeric input all give 0, and surrounding spaces are ignored.
		assertEquals(0, StringUtil.string2int(null));
		assertEquals(0, StringUtil.string2int(""));
		assertEquals(0, StringUtil.string2int("12a"));
		assertEquals(12, StringUtil.string2int(" 12 "));
		assertEquals(-3, StringUtil.string2int("-3"));
		assertEquals(0L, StringUtil.string2long(null));
	}

	@Test
	void charSubstitutionIsSinglePassAndLowersTheRest() {
		char[][] from = { { '\u00c4' }, { 'A' } };
		// from[i] is replaced by to[i], and a replacement may be longer than what it replaces.
		char[][] to = { { 'A', 'E' }, { 'x' } };
		// the "AE" inserted for the umlaut is not replaced again; only untouched characters are lowered
		assertEquals("AErgx", StringUtil.substString("\u00c4RGA".toCharArray(), from, to, true));
		// Here untouched characters keep their case.
		assertEquals("AERGx", StringUtil.substChars("\u00c4RGA".toCharArray(), from, to));
	}
}
