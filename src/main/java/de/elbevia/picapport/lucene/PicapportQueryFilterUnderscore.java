package de.elbevia.picapport.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Brings a search term into the form PicapportKeywordFilter gives the indexed keywords: the
 * levels (separated by "/", "\" or "|") are trimmed, spaces inside a level become '_' and the
 * levels are joined with '|'. For example "places / new york" becomes "places|new_york".
 */
public final class PicapportQueryFilterUnderscore extends TokenFilter {

	private final CharTermAttribute termAtt;

	public PicapportQueryFilterUnderscore(TokenStream in) {
		super(in);
		termAtt = addAttribute(CharTermAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		// An empty term is passed on unchanged.
		if (termAtt.length() > 0) {
			// Splits at "/", "\" or "|". Trailing empty levels are dropped, so "a/" gives "a", but
			// a leading separator keeps one: "/a" gives "|a".
			String[] levels = termAtt.toString().split("/|\\\\|\\|");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < levels.length; i++) {
				if (i > 0) {
					sb.append('|');
				}
				sb.append(levels[i].trim().replace(' ', '_'));
			}
			// setEmpty first, so the new text replaces the term instead of being added to it.
			termAtt.setEmpty().append(sb);
		}
		return true;
	}
}
