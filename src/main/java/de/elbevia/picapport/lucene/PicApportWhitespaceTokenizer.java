/*
 * Tokenizer for full text that ends a token at any whitespace and at each listed separator
 * character; for example "foo_bar(1)" yields "foo", "bar" and "1".
 */
package de.elbevia.picapport.lucene;

import org.apache.lucene.analysis.util.CharTokenizer;

public class PicApportWhitespaceTokenizer extends CharTokenizer {

	@Override
	protected boolean isTokenChar(int c) {
		return
		!( Character.isWhitespace(c) ||
		( c == '/' ) ||
		( c == '\\' ) ||
		( c == '|' ) ||
		( c == ';' ) ||
		( c == ',' ) ||
		( c == '.' ) ||
		( c == ':' ) ||
		( c == '-' ) ||
		( c == '_' ) ||
		( c == '\'' ) ||
		( c == '\"' ) ||
		( c == '=' ) ||
		( c == '%' ) ||
		( c == '&' ) ||
		( c == '(' ) ||
		( c == ')' ) ||
		( c == '{' ) ||
		( c == '}' )
		);
	}
}
