// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.service.http;

public final class Response {
	public final int status;

	private Response(final int status) {
		this.status = status;
	}

	public static Response Ok() {
		return new Response(200);
	}
}
