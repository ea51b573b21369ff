/*
 * Builds the full-text analysis chain: it splits at whitespace and the separators of
 * PicApportWhitespaceTokenizer, drops tokens shorter than three characters, then lowercases, so
 * "a-bc/Dog" yields only "dog".
 */
package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;

public class PicApportFulltextAnalyserIgnoreCase extends Analyzer {

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new PicApportWhitespaceTokenizer();
		TokenStream result = new LengthFilter(source, 3, Integer.MAX_VALUE);
		LowerCaseFilter lcf=new LowerCaseFilter(result);
		return new TokenStreamComponents(source, lcf);
	}
}
