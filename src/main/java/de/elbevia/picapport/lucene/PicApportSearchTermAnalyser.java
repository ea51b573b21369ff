package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;

/**
 * Analyser to ignore case and to trim the whole input as a single token.
 * The result is used as search terms.
 */
public class PicApportSearchTermAnalyser extends Analyzer {

	public PicApportSearchTermAnalyser(){
		super();
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		// The whole input is one token, so a phrase such as "  New York " becomes the single term
		// "new york".
		Tokenizer source = new KeywordTokenizer();
		TokenStream result = new TrimFilter(source);
		result = new LowerCaseFilter(result);

		return new TokenStreamComponents(source, result);
	}


}
