package de.elbevia.picapport.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata taken from the subject of a received mail.
 * <p>
 * The subject is split at white space. Words starting with
 * <ul>
 * <li>{@code #} are tags ({@code #Summer_2020} gives the tag "Summer 2020"),</li>
 * <li>{@code @} are persons ({@code @John_Doe} gives the person "John Doe"),</li>
 * <li>{@code *} followed by a digit 0-5, or one to five stars alone, are the rating ({@code *4} or {@code ****} give 4).</li>
 * </ul>
 * Everything after the first {@code //} is the description. The remaining words, joined by single
 * blanks, are the title.
 * <p>
 * Example: {@code Sunset at the lake #Holiday #Lake @John_Doe *4 // taken from the boat} gives the
 * title "Sunset at the lake", the tags "Holiday, Lake", the person "John Doe", the rating "4" and
 * the description "taken from the boat".
 * <p>
 * Each getter returns null when the subject holds no such value.
 */
public class MailMetaData {

	private static final String DESCRIPTION_SEPARATOR = "//";

	private String title = null;
	private String rating = null;
	private String description = null;
	private final List<String> tags = new ArrayList<String>();
	private final List<String> persons = new ArrayList<String>();

	public MailMetaData(String subject) {
		parseSubject(subject);
	}

	private void parseSubject(String subject) {
		if (subject == null) {
			return;
		}
		String s = subject;
		// The description is cut off before the words are split, so #, @ and * words after "//"
		// stay in the description. For example, "Beach // #noTag" gives the description "#noTag"
		// and no tag.
		int posDesc = s.indexOf(DESCRIPTION_SEPARATOR);
		if (posDesc >= 0) {
			// "Beach //" gives a null description, not an empty one.
			description = emptyToNull(s.substring(posDesc + DESCRIPTION_SEPARATOR.length()).trim());
			s = s.substring(0, posDesc);
		}

		StringBuilder titleBuilder = new StringBuilder();
		// An empty or blank subject splits into one empty word, which the next check skips.
		for (String word : s.trim().split("\\s+")) {
			if (word.length() == 0) {
				continue;
			}
			// A lone "#" or "@" has length 1, so it becomes part of the title.
			if (word.length() > 1 && word.charAt(0) == '#') {
				tags.add(word.substring(1).replace('_', ' '));
			} else if (word.length() > 1 && word.charAt(0) == '@') {
				persons.add(word.substring(1).replace('_', ' '));
			} else if (word.matches("\\*[0-5]")) {
				rating = word.substring(1);
			} else if (word.matches("\\*{1,5}")) {
				rating = Integer.toString(word.length());
			} else {
				if (titleBuilder.length() > 0) {
					titleBuilder.append(' ');
				}
				titleBuilder.append(word);
			}
		}
		title = emptyToNull(titleBuilder.toString());
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}

	private static String join(List<String> list) {
		return list.isEmpty() ? null : String.join(", ", list);
	}

	public String getTitleString() {
		return title;
	}

	public String getRatingString() {
		return rating;
	}

	public String getDescriptionString() {
		return description;
	}

	/**
	 * Tags separated by ", ".
	 */
	public String getTagsString() {
		return join(tags);
	}

	/**
	 * Persons separated by ", ".
	 */
	public String getPersonsString() {
		return join(persons);
	}
}
