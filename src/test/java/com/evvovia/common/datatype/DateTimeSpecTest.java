/*
 * Checks that DateTimeSpec reads four date patterns and plain epoch milliseconds, and writes dates
 * in GMT, showing milliseconds only when they are not zero. It also checks the special values min
 * and max, and that text which is incomplete or has extra words is rejected.
 */
package com.evvovia.common.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;

import org.junit.Test;

public class DateTimeSpecTest {

	@Test
	public void parsesFourPatternsAndFormatsInGmt() throws Exception {
		long withMillis = Instant.parse("2020-01-02T03:04:05.678Z").toEpochMilli();
		assertEquals(withMillis, DateTimeSpec.parse("2020-01-02 03:04:05.678 GMT"));
		// Without the ".678" part the result loses exactly those 678 ms.
		assertEquals(withMillis - 678, DateTimeSpec.parse("2020-01-02 03:04:05 GMT"));
		// without a zone the text is read in the default zone
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime(), DateTimeSpec.parse("2020-01-02 03:04:05"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02").getTime(), DateTimeSpec.parse("2020-01-02"));
		// Text made only of digits is taken as epoch milliseconds.
		assertEquals(1500000000000L, DateTimeSpec.from("1500000000000").getMillis());

		assertEquals("2020-01-02 03:04:05.678 GMT", DateTimeSpec.format(withMillis));
		// At a whole second the milliseconds are left out of the text.
		assertEquals("2020-01-02 03:04:05 GMT", new DateTimeSpec(withMillis - 678).toString());
	}

	@Test
	public void clampsToMinAndMaxAndRejectsBadText() throws Exception {
		// "max" stands for Long.MAX_VALUE and "min" for Long.MIN_VALUE; null text is expected to
		// give min.
		assertTrue(new DateTimeSpec("max").isMax());
		assertTrue(new DateTimeSpec(Long.MIN_VALUE).isMin());
		assertEquals("max", DateTimeSpec.format(Long.MAX_VALUE));
		assertEquals("min", new DateTimeSpec((String) null).toString());
		// A time without seconds, or a valid date followed by more words, is rejected.
		for (String bad : new String[] { "yesterday", "2020-01-02 03:04", "2020-01-02 03:04:05 later" }) {
			try {
				DateTimeSpec.parse(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
		try {
			// from() reports bad text as IllegalArgumentException rather than ParseException.
			DateTimeSpec.from("yesterday");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
