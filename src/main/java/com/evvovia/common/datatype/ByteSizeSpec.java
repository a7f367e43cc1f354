/*
 * Holds a byte count and converts it to and from text, using binary units up to PB. parse reads
 * specs such as "512", "1.5K" or "2 GB" into a long. The format methods render a long, so
 * format(1536) gives "1536 B (1.50 KB)", which parse reads back as 1536 because it ignores the
 * parenthesized part. Long.MAX_VALUE stands for unlimited in both directions. Instances hold one
 * immutable size and delegate their string forms to the static methods, and several static helpers
 * accept a null spec explicitly.
 */
package com.evvovia.common.datatype;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteSizeSpec implements Serializable{
	private static final long serialVersionUID = 1L;

	public static final String UNLIMITED = "unlimited";
	/**
	 * Units are powers of 1024, so 1 KB is 1024 bytes; PB is 1024 to the fifth power, which still
	 * fits in a long.
	 */
	public static final long KILO = 1024;
	public static final long MEGA = KILO * KILO;
	public static final long GIGA = KILO * KILO * KILO;
	public static final long TERA = KILO * KILO * KILO * KILO;
	public static final long PETA = KILO * KILO * KILO * KILO * KILO;

	private static final Locale LOCALE = Locale.US;

	private final long m_ByteSize;

	public ByteSizeSpec() {
		this(0L);
	}

	public ByteSizeSpec(long p_Size) {
		m_ByteSize = p_Size;
	}

	public ByteSizeSpec(String p_Size) throws ParseException {
		this(parse(p_Size));
	}

	public long getSize() {
		return m_ByteSize;
	}

	/**
	 * Sizes above Integer.MAX_VALUE are capped to it rather than wrapped by the cast.
	 */
	public int getSizeAsInt() {
		if (m_ByteSize > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return (int) m_ByteSize;
		}
	}

	@Override
	public int hashCode() {
		return (int) (m_ByteSize ^ (m_ByteSize >>> 32));
	}

	@Override
	public boolean equals(Object p_Other) {
		if (this == p_Other) {
			return true;
		} else if (!(p_Other instanceof ByteSizeSpec)) {
			return false;
		} else {
			ByteSizeSpec other = (ByteSizeSpec) p_Other;
			return m_ByteSize == other.m_ByteSize;
		}
	}

	/**
	 * Null or blank text gives 0, and "unlimited" in any case gives Long.MAX_VALUE; text the
	 * pattern rejects raises ParseException with offset 0.
	 */
	public static long parse(String p_ByteSizeSpec) throws ParseException {
		if (p_ByteSizeSpec != null && p_ByteSizeSpec.trim().length() != 0) {
			// Case is kept here; the case-insensitive pattern and equalsIgnoreCase handle unit and
			// keyword letters instead.
			String spec = p_ByteSizeSpec.trim();

			spec = spec.replaceAll("\\s", "");

			// After the digit lookahead, group 1 is the integer part. Then comes either group 2, a
			// whole-byte form of only zeros after the dot and an optional B, or group 3, a
			// fraction, followed by group 4, a required K, M, G, T or P unit with optional B. A
			// fraction without a unit therefore fails, so "1.5" is rejected while "1.00B" and
			// "1.5K" pass; a trailing parenthesized group is matched but never read.
			Pattern pattern = Pattern.compile("unlimited|(?=.*[0-9])([0-9]*)(?:((?:\\.0*+)?B?)|(?:(\\.[0-9]*)?([KMGTP](?:B)?)))?(\\(.*\\))?", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(spec);

			if (matcher.matches()) {
				if (UNLIMITED.equalsIgnoreCase(spec)) {
					return Long.MAX_VALUE;
				}

				StringBuffer v = new StringBuffer();
				String unit = "b";
				long factor = 1;

				if (matcher.group(1) != null && matcher.group(1).length() > 0) {
					v.append(matcher.group(1));
				}

				// Group 2 also matches as an empty string, so a bare number such as "100" or
				// "100B" returns here as an exact integer, and "1.00B" returns 1 because the zeros
				// after the dot are dropped.
				if (matcher.group(2) != null) {
					return Long.parseLong(v.toString());
				}

				if (matcher.group(3) != null) {
					v.append(matcher.group(3));
				}

				if (matcher.group(4) != null) {
					unit = matcher.group(4).toLowerCase();

					// Only the first letter of the unit selects the factor.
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

						case 't':
							factor = TERA;
							break;

						case 'p':
							factor = PETA;
							break;
					}
				}

				// The fractional product is truncated toward zero: "1.5K" gives 1024 * 1.5 = 1536,
				// and ".5K" gives 512.
				return (long) (factor * Double.parseDouble(v.toString()));
			} else {
				throw new ParseException("Invalid byte size spec [" + spec + "]", 0);
			}
		}

		return 0;
	}

	public static String format(long p_Size) {
		if (p_Size == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		String exact = Long.toString(p_Size) + " B";

		if (p_Size < KILO) {
			return exact;
		} else {
			return exact + " (" + formatShort(p_Size) + ")";
		}
	}

	public static String formatShort(long p_Size) {
		if (p_Size == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		if (p_Size < KILO) {
			return Long.toString(p_Size) + " B";
		} else if (p_Size < MEGA) {
			return String.format(LOCALE, "%.2f KB", p_Size / (double) KILO);
		} else if (p_Size < GIGA) {
			return String.format(LOCALE, "%.2f MB", p_Size / (double) MEGA);
		} else if (p_Size < TERA) {
			return String.format(LOCALE, "%.2f GB", p_Size / (double) GIGA);
		} else if (p_Size < PETA) {
			return String.format(LOCALE, "%.2f TB", p_Size / (double) TERA);
		} else {
			return String.format(LOCALE, "%.2f PB", p_Size / (double) PETA);
		}
	}

	public static String formatShort(ByteSizeSpec p_ByteSizeSpec) {
		return formatShort(p_ByteSizeSpec, "0 B");
	}

	/**
	 * A null spec yields p_Default; the one-argument overload passes "0 B".
	 */
	public static String formatShort(ByteSizeSpec p_ByteSizeSpec, String p_Default) {
		if (p_ByteSizeSpec == null) {
			return p_Default;
		} else {
			return formatShort(p_ByteSizeSpec.getSize());
		}
	}

	/**
	 * Every branch is 10 characters wide while the number fits its field, e.g. "   5     B" and "
	 * 1.50 KB"; "unlimited" gets one space of padding to the same width.
	 */
	public static String formatShortFixed(long p_Size) {
		if (p_Size == Long.MAX_VALUE) {
			return UNLIMITED + " ";
		}

		if (p_Size < KILO) {
			return String.format(LOCALE, "%4d     B", p_Size);
		} else if (p_Size < MEGA) {
			return String.format(LOCALE, "%7.2f KB", p_Size / (double) KILO);
		} else if (p_Size < GIGA) {
			return String.format(LOCALE, "%7.2f MB", p_Size / (double) MEGA);
		} else if (p_Size < TERA) {
			return String.format(LOCALE, "%7.2f GB", p_Size / (double) GIGA);
		} else if (p_Size < PETA) {
			return String.format(LOCALE, "%7.2f TB", p_Size / (double) TERA);
		} else {
			return String.format(LOCALE, "%7.2f PB", p_Size / (double) PETA);
		}
	}

	public static String formatMinimal(long p_Size) {
		if (p_Size == Long.MAX_VALUE) {
			return UNLIMITED;
		}

		if (p_Size < KILO) {
			return Long.toString(p_Size) + " B";
		}

		// pick the largest unit whose two-decimal representation is still exact
		long factor = 1;

		// Runs the same exact-readback search as for bits, over 1024-based units up to PB. 1536
		// reads back from "1.50" at KB and prints "1.50 KB", while 1500 gives "1.46", which reads
		// back as 1495, so it prints "1500 B".
		while (factor < PETA && p_Size >= factor * KILO) {
			long fact = factor * KILO;
			String formatted = String.format(LOCALE, "%.2f", p_Size / (double) fact);
			long reparsed = (long) (fact * Double.parseDouble(formatted));

			if (reparsed != p_Size) {
				break;
			}

			factor = fact;
		}

		if (factor == 1) {
			return Long.toString(p_Size) + " B";
		} else if (factor == KILO) {
			return String.format(LOCALE, "%.2f KB", p_Size / (double) KILO);
		} else if (factor == MEGA) {
			return String.format(LOCALE, "%.2f MB", p_Size / (double) MEGA);
		} else if (factor == GIGA) {
			return String.format(LOCALE, "%.2f GB", p_Size / (double) GIGA);
		} else if (factor == TERA) {
			return String.format(LOCALE, "%.2f TB", p_Size / (double) TERA);
		} else {
			return String.format(LOCALE, "%.2f PB", p_Size / (double) PETA);
		}
	}

	@Override
	public String toString() {
		return format(m_ByteSize);
	}

	public String toShortString() {
		return formatShort(m_ByteSize);
	}

	public String toMinimalString() {
		return formatMinimal(m_ByteSize);
	}

	/**
	 * A null argument gives null; otherwise the result is a new instance with the same size.
	 */
	public static ByteSizeSpec clone(ByteSizeSpec p_Size) {
		if (p_Size == null) {
			return null;
		} else {
			return new ByteSizeSpec(p_Size.getSize());
		}
	}

	/**
	 * Null gives the text "null" instead of throwing.
	 */
	public static String toString(ByteSizeSpec p_Spec) {
		if (p_Spec == null) {
			return "null";
		} else {
			return p_Spec.toString();
		}
	}

	/**
	 * Keeps ParseException checked, while from below wraps it in IllegalArgumentException.
	 */
	public static ByteSizeSpec fromString(String p_Spec) throws ParseException {
		return new ByteSizeSpec(p_Spec);
	}

	public static ByteSizeSpec from(String p_Spec) throws IllegalArgumentException {
		try {
			return new ByteSizeSpec(p_Spec);
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}
