/*
 * Holds a bit rate in bits per second and converts it to and from text. parse turns a spec such as
 * "1.5 Mbps" or "unlimited" into a long, and the format methods render a long with decimal units,
 * so format(1500000) gives "1500000 bps (1.50 Mbps)". parse accepts and ignores that parenthesized
 * part, so formatted text reads back to the same value. Long.MAX_VALUE stands for unlimited in
 * both directions. The instance methods apply the static ones to the immutable m_Bps.
 */
package com.evvovia.common.datatype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BandwidthSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String UNLIMITED = "unlimited";
	/**
	 * Units are powers of 1000, so 1 Kbps is 1000 bps.
	 */
	public static final long KILO = 1000;
	public static final long MEGA = KILO * KILO;
	public static final long GIGA = KILO * KILO * KILO;

	private static final Locale LOCALE = Locale.US;

	private final long m_Bps;

	public BandwidthSpec() {
		this(0L);
	}

	public BandwidthSpec(long p_Bps) {
		m_Bps = p_Bps;
	}

	public BandwidthSpec(String p_Spec) throws ParseException {
		m_Bps = parse(p_Spec);
	}

	public long getBps() {
		return m_Bps;
	}

	/**
	 * Null or blank text gives 0 and "unlimited" gives Long.MAX_VALUE; text the pattern rejects
	 * raises ParseException with offset 0.
	 */
	public static long parse(String p_BandwidthSpec) throws ParseException {
		if (p_BandwidthSpec != null && p_BandwidthSpec.trim().length() != 0) {
			String spec = p_BandwidthSpec.trim().toLowerCase();

			// Whitespace is removed entirely, so "1 500 k" reads as "1500k", i.e. 1500000.
			spec = spec.replaceAll("\\s", "");

			// The lookahead demands at least one digit; group 1 is the integer part, group 2 the
			// fraction and group 3 the unit, and a trailing parenthesized group is matched but
			// never read. Since spec is already lower case, the case-insensitive flag is what lets
			// [KMG] match.
			Pattern pattern = Pattern.compile("unlimited|(?=.*[0-9])([0-9]*)(\\.[0-9]*)?(?:(bps|[KMG](?:bps)?))?(\\(.*\\))?", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(spec);

			if (matcher.matches()) {
				if (UNLIMITED.equals(spec)) {
					return Long.MAX_VALUE;
				}

				StringBuffer v = new StringBuffer();
				String unit = "b";
				long factor = 1;

				if (matcher.group(1) != null && matcher.group(1).length() > 0) {
					v.append(matcher.group(1));
				}

				if (matcher.group(2) != null) {
					v.append(matcher.group(2));
				}

				if (matcher.group(3) != null) {
					unit = matcher.group(3).toLowerCase();

					// Only the first letter selects the factor; a plain "bps" unit starts with 'b'
					// and keeps factor 1.
					switch (unit.charAt(0)) {
						case 'k':
							factor = KILO;
							break;

						case 'm':
							factor = MEGA;
							break;

						case 'g':
							factor = GIGA;
							break;
					}
				}

				// E.g. "1.5m" gives 1.5 * 1000000 = 1500000. The product is exact in decimal, so
				// "1.001k" gives 1001; the cast truncates any fraction of a bit.
				return (long) new BigDecimal(v.toString()).multiply(BigDecimal.valueOf(factor)).doubleValue();

			} else {
				throw new ParseException("Invalid bandwidth spec [" + spec + "]", 0);
			}
		}

		return 0;
	}

	/**
	 * Same as the String constructor, but wraps ParseException in an unchecked
	 * IllegalArgumentException.
	 */
	public static BandwidthSpec from(String p_BandwidthSpec) throws IllegalArgumentException {
		try {
			return new BandwidthSpec(p_BandwidthSpec);
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public static String format(long p_Bps) {
		if (p_Bps == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		String exact = Long.toString(p_Bps) + " bps";

		// Values below one Kbps have no shorter form, so the parenthesized part is left out.
		if (p_Bps < KILO) {
			return exact;
		} else {
			return exact + " (" + formatShort(p_Bps) + ")";
		}
	}

	/**
	 * Picks the unit from the raw value and rounds to two decimals, e.g. 1500 gives "1.50 Kbps",
	 * and 999999 gives "1000.00 Kbps" because it is still below MEGA.
	 */
	public static String formatShort(long p_Bps) {
		if (p_Bps == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		if (p_Bps < KILO) {
			return Long.toString(p_Bps) + " bps";
		} else if (p_Bps < MEGA) {
			return String.format(LOCALE, "%.2f Kbps", p_Bps / (double) KILO);
		} else if (p_Bps < GIGA) {
			return String.format(LOCALE, "%.2f Mbps", p_Bps / (double) MEGA);
		} else {
			return String.format(LOCALE, "%.2f Gbps", p_Bps / (double) GIGA);
		}
	}

	/**
	 * Every branch is 11 characters wide while the number fits its field, e.g. "  5     bps" and "
	 * 1.50 Kbps", so columns line up; "unlimited" is padded with two spaces to the same width.
	 */
	public static String formatShortFixed(long p_Bps) {
		if (p_Bps == Long.MAX_VALUE) {
			return UNLIMITED + "  ";
		}

		if (p_Bps < KILO) {
			return String.format(LOCALE, "%3d     bps", p_Bps);
		} else if (p_Bps < MEGA) {
			return String.format(LOCALE, "%6.2f Kbps", p_Bps / (double) KILO);
		} else if (p_Bps < GIGA) {
			return String.format(LOCALE, "%6.2f Mbps", p_Bps / (double) MEGA);
		} else {
			return String.format(LOCALE, "%6.2f Gbps", p_Bps / (double) GIGA);
		}
	}

	public static String formatMinimal(long p_Bps) {
		if (p_Bps == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		if (p_Bps < KILO) {
			return Long.toString(p_Bps) + " bps";
		}

		// pick the largest unit whose two-decimal representation is still exact
		long factor = 1;

		// Steps up one unit at a time while the value reaches the next unit and reads back exactly
		// from two decimals. 1500000 passes at Kbps ("1500.00") and at Mbps ("1.50") and prints
		// "1.50 Mbps", while 1234567 fails at Kbps ("1234.57") and prints in plain bps.
		while (factor < GIGA && p_Bps >= factor * KILO) {
			long fact = factor * KILO;
			String formatted = String.format(LOCALE, "%.2f", p_Bps / (double) fact);
			long reparsed = (long) (fact * Double.parseDouble(formatted));

			if (reparsed != p_Bps) {
				break;
			}

			factor = fact;
		}

		if (factor == 1) {
			return Long.toString(p_Bps) + " bps";
		} else if (factor == KILO) {
			return String.format(LOCALE, "%.2f Kbps", p_Bps / (double) KILO);
		} else if (factor == MEGA) {
			return String.format(LOCALE, "%.2f Mbps", p_Bps / (double) MEGA);
		} else {
			return String.format(LOCALE, "%.2f Gbps", p_Bps / (double) GIGA);
		}
	}

	public static String format(long p_Bytes, long p_Millis) {
		return format(bandwidth(p_Bytes, p_Millis));
	}

	/**
	 * Converts bytes over milliseconds to bits per second, rounded to the nearest bit: 1000 bytes
	 * in 500 ms gives 8000 / 0.5 = 16000. A zero duration is treated as one second, so nothing
	 * divides by zero.
	 */
	public static long bandwidth(long p_Bytes, long p_Millis) {
		double time = p_Millis / 1000.0;

		if (time == 0) {
			time = 1;
		}

		double bw = p_Bytes * 8d / time;
		return Math.round(bw);
	}

	@Override
	public String toString() {
		return format(m_Bps);
	}

	public String toShortString() {
		return formatShort(m_Bps);
	}

	public String toMinimalString() {
		return formatMinimal(m_Bps);
	}

	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj) {
			return true;
		}

		if (p_Obj == null) {
			return false;
		}

		// Compares exact classes, so a subclass instance never equals a BandwidthSpec with the
		// same rate.
		if (getClass() != p_Obj.getClass()) {
			return false;
		}

		BandwidthSpec other = (BandwidthSpec) p_Obj;

		if (m_Bps != other.m_Bps) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high and low halves of the long together, the same way Long.hashCode does.
		return (int) (m_Bps ^ (m_Bps >>> 32));
	}
}
