/*
 * Converts an OpenThesaurus text file into a UTF-8 thesaurus file of synonym groups, one
 * space-separated group per line. processFile writes a '#' header, then copies '#' lines unchanged
 * and passes every other trimmed line through stripParenthes and tokenize. Parenthesized text is
 * dropped, other punctuation becomes blanks, ';' splits terms, and only single-word terms survive;
 * a line keeping fewer than two is omitted. Example: "Auto;Wagen;(ugs.) Karre;fahrbarer Untersatz"
 * becomes "Auto Wagen Karre".
 */
package de.elbevia.picapport.fuzzysearch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;

/**
 * Convert OpenThesaurus text format to PicApport
 * thesaurus file format. Pathes on one line separated by blank
 */
public class ConvertOpenThesaurus_de {

	private File source;
	private File target;

	/**
	 * Constructor
	 * 
	 * @param sourcefile
	 *            the file to convert
	 */
	public ConvertOpenThesaurus_de(String sourcefile) {
		source = new File(sourcefile);
		// Appends ".pathes" to the full source path, so /data/ot.txt yields /data/ot.txt.pathes;
		// an existing target is overwritten.
		target = new File(source.getAbsolutePath() + ".pathes");
		GenLog.dumpVersionMessage("ConvertOpenThesaurus_de V1.0");
		GenLog.dumpMessage("ConvertOpenThesaurus_de source: "
				+ source.getAbsolutePath());
		GenLog.dumpMessage("ConvertOpenThesaurus_de target: "
				+ target.getAbsolutePath());
	}

	public void processFile() throws FileNotFoundException, IOException {

		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(source), "UTF-8"))) {
			// The writer's resource block closes first, flushing its buffer before the reader
			// closes.
			try (PrintWriter pw = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(target),
							"UTF-8")))) {
				// The '#' prefix makes FuzzySearchManager skip the header when loading.
				pw.println("# Created by PicApport ConvertOpenThesaurus_de "
						+ GenDate.getDateFormat(4).format(
								new Date()));
				pw.println("#");

				String line;
				while ((line = br.readLine()) != null) {
					// Trimming lets '#' lines with leading blanks still count as comments.
					parseLine(pw, line.trim());
				}
			}
		}
	}

	private void parseLine(PrintWriter pw, String line) {
		if (line.startsWith("#")) {
			pw.println(line);
		} else {
			String tok = tokenize(stripParenthes(line));
			if (null != tok) {
				pw.println(tok);
			}
		}
	}

	private String tokenize(String input) {

		ArrayList<String> al = new ArrayList<String>();

		for (String s : input.split(";")) {
			String trimmed = s.trim();
			// Multi-word phrases are dropped because the output format separates terms by blanks.
			if (trimmed.split("\\s+").length == 1) {
				GenLog.dumpMessage("      Leave:<" + trimmed + ">");
				al.add(trimmed);
			} else {
				GenLog.dumpMessage("     Remove:<" + trimmed + ">");
			}

		}

		// A single surviving term has no synonym, so the line is left out.
		if (al.size() > 1) {
			String space = "";
			StringBuilder sb = new StringBuilder();
			for (String s : al) {
				sb.append(space).append(s);
				space = " ";
			}
			return sb.toString();

		} else {
			GenLog.dumpMessage("Line Remove:" + input);
			return null;
		}
	}

	private String stripParenthes(String input) {

		StringBuilder sb = new StringBuilder(input.length());
		boolean inParenthes = false;

		for (int i = 0; i < input.length(); i++) {
			// Parentheses do not nest: the first ')' ends skipping, and an unclosed '(' drops the
			// rest of the line.
			if (inParenthes) {
				if (input.charAt(i) == ')') {
					inParenthes = false;
				}
			} else {
				if (input.charAt(i) == '(') {
					inParenthes = true;
				} else {
					char c = input.charAt(i);
					// ';' is kept so tokenize can still split terms.
					if (c != ';' && !Character.isLetterOrDigit(c)) {
						c = ' ';
					}
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Command Line test main.
	 * 
	 * @param args
	 *            a String[] with sourcefile to convert
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			GenLog
					.dumpMessage("Usage: ConvertOpenThesaurus_de fullpath/openthesaurus.txt");
		} else {
			try {
				new ConvertOpenThesaurus_de(args[0]).processFile();
			} catch (Exception e) {
				// Trace level 4 dumps the full exception; otherwise a short error message is
				// logged.
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				} else {
					GenLog.dumpExceptionError(
							ConvertOpenThesaurus_de.class.getSimpleName()
									+ ".main", e);
				}
			}
		}
	}

}
