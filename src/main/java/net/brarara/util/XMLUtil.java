package net.brarara.util;

import java.io.PrintWriter;

/**
 * Writes single XML tags and elements to a PrintWriter. Nothing here writes a line break; the
 * callers do that. Text and attribute values are escaped.
 */
public final class XMLUtil {

	/** One attribute of a tag. A null value leaves the attribute out. */
	public static class Attribut {
		private final String name;
		private final String value;

		public Attribut(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	private XMLUtil() {
	}

	/**
	 * open=true writes &lt;tag&gt;, open=false writes &lt;/tag&gt;.
	 */
	public static void generateXMLTag(PrintWriter out, String tag, boolean open) {
		generateXMLTag(out, tag, null, open);
	}

	/**
	 * open=true writes &lt;tag a="v" ...&gt;, open=false writes &lt;/tag&gt; (attributes are not
	 * used for a closing tag).
	 */
	public static void generateXMLTag(PrintWriter out, String tag, Attribut[] attrs, boolean open) {
		// Closing tags are checked too, so a bad tag name throws before anything is written.
		checkName(tag);
		StringBuilder sb = new StringBuilder();
		sb.append(open ? "<" : "</").append(tag);
		if (open && attrs != null) {
			for (Attribut a : attrs) {
				// Null entries and null values are skipped, so optional attributes can go into the
				// array unchecked.
				if (a == null || a.value == null)
					continue;
				// Only attributes that are actually written are checked; a bad name with a null
				// value never throws.
				checkName(a.name);
				sb.append(' ').append(a.name).append("=\"").append(escape(a.value, true)).append('"');
			}
		}
		sb.append('>');
		out.print(sb.toString());
	}

	/**
	 * Writes &lt;element&gt;text&lt;/element&gt; with the text escaped.
	 */
	public static void generateXML(PrintWriter out, String element, String text) {
		checkName(element);
		// Null text gives an empty pair, <e></e>, not a self-closing tag.
		out.print("<" + element + ">" + escape(text == null ? "" : text, false) + "</" + element + ">");
	}

	private static void checkName(String name) {
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("XML name must not be empty");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only characters that would break the tag syntax are rejected; this is not the full
			// XML name rule.
			if (Character.isWhitespace(c) || "<>&\"'=/".indexOf(c) >= 0)
				throw new IllegalArgumentException("Invalid XML name: " + name);
		}
	}

	/**
	 * Escapes &amp; &lt; &gt; &quot; &apos;. In attribute values line breaks and tabs are written
	 * as character references, so a parser reads them back unchanged.
	 */
	private static String escape(String s, boolean attribute) {
		// The extra 16 leaves room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '\n':
				// In element text a line break is kept literally, because parsers keep it there;
				// only attribute values are normalized to spaces.
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\r':
				// Escaped everywhere, because a parser turns a literal CR or CRLF into LF, even in
				// text.
				sb.append("&#13;");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
