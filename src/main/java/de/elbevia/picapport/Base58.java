package de.elbevia.picapport;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Base58 encoding (alphabet 1-9, A-Z, a-z without 0, O, I and l) for ids used in URLs, for
 * example folder names and session tokens. Leading zero bytes are written as '1'.
 */
public final class Base58
	{
	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final BigInteger BASE = BigInteger.valueOf(58);

	private Base58()
		{
		}

	/**
	 * @return the Base58 form of data; null for null
	 */
	public static String encode(byte[] data)
		{
		if (data == null)
			{
			return null;
			}
		int zeros = 0;
		// Leading zero bytes vanish in the BigInteger, so each is kept as one leading '1'.
		// Example: {0, 0, 1} gives "112".
		while (zeros < data.length && data[zeros] == 0)
			{
			zeros++;
			}
		StringBuilder sb = new StringBuilder();
		// Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more does not make the
		// value negative.
		BigInteger value = new BigInteger(1, data);
		while (value.signum() > 0)
			{
			BigInteger[] qr = value.divideAndRemainder(BASE);
			// Digits come out least significant first; the builder is reversed at the end.
			sb.append(ALPHABET.charAt(qr[1].intValue()));
			value = qr[0];
			}
		for (int i = 0; i < zeros; i++)
			{
			sb.append(ALPHABET.charAt(0));
			}
		return sb.reverse().toString();
		}

	/**
	 * @return the Base58 form of the UTF-8 bytes of s; null for null
	 */
	public static String encode(String s)
		{
		return s == null ? null : encode(s.getBytes(StandardCharsets.UTF_8));
		}

	/**
	 * @return the bytes of the Base58 string s; null for null
	 * @throws IllegalArgumentException if s holds a character outside the alphabet
	 */
	public static byte[] decode(String s)
		{
		if (s == null)
			{
			return null;
			}
		int zeros = 0;
		while (zeros < s.length() && s.charAt(zeros) == ALPHABET.charAt(0))
			{
			zeros++;
			}
		// An empty string decodes to an empty array.
		BigInteger value = BigInteger.ZERO;
		for (int i = zeros; i < s.length(); i++)
			{
			int digit = ALPHABET.indexOf(s.charAt(i));
			if (digit < 0)
				{
				throw new IllegalArgumentException("Invalid Base58 character '" + s.charAt(i) + "' at " + i);
				}
			value = value.multiply(BASE).add(BigInteger.valueOf(digit));
			}
		// A zero value gives no bytes, so "111" decodes to exactly three zero bytes.
		byte[] bytes = value.signum() == 0 ? new byte[0] : value.toByteArray();
		// toByteArray adds a sign byte when the highest bit is set.
		int start = (bytes.length > 0 && bytes[0] == 0) ? 1 : 0;
		byte[] result = new byte[zeros + bytes.length - start];
		System.arraycopy(bytes, start, result, zeros, bytes.length - start);
		return result;
		}

	/**
	 * @return the UTF-8 text of the Base58 string s; null for null (no parameter given)
	 */
	public static String decodeToString(String s)
		{
		byte[] data = decode(s);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
		}
	}
