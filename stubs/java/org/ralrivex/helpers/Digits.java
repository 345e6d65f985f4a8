// Stand-in for the maker's helpers library, which can't be had: only the members this project calls.
package org.ralrivex.helpers;

/**
 * Numbers read from text: 0 for null or for text that is not a number.
 */
public final class Digits {
	private Digits() {}

	public static int getInt(final String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long getLong(final String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static float getFloat(final String s) {
		try {
			return s == null ? 0F : Float.parseFloat(s.trim());
		}
		catch (NumberFormatException e) {
			return 0F;
		}
	}
}
