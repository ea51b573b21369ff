package de.elbevia.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates primary keys from the clock: milliseconds since 1970 times 1000 plus a counter.
 * Keys grow strictly within a run and stay unique across restarts as long as the clock is not
 * set back and fewer than 1000 keys per millisecond are made on average.
 */
public final class CcPrimkeyGenerator
{
	private static final AtomicLong lastKey = new AtomicLong(0);

	private CcPrimkeyGenerator()
	{
	}

	public static long generateLongPrimkey()
	{
		final long now = System.currentTimeMillis() * 1000L;
		// If the clock is behind the last key, for example after it is set back, keys go on from
		// the last key plus one.
		return lastKey.updateAndGet(prev -> Math.max(prev + 1, now));
	}

	/**
	 * The key as "&lt;milliseconds&gt;:&lt;counter&gt;", for example "1700000000000:003".
	 */
	public static String generateLongPrimkeyString()
	{
		long key = generateLongPrimkey();
		// Example: key 1700000000000003 is split into 1700000000000 and 3 and shown as
		// "1700000000000:003".
		return String.format("%d:%03d", key / 1000L, key % 1000L);
	}
}
