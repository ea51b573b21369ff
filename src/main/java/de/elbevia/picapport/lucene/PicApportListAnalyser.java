package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;

/**
 * Analyser to build a tokenstream of trimmed, lower-cased entries from a list with comma or semicolon as delimiter
 */
public class PicApportListAnalyser extends Analyzer {

	/**
	 * Each comma or semicolon separated entry becomes one token, with spaces inside it kept; e.g.
	 * " Foo Bar ;X" gives "foo bar" and "x".
	 */
	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new PicApportListTokenizer();
		TokenStream result = new TrimFilter(source);
		result = new LowerCaseFilter(result);

		return new TokenStreamComponents(source, result);
	}

}
