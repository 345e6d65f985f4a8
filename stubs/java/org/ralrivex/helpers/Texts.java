// Stand-in for the maker's helpers library, which can't be had: only the members this project calls.
package org.ralrivex.helpers;

public final class Texts {
	private Texts() {}

	/**
	 * True for null and for text that holds only white space.
	 */
	public static boolean isEmpty(final String s) {
		return s == null || s.isBlank();
	}

	public static String notNull(final String s) {
		return s == null ? "" : s;
	}

	/**
	 * The fallback when s is empty in the sense of isEmpty, so " " gives the fallback too.
	 */
	public static String notNull(final String s, final String fallback) {
		return isEmpty(s) ? fallback : s;
	}

	/**
	 * The first letter upper-case and the rest lower-case: PHOTO gives Photo.
	 */
	public static String capitalize(final String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
	}
}
