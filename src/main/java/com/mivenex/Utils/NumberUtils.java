package com.mivenex.Utils;

public class NumberUtils {

	/**
	 * format long to string
	 *
	 * @param l
	 *            Long
	 * @return String
	 */
	public static String format(long l)
	{
		String val = "%d";
		return String.format(val, l);
	}

	/**
	 * format unsigned integer with a fixed number of digits
	 *
	 * @param v
	 *            value
	 * @param fd
	 *            digit
	 * @return String
	 */
	public static String format(long v, int fd)
	{
		// Pads to nine digits and keeps the last fd; e.g. v=42, fd=4 gives "000000042" then
		// "0042". fd must be 0..9 or substring throws.
		String val = "%09d";
		val = String.format(val, v);
		return val.substring(val.length() - fd);
	}

	/**
	 * parse string to long
	 *
	 * @param val
	 *            String
	 * @return long
	 */
	public static long parse(String val)
	{
		long l = 0;
		// An empty string yields 0; any other non-numeric text throws NumberFormatException.
		if (val.isEmpty() == false)
			l = Long.parseLong(val);
		return l;
	}
}
