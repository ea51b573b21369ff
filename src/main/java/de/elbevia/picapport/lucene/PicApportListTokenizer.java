/*
 * Splits input only at ';' and ','; every other character, spaces included, stays inside a token.
 */
package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.core.LetterTokenizer;

/**
 * Uses ";" and "," as delimiters.
 * 
 */
public class PicApportListTokenizer extends LetterTokenizer {

	@Override
	protected boolean isTokenChar(int c) {
		return ( !( (c == ';') || (c == ',') ) );
	}

}
