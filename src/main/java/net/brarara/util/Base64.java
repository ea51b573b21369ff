package net.brarara.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 in the standard alphabet with padding and without line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	/** Standard alphabet, padded, no line breaks (16 bytes give 24 characters ending in "=="). */
	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Decodes standard or URL-safe Base64; line breaks and other characters outside the alphabet
	 * are skipped.
	 *
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] decode(String text) {
		// Maps the URL-safe characters onto the standard ones. Encoding to US_ASCII turns any
		// other non-ASCII character into '?', which the MIME decoder skips.
		String s = text.replace('-', '+').replace('_', '/');
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
