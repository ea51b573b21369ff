/*
 * Checks each analyser used for the photo indexes against a fixed input and the exact token list
 * it yields. The token list also shows which tokens share a position with the one before. The
 * helper drives the Lucene token stream through reset, incrementToken and end, then closes the
 * analyser, so every test hands it a new analyser.
 */
package de.elbevia.picapport.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.jupiter.api.Test;

/**
 * The analysers the photo indexes use (see db.Field) split a text into the tokens their comments
 * describe.
 */
class PicApportAnalysersTest {

	/** The tokens; one at the same position as the one before it is marked "+0". */
	private static List<String> tokens(Analyzer analyzer, String text) throws IOException {
		List<String> result = new ArrayList<>();
		try (TokenStream ts = analyzer.tokenStream("f", text)) {
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			PositionIncrementAttribute posInc = ts.addAttribute(PositionIncrementAttribute.class);
			// The TokenStream contract requires reset before the first incrementToken; end and the
			// try-with-resources close finish the stream.
			ts.reset();
			while (ts.incrementToken()) {
				// A position increment of 0 means the token sits where the previous one did, as
				// extra forms of the same entry.
				result.add(term.toString() + (posInc.getPositionIncrement() == 0 ? "+0" : ""));
			}
			ts.end();
		}
		// The analyser is closed here, so it cannot be passed in a second time.
		analyzer.close();
		return result;
	}

	@Test
	void fulltextIgnoreCaseSplitsAtSeparatorsDropsShortTokensAndLowerCases() throws IOException {
		// Separators such as "-", ",", ".", "_", brackets and braces split the text, and the one-
		// and two-letter pieces "a", "b" and "my" are dropped.
		assertEquals(Arrays.asList("summer", "berlin", "photo", "2019", "tree"),
				tokens(new PicApportFulltextAnalyserIgnoreCase(), "Summer-Berlin, a.b my_Photo (2019) {Tree}"));
	}

	@Test
	void preParsedFulltextSplitsOnlyAtWhitespaceAndKeepsCase() throws IOException {
		// Only whitespace and the tab split the text; "Ab" is dropped as too short, while "_" and
		// "-" stay inside their tokens.
		assertEquals(Arrays.asList("Cde_f", "GHij", "x-yz"),
				tokens(new PicApportPreParsedFulltextAnalyser(), "Ab Cde_f\tGHij x-yz"));
	}

	@Test
	void listAnalyserGivesOneTrimmedLowerCaseTokenPerEntry() throws IOException {
		// Entries are cut at ";" and ",", trimmed and lower-cased; inner spaces and "/" stay.
		assertEquals(Arrays.asList("foo bar", "x", "a/b"),
				tokens(new PicApportListAnalyser(), " Foo Bar ;X,A/B"));
	}

	@Test
	void searchTermAnalyserKeepsTheWholeInputAsOneTerm() throws IOException {
		assertEquals(Arrays.asList("new york"), tokens(new PicApportSearchTermAnalyser(), "  New York "));
	}

	@Test
	void keywordListAnalyserEmitsThePathThenEachLevelAndItsWordsAtTheSamePosition() throws IOException {
		// The first entry yields "places|new_york", its levels and their words, all at one
		// position; each later entry starts a new position.
		assertEquals(Arrays.asList("places|new_york", "new_york+0", "york+0", "new+0", "places+0", "anna", "x"),
				tokens(new PicApportKeywordListAnalyser(), "Places / New York; Anna,x"));
	}

	@Test
	void keywordListAnalyserWithoutSingleWordsKeepsUnderscoreLevelsWhole() throws IOException {
		// The argument 0 gives only whole levels, with spaces turned into underscores; 2 also adds
		// the words of at least two letters, last one first.
		assertEquals(Arrays.asList("new_york", "ab_c_de"),
				tokens(new PicApportKeywordListAnalyser(0), "New York;ab c de"));
		// with a minimum length of 2 the one-letter part "c" is not added
		assertEquals(Arrays.asList("ab_c_de", "de+0", "ab+0"),
				tokens(new PicApportKeywordListAnalyser(2), "ab c de"));
	}

	@Test
	void searchTermAnalyserUnderscoreMatchesTheIndexedKeywordPath() throws IOException {
		// The output equals the path indexed in the keyword test above, so typing the path finds
		// the keyword.
		assertEquals(Arrays.asList("places|new_york"),
				tokens(new PicApportSearchTermAnalyserUnderscore(), "  Places / New York "));
	}
}
