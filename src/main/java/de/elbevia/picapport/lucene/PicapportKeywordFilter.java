/*
 * Expands each hierarchical keyword token into several tokens at one position: first the whole
 * path with its levels joined by '|', then each level and, if enabled, the '_' parts of a level.
 * Levels wait on wordStack and are emitted one per incrementToken call before the next input token
 * is read, reusing the state captured with the path token. Trace "urlaub/italien rom":
 * urlaub|italien_rom, italien_rom, rom, italien, urlaub.
 */
package de.elbevia.picapport.lucene;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.AttributeSource;

public final class PicapportKeywordFilter extends TokenFilter {

	private final CharTermAttribute termAtt;
	private final PositionIncrementAttribute posIncAtt;
	private final TypeAttribute typeAtt;

	private final Stack<String> wordStack = new Stack<String>();

	private final int addSingleWordMinLength;

	private AttributeSource.State current;

	public PicapportKeywordFilter(TokenStream in, int addSingleWordMinLength) {
		super(in);
		termAtt = addAttribute(CharTermAttribute.class);
		posIncAtt = addAttribute(PositionIncrementAttribute.class);
		typeAtt = addAttribute(TypeAttribute.class);
		this.addSingleWordMinLength=addSingleWordMinLength;
	}

	@Override
	public boolean incrementToken() throws IOException {

		//Ausgabe der Worte eines hierarchischen Schlagwortes

		if(!wordStack.isEmpty()){
			String word;
			word=popWithWordParsing();
			// Restores the offsets and other attributes of the path token, then overwrites only
			// the term text.
			restoreState(current);
			termAtt.setEmpty().append(word);
			// A zero increment puts each level at the path token's position, so levels act as
			// synonyms of the path.
			posIncAtt.setPositionIncrement(0);
			return true;
		}

		if (!input.incrementToken()) return false;

		String term = termAtt.toString();
		if (termAtt.length() > 0) {

			//Vollständigen Keyword,path" heraus
			String[] words=normalizeKeywords(term);
			String keywordPath= buildKeywordPath(words);

			if(wordStack.isEmpty()){
				wordStack.addAll(Arrays.asList(words));
				current=captureState();
			}

			// A plain keyword would otherwise come out twice, once as path and once as level;
			// popping drops that copy but still pushes its '_' parts, so "blue_sky" gives
			// blue_sky, sky, blue.
			if( words.length==1 && keywordPath.equals(words[0])){
				//Kein path
				popWithWordParsing();
			}

			termAtt.setEmpty().append(keywordPath);

		}

		return true;
	}

	private final String popWithWordParsing(){

		String word=wordStack.pop();

		if(addSingleWordMinLength>0){

			if(word.indexOf('_')>=0){
				// split drops trailing empty strings, and parts below the minimum are skipped:
				// with 2, "a_bc" pushes only "bc". Parts pushed last are emitted first.
				String[] e=word.split("_");
				for(int i=0; i< e.length;i++){
					if(e[i].length()>= addSingleWordMinLength){
						wordStack.push(e[i]);
					}
				}
			}
		}

		return word;
	}

	private final String[] normalizeKeywords(String term){

		String[] e=term.split("/|\\\\|\\|"); //Split at "/" "\" "|"

		for(int i=0; i< e.length;i++){
			// Spaces become '_' so each level stays one word that popWithWordParsing can split
			// again.
			e[i]=e[i].trim().replace(' ','_');
		}


		return e;

	}

	private final String buildKeywordPath(String[] words){
		//Vollständigen Keyword,path"

		StringBuilder sb=new StringBuilder();

		for(int i=0; i<words.length;i++){
			if(i>0) sb.append("|");
			sb.append(words[i]);
		}

		return sb.toString().replace(' ','_');

	}

}
