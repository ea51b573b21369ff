package net.brarara.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/** Lenient: null, blank or non-numeric input gives 0. Surrounding blanks are ignored. */
	public static int string2int(String s) {
		// Overflow gives 0 too: "2147483648" and "1.5" both give 0.
		return s == null ? 0 : NumberUtils.toInt(s.trim(), 0);
	}

	/** Lenient: null, blank or non-numeric input gives 0. Surrounding blanks are ignored. */
	public static long string2long(String s) {
		return s == null ? 0L : NumberUtils.toLong(s.trim(), 0L);
	}

	/** Replaces every occurrence of the literal <code>from</code> by <code>to</code>. */
	public static String substString(String in, String from, String to) {
		return StringUtils.replace(in, from, to);
	}

	/**
	 * Replaces each <code>from[i]</code> by <code>to[i]</code> in one left-to-right pass; text that has
	 * just been inserted is not scanned again. Where several entries match at one position, the
	 * first one in the array wins.
	 */
	public static String substString(String in, String[] from, String[] to) {
		// Example: "ab" with from {"a","b"} and to {"b","c"} gives "bc", not "cc". Arrays of
		// different lengths throw IllegalArgumentException.
		return StringUtils.replaceEach(in, from, to);
	}

	/**
	 * Replaces each character sequence <code>from[i]</code> by <code>to[i]</code> in one pass.
	 *
	 * @param lower true: the characters that are not replaced are turned into lower case
	 */
	public static String substString(char[] in, char[][] from, char[][] to, boolean lower) {
		if (in == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(in.length + 16);
		int pos = 0;
		while (pos < in.length) {
			int match = -1;
			// The first match wins, so a longer sequence must come before a shorter one with the
			// same start, e.g. "ab" before "a".
			for (int i = 0; i < from.length; i++) {
				if (regionMatches(in, pos, from[i])) {
					match = i;
					break;
				}
			}
			if (match >= 0) {
				// The replacement is appended unchanged, not lowered.
				sb.append(to[match]);
				// Skipping the whole match keeps replaced text from being scanned again.
				pos += from[match].length;
			} else {
				// Character.toLowerCase works per character and ignores the locale.
				sb.append(lower ? Character.toLowerCase(in[pos]) : in[pos]);
				pos++;
			}
		}
		return sb.toString();
	}

	/** Like {@link #substString(char[], char[][], char[][], boolean)} without case change. */
	public static String substChars(char[] in, char[][] from, char[][] to) {
		return substString(in, from, to, false);
	}

	private static boolean regionMatches(char[] in, int pos, char[] what) {
		// Null or empty entries never match, so pos always advances.
		if (what == null || what.length == 0 || pos + what.length > in.length) {
			return false;
		}
		for (int i = 0; i < what.length; i++) {
			if (in[pos + i] != what[i]) {
				return false;
			}
		}
		return true;
	}

	/** Pads with blanks to <code>len</code>; padLeft = right-aligned. Longer input is cut to len. */
	public static String createFixedLengthString(String s, int len, boolean padLeft) {
		return createFixedLengthString(s, len, padLeft, ' ');
	}

	/**
	 * Pads with <code>pad</code> to <code>len</code> ("7", 2, true, '0' gives "07"). Longer input is
	 * cut to len, keeping the right end when padding on the left and the left end otherwise.
	 */
	public static String createFixedLengthString(String s, int len, boolean padLeft, char pad) {
		String str = s == null ? "" : s;
		if (str.length() > len) {
			// Example: "12345" with len 3 gives "345" when padding left and "123" otherwise.
			return padLeft ? str.substring(str.length() - len) : str.substring(0, len);
		}
		return padLeft ? StringUtils.leftPad(str, len, pad) : StringUtils.rightPad(str, len, pad);
	}

	/** The bundle text of the key with {0}, {1} ... filled by the arguments. */
	public static String getFormattedString(ResourceBundle res, String key, String... args) {
		// A missing key throws MissingResourceException.
		return MessageFormat.format(res.getString(key), (Object[]) args);
	}

	/**
	 * Reads one line from the stream (without line end), or null at the end of input. Bytes are read
	 * one at a time, so nothing after the line is taken from the stream.
	 */
	public static String getLine(InputStream in) {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			// Reading the first byte on its own tells end of input (null) from an empty line ("").
			int b = in.read();
			if (b < 0) {
				return null;
			}
			// Only \n ends a line. A trailing \r is cut below, and a lone \r stays in the line.
			while (b >= 0 && b != '\n') {
				line.write(b);
				b = in.read();
			}
		} catch (IOException e) {
			GenLog.dumpExceptionError("StringUtil.getLine", e);
			// After a read error, a partly read line is still returned.
			if (line.size() == 0) {
				return null;
			}
		}
		// Decoding all bytes at once keeps multi-byte characters intact.
		String s = new String(line.toByteArray(), Charset.defaultCharset());
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** The lines of a text file (default charset), or null if it cannot be read. */
	public static String[] loadStringArrayFromFile(File file) throws IOException {
		// A missing or unreadable file gives null; reading can still throw IOException.
		if (file == null || !file.isFile() || !file.canRead()) {
			return null;
		}
		String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		// split drops trailing empty lines: "a\r\nb\n" gives {"a","b"}. An empty file gives no
		// lines rather than one empty line.
		return text.isEmpty() ? new String[0] : text.split("\\r?\\n");
	}

	/**
	 * Normalises a string. Mode 'I' (identifier, e.g. a host name or address): the leading run of
	 * letters, digits and '.', '-', '_', ':' - always a prefix of the input. Other modes return the
	 * input unchanged.
	 */
	public static String normalize(String s, char mode) {
		if (s == null || mode != 'I') {
			return s;
		}
		int end = 0;
		while (end < s.length()) {
			char c = s.charAt(end);
			// isLetterOrDigit also accepts non-ASCII letters. Example: "host:80/x" gives
			// "host:80", and " a" gives "".
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_' && c != ':') {
				break;
			}
			end++;
		}
		return s.substring(0, end);
	}
}
