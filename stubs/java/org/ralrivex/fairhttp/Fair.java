// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp;

public final class Fair {
	private Fair() {}

	public static FairCall url(final String url) {
		return new FairCall(url);
	}
}
