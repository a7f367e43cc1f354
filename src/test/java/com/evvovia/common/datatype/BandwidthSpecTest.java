/*
 * Checks that BandwidthSpec parses text with units into bits per second and formats values back in
 * four styles. It also checks that bad text is rejected and that exact values survive a round
 * trip.
 */
package com.evvovia.common.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class BandwidthSpecTest {

	@Test
	public void parsesAndFormatsBandwidths() throws Exception {
		// 10 Mbps gives 10,000,000, so bandwidth units are decimal (1 M = 1,000,000).
		assertEquals(10000000L, BandwidthSpec.parse("10 Mbps"));
		assertEquals(1500000L, BandwidthSpec.from("1.5m").getBps());
		assertEquals(Long.MAX_VALUE, BandwidthSpec.parse("Unlimited"));
		assertEquals("unlimited", BandwidthSpec.format(Long.MAX_VALUE));
		assertEquals("1500000 bps (1.50 Mbps)", BandwidthSpec.format(1500000));
		assertEquals("1.50 Mbps", BandwidthSpec.formatShort(1500000));
		// "1.50 Mbps" has 9 characters; the fixed form pads it with two spaces to 11.
		assertEquals("  1.50 Mbps", BandwidthSpec.formatShortFixed(1500000));
		assertEquals("1.50 Mbps", BandwidthSpec.formatMinimal(1500000));
		// 1000 bytes in 500 ms is 8000 bits in half a second, which is 16000 bps.
		assertEquals(16000L, BandwidthSpec.bandwidth(1000, 500));
	}

	@Test
	public void rejectsBadSpecsAndKeepsExactValues() throws Exception {
		// A bare unit, a lone dot, an unknown unit and a word are each expected to raise
		// ParseException.
		for (String bad : new String[] { "bps", ".", "10 Tbps", "ten" }) {
			try {
				BandwidthSpec.parse(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
		try {
			BandwidthSpec.from("fast");
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getCause() instanceof ParseException);
		}
		// Blank text parses to 0.
		assertEquals(0L, BandwidthSpec.parse("  "));
		// format() output parses back; formatMinimal keeps a value it cannot round exactly
		assertEquals(1500L, BandwidthSpec.parse(BandwidthSpec.format(1500)));
		// With two decimals this value would show as 1.23 Mbps, which is not exact, so the minimal
		// form falls back to plain bps.
		assertEquals("1234567 bps", BandwidthSpec.formatMinimal(1234567));
		// zero milliseconds count as one second
		assertEquals(8000L, BandwidthSpec.bandwidth(1000, 0));
	}
}
