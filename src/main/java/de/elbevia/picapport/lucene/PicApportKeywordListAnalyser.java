/*
 * Analyzer for keyword lists: entries are split at ';' or ',', lowercased and trimmed, then
 * PicapportKeywordFilter expands each into a path token plus its single levels and '_' parts.
 */
package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;

/**
 * Analyser to ignore case and to split to tokens from a list with comma or semicolon as delimiter
 */
public class PicApportKeywordListAnalyser extends Analyzer {

	/**
	 * Minimum length a part split at '_' needs to be emitted as an extra word; zero or less turns
	 * that splitting off, and the no-arg constructor uses 2.
	 */
	private final int addSingleWordMinLength;

	public PicApportKeywordListAnalyser(int addSingleWordMinLength){
		super();
		this.addSingleWordMinLength=addSingleWordMinLength;
	}

	public PicApportKeywordListAnalyser(){
		this(2);
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		Tokenizer source = new PicApportListTokenizer();
		TokenStream result = new LowerCaseFilter(source);
		result = new TrimFilter(result);
		result = new PicapportKeywordFilter(result,addSingleWordMinLength);

		return new TokenStreamComponents(source, result);
	}

}
