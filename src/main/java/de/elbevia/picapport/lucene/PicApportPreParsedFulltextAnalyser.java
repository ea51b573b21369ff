/*
 * Analyzer for text already prepared elsewhere: it splits only at whitespace, keeps tokens of
 * three or more characters and leaves case unchanged, so "ab Cde" yields just "Cde".
 */
package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;

public class PicApportPreParsedFulltextAnalyser extends Analyzer {

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new WhitespaceTokenizer();
		TokenStream result = new LengthFilter(source, 3, Integer.MAX_VALUE);
		return new TokenStreamComponents(source, result);
	}
}
