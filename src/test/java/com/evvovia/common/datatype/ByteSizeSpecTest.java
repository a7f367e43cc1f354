/*
 * Checks that ByteSizeSpec parses byte sizes with binary units and formats them in several styles.
 * It also checks cloning, and that fractions are accepted only where they come to whole bytes.
 */
package com.evvovia.common.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class ByteSizeSpecTest {

	@Test
	public void parsesAndFormatsByteSizes() throws Exception {
		// 1.5 × 1,048,576 = 1,572,864, so byte units are binary (1 K = 1024).
		assertEquals(1572864L, ByteSizeSpec.parse("1.5M"));
		assertEquals("2048 B (2.00 KB)", ByteSizeSpec.format(2048));
		// The long form of format() parses back to the same value.
		assertEquals(2048L, ByteSizeSpec.parse("2048 B (2.00 KB)"));
		assertEquals("1.50 MB", ByteSizeSpec.formatShort(1572864));
		// "1.50 MB" has 7 characters; the fixed form pads it to 10.
		assertEquals("   1.50 MB", ByteSizeSpec.formatShortFixed(1572864));
		// 1536 = 1.5 × 1024 exactly, so the minimal form can use KB.
		assertEquals("1.50 KB", ByteSizeSpec.formatMinimal(1536));
		assertEquals("unlimited", ByteSizeSpec.format(ByteSizeSpec.from("unlimited").getSize()));

		ByteSizeSpec spec = ByteSizeSpec.fromString("10K");
		ByteSizeSpec copy = ByteSizeSpec.clone(spec);
		// The clone is equal to the original but a separate object, and cloning null gives null.
		assertEquals(spec, copy);
		assertNotSame(spec, copy);
		assertNull(ByteSizeSpec.clone(null));
	}

	@Test
	public void rejectsFractionsWithoutUnitAndKeepsExactValues() throws Exception {
		// A fraction is rejected without a unit or with B, since it would not be a whole number of
		// bytes; an unknown unit, or a unit with no number, is rejected too.
		for (String bad : new String[] { "1.5", "1.5B", "10X", "K" }) {
			try {
				ByteSizeSpec.parse(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
		try {
			ByteSizeSpec.from("1.5");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// "10.00B" is accepted because its fraction is zero.
		assertEquals(10L, ByteSizeSpec.parse("10.00B"));
		// a long beyond double precision stays exact without a unit
		assertEquals(9007199254740993L, ByteSizeSpec.parse("9007199254740993"));
		// 1025 / 1024 ≈ 1.0009, which two decimals cannot show exactly, so the minimal form stays
		// in bytes.
		assertEquals("1025 B", ByteSizeSpec.formatMinimal(1025));
		assertEquals("0 B", ByteSizeSpec.formatShort((ByteSizeSpec) null));
	}
}
