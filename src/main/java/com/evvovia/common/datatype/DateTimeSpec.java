/*
 * Holds a point in time as epoch milliseconds clamped between MIN_MILLIS and MAX_MILLIS, and
 * converts it to and from text. parse tries four date patterns and then a plain millisecond
 * number; "min", "max" and empty text map to the bounds. format writes the bounds as "min" and
 * "max" and other values in GMT with the zone name, which the first two parse patterns read back.
 * The static SimpleDateFormat instances are shared across threads, so each use locks the instance
 * it touches.
 */
package com.evvovia.common.datatype;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * adapt clamps every stored value into this range, so any instance built from a smaller or
	 * larger value equals MIN or MAX.
	 */
	public static final long MIN_MILLIS = -62167392000000L;
	public static final long MAX_MILLIS = 253402300799000L;
	public static final DateTimeSpec MIN = new DateTimeSpec(MIN_MILLIS);
	public static final DateTimeSpec MAX = new DateTimeSpec(MAX_MILLIS);

	private static final String[] FORMAT_SPECS = { "yyyy-MM-dd HH:mm:ss.SSS zzz", "yyyy-MM-dd HH:mm:ss zzz", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * The parsers keep the JVM default time zone, so the two patterns without a zone read local
	 * time.
	 */
	private static final SimpleDateFormat[] PARSERS = new SimpleDateFormat[FORMAT_SPECS.length];
	/**
	 * The formatters reuse the first two patterns, with and without milliseconds, and are fixed to
	 * GMT so output does not depend on the host zone.
	 */
	private static final SimpleDateFormat[] FORMATTERS = new SimpleDateFormat[2];

	static {
		for (int i = 0; i < PARSERS.length; i++) {
			PARSERS[i] = new SimpleDateFormat(FORMAT_SPECS[i]);
		}

		for (int i = 0; i < FORMATTERS.length; i++) {
			FORMATTERS[i] = new SimpleDateFormat(FORMAT_SPECS[i]);
			FORMATTERS[i].setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	private final long m_Millis;

	public DateTimeSpec(long p_Millis) {
		m_Millis = adapt(p_Millis);
	}

	private static long adapt(long p_Millis) {
		if (p_Millis <= MIN_MILLIS) {
			return MIN_MILLIS;
		} else if (p_Millis >= MAX_MILLIS) {
			return MAX_MILLIS;
		} else {
			return p_Millis;
		}
	}

	public DateTimeSpec(String p_DateTimeSpec) throws ParseException {
		this(parse(p_DateTimeSpec));
	}

	public long getMillis() {
		return m_Millis;
	}

	/**
	 * Because the constructor clamps, this is true exactly when m_Millis equals MAX_MILLIS.
	 */
	public boolean isMax() {
		return m_Millis >= MAX_MILLIS;
	}

	public boolean isMin() {
		return m_Millis <= MIN_MILLIS;
	}

	/**
	 * Null returns Long.MIN_VALUE, which the constructor clamps to MIN_MILLIS.
	 */
	public static long parse(String p_DateTimeSpec) throws ParseException {
		if (p_DateTimeSpec == null) {
			return Long.MIN_VALUE;
		}

		String spec = p_DateTimeSpec.trim();

		if (spec.length() == 0 || "min".equalsIgnoreCase(spec)) {
			return MIN_MILLIS;
		} else if ("max".equalsIgnoreCase(spec)) {
			return MAX_MILLIS;
		}

		ParseException rethrow = null;

		// Most specific pattern first. A pattern must accept the whole text, not a prefix of it.
		// Text that no pattern accepts is tried as epoch milliseconds.
		for (int i = 0; i < PARSERS.length; i++) {
			synchronized (PARSERS[i]) {
				ParsePosition pos = new ParsePosition(0);
				Date date = PARSERS[i].parse(spec, pos);
				// The position check is needed because parse with a ParsePosition stops after a
				// valid prefix without failing.
				if (date != null && pos.getIndex() == spec.length()) {
					return date.getTime();
				}
				// Only the last pattern's failure survives the loop, so rejected text reports the
				// error position from "yyyy-MM-dd".
				rethrow = new ParseException("Unparseable date: \"" + spec + "\"", Math.max(pos.getErrorIndex(), pos.getIndex()));
			}
		}

		// Text such as "1500" matches no pattern and is read as 1500 ms after the epoch.
		try {
			return Long.parseLong(spec);
		} catch (NumberFormatException ex) {
			// use original exception, not ours
		}

		throw rethrow;
	}

	public static DateTimeSpec from(String p_DateTimeSpec) throws IllegalArgumentException {
		try {
			return new DateTimeSpec(p_DateTimeSpec);
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public static String format(long p_Millis) {
		p_Millis = adapt(p_Millis);

		if (p_Millis == MIN_MILLIS) {
			return "min";
		} else if (p_Millis == MAX_MILLIS) {
			return "max";
		} else {
			// Whole seconds print without a millisecond field: 2000 uses the seconds pattern,
			// while 1500 uses the pattern that adds ".500".
			if (p_Millis % 1000 == 0) {
				synchronized (FORMATTERS[1]) {
					return FORMATTERS[1].format(new Date(p_Millis));
				}
			} else {
				synchronized (FORMATTERS[0]) {
					return FORMATTERS[0].format(new Date(p_Millis));
				}
			}
		}
	}

	@Override
	public String toString() {
		return format(m_Millis);
	}

	@Override
	public boolean equals(Object p_Other) {
		if (this == p_Other) {
			return true;
		} else if (p_Other instanceof DateTimeSpec) {
			DateTimeSpec other = (DateTimeSpec) p_Other;
			return m_Millis == other.m_Millis;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return (int) (m_Millis ^ (m_Millis >>> 32));
	}
}
