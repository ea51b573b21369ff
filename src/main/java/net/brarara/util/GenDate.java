package net.brarara.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar date/time in the default time zone with the program's text formats.
 */
public class GenDate extends GregorianCalendar {

	private static final long serialVersionUID = 1L;

	/** Now. */
	public GenDate() {
		super();
	}

	/** The given point in time (must not be null). */
	public GenDate(Date date) {
		super();
		// A null date makes setTime throw NullPointerException.
		setTime(date);
	}

	/** A copy of the given date, with its time zone. */
	public GenDate(GenDate other) {
		// The zone is taken first and the instant second, so the fields are computed in the other
		// date's zone.
		super(other.getTimeZone());
		setTimeInMillis(other.getTimeInMillis());
	}

	/**
	 * A new format instance on every call (SimpleDateFormat is not thread-safe):
	 * <ul>
	 * <li>0: date only, the locale's short date pattern with a four-digit year (e.g. "dd.MM.yyyy")</li>
	 * <li>1: time without seconds, "HH:mm"</li>
	 * <li>2: time with seconds, "HH:mm:ss"</li>
	 * <li>4: fixed timestamp "yyyy.MM.dd HH:mm"</li>
	 * </ul>
	 *
	 * @throws IllegalArgumentException for any other code
	 */
	public static DateFormat getDateFormat(int style) {
		// Code 3 is not defined and throws like any other unknown code.
		switch (style) {
			case 0:
				String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern();
				// Widens a two-digit year to four digits, e.g. a short pattern "dd.MM.yy" gives
				// "dd.MM.yyyy", and leaves "yyyy" as it is.
				return new SimpleDateFormat(StringUtil.substString(pattern, new String[] { "yyyy", "yy" }, new String[] { "yyyy", "yyyy" }));
			case 1:
				return new SimpleDateFormat("HH:mm");
			case 2:
				return new SimpleDateFormat("HH:mm:ss");
			case 4:
				return new SimpleDateFormat("yyyy.MM.dd HH:mm");
			default:
				throw new IllegalArgumentException("GenDate.getDateFormat: unknown style " + style);
		}
	}

	/** The default date format of the default locale (a new instance). */
	public static DateFormat getDateInstance() {
		// Unlike getDateFormat(0), this uses the locale's medium style with its own year form.
		return DateFormat.getDateInstance();
	}

	/** Writes the date (or null) so that {@link #getExternalize(ObjectInput)} reads it back. */
	public static void externalize(ObjectOutput out, GenDate date) throws IOException {
		// A presence flag comes first so that null round-trips. The millis and zone ID follow only
		// for a date.
		out.writeBoolean(date != null);
		if (date != null) {
			out.writeLong(date.getTimeInMillis());
			out.writeUTF(date.getTimeZone().getID());
		}
	}

	/** Reads a date (or null) written by {@link #externalize(ObjectOutput, GenDate)}. */
	public static GenDate getExternalize(ObjectInput in) throws IOException, ClassNotFoundException {
		if (!in.readBoolean()) {
			return null;
		}
		long millis = in.readLong();
		GenDate d = new GenDate();
		// TimeZone.getTimeZone gives GMT for an unknown ID rather than failing.
		d.setTimeZone(TimeZone.getTimeZone(in.readUTF()));
		d.setTimeInMillis(millis);
		return d;
	}

	/** "yyyy-MM-dd HH:mm:ss.SSS" */
	public String toTimestampString() {
		return format("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** "HH:mm:ss" */
	public String toTimeString() {
		return format("HH:mm:ss");
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	@Override
	public String toString() {
		return format("yyyy-MM-dd HH:mm:ss");
	}

	private String format(String pattern) {
		// Uses this calendar's zone rather than the default, so a date read with another zone
		// prints in that zone.
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(getTimeZone());
		return f.format(getTime());
	}
}
