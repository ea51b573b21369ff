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
 * Special processing of underscore is done here.
 */
public class PicApportSearchTermAnalyserUnderscore extends Analyzer {

	/**
	 * Behaves like PicApportSearchTermAnalyser, then the last filter handles underscores.
	 */
	public PicApportSearchTermAnalyserUnderscore(){
		super();
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new KeywordTokenizer();
		TokenStream result = new TrimFilter(source);
		result = new LowerCaseFilter(result);
		// The underscore filter sees the trimmed, lower-cased single token.
		result=new PicapportQueryFilterUnderscore(result);

		return new TokenStreamComponents(source, result);
	}
}
