// Stand-in for the maker's helpers library, which can't be had: only the members this project calls.
package org.ralrivex.helpers.std;

import java.util.regex.Pattern;

public final class MimeType {
	private static final Pattern FORM = Pattern.compile("[\\w.+-]+/[\\w.+-]+");

	private final String value;

	/**
	 * Throws IllegalArgumentException unless the value is of the form type/subtype.
	 */
	public MimeType(final String value) {
		if (value == null || !FORM.matcher(value).matches()) {
			throw new IllegalArgumentException("Not a mime type: " + value);
		}
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
