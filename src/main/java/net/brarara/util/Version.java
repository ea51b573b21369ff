package net.brarara.util;

/**
 * Name and version of a program.
 */
public class Version {

	/**
	 * The date is stored as given; null is accepted and no check is made on any field.
	 */
	private final String programName;
	private final int major;
	private final int minor;
	private final String date;

	/**
	 * @param date release date, may be null
	 */
	public Version(String programName, int major, int minor, String date) {
		this.programName = programName;
		this.major = major;
		this.minor = minor;
		this.date = date;
	}

	public String getProgramName() {
		return programName;
	}

	/** The copyright line as plain text (no markup). */
	public static String getCopyrightString() {
		return "Copyright (c) the authors";
	}
}
