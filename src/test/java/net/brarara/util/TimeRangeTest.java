/*
 * Parses time ranges given either as start, step in minutes and end, or as a single time, and
 * prints them without seconds.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TimeRangeTest
{
	@Test
	void parseAndPrint()
	{
		// 10:15 to 10:30 in steps of 5 gives 10:15, 10:20, 10:25 and 10:30, so there are four
		// times and index 2 is 10:25.
		TimeRange range = new TimeRange("10:15;5;10:30:00");
		assertEquals("10:15;5;10:30", range.toString());
		GenDate[] times = range.getAsTimeArray();
		assertEquals(4, times.length);
		assertEquals("10:25", new TimeRange(times[2]).toString());

		assertEquals("11:00", new TimeRange("11:00").toString());
		// A start later than the end still gives two times.
		assertEquals(2, new TimeRange("10:30;10;10:15").getAsTimeArray().length);

		// A range with only two parts is rejected.
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> new TimeRange("10:15;5"));
		assertEquals("Invalid time. Expected HH:mm:ss or HH:mm:ss;minutes;HH:mm:ss", ex.getMessage());
	}
}
